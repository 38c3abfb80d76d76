/*
 * Single-method callback that receives a result value of type T.
 */
package com.mellania.androidPlus.core.os;

public interface AsyncCallback<T> {

	public void run(T result);
}
