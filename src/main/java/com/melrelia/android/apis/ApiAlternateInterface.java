package com.melrelia.android.apis;

/**
 * A callback pair shaped like ApiInterface, with separate method names.
 */
public interface ApiAlternateInterface {

    /**
     * Returns data if a success in response to our request
     *
     * @param data
     */
    void onDataObtainedAlternate(String data);

    /**
     * Returns errors in response to our request
     *
     * @param errorCode
     * @param err
     */
    void onErrorObtainedAlternate(int errorCode, String err);
}
