/*
 * Wraps the JDK pool so rejected runnables go to this package's RejectedExecutionHandler, which
 * receives this subclass as its executor argument.
 */
package com.mellania.androidPlus.core.os;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A {@link java.util.concurrent.ThreadPoolExecutor} that hands every runnable it rejects to the
 * {@link RejectedExecutionHandler} of this package that its creator gives it.
 */
public class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor {

	public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, final RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				new java.util.concurrent.RejectedExecutionHandler() {
					@Override
					public void rejectedExecution(Runnable r, java.util.concurrent.ThreadPoolExecutor executor) {
						// The cast holds because the only executor passing through this adapter is
						// the instance being constructed.
						handler.rejectedExecution(r, (ThreadPoolExecutor) executor);
					}
				});
	}
}
