/*
 * Drives PrioritizedTaskScheduler with an executor that only queues tasks until runAll, so the
 * test decides when scheduled work runs. _ran records the order in which tasks actually ran. The
 * tests cover ordering of waiting tasks by priority and arrival, with null priority last, and
 * preemption of a running FutureTask by a more urgent one.
 */
package com.belrerel.android.momentum.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrerel.android.momentum.utils.concurrent.PrioritizedTaskScheduler.PreemptionOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class PrioritizedTaskSchedulerTest {

	/** Runs what it is given only when asked, one task at a time. */
	private static final class StepExecutor implements Executor {
		final LinkedList<Runnable> tasks = new LinkedList<Runnable>();

		@Override
		public void execute(Runnable task) {
			tasks.add(task);
		}

		/**
		 * The emptiness check is repeated after each task, so tasks the scheduler submits while
		 * another runs are run in the same call.
		 */
		void runAll() {
			while (!tasks.isEmpty()) {
				tasks.removeFirst().run();
			}
		}
	}

	private final List<String> _ran = new ArrayList<String>();

	private Runnable task(final String name) {
		return () -> _ran.add(name);
	}

	private FutureTask<Void> future(final String name) {
		return new FutureTask<Void>(task(name), null);
	}

	@Test
	public void waitingTasksRunByPriorityThenInOrderWithNullLast() {
		StepExecutor executor = new StepExecutor();
		// With 1 as its second argument the scheduler hands "a" straight to the executor and holds
		// the later tasks until it finishes.
		PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(executor, 1);
		Runnable a = task("a");
		Runnable b = task("b");
		scheduler.schedule(a, 5);
		scheduler.schedule(b, 3);
		scheduler.schedule(task("c"), 1);
		// Scheduled without a priority, "d" is expected after "e" although it came first.
		scheduler.schedule(task("d"));
		scheduler.schedule(task("e"), 1);
		// a waiting task takes its new priority; a running one is left alone
		scheduler.schedule(b, 0);
		scheduler.schedule(a, 0);

		executor.runAll();

		// After "a" and "b", "c" runs before "e" because both have priority 1 and "c" arrived
		// first.
		assertEquals(Arrays.asList("a", "b", "c", "e", "d"), _ran);
	}

	@Test
	public void aWaitingTaskPreemptsOnlyARunningFutureOfLowerPriority() {
		StepExecutor executor = new StepExecutor();
		PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(executor, 1, PreemptionOptions.ALLOWED);
		FutureTask<Void> low = future("low");
		scheduler.schedule(low, 5);
		// Equal priority does not cancel the running future.
		scheduler.schedule(future("same"), 5);
		assertFalse(low.isCancelled());
		// Priority 1 outranks 5, so the running "low" future is cancelled.
		scheduler.schedule(future("high"), 1);
		assertTrue(low.isCancelled());
		executor.runAll();
		// "low" never records a run because it was cancelled before the executor ran it.
		assertEquals(Arrays.asList("high", "same"), _ran);

		// a plain Runnable, or preemption not allowed, keeps its slot
		_ran.clear();
		// A plain Runnable cannot be cancelled, so "urgent" waits behind it.
		scheduler.schedule(task("plain"), 5);
		scheduler.schedule(future("urgent"), 0);
		FutureTask<Void> kept = future("kept");
		// Built without PreemptionOptions.ALLOWED and sharing the same executor, so its tasks
		// interleave with the first scheduler's in the executor's first-in order.
		PrioritizedTaskScheduler<Integer> polite = new PrioritizedTaskScheduler<Integer>(executor, 1);
		polite.schedule(kept, 5);
		polite.schedule(future("waits"), 0);
		assertFalse(kept.isCancelled());
		executor.runAll();
		// "plain" and "kept" occupy the two schedulers' slots first; each waiting task is
		// submitted only as its own scheduler's slot frees.
		assertEquals(Arrays.asList("plain", "kept", "urgent", "waits"), _ran);
	}
}
