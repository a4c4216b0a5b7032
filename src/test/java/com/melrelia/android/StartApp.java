package com.melrelia.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: the server, then the app from its launcher, then the screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.server();
		Activity screen = Host.launch();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + Host.text(screen));
	}
}
