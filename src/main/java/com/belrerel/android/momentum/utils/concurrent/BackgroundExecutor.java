/*
 * Runs each submitted command on a cached thread pool whose threads are named with a
 * "BackgroundExecutor" prefix; execute only forwards to that pool.
 */
package com.belrerel.android.momentum.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {

  private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

  @Inject
  public BackgroundExecutor() {
  }

  @Override
  public void execute(Runnable command) {
    _instance.execute(command);
  }

}
