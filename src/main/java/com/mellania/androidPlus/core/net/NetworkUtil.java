/*
 * Reads connectivity state through system services: the active network's type from
 * ConnectivityManager and the default proxy from android.net.Proxy. Each getInstance call builds a
 * new holder of the application context.
 */
package com.mellania.androidPlus.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.net.InetSocketAddress;

/**
 * Reads the active network's type and proxy.
 */
public class NetworkUtil {
	/** The type given when there is no active network. */
	private static final int TYPE_NONE = -1;

	private final Context mContext;

	private NetworkUtil(Context ctx) {
		// Keeps the application context rather than the caller's, so an Activity passed in is not
		// retained.
		mContext = ctx.getApplicationContext();
	}

	public static NetworkUtil getInstance(Context ctx) {
		return new NetworkUtil(ctx);
	}

	/**
	 * The active network's type as ConnectivityManager numbers it (0 is the mobile network), or
	 * {@link #TYPE_NONE}.
	 */
	public int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? TYPE_NONE : info.getType();
	}

	/**
	 * The current proxy, such as a WAP APN's, resolved; null when there is none.
	 */
	public InetSocketAddress getAPNProxy() {
		String host = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		// -1 is the port Proxy reports when no proxy is set.
		if (host == null || port == -1) {
			return null;
		}
		// This constructor tries to resolve the host name, so the call may block on a lookup; a
		// name that fails to resolve yields null.
		InetSocketAddress proxy = new InetSocketAddress(host, port);
		return proxy.isUnresolved() ? null : proxy;
	}
}
