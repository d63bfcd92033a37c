/*
 * Receives a login outcome as a status code plus a result string.
 */
package com.quavatra.base.login;

public interface LoginCallback {
	public void onLoginResult(int status, String result);
}
