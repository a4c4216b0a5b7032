package com.melrelia.android.dialog;

/**
 * Update event from dialog
 */
public interface DataUpdated {

	/**
	 * Called after a dialog action has changed stored data, such as a delete.
	 */
	public void onUpdateData();

}
