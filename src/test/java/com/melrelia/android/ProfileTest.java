/*
 * Robolectric tests that drive the profile screen, its picture handling, the background retry of
 * saved uploads and the server's status check against the ReplacementServer returned by Host. Each
 * test signs a user up through signedUp, then reaches screens from the launcher by menu actions
 * and clicks, taking over each screen the app started through Host.follow. The settings screen is
 * kept in a field so that reopenProfile can open the profile again from that same screen.
 * Assertions read both the app's shared preferences and the server's user record, so most steps
 * check the local side and the remote side of one action.
 */
package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrelia.android.controller.MyProfileController;
import com.melrelia.android.controller.PreviewActivity;
import com.melrelia.android.core.HandleMultiplePackets;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.intro.GetStartedScreen;
import com.melrelia.android.libs.CropImage;
import com.melrelia.android.models.Packet;
import com.melrelia.android.utils.ShoutTimeUtils;
import com.melrelia.android.wrapper.DataHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import server.ReplacementServer;

/** The own profile, its picture, the retry of pending uploads and the status check. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Fake backend shared by every step of a test; the user record is read from it after the app's
	 * requests have run.
	 */
	private ReplacementServer server;
	/**
	 * Settings screen reached from Home, assigned in viewAndEditProfile or openProfile and reused
	 * by reopenProfile, so reopenProfile must not run before one of them has set it.
	 */
	private Activity settings;

	@Before
	public void setUp() {
		server = Host.server();
		// Resets the picture path held by the DataHolder singleton so each test starts with an
		// empty path and the picture waits below cannot match a leftover value.
		DataHolder.getInstance().setPicPath("");
	}

	/** View, edit and save the profile; empty name, bad email and an offline save. */
	@Test
	public void viewAndEditProfile() throws Exception {
		// me[0] is the user id the server keys its records by; the whole array goes to Phone.http
		// with each request.
		String[] me = signedUp("ei-profile", "15551230001", null);
		// no name yet: the other fields still show, under the screen's own title
		Phone.http("POST", "/api/users/" + me[0] + "/update", me, "{\"email\":\"asha@rao.in\"}");
		Activity home = Host.launch();
		Host.menu(home, R.id.action_profile);
		settings = Host.follow(home);
		settings.findViewById(R.id.myProfile).performClick();
		// This first screen only checks the title fallback when there is no name, and it is
		// finished before the name is set.
		MyProfileController unnamed = (MyProfileController) Host.follow(settings);
		// Waits on the email rather than the name because the name is still empty here;
		// reopenProfile waits on the name field and would never return for this user.
		Host.until(() -> Host.text(unnamed).contains("asha@rao.in"));
		assertEquals("Profile", unnamed.getSupportActionBar().getTitle());
		unnamed.finish();
		Phone.http("POST", "/api/users/" + me[0] + "/update", me, "{\"name\":\"Asha Rao\"}");
		// Opened again from the same settings screen; reopenProfile returns once the name field
		// holds text.
		MyProfileController profile = reopenProfile();
		EditText name = (EditText) profile.findViewById(R.id.nameView), email = (EditText) profile.findViewById(R.id.emailView),
				org = (EditText) profile.findViewById(R.id.orgView);
		assertEquals("Asha Rao", profile.getSupportActionBar().getTitle());
		assertEquals("+15551230001", ((TextView) profile.findViewById(R.id.numberOneView)).getText().toString());
		// In view mode the fields accept no input.
		assertEquals(InputType.TYPE_NULL, name.getInputType());

		// The first press of this action switches to edit mode; later presses submit the form.
		Host.menu(profile, R.id.action_edit_update);
		assertNotEquals(InputType.TYPE_NULL, name.getInputType());
		// Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags such as an
		// email variation still leave TYPE_CLASS_TEXT.
		assertEquals(InputType.TYPE_CLASS_TEXT, name.getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals(InputType.TYPE_CLASS_TEXT, email.getInputType() & InputType.TYPE_MASK_CLASS);
		// A single space counts as an empty name, so the check must ignore surrounding whitespace.
		name.setText(" ");
		Host.menu(profile, R.id.action_edit_update);
		assertEquals("Name can't be left empty", ShadowToast.getTextOfLatestToast());
		name.setText("Asha Menon");
		email.setText("asha.menon");
		Host.menu(profile, R.id.action_edit_update);
		assertEquals("Not a valid email id", ShadowToast.getTextOfLatestToast());
		email.setText("asha@menon.in");
		org.setText("Menon Labs");
		Host.menu(profile, R.id.action_edit_update);
		// A successful save finishes the screen, so once it is finishing the server already holds
		// the new values.
		Host.until(profile::isFinishing);
		assertEquals("Asha Menon", server.user(me[0]).get("name"));
		assertEquals("asha@menon.in", server.user(me[0]).get("email"));
		assertEquals("Menon Labs", server.user(me[0]).get("organisation"));

		// offline: the cached profile shows the new name, and a save is kept for the later retry
		Host.network(false);
		// Offline, the screen is filled from the values cached after the last save.
		profile = reopenProfile();
		assertEquals("Asha Menon", profile.getSupportActionBar().getTitle());
		assertEquals("Menon Labs", ((EditText) profile.findViewById(R.id.orgView)).getText().toString());
		// Back into edit mode; the next press is the save.
		Host.menu(profile, R.id.action_edit_update);
		((EditText) profile.findViewById(R.id.orgView)).setText("Road Works");
		Host.menu(profile, R.id.action_edit_update);
		assertEquals("Profile will be updated once network is found", ShadowToast.getTextOfLatestToast());
		assertTrue(profile.isFinishing());
		// The unsent profile is kept as JSON under USER_PROFILE_DATA in the shoutdata preferences,
		// the key the retry service reads in retryPendingUploadsWhenNetworkReturns, while the
		// server keeps the old organisation.
		assertEquals("Road Works", new JSONObject(Host.prefs("shoutdata").getString("USER_PROFILE_DATA", "{}")).getString("organisation"));
		assertEquals("Menon Labs", server.user(me[0]).get("organisation"));
	}

	/** Preview the picture, then pick a file, crop it (cancelled once), upload it, then remove it. */
	@Test
	public void changePreviewAndRemovePicture() throws Exception {
		// Created with a name and an uploaded picture so the profile starts with a picture URL on
		// the server.
		String[] me = signedUp("ei-picture", "15551230001", "Ravi Shah");
		Phone.uploadPicture(me);
		File photo = Host.photo();
		// view mode: the picture opens the preview, which shows it
		MyProfileController profile = openProfile();
		// The server's picture value before any change; the screen has loaded it once DataHolder's
		// pic path equals it.
		Object old = server.user(me[0]).get("profilepic");
		Host.until(() -> old.equals(DataHolder.getInstance().getPicPath()));
		profile.findViewById(R.id.profileImage).performClick();
		Activity preview = Host.follow(profile);
		assertTrue(preview instanceof PreviewActivity);
		ImageView image = preview.findViewById(R.id.previewImage);
		// The first drawable is a placeholder; ticking waits until a loaded bitmap replaces it.
		Drawable placeholder = image.getDrawable();
		ticking(() -> image.getDrawable() != placeholder);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(shown.getWidth(), shown.getHeight());
		preview.finish();

		// In edit mode, tapping the picture opens the attachment dialog instead of the preview.
		Host.menu(profile, R.id.action_edit_update);
		// the gallery hands over a picture its media store no longer has: the answer is closed
		Robolectric.setupContentProvider(GoneMedia.class, "media");
		profile.findViewById(R.id.profileImage).performClick();
		// The negative button leads to an activity started for result, whose answer is then faked
		// with a content URI.
		Host.attachment().findViewById(R.id.customAlertDialogNegativeButton).performClick();
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Takes the activity the app starts after handling that answer off the queue, so later
		// steps read only their own started screens.
		shadowOf(Host.app()).getNextStartedActivity();
		// The app must close the cursor even when it holds no rows.
		assertTrue(GoneMedia.answer.isClosed());

		// Host.pickAndCrop returns the crop screen for the picked file; discarding it and then
		// delivering its result leaves no file to attach.
		CropImage crop = Host.pickAndCrop(profile, photo);
		crop.findViewById(R.id.discard).performClick();
		Host.cropResult(profile, crop);
		assertEquals("No file to attach", ShadowToast.getTextOfLatestToast());

		// a picture in a folder whose name has a dot
		File dotted = new File(photo.getParentFile().getParentFile(), "Pictures/Trip.2024/beach.jpg");
		dotted.getParentFile().mkdirs();
		Files.copy(photo.toPath(), dotted.toPath());
		crop = Host.pickAndCrop(profile, dotted);
		crop.findViewById(R.id.save).performClick();
		Host.cropResult(profile, crop);
		assertEquals("Profile photo changed", ShadowToast.getTextOfLatestToast());

		crop = Host.pickAndCrop(profile, photo);
		crop.findViewById(R.id.save).performClick();
		Host.cropResult(profile, crop);
		assertEquals("Profile photo changed", ShadowToast.getTextOfLatestToast());
		// DataHolder now holds the path of the cropped file, which is 400 by 400 pixels.
		File cropped = new File(DataHolder.getInstance().getPicPath());
		assertEquals(400, ImageIO.read(cropped).getWidth());
		assertEquals(400, ImageIO.read(cropped).getHeight());

		// an upload the server refuses (a key it does not know) is reported, and the screen stays for another try
		String key = Host.prefs("userdata").getString("USER_KEY", "");
		// The real key is saved just above and put back after the refusal; with this key the
		// server refuses the upload.
		Host.prefs("userdata").edit().putString("USER_KEY", "stale").commit();
		Host.menu(profile, R.id.action_edit_update);
		Host.until(() -> "Unknown issue in updation".equals(ShadowToast.getTextOfLatestToast()));
		// A refused upload leaves the screen open, so the same edit can be sent again.
		assertFalse(profile.isFinishing());
		Host.prefs("userdata").edit().putString("USER_KEY", key).commit();
		Host.menu(profile, R.id.action_edit_update);
		Host.until(profile::isFinishing);
		Object url = server.user(me[0]).get("profilepic");
		// The new picture URL differs from the old one, and the bytes it serves equal the cropped
		// file exactly.
		assertNotEquals(old, url);
		try (InputStream in = new URL((String) url).openStream()) {
			assertTrue(Arrays.equals(Files.readAllBytes(cropped.toPath()), in.readAllBytes()));
		}

		// the next opening keeps the edit mode last used
		MyProfileController removing = reopenProfile();
		// No edit action is pressed first because the screen reopens in edit mode; the neutral
		// button is the remove choice, followed by a save.
		removing.findViewById(R.id.profileImage).performClick();
		Host.attachment().findViewById(R.id.customAlertDialogNeutralButton).performClick();
		Host.menu(removing, R.id.action_edit_update);
		Host.until(removing::isFinishing);
		assertNull(server.user(me[0]).get("profilepic"));
		// An empty USER_PROFILE_PIC is stored rather than the key being removed; a missing key
		// would return the default x.
		assertEquals("", Host.prefs("profiledata").getString("USER_PROFILE_PIC", "x"));
	}

	/** Pending packets, status, profile data and a picture removal go out when the network returns. */
	@Test
	public void retryPendingUploadsWhenNetworkReturns() throws Exception {
		String[] me = signedUp("ei-retry", "15551230001", "Old Name");
		// The friend's number is the destination of the queued packets, and friend[0] is used to
		// read what the server pushed to them.
		String[] friend = Phone.user("ei-friend", null, "1", "15551239999");
		Phone.uploadPicture(me);
		assertNotNull(server.user(me[0]).get("profilepic"));
		// Seeds the leftovers of offline edits that the retry reads: unsent profile JSON, a
		// status, and a flag to remove the picture.
		Host.prefs("shoutdata").edit().putString("USER_PROFILE_DATA", "{\"name\":\"New Name\",\"organisation\":\"Road\"}")
				.putString("STATUS_DATA", "On a trip").putBoolean("USER_PROFILE_PIC_REMOVED", true).commit();
		// DbAdapter opened on the application context with no activity.
		DbAdapter db = new DbAdapter(Host.app(), (Activity) null).open();
		// Two unpushed packets in the past: with i=0 the start is 60000 ms ago, with i=1 it is
		// 120000 ms ago.
		for (int i = 0; i < 2; i++) {
			Packet packet = new Packet();
			packet.setDestinationNumber("15551239999");
			packet.setDestinationContactName("Friend");
			packet.setSourceNumber("15551230001");
			packet.setCallDuration("0");
			packet.setIsPushed(false);
			packet.setTimeOfCallStart(ShoutTimeUtils.convertMilliSecondsToDisplayFormat(System.currentTimeMillis() - 60000 * (i + 1)));
			// The unique code comes from the formatted start time, so the two packets get
			// different codes only while their times format differently.
			packet.setUniqueCode(String.valueOf(packet.getTimeOfCallStart().hashCode()));
			db.addOutGoingPacketBeforePushToTable(packet);
		}
		db.close();

		// While offline, a connectivity broadcast starts no service.
		Host.network(false);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertNull(shadowOf(Host.app()).getNextStartedService());

		Host.network(true);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		// Online, the broadcast starts HandleMultiplePackets; Robolectric only records the intent,
		// so the service is built and run by hand with it.
		Intent service = shadowOf(Host.app()).getNextStartedService();
		assertEquals(HandleMultiplePackets.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(HandleMultiplePackets.class, service).create().startCommand(0, 1);
		// All three results are awaited together because the service sends them on its own
		// schedule.
		Host.until(() -> server.pushOutbox(friend[0]).size() == 2 && server.user(me[0]).get("profilepic") == null
				&& "On a trip".equals(server.user(me[0]).get("status")));
		assertEquals("New Name", server.user(me[0]).get("name"));
		assertEquals("Road", server.user(me[0]).get("organisation"));
		// Each item that went out clears its preference to an empty string; the x default would
		// show if the key were removed instead.
		Host.until(() -> Host.prefs("shoutdata").getString("STATUS_DATA", "x").isEmpty());
		assertEquals("", Host.prefs("shoutdata").getString("USER_PROFILE_DATA", "x"));
		db.open();
		// listOfPacketsNotPushed returns null, not an empty list, once every packet is pushed.
		assertNull(db.listOfPacketsNotPushed());
		db.close();

		// a picture whose upload fails after the profile data went out is sent by the next run
		File picture = new File(Host.app().getFilesDir(), "later.jpg");
		Host.prefs("shoutdata").edit().putString("USER_PROFILE_DATA", "{\"name\":\"Newer Name\"}")
				.putString("USER_PROFILE_PIC_URL", picture.getPath()).commit();
		Robolectric.buildService(HandleMultiplePackets.class, service).create().startCommand(0, 1);
		Host.until(() -> Host.prefs("shoutdata").getString("USER_PROFILE_DATA", "x").isEmpty());
		// SERIAL_EXECUTOR runs tasks one at a time in order, and the latch holds the test until
		// this task has run, so the file is created only after the failed attempt.
		CountDownLatch tried = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(tried::countDown); // runs once the failed upload has ended
		tried.await();
		// Creating the file now lets the next run find and upload it.
		Files.copy(Host.photo().toPath(), picture.toPath());
		Robolectric.buildService(HandleMultiplePackets.class, service).create().startCommand(0, 1);
		Host.until(() -> server.user(me[0]).get("profilepic") != null);
		// The name sent by the second run stays; the third run only adds the picture.
		assertEquals("Newer Name", server.user(me[0]).get("name"));
	}

	/** The server disables the second number, then suspends the account, then disables another user's numbers; the app reacts to each. */
	@Test
	public void serverDrivenStatusCheck() throws Exception {
		String[] me = signedUp("ei-status", "15551230001", "Mira Das");
		Phone.addNumber(me, "15551230002", "1", false);
		// Makes the second number the source number, so the check can be seen moving it back to
		// the first.
		Host.prefs("userdata").edit().putString("USER_SOURCE_NUMBER", "15551230002").commit();
		server.disableNumber(me[0], "15551230002");
		// Opening the profile directly runs the status check against the server.
		MyProfileController profile = (MyProfileController) Host.start(new Intent(Host.app(), MyProfileController.class));
		Host.until(() -> alert("One of your number has been disabled!") != null);
		assertFalse(Host.prefs("userdata").getBoolean("USER_SECONDARY_NUMBER_STATUS", true));
		assertEquals("15551230001", Host.prefs("userdata").getString("USER_SOURCE_NUMBER", ""));
		alert("One of your number has been disabled!").findViewById(R.id.customAlertDialogPositiveButton).performClick();
		profile.finish();

		server.suspend(me[0]);
		profile = (MyProfileController) Host.start(new Intent(Host.app(), MyProfileController.class));
		Host.until(() -> alert("Your account has been suspended!") != null);
		alert("Your account has been suspended!").onBackPressed(); // Back leaves the dialog up
		// Ok on the suspension alert logs out and leads to the intro screen.
		alert("Your account has been suspended!").findViewById(R.id.customAlertDialogPositiveButton).performClick();
		assertFalse(Host.prefs("userdata").getBoolean("USER_LOGIN", true));
		assertTrue(Host.follow(profile) instanceof GetStartedScreen);

		// another user on this phone, whose first number is disabled: the source is their second number
		String[] other = signedUp("ei-status-other", "15551230003", "Ravi Das");
		// This user also gets a second number, so disabling the first leaves one active.
		Phone.addNumber(other, "15551230004", "1", false);
		server.disableNumber(other[0], "15551230003");
		profile = (MyProfileController) Host.start(new Intent(Host.app(), MyProfileController.class));
		Host.until(() -> alert("One of your number has been disabled!") != null);
		assertEquals("15551230004", Host.prefs("userdata").getString("USER_SOURCE_NUMBER", ""));
		alert("One of your number has been disabled!").findViewById(R.id.customAlertDialogPositiveButton).performClick();
		profile.finish();

		// both disabled: Back leaves the dialog up, and its Ok logs out
		server.disableNumber(other[0], "15551230004");
		profile = (MyProfileController) Host.start(new Intent(Host.app(), MyProfileController.class));
		// With both numbers disabled, a different alert appears.
		Host.until(() -> alert("Both your numbers are disabled!") != null);
		alert("Both your numbers are disabled!").onBackPressed();
		alert("Both your numbers are disabled!").findViewById(R.id.customAlertDialogPositiveButton).performClick();
		assertFalse(Host.prefs("userdata").getBoolean("USER_LOGIN", true));
		assertTrue(Host.follow(profile) instanceof GetStartedScreen);
	}

	// ---- helpers ----

	/** Logs in on the server as the app does, adds a primary number, names the user and writes the app's "userdata". */
	private static String[] signedUp(String ei, String number, String name) throws Exception {
		// Returns the array from Phone.user unchanged, with the user id at index 0.
		String[] me = Phone.user(ei, name, "1", number);
		Host.signIn(me, "US");
		return me;
	}

	/** The launcher, Home's menu action_profile, then the "My profile" row, until the server's profile shows. */
	private MyProfileController openProfile() throws Exception {
		Activity home = Host.launch();
		Host.menu(home, R.id.action_profile);
		settings = Host.follow(home);
		return reopenProfile();
	}

	/**
	 * Opens the profile from the settings field and returns once the name field has text, which
	 * shows that the profile data has loaded; for a user with no name it would not return.
	 */
	private MyProfileController reopenProfile() throws Exception {
		settings.findViewById(R.id.myProfile).performClick();
		MyProfileController profile = (MyProfileController) Host.follow(settings);
		Host.until(() -> !((EditText) profile.findViewById(R.id.nameView)).getText().toString().isEmpty());
		return profile;
	}

	/** Like Host.until, but lets the clock run, for Picasso's batched deliveries. */
	private static void ticking(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 100 ms of looper time plus 20 ms of real sleep, about 20 s simulated
		// and 4 s real, before the final check decides.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// Checks once more after the loop, so a timeout fails as an assertion.
		assertTrue(condition.getAsBoolean());
	}

	/** A media store that no longer has the picked picture: an empty answer, kept to see it closed. */
	public static class GoneMedia extends ContentProvider {
		/**
		 * Static so the test can reach the cursor the provider handed out; each query replaces it
		 * with the newest one.
		 */
		static Cursor answer;

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A MatrixCursor with the requested columns and no rows, stored before it is returned.
			return answer = new MatrixCursor(projection);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Returns the latest dialog only if it is showing and its message view holds exactly this
	 * text, otherwise null, so callers can poll for a given alert with Host.until.
	 */
	private static Dialog alert(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		TextView text = dialog.findViewById(R.id.customAlertDialogMessage);
		return text != null && message.equals(text.getText().toString()) ? dialog : null;
	}
}
