/*
 * Single-method callback that receives an integer progress value.
 */
package com.quavatra.base.listener;

public interface ProgressCallback2 {
	
	public void onProgress(int progress);
	
}
