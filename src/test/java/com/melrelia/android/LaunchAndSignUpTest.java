package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.facebook.Session;
import com.melrelia.android.controller.HomeScreenController;
import com.melrelia.android.controller.LoginController;
import com.melrelia.android.controller.UserNamePicController;
import com.melrelia.android.controller.VerifyController;
import com.melrelia.android.intro.GetStartedScreen;
import com.melrelia.android.intro.LandingIntroScreen;
import com.melrelia.android.intro.SecondaryIntroScreen;
import com.melrelia.android.utils.GcmCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.ReplacementServer;

/** Launch routing, GCM registration, sign-up, login, the help pager, the version check. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndSignUpTest {

	private static final String IMEI = "356938035643809";
	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.grantInstallPermissions();
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
	}

	/** Each "userdata" state opens its screen; no network and no GCM id toasts. */
	@Test
	public void launchRoutesOnUserData() throws Exception {
		assertTrue(Host.launch() instanceof GetStartedScreen);
		Host.prefs("userdata").edit().putBoolean("USER_LOGIN", true).commit();
		assertTrue(Host.launch() instanceof VerifyController);
		Host.prefs("userdata").edit().putBoolean("USER_NUMBER_VERIFIED", true).commit();
		assertTrue(Host.launch() instanceof UserNamePicController);
		Host.prefs("userdata").edit().putBoolean("USER_NUMBER_VERIFIED", true).putBoolean("USER_DATA_FILLED", true).commit();
		assertTrue(Host.launch() instanceof HomeScreenController);

		Host.prefs("userdata").edit().clear().commit();
		Host.network(false);
		assertTrue(Host.launch() instanceof GetStartedScreen);
		assertEquals("Network connection not available", ShadowToast.getTextOfLatestToast());
	}

	/** MainActivity registers with GCM, then Home sends the id and stores it on {"updated":true}. */
	@Test
	public void gcmIdReachesServer() throws Exception {
		String id = signedUpUser();
		GcmCode gcm = new GcmCode(null);
		Activity main = Host.start(new Intent(Host.app(), MainActivity.class));
		Host.until(() -> !gcm.getBackUpRegistrationId(Host.app()).isEmpty());
		String regid = gcm.getBackUpRegistrationId(Host.app());

		assertTrue(Host.follow(main) instanceof HomeScreenController);
		Host.until(() -> regid.equals(gcm.getRegistrationId(Host.app())));
		assertEquals(regid, server.user(id).get("gcmregid"));
	}

	/** Get started, the three intro pages, sign up on page three; no network first; again after the app's data is cleared. */
	@Test
	public void signUpFromIntro() throws Exception {
		Activity intro = introPageThree();
		Host.network(false);
		intro.findViewById(R.id.signUp).performClick();
		assertEquals("Network connection required", ShadowToast.getTextOfLatestToast());
		Host.network(true);
		intro.findViewById(R.id.signUp).performClick();
		assertTrue(nextScreen() instanceof VerifyController);
		assertFalse(Host.prefs("userdata").getString("USER_KEY", "").isEmpty());
		assertEquals(server.userIdForEi(IMEI), Host.prefs("userdata").getString("USER_ID", ""));
		assertTrue(Host.prefs("userdata").getBoolean("USER_LOGIN", false));

		// the app's data cleared, as a reinstall does: signing up again on the same phone opens VerifyController
		String[] first = {Host.prefs("userdata").getString("USER_ID", ""), Host.prefs("userdata").getString("USER_KEY", "")};
		Phone.addNumber(first, "919812345678", "91", true);
		Host.prefs("userdata").edit().clear().commit();
		introPageThree().findViewById(R.id.signUp).performClick();
		assertTrue(nextScreen() instanceof VerifyController);
		assertTrue(Host.prefs("userdata").getBoolean("USER_LOGIN", false));
		String[] second = {Host.prefs("userdata").getString("USER_ID", ""), Host.prefs("userdata").getString("USER_KEY", "")};
		assertNotEquals(first[0], second[0]);
		assertEquals(server.userIdForEi(IMEI), second[0]);
		// once the number is verified on the new account, alerts to it reach the new install, not the old account
		Phone.addNumber(second, "919812345678", "91", true);
		Phone.alert(Phone.user(UUID.randomUUID().toString(), null, "91", "919876543210"), "919812345678");
		assertEquals(1, server.pushOutbox(second[0]).size());
		assertTrue(server.pushOutbox(first[0]).isEmpty());
	}

	/** Plain login, then the Facebook button (whose token goes along as X-AT); FB with no network first. */
	@Test
	public void loginPlainAndFacebook() throws Exception {
		Activity login = Host.start(new Intent(Host.app(), LoginController.class));
		login.findViewById(R.id.login).performClick();
		assertTrue(nextScreen() instanceof VerifyController);
		String id = server.userIdForEi(IMEI);
		assertEquals(id, Host.prefs("userdata").getString("USER_ID", ""));

		login = Host.start(new Intent(Host.app(), LoginController.class));
		Host.network(false);
		login.findViewById(R.id.fbButton).performClick();
		assertEquals("Network connection required ", ShadowToast.getTextOfLatestToast());
		Host.network(true);
		login.findViewById(R.id.fbButton).performClick();
		assertTrue(nextScreen() instanceof VerifyController);
		assertEquals(Session.getActiveSession().getAccessToken(), server.user(id).get("fbtoken"));
		assertEquals(id, Host.prefs("userdata").getString("USER_ID", ""));

		// the password is this install's own: the hash of the device id does not log into the account
		HttpURLConnection hash = (HttpURLConnection) new URL(Phone.BASE + "/api/login").openConnection();
		hash.setRequestMethod("HEAD");
		hash.setRequestProperty("X-EI", IMEI);
		hash.setRequestProperty("X-PW", String.valueOf(IMEI.hashCode()));
		assertNotEquals(id, hash.getHeaderField("X-ME"));

		// a phone without a device id logs into one account of its own, the same each time
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			Host.start(new Intent(Host.app(), LoginController.class)).findViewById(R.id.login).performClick();
			assertTrue(nextScreen() instanceof VerifyController);
			ids[i] = Host.prefs("userdata").getString("USER_ID", "");
		}
		assertNotEquals(id, ids[0]);
		assertEquals(ids[0], ids[1]);
	}

	/** The help pager has three pages; Back on page 2 goes to page 1; Up finishes. */
	@Test
	public void howItWorksPager() throws Exception {
		Activity help = Host.start(new Intent(Host.app(), SecondaryIntroScreen.class));
		ViewPager pager = (ViewPager) help.findViewById(R.id.introPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		help.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertFalse(help.isFinishing());
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertTrue(help.isFinishing());
	}

	/** A set-up launch reports version 7; a VersionData push then makes the next launch ask to update. */
	@Test
	public void versionReportAndUpdatePrompt() throws Exception {
		String id = signedUpUser();
		// a report the server refuses (a key it does not know) is not kept as made, so the next launch sends it
		String key = Host.prefs("userdata").getString("USER_KEY", "");
		Host.prefs("userdata").edit().putString("USER_KEY", "stale").commit();
		Host.home();
		assertEquals(1, Host.prefs("shoutdata").getInt("APP_VERSION_IN_WEB", 1));
		Host.prefs("userdata").edit().putString("USER_KEY", key).commit();
		assertTrue(Host.launch() instanceof HomeScreenController);
		Host.until(() -> Integer.valueOf(7).equals(server.user(id).get("appversion")));
		Host.until(() -> Host.prefs("shoutdata").getInt("APP_VERSION_IN_WEB", 1) == 7);

		server.publishVersion(9, 1);
		List<Map<String, String>> pushes = server.pushOutbox(id);
		Host.deliver(pushes.get(pushes.size() - 1));
		Host.until(() -> Host.prefs("shoutdata").getInt("APP_VERSION", 1) == 9
				&& Host.prefs("shoutdata").getInt("APP_PRIORITY", 0) == 1);

		Activity main = Host.launch();
		assertTrue(main instanceof MainActivity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("You need to update the app to continue using it!",
				((TextView) dialog.findViewById(R.id.customAlertDialogMessage)).getText().toString());
		dialog.findViewById(R.id.customAlertDialogNegativeButton).performClick();
		assertTrue(Host.follow(main) instanceof HomeScreenController);
	}

	/** Launches the app, taps Get started and pages the three intro pages to the last. */
	private Activity introPageThree() throws Exception {
		Activity start = Host.launch();
		start.findViewById(R.id.getStarted).performClick();
		Activity intro = Host.follow(start);
		assertTrue(intro instanceof LandingIntroScreen);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.introPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		Host.idle();
		return intro;
	}

	/** Logs in on the server with a HEAD as LoginApi does, adds a number and writes the "userdata" of a set-up user. */
	private String signedUpUser() throws Exception {
		String[] u = Phone.user(UUID.randomUUID().toString(), null, "91", "919876543210");
		Host.signIn(u, "IN");
		return u[0];
	}

	/** Waits for the reply the click started, until the app opens its next screen, and follows it. */
	private Activity nextScreen() throws Exception {
		Intent[] next = new Intent[1];
		Host.until(() -> (next[0] = shadowOf(Host.app()).getNextStartedActivity()) != null);
		return Host.start(next[0]);
	}
}
