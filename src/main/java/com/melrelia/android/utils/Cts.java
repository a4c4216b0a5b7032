/*
 * Holds one public static, non-final version number, set to 7.
 */
package com.melrelia.android.utils;

public class Cts {
	
	/*CURRENT */
	public static int VERSION_CODE = 7;

}
