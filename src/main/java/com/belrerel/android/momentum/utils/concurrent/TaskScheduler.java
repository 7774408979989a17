/*
 * Caps how many Runnables run at once on a given Executor and holds the rest in a BlockingQueue.
 * schedule starts a task when a slot is free and the scheduler is not paused; otherwise it queues
 * the task. A started task is wrapped in a ListenableFutureTask whose listener calls
 * onTaskComplete, which frees the slot and schedules the next queued task. All methods take the
 * instance lock.
 */
package com.belrerel.android.momentum.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Utility for scheduling tasks while also enforcing a maximum number of running tasks at a time.
 */
public class TaskScheduler {
  private final Executor _executor;
  private final BlockingQueue<Runnable> _queue;
  private final int _maxSimultaneousTasks;
  /**
   * Keyed by the caller's Runnable, so a task scheduled again while it is still running shares one
   * set entry, and its map entry points to the newest wrapper.
   */
  private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();

  private boolean _isPaused = false;
  private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

  TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks) {
    if (maxSimultaneousTasks < 1) {
      throw new IllegalArgumentException("Must be able to run at least 1 task!");
    }
    _executor = executor;
    _queue = queue;
    _maxSimultaneousTasks = maxSimultaneousTasks;
  }

  public synchronized void schedule(Runnable task) {
    if (!hasCapacityToRun() || _isPaused) {
      // If we're at capacity or paused then queue up the task to run later
      _queue.add(task);
    } else {
      ListenableFutureTask<Void> listenableTask = wrap(task);
      _taskToWrapper.put(task, listenableTask);
      _runningTasks.add(task);
      _executor.execute(listenableTask);
    }
  }

  /**
   * Queued tasks start here until all slots are busy; each completion starts the next one.
   */
  public synchronized void resume() {
    if (_isPaused) {
      _isPaused = false;
      // Starts queued tasks until the queue is empty or every slot is taken; e.g. with a limit of
      // 2, nothing running and 5 queued, two start and three wait for completions.
      while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty()) {
        runNextTask();
      }
    }
  }

  public synchronized void pause() {
    _isPaused = true;
  }

  public synchronized boolean isPaused() {
    return _isPaused;
  }

  /**
   * Attempts to cancel the running task.
   * 
   * @param task
   *          the task to attempt to cancel
   */
  public synchronized void cancel(Runnable task) {
    ListenableFuture<Void> listenableFuture = _taskToWrapper.get(task);
    if (listenableFuture != null) {
      // Only running tasks have a wrapper, so a task still waiting in the queue is unaffected. A
      // successful cancel fires the completion listener, which frees the slot and starts the next
      // queued task.
      listenableFuture.cancel(true);
    }
  }

  public synchronized void cancelAll() {
    // Cleared first, so the completion listeners fired by the cancellations below find nothing to
    // start.
    _queue.clear();

    Iterator<Runnable> taskIter = _runningTasks.iterator();
    while (taskIter.hasNext()) {
      Runnable task = taskIter.next();
      ListenableFuture<Void> wrapped = _taskToWrapper.get(task);
      // Removed through the iterator before cancel, because cancel runs the listener inline and
      // its own remove would otherwise change the set mid-iteration.
      taskIter.remove();
      wrapped.cancel(true);
    }
  }

  synchronized Set<Runnable> getRunningTasks() {
    return new LinkedHashSet<Runnable>(_runningTasks);
  }

  synchronized boolean hasCapacityToRun() {
    return _runningTasks.size() < _maxSimultaneousTasks;
  }

  private synchronized void onTaskComplete(Runnable task) {
    _taskToWrapper.remove(task);
    _runningTasks.remove(task);
    runNextTask();
  }

  private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
    ListenableFutureTask<Void> listenableTask = ListenableFutureTask.create(task, null);
    listenableTask.addListener(new Runnable() {
      @Override
      public void run() {
        onTaskComplete(task);
      }
    }, MoreExecutors.directExecutor());

    return listenableTask;
  }

  private synchronized void runNextTask() {
    if (!_isPaused) {
      Runnable next = _queue.poll();
      if (next != null) {
        schedule(next);
      }
    }
  }

}
