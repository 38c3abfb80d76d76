/*
 * Runs each started Intent on its own PriorityAsyncTask in the shared THREAD_POOL_EXECUTOR, so
 * intents are handled in parallel. onStartCommand filters with onPreHandleIntent, ignores an
 * Intent already in mTasks, and reads task and thread priorities from extras. mTasks is shared by
 * the start path, the worker threads and both cancel methods, and each worker removes its own
 * entry after onHandleIntent. Finished or cancelled tasks call stop(), which ends the service only
 * when auto-stop is on and no task remains.
 */
package com.mellania.androidPlus.core.os;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 并行版的IntentService<br>
 * 
 * 使用了自定义的异步线程PriorityAsyncTask
 */

public abstract class ConcurrentIntentService extends Service {

	/**
	 * 常量：线程优先级，范围[-20,19]，越小越高
	 */
	public static final String THREAD_PRIORITY = "threadpriority";
	/**
	 * 常量：任务优先级，范围[-2^31，2^31-1]
	 */
	public static final String TASK_PRIORITY = "taskpriority";
	/**
	 * log标签
	 */
	public static final String TAG = "ConcurrentIntentService";

	/** 服务名称 */
	protected String mName;

	/** 是否重复指令 */
	private boolean mRedelivery;

	/** 是否随任务工作而自动停止 */
	private boolean mStopSelf;

	/** 任务流水号，未指定任务优先级时作为默认值，每次递减 */
	private AtomicInteger mTaskSerialNo = new AtomicInteger(0);

	/** 线程任务的列表 */
	private ConcurrentHashMap<Intent, MyPriorityAsyncTask> mTasks;

	/**
	 * 自定义的任务执行类
	 * 
	 * @see PriorityAsyncTask
	 */
	private class MyPriorityAsyncTask extends PriorityAsyncTask<Intent, Void, Void> {

		public MyPriorityAsyncTask(int taskPriority, int threadPriority) {
			super(taskPriority, threadPriority);
		}

		@Override
		protected Void doInBackground(Intent... params) {
			Intent intent = params[0];
			// The entry is removed only after onHandleIntent returns, so until then a repeat of
			// the same Intent is ignored and stop() sees work pending.
			ConcurrentIntentService.this.onHandleIntent(intent);

			// 任务结束则移除任务
			mTasks.remove(intent);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			stop();
		}

		@Override
		protected void onCancelled() {
			stop();
		}
	}

	/**
	 * 停止服务
	 */
	private void stop() {
		// Called after every finished or cancelled task; the service keeps running while any entry
		// remains in mTasks.
		if (mStopSelf && mTasks.isEmpty()) {
			stopSelf();
			Log.d(TAG, mName + " shuts down automatically");
		}
	}

	/**
	 * 构造器
	 */
	public ConcurrentIntentService(String name) {
		// Defaults to stopping the service automatically once all tasks are done.
		this(name, true);
	}

	/**
	 * 构造器
	 */
	public ConcurrentIntentService(String name, boolean stopSelf) {
		mStopSelf = stopSelf;
		mTasks = new ConcurrentHashMap<Intent, MyPriorityAsyncTask>(32);
		mName = name;
	}

	/**
	 * 设置指令是否重复派送
	 */
	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}

	/**
	 * 子类复写此方法处理各种指令
	 * 
	 * @param intent
	 */
	protected abstract void onHandleIntent(Intent intent);

	/**
	 * 子类复写此方法来判断是否处理某个指定的{@link Intent}
	 * 
	 * @param intent
	 * @return 此处若返回true就处理该指令，否则不处理
	 */
	protected boolean onPreHandleIntent(Intent intent) {
		return true;
	}

	/**
	 * 可供调用者主动取消所有任务
	 */
	public void cancel() {
		Log.d(TAG, "size[onCancel]:" + mTasks.size());
		for (MyPriorityAsyncTask work : mTasks.values()) {
			work.cancel(true);
		}
		// Cleared here too, since a cancelled task may never reach its own removal; the
		// onCancelled callbacks then see an empty map.
		mTasks.clear();
	}

	/**
	 * 按条件取消任务
	 * 
	 * @param predicate
	 *            此参数为谓语，当谓语返回true，就取消传递的{@link Intent},否则不取消
	 */
	public void cancel(Predicate<Intent> predicate) {
		Enumeration<Intent> keys = mTasks.keys();
		while (keys.hasMoreElements()) {
			Intent intent = keys.nextElement();
			if (predicate.apply(intent)) {
				MyPriorityAsyncTask work = mTasks.get(intent);
				// A task that finished after the keys were read has already removed its entry.
				if (work != null) {
					work.cancel(true);
				}
				mTasks.remove(intent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);

		// 预处理
		if (onPreHandleIntent(intent) == false) {
			// A rejected intent can still end the service when no other task is running.
			stop();

			// 拦截的指令是否重新派送
			return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
		}

		// 若指令已经存在，则不覆盖旧任务，直接返回
		if (mTasks.containsKey(intent)) {
			return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
		}

		// Without a TASK_PRIORITY extra, the priority is the next serial number: 0 for the first
		// such intent, then -1, -2 and so on. Thread priority defaults to
		// THREAD_PRIORITY_BACKGROUND.
		MyPriorityAsyncTask work = new MyPriorityAsyncTask(intent.getIntExtra(TASK_PRIORITY, mTaskSerialNo.getAndDecrement()), intent.getIntExtra(THREAD_PRIORITY,
				Process.THREAD_PRIORITY_BACKGROUND));
		mTasks.put(intent, work);
		work.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR, intent);
		Log.d(TAG, "size[onStart]:" + mTasks.size());

		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
