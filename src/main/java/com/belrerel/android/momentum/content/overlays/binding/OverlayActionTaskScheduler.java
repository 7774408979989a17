/*
 * Runs overlay action runnables on a given executor with at most a fixed number in flight,
 * queueing the rest in FIFO order. Each started runnable is wrapped in a ListenableFutureTask
 * whose completion listener frees its slot and starts the next queued runnable, so tasks that
 * finish, throw or are cancelled all drain the queue. Every task carries an id and event type so
 * queued and running ones can be cancelled selectively or all at once. All state is guarded by the
 * instance lock.
 */
package com.belrerel.android.momentum.content.overlays.binding;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manages scheduling tasks, imposing a limit on the number of tasks that are
 * running simultaneously.
 */
class OverlayActionTaskScheduler {
	private static final class QueuedRunnable {
		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;

		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}

	private static final class Wrapper {
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;

		Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
			this.task = task;
			this.id = id;
			this.event = event;
		}

		void cancel() {
			task.cancel(true);
		}
	}

	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
	/**
	 * Runnables currently handed to the executor; its size is what the limit is checked against.
	 */
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private boolean _isPaused = false;

	/**
	 * Maps each running runnable to its wrapper so cancellation can reach the future and its id
	 * and event type; entries are added and removed together with _runningTasks.
	 */
	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		// A limit below 1 would send every task to the queue with nothing ever draining it.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	public synchronized void schedule(final Runnable runnable, String id, OnEventOverlayBinding.Type eventType) {
		// With a limit of 2 and two runnables running, a third is queued and starts only when one
		// of the two completes.
		if (hasCapacityToRun() && !_isPaused) {
			Wrapper wrapper = wrap(runnable, id, eventType);
			// Keyed by the runnable itself, so scheduling the same runnable while it runs replaces
			// its wrapper here and counts once toward the limit.
			_runnableToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);
			_executor.execute(wrapper.task);
		} else {
			if (!_queue.offer(new QueuedRunnable(runnable, id, eventType))) {
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
			}
		}
	}

	/**
	 * Cancels any tasks matching the id specified. This includes tasks both
	 * actively running as well as queued.
	 */
	public synchronized void cancelTasksById(String id) {
		// Queued matches are dropped first because cancelling a running task fires its listener,
		// which starts the next queued task, and that must not be one being cancelled.
		for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext(); ) {
			QueuedRunnable queuedRunnable = it.next();
			if (queuedRunnable.id.equals(id)) {
				it.remove();
			}
		}

		// Matches are collected and cancelled after the loop because each cancel runs the
		// completion listener on this thread, which changes _runningTasks and would break the
		// iteration.
		List<Wrapper> toCancel = new ArrayList<Wrapper>();
		for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext(); ) {
			Runnable runningRunnable = it.next();
			Wrapper wrapper = _runnableToWrapper.get(runningRunnable);
			if (wrapper != null && wrapper.id.equals(id)) {
				_runnableToWrapper.remove(runningRunnable);
				it.remove();
				toCancel.add(wrapper);
			}
		}
		for (Wrapper wrapper : toCancel) {
			wrapper.cancel();
		}
	}

	/**
	 * Same two-phase scheme as cancelTasksById, but a task matches only when both its id and its
	 * event type are equal.
	 */
	public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type eventType) {
		for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext(); ) {
			QueuedRunnable queuedRunnable = it.next();
			if (queuedRunnable.id.equals(id) && queuedRunnable.event == eventType) {
				it.remove();
			}
		}

		List<Wrapper> toCancel = new ArrayList<Wrapper>();
		for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext(); ) {
			Runnable runningRunnable = it.next();
			Wrapper wrapper = _runnableToWrapper.get(runningRunnable);
			if (wrapper != null && wrapper.id.equals(id) && wrapper.event == eventType) {
				_runnableToWrapper.remove(runningRunnable);
				it.remove();
				toCancel.add(wrapper);
			}
		}
		for (Wrapper wrapper : toCancel) {
			wrapper.cancel();
		}
	}

	/**
	 * Cancels all tasks, both actively running as well as queued.
	 */
	public synchronized void cancelAll() {
		// Clearing the queue first means the listener fired by each cancel below finds nothing to
		// start, so the set is not grown while it is being iterated.
		_queue.clear();

		for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext(); ) {
			Runnable runningRunnable = it.next();
			Wrapper wrapper = _runnableToWrapper.get(runningRunnable);
			it.remove();
			if (wrapper != null) {
				wrapper.cancel();
			}
		}
		_runnableToWrapper.clear();
	}

	private synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Reached on normal completion, on an exception and on cancellation; the removals do nothing
	 * when a cancel method already dropped the entries.
	 */
	private synchronized void onTaskComplete(Runnable runnable, String id) {
		_runnableToWrapper.remove(runnable);
		_runningTasks.remove(runnable);
		runNextTask();
	}

	private synchronized Wrapper wrap(final Runnable task, final String id,
			final OnEventOverlayBinding.Type eventType) {
		// The null result makes this a Void future that only signals completion.
		ListenableFutureTask<Void> wrapped = ListenableFutureTask.create(task, null);
		// With directExecutor the listener runs on whichever thread completes the future: an
		// executor thread normally, or the caller of a cancel method.
		wrapped.addListener(new Runnable() {
			@Override
			public void run() {
				onTaskComplete(task, id);
			}
		}, MoreExecutors.directExecutor());
		return new Wrapper(wrapped, id, eventType);
	}

	private synchronized void runNextTask() {
		if (!_isPaused) {
			// One queued task is started per completion; schedule rechecks capacity and puts the
			// task back at the tail if no slot is free.
			QueuedRunnable next = _queue.poll();
			if (next != null) {
				schedule(next.runnable, next.id, next.event);
			}
		}
	}
}
