/*
 * Robolectric tests that run the app as two users against a server object obtained from Host,
 * swapping which user the device is by moving database files. Each test drives the app through
 * broadcasts, services and activities. It then checks the local packets table, the server's stored
 * packets and the pushes queued for each user. setUp builds both users' records through Phone.user
 * before every test, and be must run before the app acts, because it puts that user's database in
 * place and signs in.
 */
package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelia.android.controller.CallLogController;
import com.melrelia.android.controller.ConfirmationDialog;
import com.melrelia.android.controller.HomeScreenController;
import com.melrelia.android.controller.MyProfileController;
import com.melrelia.android.controller.VerifyController;
import com.melrelia.android.core.CallCheckService;
import com.melrelia.android.core.HandlePacket;
import com.melrelia.android.core.PacketIntentService;
import com.melrelia.android.core.UpdateIncommingPackets;
import com.melrelia.android.libs.CropImage;
import com.melrelia.android.wrapper.DataHolder;
import com.melrelia.android.wrapper.PacketWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import server.ReplacementServer;

/** Alerts sent after a call, received through a push, last seen, and a two-user run. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	/**
	 * The tests expect this number never to get an alert: dialling it leaves the sent rows
	 * unchanged.
	 */
	private static final String LANDLINE = "+911123456789";
	private ReplacementServer server;
	/** {userid, key, number, second number}. */
	private String[] a, b;
	/** Whose phone the app is now. */
	private String[] phone;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// These lists are emptied before each test, so the rows and counts that later asserts read
		// start from nothing.
		PacketWrapper.getInstance().clearList();
		PacketWrapper.getLogInstance().clearList();
		Host.installCallLog();
		Host.grantInstallPermissions();
		a = Phone.user("a-ei", null, "91", "919876500001");
		// Only b is given a second number, which the tests read as b[3].
		b = Phone.user("b-ei", null, "91", "919812345678", "919812340000");
	}

	// ---- an unanswered dialled call ----
	@Test
	public void unansweredOutgoingCallSendsAnAlert() throws Exception {
		be(a);
		dial(LANDLINE);
		// The landline call stored no sent row.
		assertEquals("[]", packets().toString());

		dial("+" + b[2]);
		// The number is dialled with a leading '+', but the stored destination is b[2] without it,
		// marked pushed.
		Host.until(() -> packets().toString().equals("[" + b[2] + " true]"));
		assertTrue(updates(b).contains("\"destinationnumber\":\"" + b[2] + "\""));
		assertTrue(updates(b).contains("\"sourcenumber\":\"" + a[2] + "\""));

		Thread.sleep(3100); // the redial comes a few seconds later: still within 15 s
		// This redial to b adds no new row; the next call, made with the network off, is stored
		// but not pushed, so it reads false.
		dial("+" + b[2]);
		Host.network(false);
		dial("+919811111111");
		assertEquals("[" + b[2] + " true, 919811111111 false]", packets().toString());
		// Splitting on 'packetid' gives one more piece than there are matches, so 1 means the
		// server holds exactly one packet for b despite the redial.
		assertEquals(1, updates(b).split("packetid").length - 1);

		// after those calls a ringing call runs the verification check once
		int[] checks = {0};
		// Replaced with a controller that only counts calls, so the check can be counted without
		// running it.
		AppController.getInstance().verifyController = new VerifyController() {
			@Override
			public void checkForVoipVerificationStatus() {
				checks[0]++;
			}
		};
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+919934512345");
		// The count is already 1 right after setCallState, so the check ran during that call and
		// ran only once.
		assertEquals(1, checks[0]);
	}

	// ---- a cut call ----
	@Test
	public void cutCallAsksWhetherToSendAnAlert() throws Exception {
		be(a);
		call("+" + b[2], "Bala", 0);
		// After a 0 s call, cutCall returns the confirmation dialog's intent, which Host.start
		// opens.
		ConfirmationDialog dialog = (ConfirmationDialog) Host.start(cutCall());
		TextView message = (TextView) dialog.findViewById(R.id.customAlertDialogMessage);
		assertEquals("Do you want to send a Miss call alert via buzzify", message.getText().toString());
		// Two seconds of looper time later, the message names the contact and number taken from
		// the call log.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Do you want to send a Miss call alert to Bala (+" + b[2] + ") via buzzify", message.getText().toString());
		// Yes starts HandlePacket and reopens the dialler; the alert then reaches the server for
		// b[2].
		dialog.findViewById(R.id.customAlertDialogPositiveButton).performClick();
		Host.runService(HandlePacket.class);
		assertEquals(Intent.ACTION_DIAL, shadowOf(Host.app()).getNextStartedActivity().getAction());
		Host.until(() -> packets().toString().equals("[" + b[2] + " true]"));
		assertTrue(updates(b).contains("\"destinationnumber\":\"" + b[2] + "\""));

		dialog = (ConfirmationDialog) Host.start(cutCall());
		// No only reopens the dialler; no service is started, so nothing is sent.
		dialog.findViewById(R.id.customAlertDialogNegativeButton).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(Host.app()).getNextStartedActivity().getAction());
		assertNull(shadowOf(Host.app()).getNextStartedService());

		Host.prefs("shoutdata").edit().putBoolean("ALERT_BOX", false).commit();
		dialog = (ConfirmationDialog) Host.start(cutCall());
		// With ALERT_BOX false, the dialog finishes itself at once and still starts nothing.
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(Host.app()).getNextStartedService());

		// a 10 s call goes to HandlePacket without asking; a landline gets no alert
		call(LANDLINE, "", 10);
		Intent handle = cutCall();
		// With no dialog shown, cutCall's result is the HandlePacket service intent.
		assertEquals(HandlePacket.class.getName(), handle.getComponent().getClassName());
		Robolectric.buildService(HandlePacket.class, handle).create().startCommand(0, 1);
		Host.idle();
		// Only the earlier alert is listed, so the landline call added none.
		assertEquals("[" + b[2] + " true]", packets().toString());

		// an answered 45 s call sends nothing; a 12 s call counts as unanswered and sends one
		int pushes = server.pushOutbox(b[0]).size();
		call("+" + b[3], "Bala", 45);
		// get() returns the service instance so the test can check that it stopped itself.
		HandlePacket answered = Robolectric.buildService(HandlePacket.class, cutCall()).create().startCommand(0, 1).get();
		assertTrue(shadowOf(answered).isStoppedBySelf());
		assertEquals("[" + b[2] + " true]", packets().toString());
		assertEquals(1, updates(b).split("packetid").length - 1);
		// The 45 s call left the sent rows, b's server packets and b's push count all unchanged.
		assertEquals(pushes, server.pushOutbox(b[0]).size());
		call("+" + b[3], "Bala", 12);
		Robolectric.buildService(HandlePacket.class, cutCall()).create().startCommand(0, 1);
		// The 12 s call adds a pushed row for b[3] and exactly one more push for b.
		Host.until(() -> packets().toString().equals("[" + b[2] + " true, " + b[3] + " true]"));
		assertEquals(pushes + 1, server.pushOutbox(b[0]).size());
	}

	// ---- receiving pushed alerts ----
	@Test
	public void pushedAlertsReachTheHomeListOnce() throws Exception {
		// a sets its name first, so the alerts reach b carrying the name Asha.
		Phone.http("POST", "/api/users/" + a[0] + "/update", a, "{\"name\":\"Asha\"}");
		Phone.alert(a, b[2]);
		Phone.alert(a, b[2]);
		be(b);
		// one Update push a packet; both arrive while the server is still busy, so both fetches get the same two
		List<Service> fetches = new ArrayList<Service>();
		List<Map<String, String>> pushes = server.pushOutbox(b[0]);
		// Both receive calls run while this test holds the server's monitor.
		synchronized (server) {
			for (Map<String, String> push : pushes)
				fetches.add(receive(push));
		}
		Host.until(() -> shadowOf(fetches.get(0)).isStoppedBySelf() && shadowOf(fetches.get(1)).isStoppedBySelf());
		// Two fetches of the same two packets still leave exactly two unread incoming rows, so
		// duplicates are not stored twice.
		assertEquals(2, Host.count("packets where out = '2' and read = 'false'"));

		HomeScreenController home = Host.home();
		View row = row(home, 0);
		// Both alerts come from one sender, so the home list has one row, in bold, with a count of
		// 2.
		assertEquals(1, ((ListView) home.findViewById(R.id.userList)).getAdapter().getCount());
		assertEquals("Asha", Host.text(row, R.id.userName));
		TextView name = (TextView) row.findViewById(R.id.userName);
		assertEquals(Typeface.BOLD, name.getTypeface().getStyle() & Typeface.BOLD);
		assertEquals("2", Host.text(row, R.id.logCount));
		// The table holds only those two rows in total.
		assertEquals(2, Host.count("packets"));
	}

	// ---- last seen ----
	@Test
	public void leavingHomeSendsLastSeen() throws Exception {
		be(b);
		ActivityController<HomeScreenController> home = Robolectric.buildActivity(HomeScreenController.class).setup();
		// Waits until Home's first check has run and set FIRST_CHECK to false before leaving.
		Host.until(() -> !Host.prefs("packetdata").getBoolean("FIRST_CHECK", true));
		Host.network(false);
		home.pause().stop();
		Host.idle();
		// Leaving Home while offline leaves lastseen empty on the server.
		assertEquals("", server.user(b[0]).get("lastseen"));

		Host.network(true);
		// Back online, a second full leave sends lastseen.
		home.restart().start().resume().pause().stop();
		Host.until(() -> !"".equals(server.user(b[0]).get("lastseen")));

		// A's Home fetches B's alert; B's call log then shows when B was last seen
		Phone.alert(b, a);
		be(a);
		// Clearing packetdata puts FIRST_CHECK back to its default of true, so a's Home runs its
		// first check again.
		Host.prefs("packetdata").edit().clear().commit();
		HomeScreenController aHome = Host.home();
		ListView list = (ListView) aHome.findViewById(R.id.userList);
		// Clicking the first row opens that contact's call log, which Host.follow returns.
		list.performItemClick(row(aHome, 0), 0, 0);
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's clock, as a device's, reads now
		CallLogController log = (CallLogController) Host.follow(aHome);
		TextView lastSeen = (TextView) log.getSupportActionBar().getCustomView().findViewById(R.id.actionbarLastSeen);
		// On failure, the assertion message is the label's own text.
		assertTrue(lastSeen.getText().toString(), lastSeen.getText().toString().endsWith("minutes ago"));
	}

	// ---- two users through the app's own code ----
	@Test
	public void alertAndProfileReachTheOtherUserDeliveryShowsAndBlockingStopsTheNext() throws Exception {
		be(a);
		MyProfileController profile = (MyProfileController) Host.start(new Intent(Host.app(), MyProfileController.class));
		// Waits until the profile screen has stored the fetched profile before editing it.
		Host.until(() -> !Host.prefs("shoutdata").getString("USER_TEMP_PROFILE_DATA", "").isEmpty());
		// The first click starts editing; the second click, after the name and photo are set,
		// saves.
		shadowOf(profile).clickMenuItem(R.id.action_edit_update);
		((EditText) profile.findViewById(R.id.nameView)).setText("Asha");
		CropImage crop = Host.pickAndCrop(profile, Host.photo());
		crop.findViewById(R.id.save).performClick();
		// The crop result is handed back to the profile, as the platform would deliver it.
		Host.cropResult(profile, crop);
		shadowOf(profile).clickMenuItem(R.id.action_edit_update);
		// Waits until the server holds both the new name and a picture before a dials b.
		Host.until(() -> "Asha".equals(server.user(a[0]).get("name")) && server.user(a[0]).get("profilepic") != null);
		dial("+" + b[2]);
		Host.until(() -> packets().toString().equals("[" + b[2] + " true]"));

		be(b);
		receive(server.pushOutbox(b[0]).get(0));
		HomeScreenController home = Host.home();
		Host.until(() -> row(home, 0) != null && "Asha".equals(Host.text(row(home, 0), R.id.userName)));
		// b's users row holds the same picture value the server has for a.
		assertEquals(server.user(a[0]).get("profilepic"), Host.column("select userprofilepic from users where userwebid = ?", a[0]));
		ListView list = (ListView) home.findViewById(R.id.userList);
		// A long click on a's row opens the dialog that offers Block.
		list.getOnItemLongClickListener().onItemLongClick(list, row(home, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.block).performClick();
		Host.until(() -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));

		be(a);
		// b's receipt of the alert queued a Delivered push for a, which, once received, marks a's
		// sent row delivered.
		assertEquals("Delivered", server.pushOutbox(a[0]).get(0).get("message"));
		receive(server.pushOutbox(a[0]).get(0));
		Host.until(() -> Host.count("packets where delivered = 'true'") == 1);
		// CallLogController reads the contact from DataHolder; here that is b's local _id.
		DataHolder.getInstance().setUserId(Host.column("select _id from users where number = ?", b[2]));
		Activity log = Host.start(new Intent(Host.app(), CallLogController.class));
		ListView logList = (ListView) log.findViewById(R.id.logList);
		// getView on position 0 builds the sent row directly, without the list having to lay it
		// out.
		View sent = logList.getAdapter().getView(0, null, logList);
		assertEquals(View.VISIBLE, sent.findViewById(R.id.toMessage).getVisibility());
		assertEquals("Delivered", Host.text(sent, R.id.toMessage));

		// A's next alert, to B's other number, is accepted but does not reach B
		int pushes = server.pushOutbox(b[0]).size();
		dial("+" + b[3]);
		Host.until(() -> packets().toString().endsWith(b[3] + " true]"));
		assertEquals(pushes, server.pushOutbox(b[0]).size());
		// a's row reads pushed, yet b's push count is unchanged and b's packets query returns an
		// empty list.
		assertEquals("[]", Phone.http("GET", "/api/users/" + b[0] + "/packets/since/1", b, null));
	}

	// ---- helpers: this phone ----

	/** Makes the app the phone of the given user, signed up and verified, with that phone's database. */
	private void be(String[] u) {
		// The app's database sits in the databases directory; each user's copy is parked in a
		// subfolder named phone followed by the userid.
		File dir = Host.app().getDatabasePath("reshoutit").getParentFile();
		dir.mkdirs();
		// Saves the current user's database files before loading the next user's.
		if (phone != null)
			move(dir, new File(dir, "phone" + phone[0]));
		// On a user's first turn the folder does not exist, listFiles returns null, and nothing is
		// moved.
		move(new File(dir, "phone" + u[0]), dir);
		Host.signIn(u, "IN");
		phone = u;
	}

	/**
	 * Moves only files whose names start with reshoutit, which also covers companion files such as
	 * the journal; a failed rename fails the test.
	 */
	private static void move(File from, File to) {
		to.mkdirs();
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].getName().startsWith("reshoutit"))
				assertTrue(files[i].renameTo(new File(to, files[i].getName())));
	}

	/** The user dials: the call rings unanswered, is not in the log at ~6 s, and is there (0 s) at ~16 s. */
	private void dial(String number) throws Exception {
		// Taken before the call, so the logged entry carries the time of dialling.
		long at = Calendar.getInstance().getTimeInMillis();
		Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// The ordered broadcast carries the number as its initial result data.
		Host.app().sendOrderedBroadcast(outgoing, null, null, null, Activity.RESULT_OK, number, null);
		Host.idle();
		// The app starts CallCheckService from the broadcast; here the service is built from that
		// intent and run.
		Robolectric.buildService(CallCheckService.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1001)); // a device's timer ticks come a moment late
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		Host.logCall(number, "", 0, at, CallLog.Calls.OUTGOING_TYPE);
		// After 1.001 s and 7 s the call is logged, then 10 s more pass, so checks due before
		// about 8 s find no entry and checks between about 8 and 18 s find it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/** An outgoing call that has just ended, as the phone's call log holds it. */
	private static void call(String number, String name, int seconds) {
		Host.logCall(number, name, seconds, Calendar.getInstance().getTimeInMillis(), CallLog.Calls.OUTGOING_TYPE);
	}

	/** The intent an ended call sends to PacketIntentService, and what that starts 2 s later. */
	private static Intent cutCall() {
		// Runs PacketIntentService, then polls until it has started either an activity or a
		// service.
		Robolectric.buildIntentService(PacketIntentService.class, new Intent(Host.app(), PacketIntentService.class))
				.create().startCommand(0, 1);
		Host.until(() -> shadowOf(Host.app()).peekNextStartedActivity() != null
				|| shadowOf(Host.app()).peekNextStartedService() != null);
		Intent next = shadowOf(Host.app()).getNextStartedActivity();
		// The get calls remove the intent from the queue, so later asserts see only newer starts;
		// an activity is taken first.
		return next != null ? next : shadowOf(Host.app()).getNextStartedService();
	}

	/** GCM delivers a push from the server's outbox; for "Update" it returns the fetching service. */
	private static Service receive(Map<String, String> push) {
		Host.deliver(push);
		// For any other message, such as Delivered, nothing is fetched and null is returned.
		return push.get("message").equals("Update") ? Host.runService(UpdateIncommingPackets.class) : null;
	}

	private static View row(HomeScreenController home, int i) {
		ListView list = (ListView) home.findViewById(R.id.userList);
		// Returns null when there is no adapter yet or fewer than i + 1 rows, so Host.until can
		// poll it safely.
		return list.getAdapter() == null || list.getAdapter().getCount() <= i ? null : list.getAdapter().getView(i, null, list);
	}

	/** Sent alerts in the local database: "destination ispushed", oldest first. */
	private static List<String> packets() {
		List<String> rows = new ArrayList<String>();
		// Opens the same reshoutit database the app uses; try-with-resources closes both the
		// cursor and the database.
		try (SQLiteDatabase db = Host.app().openOrCreateDatabase("reshoutit", Context.MODE_PRIVATE, null);
				Cursor c = db.rawQuery("select destinationnumber, ispushed from packets where out = '1' order by _id", null)) {
			while (c.moveToNext())
				rows.add(c.getString(0) + " " + c.getString(1));
		} catch (RuntimeException noTableYet) {
		}
		return rows;
	}

	private static String updates(String[] u) {
		// since/0 returns the server's packets for that user as one string for the asserts to
		// search.
		return Phone.http("GET", "/api/users/" + u[0] + "/packets/since/0", u, null);
	}
}
