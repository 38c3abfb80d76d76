/*
 * Keeps listeners as keys of a LinkedHashMap whose values are all one shared placeholder, giving
 * an ordered set; every method is synchronized on the list.
 */
package com.mellania.androidPlus.core.util;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Insertion-ordered listener set; re-adding a listener keeps its original position.
 */
public class EventListenerList<T extends EventListener> implements Iterable<T> {
	
	private static Object ELEMENT = new Object() ;
	private LinkedHashMap<T, Object> mMap = new LinkedHashMap<T, Object>();
	
	public synchronized void addListener(T listener) {
		// null is rejected in add and remove with IllegalArgumentException, so iteration never
		// yields null.
		if (listener == null)
			throw new IllegalArgumentException() ;
		mMap.put(listener, ELEMENT);
	}

	public synchronized void removeListener(T listener) {
		if (listener == null)
			throw new IllegalArgumentException() ;
		mMap.remove(listener);
	}

	public synchronized void clear() {
		mMap.clear();
	}
	
	public synchronized Iterator<T> iterator() {
		// Iterates over a snapshot, so listeners may be added or removed during iteration without
		// ConcurrentModificationException.
		LinkedHashMap<T, Object> list = new LinkedHashMap<T, Object>(mMap);
		// The iterator walks the copy, so its remove leaves the list itself unchanged.
		return list.keySet().iterator();
	}
}
