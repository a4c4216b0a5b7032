/*
 * Callbacks that end a download: one with the saved file path, one on failure.
 */
package com.melrelia.android.download;

public interface DownloadInterface {

	public void onDowloadCompleted(String pathToImage);

	public void onErrorCompleted();

}
