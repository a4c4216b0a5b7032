/*
 * Names font asset files for the Lato and Roboto families by weight and style, as public static,
 * non-final strings that any code can read or reassign.
 */
package com.melrelia.android.utils;

public class FontUtils {
	
	public static String PRIMARY_FONT_LIGHT="Lato-Light.ttf";
	public static String PRIMARY_FONT_BOLD="Lato-Bold.ttf";
	public static String PRIMARY_FONT_REGULAR="Lato-Regular.ttf";
	
	/*ROBOTO*/
	public static String ROBOTO_FONT_BOLD = "Roboto-Bold.ttf";
	public static String ROBOTO_FONT_REGULAR = "Roboto-Regular.ttf";
	public static String ROBOTO_FONT_LIGHT  = "Roboto-Light.ttf";
	public static String ROBOTO_FONT_LIGHT_ITALIC =  "Roboto-LightItalic.ttf";
	public static String ROBOTO_FONT_ITALICS =  "Roboto-Italic.ttf";
	public static String ROBOTO_FONT_MEDIUM =  "Roboto-Medium.ttf";
	

}
