/*
 * Callbacks for a timed wait with staged verification attempts by type.
 */
package com.melrelia.android.dialog;

public interface VerificationInterface {

	public void onWaitingComplete();

	public void onWaitingInterrupted();

	public void initiateVerificationFor(Integer type);

}
