/*
 * Robolectric tests for the Home screen: its contact list and pull refresh, the sweep of week-old
 * alerts on launch, clearing and deleting, blocking from Home and from the blocked-contacts
 * screen, and cached profile pictures. Each test signs "me" in, creates alerts through Phone,
 * opens Home with home(), then drives the UI with menu clicks, long presses and the simulated pull
 * in swipe(). Results are read as strings from list rows, toasts and dialogs, from the server's
 * user record, and by SQL on the app database "reshoutit". writtenAt and updatedAt also write that
 * database directly, setting times in the formats the app parses.
 */
package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import server.ReplacementServer;

/** The home list and its week-old sweep, clearing, deleting, blocking, blocked contacts and cached pictures. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private ReplacementServer server;
	/**
	 * Arrays from Phone.user; element 0 is the web id used in server paths and SQL, element 1 the
	 * name matched in rows.
	 */
	private String[] me, asha, bala;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// Shared singleton lists are cleared so one test's packets and users don't show on
		// another's Home.
		PacketWrapper.getInstance().clearList();
		UserWrapper.getInstance().clearList();
		me = Phone.user("me-ei", "Me", "91", "919800000001");
		asha = Phone.user("asha-ei", "Asha", "91", "919800000002");
		bala = Phone.user("bala-ei", "Bala", "91", "919800000003");
	}

	// ---- the home list and its refresh ----
	@Test
	public void homeListsTheContactsWhoSentAlertsAndRefreshes() throws Exception {
		Phone.alert(asha, me);
		Phone.alert(asha, me);
		Phone.alert(bala, me);
		HomeScreenController home = home();
		// Rows are sorted so the order of the adapter doesn't matter; each reads as name, number
		// and unread count.
		assertEquals("[Asha +919800000002 2, Bala +919800000003 1]", sorted(rows(home)).toString());
		assertEquals(View.GONE, home.findViewById(R.id.emptyLayout).getVisibility());

		// A pull with nothing new shows "No new alerts"; offline, a pull shows a network toast and
		// leaves both rows in place.
		swipe(home);
		Host.until(() -> "No new alerts".equals(ShadowToast.getTextOfLatestToast()));

		Host.network(false);
		swipe(home);
		assertEquals("Network needed for new updates", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows(home).size());
	}

	// ---- opening Home drops the alerts older than a week ----
	@Test
	public void homeDropsAlertsOlderThanAWeek() throws Exception {
		Phone.alert(asha, me);
		Phone.alert(bala, me);
		// Opening Home once stores both alerts; finishing it lets the later launches redo the
		// sweep on that data.
		home().finish();
		// In a zone where it is 6 PM now, a week ago at 9 PM stays and a week ago at 3 PM goes.
		TimeZone zone = TimeZone.getDefault();
		// Hours to add to UTC so that the local time is 6 PM: at 10:00 UTC, (18 − 10 + 24) % 24 =
		// 8 gives GMT+8; at 22:00 UTC it is 20, which is over 12, so GMT-4 is used instead.
		int offset = (18 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(offset > 12 ? "GMT-" + (24 - offset) : "GMT+" + offset));
		try {
			// One week in milliseconds, 7 × 24 × 3600 × 1000 = 604,800,000.
			long weekAgo = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
			// Asha's time is 9 PM and Bala's 3 PM on the date one week back; both are PM on the
			// same day, so neither crosses noon or midnight.
			writtenAt(asha, weekAgo + 3 * 3600 * 1000L);
			writtenAt(bala, weekAgo - 3 * 3600 * 1000L);
			Host.launch();
			// After the launch only one packet is left, and its userId is Asha's local id.
			assertEquals(1, Host.count("packets"));
			assertEquals(Host.column("select _id from users where userwebid = ?", asha[0]), Host.column("select userId from packets"));

			// a row whose time could not be corrected is kept, and the older rows after it still go
			writtenAt(asha, weekAgo - 3 * 3600 * 1000L);
			try (SQLiteDatabase db = Host.app().openOrCreateDatabase("reshoutit", Context.MODE_PRIVATE, null)) {
				// Every packet row is copied, then the lowest _id is set to the unparsable
				// 'ISSUE'; the copy keeps the old time and comes after it.
				db.execSQL("insert into packets (userId, out, read, timeofcall) select userId, out, read, timeofcall from packets");
				db.execSQL("update packets set timeofcall = 'ISSUE' where _id = (select min(_id) from packets)");
			}
			Host.launch();
			// group_concat returning only "ISSUE" shows the bad row stayed and its older copy was
			// deleted.
			assertEquals("ISSUE", Host.column("select group_concat(timeofcall) from packets"));
		} finally {
			// The default time zone is restored even if an assert fails, so later tests run in the
			// usual zone.
			TimeZone.setDefault(zone);
		}
	}

	/** Sets a contact's alert time as the app writes it: local time, "MM/dd/yyyy hh:mm:ss a". */
	private static void writtenAt(String[] sender, long millis) {
		try (SQLiteDatabase db = Host.app().openOrCreateDatabase("reshoutit", Context.MODE_PRIVATE, null)) {
			// The 12-hour pattern formats in the default zone that the test has set, matching the
			// text the sweep reads.
			db.execSQL("update packets set timeofcall = ? where userId = (select _id from users where userwebid = ?)",
					new Object[] {new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new Date(millis)), sender[0]});
		}
	}

	// ---- clearing the log, and the empty-list text ----
	@Test
	public void clearLogEmptiesTheListAndCancelKeepsIt() throws Exception {
		Phone.alert(asha, me);
		Phone.alert(bala, me);
		HomeScreenController home = home();
		assertEquals(2, rows(home).size());

		shadowOf(home).clickMenuItem(R.id.action_delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Clear log data?", text(confirm, R.id.customAlertDialogMessage));
		// Cancel closes the confirmation and keeps both rows.
		confirm.findViewById(R.id.customAlertDialogNegativeButton).performClick();
		Host.idle();
		assertFalse(confirm.isShowing());
		assertEquals(2, rows(home).size());

		shadowOf(home).clickMenuItem(R.id.action_delete);
		confirm = ShadowDialog.getLatestDialog();
		assertEquals("Clear", text(confirm, R.id.customAlertDialogPositiveButton));
		// Clear empties both tables and shows the empty layout with its help text.
		confirm.findViewById(R.id.customAlertDialogPositiveButton).performClick();
		Host.idle();
		assertEquals(0, rows(home).size());
		assertEquals(0, Host.count("users") + Host.count("packets"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.emptyLayout).getVisibility());
		assertTrue(Host.text(home).contains("You will get an alert when you have any missed calls."));
	}

	// ---- deleting a contact ----
	@Test
	public void longPressDeletesAContactWithOrWithoutWebId() throws Exception {
		Phone.alert(asha, me);
		HomeScreenController home = home();
		// A sent packet to a number with no web id, written straight to the table; its Home row
		// shows a count of 0 because logCount is hidden.
		Packet sent = new Packet();
		sent.setDestinationNumber("919811111111");
		sent.setDestinationContactName("Chitra");
		sent.setSourceNumber("919800000001");
		sent.setCallDuration("0");
		sent.setUniqueCode("42");
		sent.setIsPushed(true);
		sent.setTimeOfCallStart(Phone.now());
		DbAdapter db = new DbAdapter(home.getApplicationContext(), home);
		db.open();
		db.addOutGoingPacketBeforePushToTable(sent);
		db.close();
		home.updateList();
		assertEquals("[Asha +919800000002 1, Chitra +919811111111 0]", sorted(rows(home)).toString());

		// no web id: DeleteDialog, without a block option
		Dialog dialog = longPress(home, "Chitra");
		// The dialog for a contact without a web id has no block view; delete removes the row and
		// shows "Deleted".
		assertEquals(null, dialog.findViewById(R.id.block));
		dialog.findViewById(R.id.delete).performClick();
		Host.idle();
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("[Asha +919800000002 1]", rows(home).toString());

		// web id: UnBlockedDialog; cancel changes nothing, delete removes the row and its alerts
		dialog = longPress(home, "Asha");
		// For a contact with a web id the dialog offers Block; cancel leaves the row, delete
		// removes it together with its packets.
		assertEquals("Block", text(dialog, R.id.block));
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, rows(home).size());
		longPress(home, "Asha").findViewById(R.id.delete).performClick();
		Host.idle();
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(home).size());
		assertEquals(0, Host.count("packets"));
	}

	// ---- blocking and unblocking from Home ----
	@Test
	public void blockingAContactStopsTheirNextAlertAndUnblockUndoesIt() throws Exception {
		Phone.alert(asha, me);
		Phone.alert(bala, me);
		HomeScreenController home = home();

		// Offline, Block only shows a toast: the dialog stays open and the server's blocked list
		// is still empty.
		Host.network(false);
		Dialog dialog = longPress(home, "Asha");
		assertEquals("Block", text(dialog, R.id.block));
		dialog.findViewById(R.id.block).performClick();
		assertEquals("Network connection required for this operation", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertTrue(blocked(me).isEmpty());

		Host.network(true);
		dialog.findViewById(R.id.block).performClick();
		Host.until(() -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[" + asha[0] + "]", blocked(me).toString());

		// Asha's next alert does not reach this user, Bala's does
		int pushes = server.pushOutbox(me[0]).size();
		Phone.alert(asha, me);
		Phone.alert(bala, me);
		assertEquals(pushes + 1, server.pushOutbox(me[0]).size());
		// After the pull Bala shows 2 alerts while Asha stays at 1.
		swipe(home);
		Host.until(() -> rows(home).contains("Bala +919800000003 2"));
		assertTrue(rows(home).contains("Asha +919800000002 1"));

		dialog = longPress(home, "Asha");
		assertEquals("Unblock", text(dialog, R.id.block));
		dialog.findViewById(R.id.block).performClick();
		Host.until(() -> "User unblocked".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(blocked(me).isEmpty());

		// Bala has deleted the account: the server refuses the block, and Bala is not marked blocked here
		Phone.http("GET", "/api/account/delete", bala, null);
		longPress(home, "Bala").findViewById(R.id.block).performClick();
		Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Block", text(longPress(home, "Bala"), R.id.block));
	}

	// ---- the blocked contacts screen ----
	@Test
	public void blockedContactsListsAndUnblocks() throws Exception {
		// Both blocks are made on the server before Home opens, so the blocked screen has to load
		// them from there.
		Phone.http("POST", "/api/block/" + asha[0], me, null);
		Phone.http("POST", "/api/block/" + bala[0], me, null);
		HomeScreenController home = home();
		// Menu profile, then account settings, then blocked accounts; Host.follow returns the
		// activity each screen starts.
		shadowOf(home).clickMenuItem(R.id.action_profile);
		Activity settings = Host.follow(home);
		settings.findViewById(R.id.accountSettings).performClick();
		Activity account = Host.follow(settings);
		account.findViewById(R.id.blockAccounts).performClick();
		BlockedContacts screen = (BlockedContacts) Host.follow(account);
		ListView list = (ListView) screen.findViewById(R.id.blockedList);
		// The list is read only once its adapter is set.
		Host.until(() -> list.getAdapter() != null);
		assertEquals("[Asha +919800000002, Bala +919800000003]", blockedRows(list).toString());

		// Row 0 is Asha; unblocking her leaves only Bala blocked on the server.
		Dialog dialog = longPressBlocked(list, 0);
		assertEquals("Unblock", text(dialog, R.id.block));
		dialog.findViewById(R.id.block).performClick();
		Host.until(() -> "Contact successfully unblocked".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[" + bala[0] + "]", blocked(me).toString());
		// After the unblock a fresh BlockedContacts is started, and it lists only Bala.
		BlockedContacts again = (BlockedContacts) Host.follow(screen);
		ListView list2 = (ListView) again.findViewById(R.id.blockedList);
		Host.until(() -> list2.getAdapter() != null);
		assertEquals("[Bala +919800000003]", blockedRows(list2).toString());

		// Unblocking the last contact leads to a screen showing the no-blocked-contacts text.
		longPressBlocked(list2, 0).findViewById(R.id.block).performClick();
		Host.until(() -> blocked(me).isEmpty());
		Host.idle();
		BlockedContacts empty = (BlockedContacts) Host.follow(again);
		Host.until(() -> Host.text(empty).contains("You don't have any blocked contacts."));
	}

	// ---- cached pictures ----
	@Test
	public void homeCachesTheSendersPictureOnExternalStorage() throws Exception {
		// Asha and Cara upload pictures; Bala has none.
		String[] cara = Phone.user("cara-ei", "Cara", "91", "919800000004");
		Phone.uploadPicture(asha);
		Phone.uploadPicture(cara);
		Phone.alert(asha, me);
		Phone.alert(bala, me);
		Phone.alert(cara, me);
		HomeScreenController home = home();
		// the first fetch stores the contacts; the next one caches their pictures, one after another
		swipe(home);
		// Picasso's dispatcher batches on a delay of the (paused) clock: let time pass while waiting
		Host.until(() -> {
			// Every check moves the paused main clock on by 250 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return cached(asha) && cached(cara);
		});
		// Bala has no picture, so no local path is stored.
		assertEquals(null, localPicture(bala[0]));

		// the list read offline holds the cached files; a row drawn once the network is back shows Asha's file
		Host.network(false);
		// The list is loaded offline, then the network comes back before Asha's row is drawn.
		home.updateList();
		Host.network(true);
		ListView list = (ListView) home.findViewById(R.id.userList);
		int i = 0;
		while (!rows(home).get(i).startsWith("Asha "))
			i++;
		ImageView pic = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.profilePic);
		Host.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			// The row counts as showing Asha's file once its drawable is no longer the default
			// profile_pic.
			return shadowOf(pic.getDrawable()).getCreatedFromResId() != R.drawable.profile_pic;
		});

		// the next walk: Dana's picture no longer loads (Dana left), Asha's is cached, Esha's comes last
		String[] dana = Phone.user("dana-ei", "Dana", "91", "919800000005"), esha = Phone.user("esha-ei", "Esha", "91", "919800000006");
		Phone.uploadPicture(dana);
		Phone.uploadPicture(esha);
		Phone.alert(dana, me);
		Phone.alert(esha, me);
		swipe(home);
		// A pull stores Dana and Esha so they have local ids before their times are changed.
		Host.until(() -> localId(dana[0]) != null && localId(esha[0]) != null);
		Phone.http("GET", "/api/account/delete", dana, null);
		// Newest first: Dana at +2 h, Asha at +1 h, Esha at −1 h, so the walk visits Dana, then
		// Asha, then Esha last.
		updatedAt(dana, System.currentTimeMillis() + 7200000);
		updatedAt(asha, System.currentTimeMillis() + 3600000);
		updatedAt(esha, System.currentTimeMillis() - 3600000);
		File ashaFile = new File(localPicture(asha[0]));
		// Asha's file is backdated; its time unchanged after the walk shows the cached file was
		// not written again.
		ashaFile.setLastModified(1000);
		swipe(home);
		Host.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return cached(esha);
		});
		assertEquals(1000, ashaFile.lastModified());
	}

	/** Sets when a contact was last updated, as the app writes it; the picture walk goes newest first. */
	private static void updatedAt(String[] u, long millis) {
		try (SQLiteDatabase db = Host.app().openOrCreateDatabase("reshoutit", Context.MODE_PRIVATE, null)) {
			// This time is stored in a 24-hour "yyyy/MM/dd HH:mm:ss" format in the default zone.
			db.execSQL("update users set updated_at = ? where userwebid = ?",
					new Object[] {new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(millis)), u[0]});
		}
	}

	// ---- helpers: the app ----

	/** Signs "me" in as the app leaves it after sign-up, verification and the profile, then opens it from the launcher. */
	private HomeScreenController home() throws Exception {
		// Home opens straight to the signed-in screen with "IN" as the second argument.
		Host.signIn(me, "IN");
		return Host.home();
	}

	/** Pulls the list down far enough to start a refresh. */
	private static void swipe(HomeScreenController home) {
		View layout = home.findViewById(R.id.refresher);
		long t = android.os.SystemClock.uptimeMillis();
		// A press at y 10, moves to 40 and 400, and a release at 400, all at x 50 and one
		// timestamp; the long drag is what starts the refresh.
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
			// A hidden logCount is read as 0, so rows without a count still compare.
			TextView count = (TextView) row.findViewById(R.id.logCount);
			rows.add(Host.text(row, R.id.userName) + " " + Host.text(row, R.id.userPhone) + " "
					+ (count.getVisibility() == View.VISIBLE ? count.getText() : "0"));
		}
		return rows;
	}

	private static List<String> sorted(List<String> rows) {
		// Sorts the given list in place and returns that same list.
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

	/**
	 * Unlike rows(), this does not check for a missing adapter; callers wait for it first.
	 */
	private static List<String> blockedRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(Host.text(row, R.id.userName) + " " + Host.text(row, R.id.userPhone));
		}
		return rows;
	}

	private static Dialog longPressBlocked(ListView list, int i) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
		Host.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String localId(String webId) {
		return Host.column("select _id from users where userwebid = ?", webId);
	}

	/** Whether the contact's picture is saved as IMAGE_<local id>_.png and its path stored. */
	private static boolean cached(String[] u) {
		// Cached means the file IMAGE_<local id>_.png under .Buzzify on external storage, its path
		// stored in the row, and a length above zero.
		File file = new File(Environment.getExternalStorageDirectory(), ".Buzzify/IMAGE_" + localId(u[0]) + "_.png");
		return file.getAbsolutePath().equals(localPicture(u[0])) && file.length() > 0;
	}

	private static String localPicture(String webId) {
		// Null when no local picture path is stored.
		return Host.column("select localprofileimagepath from users where userwebid = ?", webId);
	}

	private List<String> blocked(String[] u) {
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>) server.user(u[0]).get("blocked");
		return list;
	}
}
