package com.melrelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/**
 * Plays the host's part around the app under Robolectric: the launcher, the install-time
 * permissions, the screens the app opens and the main looper while the server answers.
 */
public class Host {

	public static ReplacementServer server() {
		ReplacementServer server = ReplacementServer.shared();
		server.reset();
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants what the manifest asks for, as an install on SDK 22 does. */
	public static void grantInstallPermissions() throws Exception {
		shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** Starts the manifest's MAIN/LAUNCHER activity as a launcher does, and follows what it opens. */
	public static Activity launch() throws Exception {
		grantInstallPermissions();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		main.setClassName(app(), app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
		return follow(start(main));
	}

	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Starts each screen the app opened, in turn, and returns the last one. */
	public static Activity follow(Activity activity) throws Exception {
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null && next.getComponent() != null
				&& next.getComponent().getPackageName().equals(app().getPackageName()))
			activity = start(next);
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background threads and the server work. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The visible text of a screen, one view a line. */
	public static String text(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
