package com.nortavia.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no print service (on a device the system's takes the job). This shadow keeps
 * each job's name and attributes and, like a device without printing, returns no job.
 */
@Implements(PrintManager.class)
public class HostPrintManagerShadow {
  public static final List<Object[]> JOBS = new CopyOnWriteArrayList<>();

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    JOBS.add(new Object[] {name, attributes});
    return null;
  }
}
