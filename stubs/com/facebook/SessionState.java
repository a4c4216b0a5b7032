// Stand-in for the Facebook SDK 3.x sign-in service (not served here): the session states the app sees.
package com.facebook;

public enum SessionState {
	OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
