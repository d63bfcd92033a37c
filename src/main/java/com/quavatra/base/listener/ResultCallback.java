/*
 * Single-method callback carrying an untyped result; RedPocketManager passes the string "success".
 */
package com.quavatra.base.listener;

public interface ResultCallback {
	
	public void onResult(Object res);
	
}
