/*
 * Starts a named HandlerThread and a Handler on its looper the first time getHandler is called;
 * quitThread stops that thread, so the next getHandler starts a fresh one.
 */
package com.evlaria.bolt.utilities;

import android.os.Handler;
import android.os.HandlerThread;

public final class BackgroundHandler {

  private String threadName = null;
  private Handler handler = null;
  private HandlerThread thread = null;

  public BackgroundHandler(String threadName) {
    this.threadName = threadName;
  }

  public final Handler getHandler() {
    if (handler == null) {
      // The second null check inside the lock stops two racing callers from each starting a
      // thread.
      synchronized (this) {
        if (handler == null) {
          thread = new HandlerThread(threadName);
          thread.start();
          handler = new Handler(thread.getLooper());
        }
      }
    }
    return handler;
  }

  public final void quitThread() {
    if (thread != null) {
      synchronized (this) {
        if (thread != null && thread.isAlive()) {
          // quit drops any messages still queued, and clearing both fields lets getHandler rebuild
          // them.
          thread.quit();
          thread = null;
          handler = null;
        }
      }
    }
  }

}
