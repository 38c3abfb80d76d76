package com.mellania.androidPlus.core.os;

/**
 * A handler for tasks that cannot be executed by a {@link ThreadPoolExecutor}.
 */
public interface RejectedExecutionHandler {

	/**
	 * The executor calls this method for the rejected runnable.
	 * 
	 * @param r
	 *            the runnable that has to be executed.
	 * @param executorService
	 *            the {@link ThreadPoolExecutor} where the runnable wants to be executed.
	 */
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executorService);
}
