/*
 * Runs one MainActivity or bridge action, chosen by the action code and given a single string
 * argument. Codes 0 to 4 select, in order, notification-permission handling, an async JavaScript
 * call, saving a website export, a controlled video capture and an async screenshot capture.
 */
package unnamed;

import com.nortavia.app.MainActivity;

public final class MainActivityRunnable implements Runnable {
  public final int action;
  public final MainActivity activity;
  public final String argument;


  public MainActivityRunnable(MainActivity mainActivity, String argument, int action) {
    this.action = action;
    this.activity = mainActivity;
    this.argument = argument;
  }

  public final void run() {
    // Any other code falls through to showing a toast with the argument.
    switch (this.action) {
      case 0:
       MainActivity.onNotificationPermissionResult(this.activity, this.argument);
        return;
      case 1:
        MainActivity.callJavaScriptAsync(this.activity, this.argument);
        return;
      case 2:
        MainActivity.AndroidBridge.saveWebsiteExportOnUiThread(this.activity, this.argument);
        return;
      case 3:
        MainActivity.AndroidBridge.captureVideoControlledOnUiThread(this.activity, this.argument);
        return;
      case 4:
        MainActivity.AndroidBridge.captureScreenshotAsyncOnUiThread(this.activity, this.argument);
        return;
      default:
        MainActivity.AndroidBridge.showToastOnUiThread(this.activity, this.argument);
    }
  }
}
