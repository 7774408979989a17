package com.belrerel.android.momentum.utils.concurrent;

import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link TaskScheduler} whose waiting tasks run in the order of their priorities: the smallest by
 * compareTo first, a null priority last, and tasks of equal priority in the order they were
 * scheduled. Scheduling a waiting task again gives it the new priority.
 * <p/>
 * With {@link PreemptionOptions#ALLOWED}, a task that has to wait while a running task has a lower
 * priority cancels that task (interrupting it) so the slot frees up. Only tasks that are
 * {@link Future}s are preempted, because only then does their owner see the cancellation and can
 * schedule them again.
 */
public class PrioritizedTaskScheduler<T extends Comparable<? super T>> extends TaskScheduler {

	/**
	 * Whether a waiting task may cancel a running task of lower priority.
	 */
	public enum PreemptionOptions {
		ALLOWED,
		NOT_ALLOWED
	}

	/**
	 * A task with the priority it was scheduled with.
	 */
	private static final class PrioritizedTask<T> implements Runnable {
		final Runnable task;
		final T priority;
		final long sequence;

		PrioritizedTask(Runnable task, T priority, long sequence) {
			this.task = task;
			this.priority = priority;
			this.sequence = sequence;
		}

		@Override
		public void run() {
			task.run();
		}
	}

	private final AtomicLong _sequence = new AtomicLong();
	private final PriorityBlockingQueue<Runnable> _waitingTasks;
	private final PreemptionOptions _preemptionOptions;

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
	}

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
		this(executor, new PriorityBlockingQueue<Runnable>(11, new PriorityComparator()), maxSimultaneousTasks, preemptionOptions);
	}

	private PrioritizedTaskScheduler(Executor executor, PriorityBlockingQueue<Runnable> queue, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
		super(executor, queue, maxSimultaneousTasks);
		_waitingTasks = queue;
		_preemptionOptions = preemptionOptions;
	}

	/**
	 * Schedules a task with a priority. A task that is waiting gets the new priority; a task that
	 * is running is left alone.
	 * @param task The task.
	 * @param priority Its priority; null runs after every other priority.
	 */
	public void schedule(Runnable task, T priority) {
		PrioritizedTask<T> toPreempt = null;
		synchronized (this) {
			if (isRunning(task)) {
				return;
			}
			removeWaiting(task);

			PrioritizedTask<T> prioritizedTask = new PrioritizedTask<T>(task, priority, _sequence.getAndIncrement());
			super.schedule(prioritizedTask);

			if (_preemptionOptions == PreemptionOptions.ALLOWED && !isPaused() && _waitingTasks.contains(prioritizedTask)) {
				PrioritizedTask<T> lowest = findLowestPreemptableRunning();
				if (lowest != null && compare(prioritizedTask, lowest) < 0) {
					toPreempt = lowest;
				}
			}
		}

		// Cancelled outside the lock: the task's listeners may call back into their owner, which
		// may be scheduling on this scheduler from another thread.
		if (toPreempt != null) {
			((Future<?>) toPreempt.task).cancel(true);
			super.cancel(toPreempt);
		}
	}

	/**
	 * A task given without priority is scheduled with a null priority (after all others).
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void schedule(Runnable task) {
		if (task instanceof PrioritizedTask) {
			super.schedule(task);
		} else {
			schedule(task, (T) null);
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized boolean isRunning(Runnable task) {
		for (Runnable running : getRunningTasks()) {
			if (((PrioritizedTask<T>) running).task == task) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private synchronized void removeWaiting(Runnable task) {
		for (Iterator<Runnable> it = _waitingTasks.iterator(); it.hasNext();) {
			if (((PrioritizedTask<T>) it.next()).task == task) {
				it.remove();
				return;
			}
		}
	}

	/**
	 * @return The running Future task of the lowest priority that is not cancelled yet, or null.
	 */
	@SuppressWarnings("unchecked")
	private synchronized PrioritizedTask<T> findLowestPreemptableRunning() {
		PrioritizedTask<T> lowest = null;
		for (Runnable running : getRunningTasks()) {
			PrioritizedTask<T> candidate = (PrioritizedTask<T>) running;
			if (candidate.task instanceof Future && !((Future<?>) candidate.task).isDone()
					&& (lowest == null || compare(candidate, lowest) > 0)) {
				lowest = candidate;
			}
		}
		return lowest;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(PrioritizedTask lhs, PrioritizedTask rhs) {
		int result;
		if (lhs.priority == null) {
			result = (rhs.priority == null) ? 0 : 1;
		} else if (rhs.priority == null) {
			result = -1;
		} else {
			result = ((Comparable) lhs.priority).compareTo(rhs.priority);
		}
		if (result == 0) {
			result = (lhs.sequence < rhs.sequence) ? -1 : ((lhs.sequence == rhs.sequence) ? 0 : 1);
		}
		return result;
	}

	/**
	 * Orders the waiting tasks.
	 */
	@SuppressWarnings("rawtypes")
	private static final class PriorityComparator implements Comparator<Runnable> {
		@Override
		public int compare(Runnable lhs, Runnable rhs) {
			return PrioritizedTaskScheduler.compare((PrioritizedTask) lhs, (PrioritizedTask) rhs);
		}
	}
}
