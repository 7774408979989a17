/*
 * Binds a real AndroidServiceExecutor to a Robolectric-built AndroidService and checks that two
 * tasks queued before the connection arrives both run. A latch counts the runs, and idling the
 * main looper delivers the binding.
 */
package com.belrerel.android.momentum.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tasks given to the executor before its service is bound run on the service once it is.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidServiceExecutorTest {
	@Test
	public void tasksGivenBeforeTheServiceIsBoundRunOnIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setupService creates the service and runs its onCreate.
		AndroidServiceExecutor.AndroidService service = Robolectric.setupService(AndroidServiceExecutor.AndroidService.class);
		Intent intent = new Intent(app, AndroidServiceExecutor.AndroidService.class);
		// Tells the shadow application which binder to hand back when this intent is bound, so the
		// executor's bind can complete.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AndroidServiceExecutor.AndroidService.class), service.onBind(intent));

		AndroidServiceExecutor executor = new AndroidServiceExecutor(app);
		// Counted down once by each task, so reaching zero means both ran.
		CountDownLatch ran = new CountDownLatch(2);
		executor.execute(ran::countDown);
		executor.execute(ran::countDown);
		// Runs the pending main-thread work, including the service-connected callback, after which
		// the queued tasks can run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
