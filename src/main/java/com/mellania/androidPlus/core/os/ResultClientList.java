/*
 * Registry of ResultClient objects keyed by their hashCode id. It lets a service broadcast a
 * result to every client that accepts the action, or send it to one client by id.
 */
package com.mellania.androidPlus.core.os;

import android.os.Bundle;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ResultClientList implements Iterable<ResultClient> {
	
	private final ConcurrentHashMap<Integer, ResultClient> mClientList = new ConcurrentHashMap<Integer, ResultClient>();

	public synchronized void register(ResultClient receiver) {
		mClientList.put(receiver.hashCode(), receiver);
	}
	
	public synchronized void unregister(ResultClient receiver) {
		mClientList.remove(receiver.hashCode());
	}
	
	public synchronized void unregister(int id) {
		mClientList.remove(id);
	}
	
	public synchronized void unregisterAll() {
		mClientList.clear();
	}
	
	/**
	 * The action doubles as the result code, and clients whose code list lacks it are skipped.
	 */
	public void send(int action, Bundle data) {
		for(ResultClient receiver : mClientList.values()) {
			if(receiver.isActionSupported(action))
				receiver.send(action, data);
		}
	}
	
	public void send(int id, int action, Bundle data) {
		// An unknown id is ignored silently.
		ResultClient receiver = mClientList.get(id);
		if(receiver != null) {
			if(receiver.isActionSupported(action))
				receiver.send(action, data);
		}
	}
	
	public Iterator<ResultClient> iterator() {
		return mClientList.values().iterator();
	}
	
	public int size() {
		return mClientList.size();
	}
	
}
