package com.melrelia.android.apis;

/**
 * The tasks in this package implement both callbacks with empty bodies.
 */
public interface ApiInterface {

    /**
     * Returns data if a success in response to our request
     *
     * @param data
     */
    void onDataObtained(String data);

    /**
     * Returns errors in response to our request
     *
     * @param errorCode
     * @param err
     */
    void onErrorObtained(int errorCode, String err);
}
