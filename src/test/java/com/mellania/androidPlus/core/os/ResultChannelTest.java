/*
 * Tests the pieces that carry results back from a service: IntentBuilder's extras, ResultClient
 * delivery directly, through a Handler and through a Parcel copy, and ResultClientList routing by
 * action and by client id.
 */
package com.mellania.androidPlus.core.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import com.mellania.androidPlus.core.MainLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResultChannelTest {

	static class RecordingClient extends ResultClient {
		/**
		 * Result codes in delivery order, synchronized because delivery may come from another
		 * thread.
		 */
		final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
		volatile Thread thread;
		volatile Bundle data;

		RecordingClient(Handler handler, int... codes) {
			super(handler, codes);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			codes.add(resultCode);
			thread = Thread.currentThread();
			data = resultData;
		}
	}

	/**
	 * Writes the client into a Parcel, rewinds to position 0 so reading starts at the written
	 * data, and rebuilds it through CREATOR; the Parcel is recycled in any case.
	 */
	private static ResultClient parcelledCopy(ResultClient client) {
		Parcel parcel = Parcel.obtain();
		try {
			client.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return ResultClient.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	@Test
	public void intentBuilderCarriesActionPrioritiesAndClient() {
		ResultClient client = new ResultClient(null, new int[] { 1 });
		Intent intent = new IntentBuilder(RuntimeEnvironment.getApplication(), ConcurrentIntentService.class, 7)
				.appendReceiver(client).build();

		assertEquals(ConcurrentIntentService.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, IntentBuilder.getAction(intent));
		// With no priorities given, the builder stores task priority 2 and the background thread
		// priority.
		assertEquals(2, intent.getIntExtra(ConcurrentIntentService.TASK_PRIORITY, 0));
		assertEquals(Process.THREAD_PRIORITY_BACKGROUND, intent.getIntExtra(ConcurrentIntentService.THREAD_PRIORITY, 0));
		assertSame(client, IntentBuilder.getResultClient(intent));
		// The client id stored in the intent is the client's hashCode.
		assertEquals(client.hashCode(), IntentBuilder.getResultClientId(intent));
		assertEquals(0, IntentBuilder.getAction(new Intent()));
	}

	@Test
	public void resultClientSendsDirectlyThroughItsHandlerAndThroughAParcelledCopy() throws Exception {
		// A null handler makes send call onReceiveResult at once on the sending thread.
		RecordingClient direct = new RecordingClient(null, 1);
		direct.send(1, null);
		assertEquals(Arrays.asList(1), direct.codes);
		assertSame(Thread.currentThread(), direct.thread);

		final RecordingClient posted = new RecordingClient(new Handler(Looper.getMainLooper()), 2);
		MainLooper.offMain(() -> {
			posted.send(2, null);
			return null;
		});
		// Sent from another thread with a main-looper handler, the result waits in the looper
		// until idled and then runs on the main thread.
		assertTrue(posted.codes.isEmpty());
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(2), posted.codes);
		assertSame(Looper.getMainLooper().getThread(), posted.thread);

		ResultClient copy = parcelledCopy(direct);
		assertNotSame(direct, copy);
		assertEquals(direct, copy);
		assertTrue(copy.isActionSupported(1));
		assertFalse(copy.isActionSupported(3));
		Bundle data = new Bundle();
		data.putString("page", "ok");
		// Sending through the copy reaches the original's onReceiveResult, even for code 5 which
		// the client did not list.
		copy.send(5, data);
		assertEquals(Arrays.asList(1, 5), direct.codes);
		assertEquals("ok", direct.data.getString("page"));
	}

	@Test
	public void resultClientListSendsOnlyToClientsThatSupportTheAction() {
		RecordingClient a = new RecordingClient(null, 1, 2);
		RecordingClient b = new RecordingClient(null, 2);
		ResultClientList list = new ResultClientList();
		list.register(a);
		list.register(b);

		// a lists actions 1 and 2, b only 2, so action 1 reaches a alone and action 2 reaches
		// both.
		list.send(1, null);
		list.send(2, null);
		assertEquals(Arrays.asList(1, 2), a.codes);
		assertEquals(Arrays.asList(2), b.codes);

		// Addressing by b's id sends only to b, and still only for actions b supports, so b gains
		// one more 2.
		list.send(b.hashCode(), 1, null);
		list.send(b.hashCode(), 2, null);
		assertEquals(Arrays.asList(1, 2), a.codes);
		assertEquals(Arrays.asList(2, 2), b.codes);

		// An equal parcelled copy is enough to unregister a.
		list.unregister(parcelledCopy(a));
		assertEquals(1, list.size());
		list.unregister(b.hashCode());
		assertEquals(0, list.size());
		list.register(a);
		list.register(b);
		list.unregister(b);
		assertSame(a, list.iterator().next());
		list.unregisterAll();
		assertEquals(0, list.size());
	}
}
