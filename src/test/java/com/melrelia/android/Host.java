package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrelia.android.controller.HomeScreenController;
import com.melrelia.android.core.GcmIntentService;
import com.melrelia.android.libs.CropImage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/**
 * Plays the host's part around the app under Robolectric: the launcher, the install-time
 * permissions, the screens the app opens, the main looper while the server answers, and the
 * phone's own state: its preferences, network, database, call log, pushes and SMS.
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

	/** Taps the menu item of a screen and lets the looper run. */
	public static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background threads and the server work. */
	public static void until(BooleanSupplier condition) {
		until(20, condition);
	}

	/** The same, for at most the given seconds instead of 20. */
	public static void until(int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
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

	/** The text of the TextView with that id inside the view. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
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

	// ---- the phone's own state ----

	/** The app's preferences file of that name. */
	public static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Writes the "userdata" the app keeps once u signed up, verified u's number and filled the profile. */
	public static void signIn(String[] u, String country) {
		prefs("userdata").edit().putBoolean("USER_LOGIN", true).putBoolean("USER_NUMBER_VERIFIED", true)
				.putBoolean("USER_DATA_FILLED", true).putString("USER_KEY", u[1]).putString("USER_ID", u[0])
				.putString("USER_SOURCE_NUMBER", u[2]).putString("USER_PRIMARY_KEY", u[2])
				.putBoolean("USER_PRIMARY_NUMBER_STATUS", true).putInt("USER_NUMBER_VERIFIED_COUNT", 1)
				.putString("USER_COUNTRY_CODE", country).commit();
	}

	/** Opens the app from the launcher on a signed-in phone and waits for Home's first fetch. */
	public static HomeScreenController home() throws Exception {
		new File(Environment.getExternalStorageDirectory(), ".Buzzify").mkdirs();
		HomeScreenController home = (HomeScreenController) launch();
		until(() -> !prefs("packetdata").getBoolean("FIRST_CHECK", true));
		return home;
	}

	/** Switches the phone's network on (a connected Wi-Fi) or off. */
	public static void network(boolean on) {
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The first column of the first row a query finds in the app's database, or null. */
	public static String column(String sql, String... args) {
		try (SQLiteDatabase db = app().openOrCreateDatabase("reshoutit", Context.MODE_PRIVATE, null); Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** How many rows of the app's database "from" (a table, with any join or where clause) holds. */
	public static int count(String from, String... args) {
		return Integer.parseInt(column("select count(*) from " + from, args));
	}

	/** GCM delivers the server's push to the app's receiver; runs the GcmIntentService it starts. */
	public static void deliver(Map<String, String> push) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.setPackage(app().getPackageName());
		for (Map.Entry<String, String> extra : push.entrySet())
			intent.putExtra(extra.getKey(), extra.getValue());
		while (shadowOf(app()).getNextStartedService() != null)
			; // what the app started before is not this push's
		app().sendBroadcast(intent);
		idle();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).create().startCommand(0, 1);
	}

	/** Waits for the app to start a service, which must be of that type, and runs it. */
	public static <T extends Service> T runService(Class<T> type) {
		until(() -> shadowOf(app()).peekNextStartedService() != null);
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** The phone network delivers an SMS (GSM SMS-DELIVER from 1234, UCS-2 text) to the app. */
	public static void sms(String text) {
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) body.length});
		pdu.writeBytes(body);
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()}));
		idle();
	}

	/** Gives the phone an empty call log, answered as the system's call_log provider answers. */
	public static void installCallLog() {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
	}

	/** Adds a call to the phone's log: its number, cached name, seconds, time (ms) and CallLog.Calls type. */
	public static void logCall(String number, String name, int seconds, long at, int type) {
		ContentValues row = new ContentValues();
		row.put(CallLog.Calls.NUMBER, number);
		row.put(CallLog.Calls.CACHED_NAME, name);
		row.put(CallLog.Calls.DURATION, seconds);
		row.put(CallLog.Calls.DATE, at);
		row.put(CallLog.Calls.TYPE, type);
		app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
	}

	/** An 800x600 JPEG in the gallery's folder, as a camera leaves it. */
	public static File photo() throws IOException {
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
		photo.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return photo;
	}

	/** Taps the picture in edit mode, "Choose a file", returns the photo as the gallery would, and starts the crop screen. */
	public static CropImage pickAndCrop(Activity profile, File photo) {
		profile.findViewById(R.id.profileImage).performClick();
		attachment().findViewById(R.id.customAlertDialogNegativeButton).performClick();
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(app()).getNextStartedActivity();
		assertEquals(4, crop.requestCode);
		return Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
	}

	/** Hands the crop screen's result back to the profile screen that asked for it. */
	public static void cropResult(Activity profile, CropImage crop) {
		shadowOf(profile).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		idle();
	}

	/** The "Attachment" dialog that the picture tap shows. */
	public static Dialog attachment() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Select the attachment from one of the folowing methods",
				((TextView) dialog.findViewById(R.id.customAlertDialogMessage)).getText().toString());
		return dialog;
	}

	/** The phone's call log: a table the queries run on. */
	public static class CallLogProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table calls (_id integer primary key, number text, name text, duration integer, date integer, type integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("calls", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
