/*
 * Runs background work on a shared fixed-size pool whose waiting queue hands out tasks by task
 * priority. Each task owns one Worker, a FutureTask whose callable sets the pool thread's Android
 * priority and calls doInBackground with the params stored by executeOnExecutor. When the Worker
 * finishes or is cancelled, done posts onPostExecute or onCancelled to the main looper.
 */
package com.mellania.androidPlus.core.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * An AsyncTask with priorities: waiting tasks start highest task priority first, and
 * doInBackground runs at the task's Android thread priority ([-20,19], smaller is higher).
 * onPostExecute, or onCancelled for a cancelled task, runs on the main thread.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {

	private static final int POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;

	/**
	 * Shared pool whose queue orders waiting tasks by task priority.
	 */
	public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 1,
			TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new RejectedExecutionHandler() {
				// The queue is unbounded, so rejection comes only after shutdown; the exception
				// then reaches the caller of execute.
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executorService) {
					throw new RejectedExecutionException("Task " + r + " rejected from " + executorService);
				}
			});

	private final int mTaskPriority;
	private final int mThreadPriority;
	private final Worker mWorker;
	private Params[] mParams;

	public PriorityAsyncTask() {
		this(0, Process.THREAD_PRIORITY_BACKGROUND);
	}

	public PriorityAsyncTask(int taskPriority, int threadPriority) {
		mTaskPriority = taskPriority;
		mThreadPriority = threadPriority;
		mWorker = new Worker();
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mWorker.cancel(mayInterruptIfRunning);
	}

	public final void executeOnExecutor(Executor exec, Params... params) {
		// Params must be stored first, since the pool thread may start the callable as soon as
		// execute is called.
		mParams = params;
		exec.execute(mWorker);
	}

	private class Worker extends FutureTask<Result> implements Comparable<PriorityAsyncTask<?, ?, ?>.Worker> {

		Worker() {
			super(new Callable<Result>() {
				@Override
				public Result call() {
					// Pool threads are reused, so every task sets its own priority before running
					// rather than keeping the previous task's.
					Process.setThreadPriority(mThreadPriority);
					return doInBackground(mParams);
				}
			});
		}

		int taskPriority() {
			return mTaskPriority;
		}

		/**
		 * With this task at 5 and the other at 1, Integer.compare(1, 5) is -1, so this Worker
		 * sorts first; equal priorities compare 0 and the queue gives no order between them.
		 */
		@Override
		public int compareTo(PriorityAsyncTask<?, ?, ?>.Worker other) {
			// The higher priority sorts first, so the queue hands it out first.
			return Integer.compare(other.taskPriority(), mTaskPriority);
		}

		@Override
		protected void done() {
			final boolean cancelled = isCancelled();
			Result result = null;
			if (!cancelled) {
				try {
					// get cannot block, since done follows completion; a doInBackground failure
					// arrives wrapped in ExecutionException.
					result = get();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} catch (ExecutionException e) {
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
			}
			final Result finalResult = result;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (cancelled) {
						onCancelled();
					} else {
						onPostExecute(finalResult);
					}
				}
			});
		}
	}
}
