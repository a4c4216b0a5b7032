/*
 * Robolectric tests that drive the contact call-log screen, the other user's profile and incoming
 * pushes against a replacement server, then check the screen, toasts, dial intents, notifications
 * and the app's "packets" and "users" tables. Each test makes users with Phone.user and sends
 * alerts with Phone.alert. It then either opens Home through home() or only signs in through
 * phone(), leaving a push to bring the alert in. The helpers turn list rows into strings, so a
 * whole list is compared in one assertEquals. Pushes are taken from the server's outbox and handed
 * to Host.deliver; receiveUpdate also runs the UpdateIncommingPackets service. The singletons
 * shared between tests are cleared in setUp first.
 */
package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelia.android.controller.CallLogController;
import com.melrelia.android.controller.HomeScreenController;
import com.melrelia.android.controller.NotificationInterface;
import com.melrelia.android.controller.UserProfileViewController;
import com.melrelia.android.core.UpdateIncommingPackets;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.models.Packet;
import com.melrelia.android.wrapper.CallLogWrapper;
import com.melrelia.android.wrapper.DataHolder;
import com.melrelia.android.wrapper.PacketWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ReplacementServer;

/** A contact's call log, calling back, the other user's profile, and the pushes that change the log. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	/**
	 * Text of an incoming alert row; rows() renders such a row as this text, a space, then the
	 * sender's number.
	 */
	private static final String RECEIVED = "Hey!! I tried to call you.";
	private ReplacementServer server;
	/**
	 * Arrays from Phone.user: element 0 is the web id used in server paths and SQL, element 1 the
	 * display name, and element 2 what store() passes as the source number; blanking element 2
	 * gives a caller with no number.
	 */
	private String[] me, asha, bala;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// The singleton lists and user id outlive a single test, so they are reset before each
		// one; otherwise packets or call logs from an earlier test would show up in this one's
		// lists.
		PacketWrapper.getInstance().clearList();
		CallLogWrapper.getInstance().clearList();
		DataHolder.getInstance().setUserId("");
		me = Phone.user("me-ei", "Me", "91", "919800000001");
		asha = Phone.user("asha-ei", "Asha", "91", "919800000002");
		bala = Phone.user("bala-ei", "Bala", "91", "919800000003");
	}

	// ---- a contact's call log and calling back ----
	@Test
	public void tappingAContactShowsItsAlertsMarksThemReadAndCallsBack() throws Exception {
		// Asha sends two alerts and Bala one; only Asha's log is opened, so Bala's alert must stay
		// unread.
		Phone.alert(asha, me);
		Phone.alert(asha, me);
		Phone.alert(new String[] {bala[0], bala[1], ""}, me); // Bala calls with "No fixed number"
		HomeScreenController home = home(me);
		CallLogController log = open(home, "Asha");
		// Both rows are incoming, so each reads as RECEIVED followed by Asha's number with a
		// leading plus.
		assertEquals("[" + RECEIVED + " +919800000002, " + RECEIVED + " +919800000002]", rows(log).toString());
		assertEquals("Asha", header(log).getText().toString());
		assertEquals(View.GONE, log.findViewById(R.id.noRecords).getVisibility());
		// Opening Asha's log marks only her alerts read; Bala's unread count of 1 shows the
		// marking is per contact.
		assertEquals(0, unread(asha));
		assertEquals(1, unread(bala));

		// The call button starts a dial intent for the contact's number and finishes the log
		// screen.
		log.findViewById(R.id.CallButton).performClick();
		assertDial("tel:+919800000002");
		assertTrue(log.isFinishing());

		// the call option of the home row's dialog
		ListView list = (ListView) home.findViewById(R.id.userList);
		int row = row(home, "Asha");
		// The long-click is called directly, with the row index as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
		// The call option in the home row's dialog dials the same number as the log's call button.
		ShadowDialog.getLatestDialog().findViewById(R.id.call).performClick();
		assertDial("tel:+919800000002");

		// a contact without a number can't be called
		row = row(home, "Bala");
		View balaRow = list.getAdapter().getView(row, null, list);
		// Without a number, the home row shows placeholder text, the dialog hides its call option,
		// and the log's call button only shows a toast.
		assertEquals("Number not available", Host.text(balaRow, R.id.userPhone));
		list.getOnItemLongClickListener().onItemLongClick(list, balaRow, row, row);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.call).getVisibility());
		open(home, "Bala").findViewById(R.id.CallButton).performClick();
		assertEquals("This facility is not available for this contact", ShadowToast.getTextOfLatestToast());
		// Null here means the refused call queued no activity at all.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	// ---- the other user's profile, from the call log's header ----
	@Test
	public void headerOpensTheOtherUsersProfileWhoseBlockMuteAndCallAct() throws Exception {
		Phone.alert(asha, me);
		HomeScreenController home = home(me);
		// The rename reaches the server after Home was opened, so "Asha K" on the profile has to
		// come from a request made after that.
		Phone.http("POST", "/api/users/" + asha[0] + "/update", asha, "{\"name\":\"Asha K\"}");
		CallLogController log = open(home, "Asha");
		((View) header(log).getParent()).performClick();
		UserProfileViewController profile = (UserProfileViewController) Host.follow(log);
		Host.until(() -> text(profile, R.id.nameView).equals("Asha K"));
		assertEquals("+919800000002", text(profile, R.id.numberOneView));

		// Blocking is checked on the server: my blocked list holds exactly Asha's web id, and the
		// button then reads Unblock.
		profile.findViewById(R.id.block).performClick();
		Host.until(() -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[" + asha[0] + "]", server.user(me[0]).get("blocked").toString());
		assertEquals("Unblock", text(profile, R.id.block));

		// Muting is checked locally: the toast appears right after the click, and the app database
		// reports Asha muted by web id.
		profile.findViewById(R.id.mute).performClick();
		assertEquals("User muted", ShadowToast.getTextOfLatestToast());
		DbAdapter db = new DbAdapter(profile.getApplicationContext(), profile);
		db.open();
		assertTrue(db.isUserMutedWithWebId(asha[0]));
		db.close();

		profile.findViewById(R.id.call).performClick();
		assertDial("tel:+919800000002");
	}

	// ---- the notification of an alert that arrives by push ----
	@Test
	public void updatePushNotifiesWithTheSendersNameAndItsTapOpensTheirCallLog() throws Exception {
		// phone() signs in without opening Home, so the Update push and its service are what bring
		// the alert in.
		phone(me);
		Phone.alert(asha, me);
		receiveUpdate(me);
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.until(() -> shadowOf(nm).getAllNotifications().size() == 1);
		// The notification's title is the sender's name, and its text is a fixed phrase that
		// differs from RECEIVED.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Asha", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hey! I tried calling you.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The tap goes through NotificationInterface; following it ends on the sender's call log,
		// and opening that log clears the notification.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotificationInterface.class.getName(), tap.getComponent().getClassName());
		CallLogController log = (CallLogController) Host.follow(Host.start(tap));
		assertEquals("Asha", header(log).getText().toString());
		assertEquals("[" + RECEIVED + " +919800000002]", rows(log).toString());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// PUSH switched off: the alert is stored, no notification
		Host.prefs("shoutdata").edit().putBoolean("PUSH", false).commit();
		Phone.alert(bala, me);
		receiveUpdate(me);
		Host.until(() -> unread(bala) == 1);
		// Pending work runs before the count is checked, so a notification posted late would still
		// fail the test.
		Host.idle();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// with Home open the alert only sounds, through a notification carrying the icon the system asks for
		HomeScreenController home = Host.home();
		Phone.alert(asha, me);
		home.onRefresh();
		Host.until(() -> shadowOf(nm).getNotification(1234567) != null);
		assertNotNull(shadowOf(nm).getNotification(1234567).getSmallIcon());
	}

	// ---- a call already in the log withdraws the alert ----
	@Test
	public void aCallAlreadyInTheReceiversLogWithdrawsTheAlertOnBothPhones() throws Exception {
		phone(me);
		// The reply is kept so that later it can be stored as a sent row on Asha's side.
		JSONObject sent = Phone.alert(asha, me);
		// the phone's own log: Asha's call, missed, just now
		Host.installCallLog();
		// A missed call from Asha's number, timestamped now, goes into the phone's call log before
		// the update service runs.
		Host.logCall("+919800000002", null, 0, System.currentTimeMillis(), CallLog.Calls.MISSED_TYPE);
		receiveUpdate(me);
		// The service reports the withdrawn alert to the server, which then lists a missed packet
		// for Asha, and no packet row is kept locally.
		Host.until(() -> !Phone.http("GET", "/api/packets/missed", asha, null).equals("[]"));
		assertEquals(0, Host.count("packets"));

		// a withheld caller's call, logged with no number, does not withdraw Bala's alert
		Host.logCall("", null, 0, System.currentTimeMillis(), CallLog.Calls.MISSED_TYPE);
		Phone.alert(bala, me);
		receiveUpdate(me);
		Host.until(() -> unread(bala) == 1);
		assertEquals("[]", Phone.http("GET", "/api/packets/missed", bala, null));

		// the sender's phone: its Home refresh deletes the sent row; the contact's log is empty
		HomeScreenController home = home(asha);
		store(home, sent, "Mum");
		home.updateList();
		// After updateList the sent row is in the table, so it is the refresh that removes it.
		assertEquals(1, Host.count("packets"));
		home.onRefresh();
		Host.until(() -> Host.count("packets") == 0);
		CallLogController log = open(home, "Mum");
		// rows() gives an empty list when the list has no adapter, so this holds whether or not
		// the empty log set one.
		assertEquals(0, rows(log).size());
		assertEquals(View.VISIBLE, log.findViewById(R.id.noRecords).getVisibility());

		// the call log's refresh on the empty log shows a new alert in place of the empty text
		store(home, Phone.alert(asha, me), "Mum");
		shadowOf(log).clickMenuItem(R.id.action_refresh);
		Host.until(() -> rows(log).size() == 1);
		assertEquals(View.GONE, log.findViewById(R.id.noRecords).getVisibility());
	}

	// ---- delivery ticks, and the call log's refresh ----
	@Test
	public void senderSeesADoubleTickOnceTheReceiverFetched() throws Exception {
		HomeScreenController home = home(asha);
		JSONObject first = Phone.alert(asha, me), second = Phone.alert(asha, me);
		store(home, first, "Mum");
		store(home, second, "Mum");
		home.updateList();
		Phone.http("GET", "/api/users/" + me[0] + "/packets/since/0", me, null);

		// the push for the first packet
		List<Map<String, String>> pushes = server.pushOutbox(asha[0]);
		assertEquals("Delivered", pushes.get(0).get("message"));
		Host.deliver(pushes.get(0));
		Host.until(() -> Host.count("packets where delivered = 'true'") == 1);
		CallLogController log = open(home, "Mum");
		assertEquals("Mum", header(log).getText().toString());
		List<String> rows = rows(log);
		// Rows come in sending order: the first has a double tick and, shown by the trailing
		// space, a visible message; the second still has a single tick and no message.
		assertTrue(rows.toString(), rows.get(0).startsWith("+919800000001 ic_action_doubletick "));
		assertEquals("+919800000001 ic_action_tick", rows.get(1));

		// the pull from the call log's refresh
		shadowOf(log).clickMenuItem(R.id.action_refresh);
		// The refresh pull marks the second packet delivered as well, with no second push
		// delivered.
		Host.until(() -> rows(log).get(1).startsWith("+919800000001 ic_action_doubletick "));
	}

	// ---- the PushNotified push ----
	@Test
	public void pushNotifiedAddsOneAlertRowAndNotifies() throws Exception {
		HomeScreenController home = home(asha);
		JSONObject sent = Phone.alert(asha, me);
		store(home, sent, "Mum");
		Phone.http("GET", "/api/packets/" + sent.getString("packetid") + "/notified/" + asha[0], me, null);
		Map<String, String> push = server.pushOutbox(asha[0]).get(0);
		assertEquals("PushNotified", push.get("message"));
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.deliver(push);
		Host.until(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		String alerted = Host.app().getString(R.string.message_push_notified_alert);
		assertEquals("Mum", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(alerted, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The push adds one row with out = '3' and a notification titled with the stored contact
		// name and the app's push-notified string.
		assertEquals(1, Host.count("packets where out = '3'"));

		nm.cancelAll();
		// The same push delivered twice notifies again but adds no second out = '3' row.
		Host.deliver(push);
		Host.until(() -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals(1, Host.count("packets where out = '3'"));

		// a second contact's notice leaves the first one's tap opening its own contact
		JSONObject toBala = Phone.alert(asha, bala);
		store(home, toBala, "Dad");
		Phone.http("GET", "/api/packets/" + toBala.getString("packetid") + "/notified/" + asha[0], bala, null);
		List<Map<String, String>> pushes = server.pushOutbox(asha[0]);
		Host.deliver(pushes.get(pushes.size() - 1));
		Host.until(() -> shadowOf(nm).getAllNotifications().size() == 2);
		// Reads off every queued start, so that the next one read comes from the tap.
		while (shadowOf(Host.app()).getNextStartedActivity() != null)
			; // what the app opened before is not the tap's
		// Mum's local user id; her notification's id is 45678 plus it, and its tap still carries
		// that id as "ID" after Dad's notification is posted.
		String mum = Host.column("select _id from users where userwebid = ?", me[0]);
		shadowOf(nm).getNotification(45678 + Integer.parseInt(mum)).contentIntent.send();
		assertEquals(mum, shadowOf(Host.app()).getNextStartedActivity().getStringExtra("ID"));
		home.updateList();
		// Mum's log now holds the sent row with a single tick and the alert row with the
		// push-notified text and Mum's number.
		assertEquals("[+919800000001 ic_action_tick, " + alerted + " +919800000001]", rows(open(home, "Mum")).toString());
	}

	// ---- helpers: this phone ----

	/** Wipes this phone and signs user u in, as sign-up, verification and the profile leave it. */
	private static void phone(String[] u) {
		// The database and all three preference files are wiped, so nothing from an earlier
		// sign-in stays on this phone.
		Host.app().deleteDatabase("reshoutit");
		for (String file : new String[] {"userdata", "packetdata", "shoutdata"})
			Host.prefs(file).edit().clear().commit();
		Host.signIn(u, "IN");
	}

	/** Opens the app from the launcher on u's phone and waits for Home's first fetch. */
	private static HomeScreenController home(String[] u) throws Exception {
		phone(u);
		return Host.home();
	}

	/** Stores a pushed alert on the sender's phone as the call-check service does before and after its push. */
	private void store(Activity a, JSONObject reply, String contact) throws Exception {
		// The reply's user.sourcenumber is the destination; the unique code is the server's
		// packetid, and the source is Asha's number.
		String to = reply.getJSONObject("user").getString("sourcenumber");
		Packet p = new Packet();
		p.setDestinationNumber(to);
		p.setDestinationContactName(contact);
		p.setSourceNumber(asha[2]);
		p.setCallDuration("0");
		p.setUniqueCode(reply.getString("packetid"));
		p.setIsPushed(false);
		p.setTimeOfCallStart(Phone.now());
		DbAdapter db = new DbAdapter(a.getApplicationContext(), a);
		db.open();
		// The before-push insert returns the row id, which the after-push update needs as a string
		// to find the same row.
		long id = db.addOutGoingPacketBeforePushToTable(p);
		db.addOutGoingPacketAfterPushToTable(reply.getJSONObject("user"), String.valueOf(id), to, reply.getString("packetid"));
		db.close();
	}

	/** u's "Update" push, then the UpdateIncommingPackets service it starts. */
	private void receiveUpdate(String[] u) {
		List<Map<String, String>> pushes = server.pushOutbox(u[0]);
		// Takes u's newest push; the assert makes a push of the wrong kind fail here rather than
		// later.
		Map<String, String> push = pushes.get(pushes.size() - 1);
		assertEquals("Update", push.get("message"));
		Host.deliver(push);
		Host.runService(UpdateIncommingPackets.class);
	}

	/**
	 * Index of the Home row whose userName equals name exactly; every row is built afresh with a
	 * null convertView, and an AssertionError is thrown if none matches.
	 */
	private static int row(HomeScreenController home, String name) {
		ListView list = (ListView) home.findViewById(R.id.userList);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (Host.text(list.getAdapter().getView(i, null, list), R.id.userName).equals(name))
				return i;
		throw new AssertionError(name + " not on Home");
	}

	/** Taps the contact's row on Home. */
	private static CallLogController open(HomeScreenController home, String name) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.userList);
		int i = row(home, name);
		// Clicks with the row index as position and id, then returns the activity Home started.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return (CallLogController) Host.follow(home);
	}

	private static TextView header(CallLogController log) {
		// The contact's name shown in the action bar's custom view.
		return (TextView) log.getSupportActionBar().getCustomView().findViewById(R.id.actionbarUserName);
	}

	/** The call log's rows: a sent one as "number icon [toMessage]", others as "text number". */
	private static List<String> rows(CallLogController log) {
		ListView list = (ListView) log.findViewById(R.id.logList);
		List<String> rows = new ArrayList<String>();
		// The adapter is checked on every pass, so a log without an adapter yields no rows instead
		// of a NullPointerException.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A visible outgoingLayout marks a sent row; its status icon is named by the
			// drawable's resource entry name, for example ic_action_tick.
			if (row.findViewById(R.id.outgoingLayout).getVisibility() == View.VISIBLE) {
				ImageView status = (ImageView) row.findViewById(R.id.status);
				TextView message = (TextView) row.findViewById(R.id.toMessage);
				rows.add(Host.text(row, R.id.toView) + " "
						+ log.getResources().getResourceEntryName(shadowOf(status.getDrawable()).getCreatedFromResId())
						+ (message.getVisibility() == View.VISIBLE ? " " + message.getText() : ""));
			} else {
				rows.add(Host.text(row, R.id.extraTextIncoming) + " " + Host.text(row, R.id.fromView));
			}
		}
		return rows;
	}

	private static void assertDial(String uri) {
		// The next started activity must be a dial intent whose data is exactly uri.
		Intent dial = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(uri, dial.getDataString());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the sender's unread packets by joining packets to users on the local id; read is
	 * stored as the string 'false'.
	 */
	private static int unread(String[] sender) {
		return Host.count("packets p join users u on p.userId = u._id where u.userwebid = ? and p.read = 'false'",
				sender[0]);
	}
}
