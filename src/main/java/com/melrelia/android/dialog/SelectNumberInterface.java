package com.melrelia.android.dialog;

/**
 * Selecting the primary number of user's own's number
 */
public interface SelectNumberInterface {
    /**
     * Receives true when the primary number was chosen and false for the secondary.
     */
    public void onNumberSelected(Boolean isPrimaryNumber);

    public void onNumberNotSelected();
}
