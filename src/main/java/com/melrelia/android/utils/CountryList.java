/*
 * Reads the app's raw resource named "countries" and parses its text as a JSON array, returning
 * null when the text is empty or when reading or parsing fails.
 */
package com.melrelia.android.utils;

import android.app.Activity;

import java.io.InputStream;

import org.json.JSONArray;

public class CountryList {
	
	Activity activity;
	
	

	public CountryList(Activity activity) {
		
		this.activity = activity;
	}

	public JSONArray getCountriesList()
	{
		try {
			
		    // getIdentifier returns 0 when no such resource exists; openRawResource then throws,
		    // and the catch below turns that into null.
		    InputStream fin = activity.getResources().openRawResource(activity.getResources().getIdentifier("raw/countries",
		    		  "raw", activity.getPackageName()));
		    
		    String temp = "";
			
		
			int c;
			 
			 while (true) {
				
				c = fin.read(); 				
				if(c == -1){
					break;
				}
				// Each byte becomes one char, so only single-byte text is read back unchanged.
				temp += Character.toString((char) c);
						
			
		     }
			fin.close();
			
			if(temp.length() > 0)
			   return new JSONArray(temp);
			
		}
		catch (Exception e) {
		
			e.printStackTrace();
		}
		
	  return null;
	}
}
