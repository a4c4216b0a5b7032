/*
 * Activity base whose onSearchRequested always returns false, so search requests are declined.
 */
package com.melrelia.android.libs;

import android.app.Activity;

public class NoSearchActivity extends Activity{

	public boolean onSearchRequested (){
		return false;
	}
}
