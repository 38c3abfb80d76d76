/*
 * Single-method test that returns true when its argument matches a condition.
 */
package com.mellania.androidPlus.core.os;

public interface Predicate<T> {
	
	boolean apply(T condition);
}
