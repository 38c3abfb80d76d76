/*
 * Tests PriorityAsyncTask on its shared pool with RecordingTask, which records where and at what
 * priority it ran and can hold a pool thread on a latch; tests release every latch they close
 * since the pool outlives each test.
 */
package com.mellania.androidPlus.core.os;

import static com.mellania.androidPlus.core.os.PriorityAsyncTask.THREAD_POOL_EXECUTOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.mellania.androidPlus.core.MainLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityAsyncTaskTest {

	/** Records what ran where; doInBackground waits on the gate. */
	static class RecordingTask extends PriorityAsyncTask<String, Void, String> {
		/**
		 * Counted down once doInBackground has begun, so a test knows the task holds a pool
		 * thread.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		/**
		 * Shared across tasks in one test; each appends its task priority as it starts, giving
		 * start order.
		 */
		final List<Integer> order;
		final int taskPriority;
		volatile CountDownLatch gate = new CountDownLatch(0);
		volatile Thread backgroundThread, resultThread;
		volatile int backgroundPriority;
		volatile boolean interrupted, cancelled;
		volatile String result;

		RecordingTask(int taskPriority, int threadPriority, List<Integer> order) {
			super(taskPriority, threadPriority);
			this.taskPriority = taskPriority;
			this.order = order;
		}

		@Override
		protected String doInBackground(String... params) {
			backgroundThread = Thread.currentThread();
			backgroundPriority = Process.getThreadPriority(Process.myTid());
			order.add(taskPriority);
			started.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {
				interrupted = true;
			}
			// The result is returned even after an interruption, though a cancelled task never
			// delivers it.
			return params[0] + "!";
		}

		@Override
		protected void onPostExecute(String result) {
			this.result = result;
			resultThread = Thread.currentThread();
		}

		@Override
		protected void onCancelled() {
			cancelled = true;
		}
	}

	@Test
	public void runsInTheBackgroundAtItsThreadPriorityAndPostsTheResult() throws Exception {
		final RecordingTask task = new RecordingTask(0, Process.THREAD_PRIORITY_FOREGROUND, new ArrayList<Integer>());
		task.executeOnExecutor(THREAD_POOL_EXECUTOR, "page");
		MainLooper.idleUntil(() -> task.result != null);

		assertEquals("page!", task.result);
		assertNotSame(Thread.currentThread(), task.backgroundThread);
		assertEquals(Process.THREAD_PRIORITY_FOREGROUND, task.backgroundPriority);
		// onPostExecute ran on the test thread, which is the main looper's.
		assertSame(Thread.currentThread(), task.resultThread);
		assertFalse(task.cancelled);
	}

	@Test
	public void waitingTasksStartHighestPriorityFirst() throws Exception {
		List<RecordingTask> blockers = new ArrayList<RecordingTask>();
		// Occupies every core thread with a blocked task of priority 100, waiting for each to
		// start so that no later task can take a free thread.
		for (int i = 0; i < THREAD_POOL_EXECUTOR.getCorePoolSize(); i++) {
			RecordingTask blocker = new RecordingTask(100, 0, new ArrayList<Integer>());
			blocker.gate = new CountDownLatch(1);
			blocker.executeOnExecutor(THREAD_POOL_EXECUTOR, "busy");
			assertTrue(blocker.started.await(5, TimeUnit.SECONDS));
			blockers.add(blocker);
		}
		final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
		// Submitted in the order 1, 5, -3, 3; all four wait in the priority queue.
		for (int priority : new int[] { 1, 5, -3, 3 }) {
			new RecordingTask(priority, 0, order).executeOnExecutor(THREAD_POOL_EXECUTOR, "queued");
		}
		// One freed thread takes the waiting tasks one after another.
		blockers.get(0).gate.countDown();
		MainLooper.idleUntil(() -> order.size() == 4);
		// The remaining blockers are released so the shared pool is free for other tests.
		for (RecordingTask blocker : blockers) {
			blocker.gate.countDown();
		}
		// Start order is by priority, 5 first and -3 last, whatever the submission order.
		assertEquals(Arrays.asList(5, 3, 1, -3), order);
	}

	@Test
	public void cancelEndsInOnCancelled() throws Exception {
		final RecordingTask task = new RecordingTask(0, 0, new ArrayList<Integer>());
		task.gate = new CountDownLatch(1);
		task.executeOnExecutor(THREAD_POOL_EXECUTOR, "page");
		assertTrue(task.started.await(5, TimeUnit.SECONDS));
		// cancel(true) interrupts the blocked doInBackground, and done posts onCancelled instead
		// of onPostExecute.
		task.cancel(true);
		MainLooper.idleUntil(() -> task.cancelled && task.interrupted);
		assertEquals(null, task.result);
	}

	@Test
	public void rejectedRunnableReachesTheCreatorsHandler() {
		final List<Object> rejected = new ArrayList<Object>();
		// An unbounded queue, so shutdown is the only way to make execute reject.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), (r, executor) -> rejected.addAll(Arrays.asList(r, executor)));
		pool.shutdown();
		Runnable runnable = () -> {
		};
		pool.execute(runnable);
		// The handler receives the runnable and the very pool it was given to, as this subclass.
		assertEquals(Arrays.asList(runnable, pool), rejected);
	}
}
