/*
 * Animates a ProgressBar from a background thread that adds one step every 60 ms;
 * finishProgressMove stops that loop by clearing the shared runner field, then fills and hides the
 * bar.
 */
package com.melrelia.android.utils;

import android.view.View;
import android.widget.ProgressBar;

public class WebUtils {

	private static Thread runner;

	public static void startProgressMove(final ProgressBar bar) {
		// Only a hidden bar is reset to 4; a bar that is already visible keeps its current
		// progress.
		if (bar.getVisibility() == View.GONE) {
			bar.setVisibility(View.VISIBLE);
			bar.setProgress(4);
		}
		runner = new Thread() {

			public void run() {
				while (runner != null) {
					try {
						Thread.sleep(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Each 60 ms tick adds one step until the bar is full.
					if (bar.getProgress() < bar.getMax()) {
						bar.setProgress(bar.getProgress() + 1);
					} else {
						break;
					}
				}
			}
		};
		runner.start();
	}

	public static void finishProgressMove(ProgressBar bar) {
		runner = null;
		bar.setProgress(100);
		bar.setVisibility(View.GONE);

	}

}
