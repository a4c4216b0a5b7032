/*
 * Callbacks for a login wait: completion with data, verification done, interruption.
 */
package com.melrelia.android.dialog;

public interface VerificationInterfaceOnLogin {

	public void onWaitingComplete(String data);

	public void onVerificationComplete();

	public void onWaitingInterrupted(int type, String data);

}
