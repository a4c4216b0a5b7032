package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelia.android.controller.CallLogController;
import com.melrelia.android.controller.ConfirmationDialog;
import com.melrelia.android.controller.HomeScreenController;
import com.melrelia.android.controller.MyProfileController;
import com.melrelia.android.core.CallCheckService;
import com.melrelia.android.core.GcmIntentService;
import com.melrelia.android.core.HandlePacket;
import com.melrelia.android.core.PacketIntentService;
import com.melrelia.android.core.UpdateIncommingPackets;
import com.melrelia.android.wrapper.DataHolder;
import com.melrelia.android.wrapper.PacketWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.ReplacementServer;

/** Jobs 18, 19, 20 and 35, and issue 5's two-user run: alerts sent after a call, received through a push, last seen. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private static final String BASE = "http://localhost:18080";
	private static final String LANDLINE = "+911123456789";
	private ReplacementServer server;
	/** {userid, key, number, second number}. */
	private String[] a, b;
	/** Whose phone the app is now. */
	private String[] phone;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		PacketWrapper.getInstance().clearList();
		PacketWrapper.getLogInstance().clearList();
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Host.grantInstallPermissions();
		a = user("a-ei", "919876500001", null);
		b = user("b-ei", "919812345678", "919812340000");
	}

	// ---- job 18 ----
	@Test
	public void unansweredOutgoingCallSendsAnAlert() throws Exception {
		be(a);
		dial(LANDLINE);
		assertEquals("[]", packets().toString());

		dial("+" + b[2]);
		Host.until(() -> packets().toString().equals("[" + b[2] + " true]"));
		assertTrue(updates(b).contains("\"destinationnumber\":\"" + b[2] + "\""));
		assertTrue(updates(b).contains("\"sourcenumber\":\"" + a[2] + "\""));

		Thread.sleep(3100); // the redial comes a few seconds later: still within 15 s
		dial("+" + b[2]);
		network(false);
		dial("+919811111111");
		assertEquals("[" + b[2] + " true, 919811111111 false]", packets().toString());
		assertEquals(1, updates(b).split("packetid").length - 1);
	}

	// ---- job 19 ----
	@Test
	public void cutCallAsksWhetherToSendAnAlert() throws Exception {
		be(a);
		call("+" + b[2], "Bala", 0);
		ConfirmationDialog dialog = (ConfirmationDialog) Host.start(cutCall());
		TextView message = (TextView) dialog.findViewById(R.id.customAlertDialogMessage);
		assertEquals("Do you want to send a Miss call alert via buzzify", message.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Do you want to send a Miss call alert to Bala (+" + b[2] + ") via buzzify", message.getText().toString());
		dialog.findViewById(R.id.customAlertDialogPositiveButton).performClick();
		runService(HandlePacket.class);
		assertEquals(Intent.ACTION_DIAL, shadowOf(Host.app()).getNextStartedActivity().getAction());
		Host.until(() -> packets().toString().equals("[" + b[2] + " true]"));
		assertTrue(updates(b).contains("\"destinationnumber\":\"" + b[2] + "\""));

		dialog = (ConfirmationDialog) Host.start(cutCall());
		dialog.findViewById(R.id.customAlertDialogNegativeButton).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(Host.app()).getNextStartedActivity().getAction());
		assertNull(shadowOf(Host.app()).getNextStartedService());

		Host.app().getSharedPreferences("shoutdata", 0).edit().putBoolean("ALERT_BOX", false).commit();
		dialog = (ConfirmationDialog) Host.start(cutCall());
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(Host.app()).getNextStartedService());

		// a 10 s call goes to HandlePacket without asking; a landline gets no alert
		call(LANDLINE, "", 10);
		Intent handle = cutCall();
		assertEquals(HandlePacket.class.getName(), handle.getComponent().getClassName());
		Robolectric.buildService(HandlePacket.class, handle).create().startCommand(0, 1);
		Host.idle();
		assertEquals("[" + b[2] + " true]", packets().toString());
	}

	// ---- job 20 ----
	@Test
	public void pushedAlertsReachTheHomeListOnce() throws Exception {
		call("POST", "/api/users/" + a[0] + "/update", a, "{\"name\":\"Asha\"}");
		alert(a, b[2]);
		alert(a, b[2]);
		be(b);
		// one Update push a packet; both arrive while the server is still busy, so both fetches get the same two
		List<Service> fetches = new ArrayList<Service>();
		List<Map<String, String>> pushes = server.pushOutbox(b[0]);
		synchronized (server) {
			for (Map<String, String> push : pushes)
				fetches.add(receive(push));
		}
		Host.until(() -> shadowOf(fetches.get(0)).isStoppedBySelf() && shadowOf(fetches.get(1)).isStoppedBySelf());
		assertEquals(2, count("packets where out = '2' and read = 'false'"));

		HomeScreenController home = home();
		View row = row(home, 0);
		assertEquals(1, ((ListView) home.findViewById(R.id.userList)).getAdapter().getCount());
		assertEquals("Asha", text(row, R.id.userName));
		TextView name = (TextView) row.findViewById(R.id.userName);
		assertEquals(Typeface.BOLD, name.getTypeface().getStyle() & Typeface.BOLD);
		assertEquals("2", text(row, R.id.logCount));
		assertEquals(2, count("packets"));
	}

	// ---- job 35 ----
	@Test
	public void leavingHomeSendsLastSeen() throws Exception {
		be(b);
		ActivityController<HomeScreenController> home = Robolectric.buildActivity(HomeScreenController.class).setup();
		Host.until(() -> !Host.app().getSharedPreferences("packetdata", 0).getBoolean("FIRST_CHECK", true));
		network(false);
		home.pause().stop();
		Host.idle();
		assertEquals("", server.user(b[0]).get("lastseen"));

		network(true);
		home.restart().start().resume().pause().stop();
		Host.until(() -> !"".equals(server.user(b[0]).get("lastseen")));
	}

	// ---- issue 5: two users through the app's own code ----
	@Test
	public void alertReachesTheOtherUserIsDeliveredAndBlockingStopsTheNext() throws Exception {
		be(a);
		MyProfileController profile = (MyProfileController) Host.start(new Intent(Host.app(), MyProfileController.class));
		Host.until(() -> !Host.app().getSharedPreferences("shoutdata", 0).getString("USER_TEMP_PROFILE_DATA", "").isEmpty());
		shadowOf(profile).clickMenuItem(R.id.action_edit_update);
		((EditText) profile.findViewById(R.id.nameView)).setText("Asha");
		shadowOf(profile).clickMenuItem(R.id.action_edit_update);
		Host.until(() -> "Asha".equals(server.user(a[0]).get("name")));
		dial("+" + b[2]);
		Host.until(() -> packets().toString().equals("[" + b[2] + " true]"));

		be(b);
		receive(server.pushOutbox(b[0]).get(0));
		HomeScreenController home = home();
		Host.until(() -> row(home, 0) != null && "Asha".equals(text(row(home, 0), R.id.userName)));
		ListView list = (ListView) home.findViewById(R.id.userList);
		list.getOnItemLongClickListener().onItemLongClick(list, row(home, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.block).performClick();
		Host.until(() -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));

		be(a);
		assertEquals("Delivered", server.pushOutbox(a[0]).get(0).get("message"));
		receive(server.pushOutbox(a[0]).get(0));
		Host.until(() -> count("packets where delivered = 'true'") == 1);
		DataHolder.getInstance().setUserId(column("select _id from users where number = ?", b[2]));
		Activity log = Host.start(new Intent(Host.app(), CallLogController.class));
		ListView logList = (ListView) log.findViewById(R.id.logList);
		View sent = logList.getAdapter().getView(0, null, logList);
		assertEquals(View.VISIBLE, sent.findViewById(R.id.toMessage).getVisibility());
		assertEquals("Delivered", text(sent, R.id.toMessage));

		// A's next alert, to B's other number, is accepted but does not reach B
		int pushes = server.pushOutbox(b[0]).size();
		dial("+" + b[3]);
		Host.until(() -> packets().toString().endsWith(b[3] + " true]"));
		assertEquals(pushes, server.pushOutbox(b[0]).size());
		assertEquals("[]", call("GET", "/api/users/" + b[0] + "/packets/since/1", b, null));
	}

	// ---- helpers: this phone ----

	/** Makes the app the phone of the given user, signed up and verified, with that phone's database. */
	private void be(String[] u) {
		File dir = Host.app().getDatabasePath("reshoutit").getParentFile();
		dir.mkdirs();
		if (phone != null)
			move(dir, new File(dir, "phone" + phone[0]));
		move(new File(dir, "phone" + u[0]), dir);
		Host.app().getSharedPreferences("userdata", Context.MODE_PRIVATE).edit().putBoolean("USER_LOGIN", true)
				.putBoolean("USER_NUMBER_VERIFIED", true).putBoolean("USER_DATA_FILLED", true).putString("USER_KEY", u[1])
				.putString("USER_ID", u[0]).putString("USER_SOURCE_NUMBER", u[2]).putString("USER_PRIMARY_KEY", u[2])
				.putBoolean("USER_PRIMARY_NUMBER_STATUS", true).putInt("USER_NUMBER_VERIFIED_COUNT", 1)
				.putString("USER_COUNTRY_CODE", "IN").commit();
		phone = u;
	}

	private static void move(File from, File to) {
		to.mkdirs();
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].getName().startsWith("reshoutit"))
				assertTrue(files[i].renameTo(new File(to, files[i].getName())));
	}

	/** The user dials: the call rings unanswered, is not in the log at ~6 s, and is there (0 s) at ~16 s. */
	private void dial(String number) throws Exception {
		long at = Calendar.getInstance().getTimeInMillis();
		Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		Host.app().sendOrderedBroadcast(outgoing, null, null, null, Activity.RESULT_OK, number, null);
		Host.idle();
		Robolectric.buildService(CallCheckService.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1001)); // a device's timer ticks come a moment late
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		log(number, "", 0, at);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/** An outgoing call that has just ended, as the phone's call log holds it. */
	private static void call(String number, String name, int seconds) {
		log(number, name, seconds, Calendar.getInstance().getTimeInMillis());
	}

	private static void log(String number, String name, int seconds, long at) {
		ContentValues row = new ContentValues();
		row.put(CallLog.Calls.NUMBER, number);
		row.put(CallLog.Calls.CACHED_NAME, name);
		row.put(CallLog.Calls.DURATION, seconds);
		row.put(CallLog.Calls.DATE, at);
		row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		Host.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
	}

	/** The intent an ended call sends to PacketIntentService, and what that starts 2 s later. */
	private static Intent cutCall() {
		Robolectric.buildIntentService(PacketIntentService.class, new Intent(Host.app(), PacketIntentService.class))
				.create().startCommand(0, 1);
		Host.until(() -> shadowOf(Host.app()).peekNextStartedActivity() != null
				|| shadowOf(Host.app()).peekNextStartedService() != null);
		Intent next = shadowOf(Host.app()).getNextStartedActivity();
		return next != null ? next : shadowOf(Host.app()).getNextStartedService();
	}

	private static <T extends Service> T runService(Class<T> type) {
		Host.until(() -> shadowOf(Host.app()).peekNextStartedService() != null);
		Intent intent = shadowOf(Host.app()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** GCM delivers a push from the server's outbox; for "Update" it returns the fetching service. */
	private static Service receive(Map<String, String> push) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.melrelia.android")
				.setPackage(Host.app().getPackageName());
		for (Map.Entry<String, String> extra : push.entrySet())
			intent.putExtra(extra.getKey(), extra.getValue());
		Host.app().sendBroadcast(intent);
		Host.idle();
		Intent gcm; // what the app started before is not part of this push
		while (!(gcm = shadowOf(Host.app()).getNextStartedService()).getComponent().getClassName().equals(GcmIntentService.class.getName()))
			;
		Robolectric.buildIntentService(GcmIntentService.class, gcm).create().startCommand(0, 1);
		return push.get("message").equals("Update") ? runService(UpdateIncommingPackets.class) : null;
	}

	private static HomeScreenController home() throws Exception {
		new File(Environment.getExternalStorageDirectory(), ".Buzzify").mkdirs();
		HomeScreenController home = (HomeScreenController) Host.launch();
		Host.until(() -> !Host.app().getSharedPreferences("packetdata", 0).getBoolean("FIRST_CHECK", true));
		return home;
	}

	private static View row(HomeScreenController home, int i) {
		ListView list = (ListView) home.findViewById(R.id.userList);
		return list.getAdapter() == null || list.getAdapter().getCount() <= i ? null : list.getAdapter().getView(i, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Sent alerts in the local database: "destination ispushed", oldest first. */
	private static List<String> packets() {
		List<String> rows = new ArrayList<String>();
		try (SQLiteDatabase db = Host.app().openOrCreateDatabase("reshoutit", 0, null);
				Cursor c = db.rawQuery("select destinationnumber, ispushed from packets where out = '1' order by _id", null)) {
			while (c.moveToNext())
				rows.add(c.getString(0) + " " + c.getString(1));
		} catch (RuntimeException noTableYet) {
		}
		return rows;
	}

	private static int count(String from) {
		return Integer.parseInt(column("select count(*) from " + from));
	}

	private static String column(String sql, String... args) {
		try (SQLiteDatabase db = Host.app().openOrCreateDatabase("reshoutit", 0, null); Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The phone's call log, as the system's call_log provider answers it. */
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

	// ---- helpers: other phones, through the server's HTTP API ----

	/** Logs a phone in as the app does and verifies its numbers: {userid, key, number, second number}. */
	private static String[] user(String ei, String number, String second) throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL(BASE + "/api/login").openConnection();
		login.setRequestMethod("HEAD");
		login.setRequestProperty("X-EI", ei);
		login.setRequestProperty("X-PW", String.valueOf(ei.hashCode()));
		assertEquals(200, login.getResponseCode());
		String[] u = {login.getHeaderField("X-ME"), login.getHeaderField("X-KEY"), number, second};
		call("POST", "/api/numbers/add/" + number + "/91/true", u, null);
		if (second != null)
			call("POST", "/api/numbers/add/" + second + "/91/false", u, null);
		return u;
	}

	/** The sender's phone pushes an alert for a call to that number. */
	private static void alert(String[] from, String to) throws Exception {
		String t = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US));
		call("POST", "/api/users/" + from[0] + "/packets", from, "[{\"localid\":\"1\",\"sourcenumber\":\"" + from[2]
				+ "\",\"destinationnumber\":\"" + to + "\",\"contactname\":\"\",\"uniquecode\":\"" + System.nanoTime()
				+ "\",\"callduration\":\"0\",\"toc\":\"" + t + "\",\"tops\":\"" + t + "\"}]");
	}

	private static String updates(String[] u) throws Exception {
		return call("GET", "/api/users/" + u[0] + "/packets/since/0", u, null);
	}

	private static String call(String method, String path, String[] u, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-KEY", u[1]);
		if (json != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
