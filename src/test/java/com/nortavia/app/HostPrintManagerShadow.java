package com.nortavia.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's print service, which Robolectric lacks. It plays a device that has
 * one: it keeps each job's name and attributes and returns the job queued under that name.
 */
@Implements(PrintManager.class)
public class HostPrintManagerShadow {
  /**
   * Each entry is {name, attributes}, in call order. It is static, so it is shared by every
   * PrintManager.
   */
  public static final List<Object[]> JOBS = new CopyOnWriteArrayList<>();

  @RealObject private PrintManager realPrintManager;

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    // The adapter is never called, so no document is laid out or written here.
    JOBS.add(new Object[] {name, attributes});
    PrintJobInfo info = new PrintJobInfo();
    info.setLabel(name);
    info.setAttributes(attributes);
    // Reported as queued, like a job a device's service has just accepted.
    info.setState(PrintJobInfo.STATE_QUEUED);
    // PrintJob's constructor is not in the public API, so it is called by reflection.
    return ReflectionHelpers.callConstructor(PrintJob.class,
        ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realPrintManager));
  }
}
