/*
 * Builds a service-starting Intent holding an int action, a default task priority of 2 and
 * background thread priority, plus an optional ResultClient and its id; static methods read these
 * extras back.
 */
package com.mellania.androidPlus.core.os;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class IntentBuilder {

	private static final String TAG_RECEIVER = "receiver";
	private static final String TAG_RECEIVER_ID = "receiverId";
	private static final String TAG_ACTION = "action";

	private Intent mIntent;

	public IntentBuilder(Context context, Class<?> serviceClz, int action) {
		mIntent = new Intent(context, serviceClz);

		mIntent.putExtra(TAG_ACTION, action);
		// Because this always sets TASK_PRIORITY, intents from this builder never use the
		// service's serial-number default.
		mIntent.putExtra(ConcurrentIntentService.TASK_PRIORITY, 2);
		mIntent.putExtra(ConcurrentIntentService.THREAD_PRIORITY, Process.THREAD_PRIORITY_BACKGROUND);
	}

	public IntentBuilder appendReceiver(ResultClient receiver) {
		mIntent.putExtra(TAG_RECEIVER, receiver);
		// The id is the client's hashCode, which matches the key ResultClientList uses, so the
		// service can reply to this one client.
		mIntent.putExtra(TAG_RECEIVER_ID, receiver.hashCode());
		return this;
	}

	public IntentBuilder setTaskPriority(int priority) {
		mIntent.putExtra(ConcurrentIntentService.TASK_PRIORITY, priority);
		return this;
	}

	public IntentBuilder setThreadPriority(int priority) {
		mIntent.putExtra(ConcurrentIntentService.THREAD_PRIORITY, priority);
		return this;
	}

	public Intent build() {
		return mIntent;
	}

	public static int getAction(Intent intent) {
		return intent.getIntExtra(TAG_ACTION, 0);
	}

	public static ResultClient getResultClient(Intent intent) {
		return intent.getParcelableExtra(TAG_RECEIVER);
	}

	public static int getResultClientId(Intent intent) {
		return intent.getIntExtra(TAG_RECEIVER_ID, 0);
	}

}
