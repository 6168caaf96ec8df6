/*
 * Wraps one of two UI-thread jobs as a Runnable: a screenshot capture given a result holder and a
 * latch, or playback of an audio file path through a bridge. The constructor used sets kind, and
 * run casts payload and extra back to the types that constructor stored.
 */
package unnamed;

import com.nortavia.app.MainActivity;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

public final class BridgeTaskRunnable implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final Serializable payload;
  public final Object extra;

  public BridgeTaskRunnable(MainActivity activity, ResultData resultData, CountDownLatch countDownLatch) {
    this.kind = 0;
    this.activity = activity;
    this.payload = resultData;
    this.extra = countDownLatch;
  }

  public BridgeTaskRunnable(String path, MainActivity.AndroidBridge androidBridge, MainActivity activity) {
    this.kind = 1;
    this.payload = path;
    this.extra = androidBridge;
    this.activity = activity;
  }

  public final void run() {
    // Any kind other than 0 takes the audio branch, so the casts depend on kind matching the
    // constructor used.
    switch (this.kind) {
      case 0:
       MainActivity.AndroidBridge.captureScreenshotOnUiThread(this.activity, (ResultData) this.payload, (CountDownLatch) this.extra);
        return;
      default:
        MainActivity.AndroidBridge.playAudioFileOnUiThread((String) this.payload, (MainActivity.AndroidBridge) this.extra, this.activity);
    }
  }
}
