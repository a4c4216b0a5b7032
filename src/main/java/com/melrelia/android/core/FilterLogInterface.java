/*
 * Callbacks reporting whether a matching call-log entry was found.
 */
package com.melrelia.android.core;

public interface FilterLogInterface {

	void numberNotInLog();

	void numberFoundInLogWithDuration(long duration, int type, String name);

}
