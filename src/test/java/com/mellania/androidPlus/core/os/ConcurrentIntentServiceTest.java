/*
 * Tests ConcurrentIntentService with GatedService, whose handler blocks on a replaceable latch so
 * tests can hold tasks running, then release or cancel them. running counts tasks currently inside
 * onHandleIntent and handled lists intents that got past the gate; an interrupted wait leaves an
 * intent out of handled, which is how cancellation shows. Tasks run on PriorityAsyncTask's shared
 * pool, so awaitIdlePool waits on that pool.
 */
package com.mellania.androidPlus.core.os;

import static com.mellania.androidPlus.core.os.PriorityAsyncTask.THREAD_POOL_EXECUTOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.mellania.androidPlus.core.MainLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConcurrentIntentServiceTest {

	public static class GatedService extends ConcurrentIntentService {
		static final int ACTION_REFUSED = 9;
		final List<Intent> handled = Collections.synchronizedList(new ArrayList<Intent>());
		final AtomicInteger running = new AtomicInteger();
		/**
		 * Volatile because pool threads read it when they call await; a latch of 0 lets handling
		 * pass at once.
		 */
		volatile CountDownLatch gate = new CountDownLatch(0);

		public GatedService() {
			this(true);
		}

		GatedService(boolean stopSelf) {
			super("GatedService", stopSelf);
		}

		@Override
		protected boolean onPreHandleIntent(Intent intent) {
			// Action 9 is refused here, so such intents never reach onHandleIntent.
			return IntentBuilder.getAction(intent) != ACTION_REFUSED;
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			running.incrementAndGet();
			try {
				gate.await();
				handled.add(intent);
			} catch (InterruptedException cancelled) {
			} finally {
				running.decrementAndGet();
			}
		}
	}

	public static class KeepAliveService extends GatedService {
		public KeepAliveService() {
			super(false);
		}
	}

	private static Intent intent(int action) {
		return new IntentBuilder(RuntimeEnvironment.getApplication(), GatedService.class, action).build();
	}

	/**
	 * Waits until no pool thread is busy, then runs whatever the finished tasks posted to the main
	 * looper.
	 */
	private static void awaitIdlePool() throws InterruptedException {
		MainLooper.idleUntil(() -> THREAD_POOL_EXECUTOR.getActiveCount() == 0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void handlesIntentsConcurrentlyAndStopsAfterTheLast() throws Exception {
		final GatedService service = Robolectric.buildService(GatedService.class).create().get();
		service.gate = new CountDownLatch(1);
		Intent first = intent(1), second = intent(2);

		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(first, 0, 1));
		service.onStartCommand(second, 0, 2);
		service.onStartCommand(first, 0, 3);
		service.setIntentRedelivery(true);
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent(GatedService.ACTION_REFUSED), 0, 4));
		// Of four starts, one is refused and one repeats the first intent, so two tasks block at
		// the gate.
		MainLooper.idleUntil(() -> service.running.get() == 2);
		assertFalse(shadowOf(service).isStoppedBySelf());

		service.gate.countDown();
		MainLooper.idleUntil(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(new HashSet<Intent>(Arrays.asList(first, second)), new HashSet<Intent>(service.handled));
		// Two, not three: the repeated first intent was not handled a second time.
		assertEquals(2, service.handled.size());
	}

	@Test
	public void keepsRunningWhenStopSelfIsFalse() throws Exception {
		final GatedService service = Robolectric.buildService(KeepAliveService.class).create().get();
		service.onStartCommand(intent(1), 0, 1);
		MainLooper.idleUntil(() -> service.handled.size() == 1);
		// Waits for the pool to settle so a late stop could still be seen.
		awaitIdlePool();
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void cancelStopsTheSelectedTasksOnly() throws Exception {
		final GatedService service = Robolectric.buildService(GatedService.class).create().get();
		service.gate = new CountDownLatch(1);
		Intent first = intent(1), second = intent(2), third = intent(3);
		service.onStartCommand(first, 0, 1);
		service.onStartCommand(second, 0, 2);
		service.onStartCommand(third, 0, 3);

		// Only the task for action 1 is cancelled; its interrupted wait keeps it out of handled.
		service.cancel(intent -> IntentBuilder.getAction(intent) == 1);
		service.gate.countDown();
		MainLooper.idleUntil(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(new HashSet<Intent>(Arrays.asList(second, third)), new HashSet<Intent>(service.handled));

		// A fresh latch must be set before starting tasks, since each task reads gate when it
		// begins waiting.
		service.gate = new CountDownLatch(1);
		service.onStartCommand(intent(4), 0, 4);
		service.onStartCommand(intent(5), 0, 5);
		// cancel with no predicate cancels every task, here those for intents 4 and 5.
		service.cancel();
		service.gate.countDown();
		awaitIdlePool();
		// Still 2: the second and third intents from before, none of the cancelled ones.
		assertEquals(2, service.handled.size());

		// A task that finishes while the predicate runs has nothing left to cancel.
		service.gate = new CountDownLatch(1);
		service.onStartCommand(intent(6), 0, 6);
		MainLooper.idleUntil(() -> service.running.get() == 1);
		service.cancel(intent -> {
			service.gate.countDown();
			try {
				awaitIdlePool();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return true;
		});
		// 3: the earlier two plus intent 6, which finished inside the predicate.
		assertEquals(3, service.handled.size());
	}
}
