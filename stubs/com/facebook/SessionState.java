/* Stand-in for the Facebook SDK's session states. */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has CREATED, OPENING and CLOSED_LOGIN_FAILED; this stub never enters them.
	 */
	OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isOpened() {
		return this != CLOSED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
