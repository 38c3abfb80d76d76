/*
 * Test helpers for Robolectric, where the test thread is the main looper's thread.
 */
package com.mellania.androidPlus.core;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: runs the main looper until a condition holds, and runs blocking work off it.
 */
public final class MainLooper {

	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs callbacks posted to the main looper; the short sleep gives background
			// threads time.
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
	}

	public static <T> T offMain(Callable<T> work) throws Exception {
		// Work runs on a fresh thread, not the main one; waiting longer than ten seconds throws
		// TimeoutException.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			return executor.submit(work).get(10, TimeUnit.SECONDS);
		} finally {
			executor.shutdown();
		}
	}
}
