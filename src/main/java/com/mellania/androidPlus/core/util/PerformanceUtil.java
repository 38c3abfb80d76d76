/*
 * Logging helpers that measure a Runnable: heap growth across one run, total wall time across
 * repeated runs, and the time for many threads started at once to finish the same task. Results go
 * only to the debug log.
 */
package com.mellania.androidPlus.core.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public final class PerformanceUtil {
    private static final String TAG_MEMORY = "Memory";
    private static final String TAG_STOPWATCH = "StopWatch";

	/**
	 * 测试内存
	 * 
	 * @param task
	 */
	public static void measureMemory(Runnable task) {
		try {
			Log.d(TAG_MEMORY, "[start]");
			// Used heap is total minus free; a garbage collection during the task can make the
			// difference negative.
			long memBef = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			task.run();
			long memEnd = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			Log.d(TAG_MEMORY, "memory used:" + (memEnd - memBef) + "bytes");
		} catch (Exception ex) {
			// Exceptions from the task are logged and swallowed, not rethrown; Errors still
			// propagate.
			Log.e(TAG_MEMORY, "[error]" + ex.getMessage());
		} finally {
			Log.d(TAG_MEMORY, "[end]");
		}
	}

	/**
	 * 测试耗时
	 * 
	 * @param task
	 */
	public static void measureTime(Runnable task) {
		measureTime(task, 1);
	}

	/**
	 * 测试耗时
	 * 
	 * @param task
	 * @param loopTimes
	 */
	public static void measureTime(Runnable task, int loopTimes) {
		if (loopTimes <= 0) {
			throw new IllegalArgumentException();
		}

		long tBef = 0, tEnd = 0;
		long sum = 0;
		try {
			Log.d(TAG_STOPWATCH, "[start] loop-" + loopTimes + "times");
			for (int i = 0; i < loopTimes; i++) {
				tBef = SystemClock.elapsedRealtime();
				task.run();
				tEnd = SystemClock.elapsedRealtime();
				// Sums millisecond-resolution intervals, so the logged value is the total, not an
				// average; runs under a millisecond may add 0.
				sum += (tEnd - tBef);
			}
			Log.d(TAG_STOPWATCH, "time elapsed:" + sum);
		} catch (Exception ex) {
			Log.e(TAG_STOPWATCH, "[error]" + ex.getMessage());
		} finally {
			Log.d(TAG_STOPWATCH, "[end]");
		}
	}

	/**
	 * 测试异步执行的耗时 <br>
	 * 该测试方法的结果可以用于分析异步过程中的CPU占用情况，预测严峻环境下的app表现(因为cpu运行时如果有锁竞争会导致性能下降)
	 * 
	 * @param task
	 *            测试任务
	 * @param taskNum
	 *            任务数
	 * @throws InterruptedException
	 */
	public static void measureAsyncTime(final Runnable task, final int taskNum) throws InterruptedException {
		if (taskNum <= 0) {
			throw new IllegalArgumentException();
		}

		final CountDownLatch startLatch = new CountDownLatch(1);
		final CountDownLatch overLatch = new CountDownLatch(taskNum);
		for (int i = 0; i < taskNum; i++) {
			// Each thread blocks on startLatch so all tasks begin together when it is released.
			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						startLatch.await();
						task.run();
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					} finally {
						// Counted down in finally so a task that throws still lets overLatch.await
						// return.
						overLatch.countDown();
					}
				}
			});
			th.start();
		}

		Log.d(TAG_STOPWATCH, "[start] task number:" + taskNum);
		// Timing starts just before release and includes thread wake-up and scheduling.
		long tBef = SystemClock.elapsedRealtime();
		startLatch.countDown();
		overLatch.await();
		Log.d(TAG_STOPWATCH, "time elapsed:" + (SystemClock.elapsedRealtime() - tBef));
	}

}
