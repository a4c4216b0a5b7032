package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelia.android.controller.BlockedContacts;
import com.melrelia.android.controller.HomeScreenController;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.models.Packet;
import com.melrelia.android.wrapper.PacketWrapper;
import com.melrelia.android.wrapper.UserWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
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
import java.util.List;
import java.util.Locale;

import server.ReplacementServer;

/** Jobs 11-15 and 26: the home list, clearing, deleting, blocking, blocked contacts and cached pictures. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static final String BASE = "http://localhost:18080";
	private ReplacementServer server;
	private String[] me, asha, bala;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		PacketWrapper.getInstance().clearList();
		UserWrapper.getInstance().clearList();
		me = user("me-ei", "919800000001", "Me");
		asha = user("asha-ei", "919800000002", "Asha");
		bala = user("bala-ei", "919800000003", "Bala");
	}

	// ---- job 11 ----
	@Test
	public void homeListsTheContactsWhoSentAlertsAndRefreshes() throws Exception {
		alert(asha, me);
		alert(asha, me);
		alert(bala, me);
		HomeScreenController home = home();
		assertEquals("[Asha +919800000002 2, Bala +919800000003 1]", sorted(rows(home)).toString());
		assertEquals(View.GONE, home.findViewById(R.id.emptyLayout).getVisibility());

		swipe(home);
		Host.until(() -> "No new alerts".equals(ShadowToast.getTextOfLatestToast()));

		network(false);
		swipe(home);
		assertEquals("Network needed for new updates", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows(home).size());
	}

	// ---- job 12 (and the empty-list text of job 11) ----
	@Test
	public void clearLogEmptiesTheListAndCancelKeepsIt() throws Exception {
		alert(asha, me);
		alert(bala, me);
		HomeScreenController home = home();
		assertEquals(2, rows(home).size());

		shadowOf(home).clickMenuItem(R.id.action_delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Clear log data?", text(confirm, R.id.customAlertDialogMessage));
		confirm.findViewById(R.id.customAlertDialogNegativeButton).performClick();
		Host.idle();
		assertFalse(confirm.isShowing());
		assertEquals(2, rows(home).size());

		shadowOf(home).clickMenuItem(R.id.action_delete);
		confirm = ShadowDialog.getLatestDialog();
		assertEquals("Clear", text(confirm, R.id.customAlertDialogPositiveButton));
		confirm.findViewById(R.id.customAlertDialogPositiveButton).performClick();
		Host.idle();
		assertEquals(0, rows(home).size());
		assertEquals(0, count(home, "users") + count(home, "packets"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.emptyLayout).getVisibility());
		assertTrue(Host.text(home).contains("You will get an alert when you have any missed calls."));
	}

	// ---- job 13 ----
	@Test
	public void longPressDeletesAContactWithOrWithoutWebId() throws Exception {
		alert(asha, me);
		HomeScreenController home = home();
		Packet sent = new Packet();
		sent.setDestinationNumber("919811111111");
		sent.setDestinationContactName("Chitra");
		sent.setSourceNumber("919800000001");
		sent.setCallDuration("0");
		sent.setUniqueCode("42");
		sent.setIsPushed(true);
		sent.setTimeOfCallStart(now());
		DbAdapter db = new DbAdapter(home.getApplicationContext(), home);
		db.open();
		db.addOutGoingPacketBeforePushToTable(sent);
		db.close();
		home.updateList();
		assertEquals("[Asha +919800000002 1, Chitra +919811111111 0]", sorted(rows(home)).toString());

		// no web id: DeleteDialog, without a block option
		Dialog dialog = longPress(home, "Chitra");
		assertEquals(null, dialog.findViewById(R.id.block));
		dialog.findViewById(R.id.delete).performClick();
		Host.idle();
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("[Asha +919800000002 1]", rows(home).toString());

		// web id: UnBlockedDialog; cancel changes nothing, delete removes the row and its alerts
		dialog = longPress(home, "Asha");
		assertEquals("Block", text(dialog, R.id.block));
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, rows(home).size());
		longPress(home, "Asha").findViewById(R.id.delete).performClick();
		Host.idle();
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(home).size());
		assertEquals(0, count(home, "packets"));
	}

	// ---- job 14 ----
	@Test
	public void blockingAContactStopsTheirNextAlertAndUnblockUndoesIt() throws Exception {
		alert(asha, me);
		alert(bala, me);
		HomeScreenController home = home();

		network(false);
		Dialog dialog = longPress(home, "Asha");
		assertEquals("Block", text(dialog, R.id.block));
		dialog.findViewById(R.id.block).performClick();
		assertEquals("Network connection required for this operation", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertTrue(blocked(me).isEmpty());

		network(true);
		dialog.findViewById(R.id.block).performClick();
		Host.until(() -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[" + asha[0] + "]", blocked(me).toString());

		// Asha's next alert does not reach this user, Bala's does
		int pushes = server.pushOutbox(me[0]).size();
		alert(asha, me);
		alert(bala, me);
		assertEquals(pushes + 1, server.pushOutbox(me[0]).size());
		swipe(home);
		Host.until(() -> rows(home).contains("Bala +919800000003 2"));
		assertTrue(rows(home).contains("Asha +919800000002 1"));

		dialog = longPress(home, "Asha");
		assertEquals("Unblock", text(dialog, R.id.block));
		dialog.findViewById(R.id.block).performClick();
		Host.until(() -> "User unblocked".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(blocked(me).isEmpty());
	}

	// ---- job 15 ----
	@Test
	public void blockedContactsListsAndUnblocks() throws Exception {
		call("POST", "/api/block/" + asha[0], me, null);
		call("POST", "/api/block/" + bala[0], me, null);
		HomeScreenController home = home();
		shadowOf(home).clickMenuItem(R.id.action_profile);
		Activity settings = Host.follow(home);
		settings.findViewById(R.id.accountSettings).performClick();
		Activity account = Host.follow(settings);
		account.findViewById(R.id.blockAccounts).performClick();
		BlockedContacts screen = (BlockedContacts) Host.follow(account);
		ListView list = (ListView) screen.findViewById(R.id.blockedList);
		Host.until(() -> list.getAdapter() != null);
		assertEquals("[Asha +919800000002, Bala +919800000003]", blockedRows(list).toString());

		Dialog dialog = longPressBlocked(list, 0);
		assertEquals("Unblock", text(dialog, R.id.block));
		dialog.findViewById(R.id.block).performClick();
		Host.until(() -> "Contact successfully unblocked".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[" + bala[0] + "]", blocked(me).toString());
		BlockedContacts again = (BlockedContacts) Host.follow(screen);
		ListView list2 = (ListView) again.findViewById(R.id.blockedList);
		Host.until(() -> list2.getAdapter() != null);
		assertEquals("[Bala +919800000003]", blockedRows(list2).toString());

		longPressBlocked(list2, 0).findViewById(R.id.block).performClick();
		Host.until(() -> blocked(me).isEmpty());
		Host.idle();
		BlockedContacts empty = (BlockedContacts) Host.follow(again);
		Host.until(() -> Host.text(empty).contains("You don't have any blocked contacts."));
	}

	// ---- job 26 ----
	@Test
	public void homeCachesTheSendersPictureOnExternalStorage() throws Exception {
		uploadPicture(asha);
		alert(asha, me);
		alert(bala, me);
		HomeScreenController home = home();
		// the first fetch stores the contacts; the next one caches their pictures
		swipe(home);
		// Picasso's dispatcher batches on a delay of the (paused) clock: let time pass while waiting
		Host.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return localPicture(home, asha[0]) != null && new File(localPicture(home, asha[0])).length() > 0;
		});
		String id = localId(home, asha[0]);
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".Buzzify/IMAGE_" + id + "_.png").getAbsolutePath(),
				localPicture(home, asha[0]));
		assertEquals(null, localPicture(home, bala[0]));
	}

	// ---- helpers: the app ----

	/** Signs "me" in as the app leaves it after sign-up, verification and the profile, then opens it from the launcher. */
	private HomeScreenController home() throws Exception {
		SharedPreferences prefs = Host.app().getSharedPreferences("userdata", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("USER_LOGIN", true).putBoolean("USER_NUMBER_VERIFIED", true)
				.putBoolean("USER_DATA_FILLED", true).putString("USER_KEY", me[1]).putString("USER_ID", me[0])
				.putString("USER_SOURCE_NUMBER", me[2]).putString("USER_PRIMARY_KEY", me[2])
				.putBoolean("USER_PRIMARY_NUMBER_STATUS", true).putInt("USER_NUMBER_VERIFIED_COUNT", 1).commit();
		new File(Environment.getExternalStorageDirectory(), ".Buzzify").mkdirs();
		HomeScreenController home = (HomeScreenController) Host.launch();
		Host.until(() -> !Host.app().getSharedPreferences("packetdata", 0).getBoolean("FIRST_CHECK", true));
		return home;
	}

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Pulls the list down far enough to start a refresh. */
	private static void swipe(HomeScreenController home) {
		View layout = home.findViewById(R.id.refresher);
		long t = android.os.SystemClock.uptimeMillis();
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 400},
				{MotionEvent.ACTION_UP, 400}}) {
			MotionEvent event = MotionEvent.obtain(t, t, e[0], 50, e[1], 0);
			layout.dispatchTouchEvent(event);
			event.recycle();
		}
		Host.idle();
	}

	private static List<String> rows(HomeScreenController home) {
		ListView list = (ListView) home.findViewById(R.id.userList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView count = (TextView) row.findViewById(R.id.logCount);
			rows.add(text(row, R.id.userName) + " " + text(row, R.id.userPhone) + " "
					+ (count.getVisibility() == View.VISIBLE ? count.getText() : "0"));
		}
		return rows;
	}

	private static List<String> sorted(List<String> rows) {
		java.util.Collections.sort(rows);
		return rows;
	}

	private static Dialog longPress(HomeScreenController home, String name) {
		ListView list = (ListView) home.findViewById(R.id.userList);
		List<String> rows = rows(home);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(name + " ")) {
				list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
				Host.idle();
				return ShadowDialog.getLatestDialog();
			}
		throw new AssertionError(name + " not in " + rows);
	}

	private static List<String> blockedRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.userName) + " " + text(row, R.id.userPhone));
		}
		return rows;
	}

	private static Dialog longPressBlocked(ListView list, int i) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
		Host.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static int count(Activity a, String table) {
		try (SQLiteDatabase db = a.openOrCreateDatabase("reshoutit", 0, null);
				Cursor c = db.rawQuery("select count(*) from " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static String localId(Activity a, String webId) {
		return userColumn(a, webId, "_id");
	}

	private static String localPicture(Activity a, String webId) {
		return userColumn(a, webId, "localprofileimagepath");
	}

	private static String userColumn(Activity a, String webId, String column) {
		try (SQLiteDatabase db = a.openOrCreateDatabase("reshoutit", 0, null);
				Cursor c = db.rawQuery("select " + column + " from users where userwebid = ?", new String[] {webId})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	// ---- helpers: other phones, through the server's HTTP API ----

	/** Logs a phone in as the app does and verifies its number: {userid, key, number}. */
	private static String[] user(String ei, String number, String name) throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL(BASE + "/api/login").openConnection();
		login.setRequestMethod("HEAD");
		login.setRequestProperty("X-EI", ei);
		login.setRequestProperty("X-PW", String.valueOf(ei.hashCode()));
		assertEquals(200, login.getResponseCode());
		String[] u = {login.getHeaderField("X-ME"), login.getHeaderField("X-KEY"), number};
		call("POST", "/api/numbers/add/" + number + "/91/true", u, null);
		call("POST", "/api/users/" + u[0] + "/update", u, "{\"name\":\"" + name + "\"}");
		return u;
	}

	/** The sender's phone pushes an alert for a call to the receiver's number. */
	private static void alert(String[] from, String[] to) throws Exception {
		String t = now();
		call("POST", "/api/users/" + from[0] + "/packets", from, "[{\"localid\":\"1\",\"sourcenumber\":\"" + from[2]
				+ "\",\"destinationnumber\":\"" + to[2] + "\",\"contactname\":\"\",\"uniquecode\":\"" + System.nanoTime()
				+ "\",\"callduration\":\"0\",\"toc\":\"" + t + "\",\"tops\":\"" + t + "\"}]");
	}

	private List<String> blocked(String[] u) {
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>) server.user(u[0]).get("blocked");
		return list;
	}

	private static void uploadPicture(String[] u) throws Exception {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		String boundary = "xxBOUNDARYxx";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileContents\"; filename=\"a.png\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(png.toByteArray());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		send("POST", "/api/users/" + u[0] + "/profilepic", u, body.toByteArray(), "multipart/form-data; boundary=" + boundary);
	}

	private static String call(String method, String path, String[] u, String json) throws Exception {
		return send(method, path, u, json == null ? null : json.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}

	private static String send(String method, String path, String[] u, byte[] body, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-KEY", u[1]);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		assertEquals(path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String now() {
		return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US));
	}
}
