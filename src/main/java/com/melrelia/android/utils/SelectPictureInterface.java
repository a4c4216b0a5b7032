/*
 * Callbacks that deliver a finished image path and report a request to remove the picture.
 */
package com.melrelia.android.utils;

public interface SelectPictureInterface
{
	public void onDataObtained(String data);
	public void onRemovePic();
}
