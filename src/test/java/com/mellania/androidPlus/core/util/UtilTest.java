/*
 * Exercises EventListenerList and PerformanceUtil under Robolectric, checking results through
 * counters and the log lines recorded by ShadowLog. Listener tests check insertion order,
 * duplicate handling, changes made during iteration, and rejection of null. The timing tests
 * advance the shadow system clock by hand, so elapsed times in the logs are exact.
 */
package com.mellania.androidPlus.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/**
	 * Returns the message texts logged under the tag, in logging order, so tests can check exact
	 * lines.
	 */
	private static List<String> messages(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void listenersKeepInsertionOrderAndMayChangeWhileIterating() {
		EventListenerList<EventListener> list = new EventListenerList<EventListener>();
		EventListener a = new EventListener() {}, b = new EventListener() {}, c = new EventListener() {};
		list.addListener(a);
		list.addListener(b);
		// Adding a again leaves the order a, b, which shows that duplicates are ignored.
		list.addListener(a);

		List<EventListener> seen = new ArrayList<EventListener>();
		for (EventListener listener : list) {
			seen.add(listener);
			// Removing a and adding c mid-loop do not change this pass, which still yields a then
			// b, so iteration runs over the contents as they were when it began.
			list.removeListener(a);
			list.addListener(c);
		}
		assertEquals(Arrays.asList(a, b), seen);
		seen.clear();
		for (EventListener listener : list) {
			seen.add(listener);
		}
		// The next pass sees the changes: a is gone and c is appended after b.
		assertEquals(Arrays.asList(b, c), seen);

		try {
			list.addListener(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			list.removeListener(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		list.clear();
		assertFalse(list.iterator().hasNext());
	}

	@Test
	public void measureMemoryRunsTheTaskAndLogs() {
		final AtomicInteger runs = new AtomicInteger();
		PerformanceUtil.measureMemory(() -> runs.incrementAndGet());
		assertEquals(1, runs.get());
		List<String> logged = messages("Memory");
		assertEquals(3, logged.size());
		assertTrue(logged.get(1).startsWith("memory used:"));
	}

	@Test
	public void measureTimeLogsTheSumOverTheLoops() {
		final AtomicInteger runs = new AtomicInteger();
		PerformanceUtil.measureTime(() -> {
			runs.incrementAndGet();
			// Advancing the shadow clock 4 ms per run gives exactly 3 × 4 = 12 ms in the log.
			ShadowSystemClock.advanceBy(Duration.ofMillis(4));
		}, 3);
		assertEquals(3, runs.get());
		assertTrue(messages("StopWatch").contains("time elapsed:12"));
	}

	@Test
	public void measureAsyncTimeReturnsAfterEveryTask() throws InterruptedException {
		final AtomicInteger runs = new AtomicInteger();
		PerformanceUtil.measureAsyncTime(() -> runs.incrementAndGet(), 5);
		// All five increments are visible as soon as the call returns.
		assertEquals(5, runs.get());
		assertTrue(messages("StopWatch").contains("[start] task number:5"));
	}

	@Test
	public void countsOfZeroOrLessAreRefused() throws InterruptedException {
		// The task fails if it runs, so an IllegalArgumentException shows that the count is
		// checked before any run.
		Runnable task = () -> fail("ran");
		try {
			PerformanceUtil.measureTime(task, 0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			PerformanceUtil.measureAsyncTime(task, -1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
