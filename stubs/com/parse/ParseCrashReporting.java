// Stand-in for Parse crash reporting (a crash-reporting service no registry here serves): does nothing.
package com.parse;

import android.content.Context;

public class ParseCrashReporting {

	public static void enable(Context context) {
	}
}
