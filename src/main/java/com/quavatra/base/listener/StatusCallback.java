/*
 * Single-method callback that receives a status string together with an integer total.
 */
package com.quavatra.base.listener;

public interface StatusCallback {
	
	public void onStatus(String sta, int total);
	
}
