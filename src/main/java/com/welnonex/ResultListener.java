/*
 * Callback carrying an integer result code and an optional object.
 */
package com.welnonex;

public interface ResultListener {
	public abstract void onResult(int value, Object object);
}
