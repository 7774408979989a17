/*
 * Moves work onto Android's main thread through one static Handler bound to the main Looper, and
 * supplies a thread factory that names threads. runOnUiThread runs the Runnable inline when the
 * caller is already on the main thread, while the post methods always queue it.
 */
package com.belrerel.android.momentum.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {

  private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

  /**
   * Returns a {@link ThreadFactory} that assigns threads names prefixed with the given prefix string
   * 
   * @param prefix
   *          the prefix to prepend to the final thread name
   */
  public static ThreadFactory getNamedThreadFactory(final String prefix) {
    return new ThreadFactory() {
      // Each returned factory has its own counter starting at 0, giving names such as
      // prefix-Thread-0 and then prefix-Thread-1.
      private int count = 0;

      @Override
      public Thread newThread(Runnable r) {
        Thread thread = Executors.defaultThreadFactory().newThread(r);

        thread.setName(prefix + "-Thread-" + count++);

        return thread;
      }
    };
  }

  @Inject
  public ThreadUtils() {
  }

  public boolean isMainThread() {
    Looper mainLooper = Looper.getMainLooper();
    Looper myLooper = Looper.myLooper();

    return mainLooper == myLooper;
  }

  public void runOnUiThread(Runnable r) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      r.run();
    } else {
      _uiHandler.post(r);
    }
  }

  public void postOnUiThread(Runnable r, long delay, boolean removePending) {
    if (removePending) {
      _uiHandler.removeCallbacks(r);
    }
    // removePending first drops earlier posts of the same Runnable; a delay of zero or below posts
    // for the next turn of the main loop instead of calling postDelayed.
    if (delay <= 0) {
      _uiHandler.post(r);
    } else {
      _uiHandler.postDelayed(r, delay);
    }
  }

  public void post(View view, Runnable r) {
    view.post(r);
  }

  public void removeUiThreadRunnable(Runnable r) {
    _uiHandler.removeCallbacks(r);
  }

}
