package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrelia.android.controller.HomeScreenController;
import com.melrelia.android.controller.UserNamePicController;
import com.melrelia.android.controller.VerifyController;
import com.melrelia.android.controller.ViewConnectedNumbers;
import com.melrelia.android.dialog.SpareTimeDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** Verifying the primary number (by the server's call or SMS) and the first profile entry. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

	/** A test that failed half-way must not leave the dialog's 100 s clock posting into later tests. */
	@After
	public void stopVerificationClock() throws Exception {
		VerifyController verify = AppController.getInstance().verifyController;
		if (verify != null) {
			Field dialog = VerifyController.class.getDeclaredField("spareTimeDialog");
			dialog.setAccessible(true);
			((SpareTimeDialog) dialog.get(verify)).cancelDialog();
		}
	}

	/** Verification by the server's call, and the secondary slot opened earlier in the process. */
	@Test
	public void verificationCallCompletesThePrimaryNumber() throws Exception {
		ReplacementServer server = Host.server();
		String userId = signUpWithNumber("919812345678");
		Host.grantInstallPermissions();
		Host.start(new Intent(Host.app(), ViewConnectedNumbers.class)).findViewById(R.id.numberTwo).performClick();
		afterBackgroundTasks();
		assertFalse(AppController.getInstance().isPrimary);
		shadowOf(Host.app()).clearNextStartedActivities();

		Activity verify = Host.launch();
		assertTrue(verify instanceof VerifyController);
		tapVerify(verify, "IN", "");
		assertEquals("Enter a number to verify the same", ShadowToast.getTextOfLatestToast());
		tapVerify(verify, "IN", "1123456789");
		assertEquals("Invalid mobile number", ShadowToast.getTextOfLatestToast());
		afterBackgroundTasks();
		assertTrue(server.voiceOutbox().isEmpty());

		tapVerify(verify, "IN", "9876543210");
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertEquals("Incoming call", ((TextView) waiting.findViewById(R.id.statusMessage)).getText().toString());
		Host.until(() -> server.voiceOutbox().size() == 1);
		afterBackgroundTasks();
		assertEquals("919876543210", server.voiceOutbox().get(0).get("mobile"));
		String caller = server.voiceOutbox().get(0).get("caller");

		// any call state broadcast registers the receiver's listener; then the phone rings
		Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		Host.idle();
		ring("15553459999");
		assertTrue(waiting.isShowing());
		assertEquals("919812345678", server.user(userId).get("mobilenumber"));

		ring(caller);
		Host.until(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		assertFalse(waiting.isShowing());
		assertEquals(UserNamePicController.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("919876543210", server.user(userId).get("mobilenumber"));
		SharedPreferences prefs = Host.prefs("userdata");
		assertTrue(prefs.getBoolean("USER_NUMBER_VERIFIED", false));
		assertEquals(1, prefs.getInt("USER_NUMBER_VERIFIED_COUNT", 0));
		assertEquals("919876543210", prefs.getString("USER_PRIMARY_KEY", ""));
		assertEquals("IN", prefs.getString("USER_COUNTRY_CODE", ""));
		assertEquals("91", prefs.getString("USER_COUNTRY_NUMBER_CODE", ""));
	}

	/** Verification by SMS: the code the app asked the server to send arrives by SMS (stage 1, after ~20 s). */
	@Test
	public void verificationSmsCompletesThePrimaryNumber() throws Exception {
		ReplacementServer server = Host.server();
		String userId = signUp()[0];
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
		Activity verify = Host.launch();
		tapVerify(verify, null, "7400 123456");
		Dialog waiting = ShadowDialog.getLatestDialog();

		// the dialog counts 1 ms steps on its own thread; stage 1 posts itself at step 20000
		Host.until(120, () -> !server.smsOutbox().isEmpty());
		assertEquals("Incoming sms", ((TextView) waiting.findViewById(R.id.statusMessage)).getText().toString());
		assertEquals("447400123456", server.smsOutbox().get(0).get("mobile"));
		assertEquals("1", server.smsOutbox().get(0).get("api"));
		String code = server.smsOutbox().get(0).get("code");

		Host.sms("Your verification code is " + code);
		Host.until(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		assertFalse(waiting.isShowing());
		assertEquals(UserNamePicController.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("447400123456", server.user(userId).get("mobilenumber"));
		assertTrue(Host.prefs("userdata").getBoolean("USER_NUMBER_VERIFIED", false));
		assertEquals("GB", Host.prefs("userdata").getString("USER_COUNTRY_CODE", ""));
	}

	/** The name screen after verification; a relaunch then goes straight home. */
	@Test
	public void firstProfileEntrySavesTheNameAndOpensHome() throws Exception {
		ReplacementServer server = Host.server();
		String userId = signUpWithNumber("919876543210");
		Host.prefs("userdata").edit().putBoolean("USER_NUMBER_VERIFIED", true).putInt("USER_NUMBER_VERIFIED_COUNT", 1)
				.putString("USER_PRIMARY_KEY", "919876543210").putString("USER_SOURCE_NUMBER", "919876543210")
				.putString("USER_COUNTRY_CODE", "IN").putString("USER_COUNTRY_NUMBER_CODE", "91").commit();

		Activity screen = Host.launch();
		assertTrue(screen instanceof UserNamePicController);
		screen.findViewById(R.id.updateButton).performClick();
		assertEquals("Name can't be left empty", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Host.app()).peekNextStartedActivity());

		((EditText) screen.findViewById(R.id.nameView)).setText("Asha Rao");
		screen.findViewById(R.id.updateButton).performClick();
		Host.until(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		assertEquals(HomeScreenController.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Asha Rao", server.user(userId).get("name"));
		assertTrue(Host.prefs("userdata").getBoolean("USER_DATA_FILLED", false));

		assertTrue(Host.launch() instanceof HomeScreenController);
	}

	// ---- helpers ----

	/** Logs in with a HEAD as LoginApi does and keeps what the app keeps: {userid, key}. */
	private static String[] signUp() throws Exception {
		String[] u = Phone.login("verification-test-device");
		Host.prefs("userdata").edit().putBoolean("USER_LOGIN", true).putString("USER_KEY", u[1]).putString("USER_ID", u[0]).commit();
		return u;
	}

	/** A signed-up user whose primary number the server already holds, as an earlier verification left it; returns the id. */
	private static String signUpWithNumber(String number) throws Exception {
		String[] u = signUp();
		Phone.addNumber(u, number, "91", true);
		return u[0];
	}

	/** Picks the country (null keeps the preselected one), types the number and taps Verify. */
	private static void tapVerify(Activity verify, String iso, String number) {
		Spinner countries = (Spinner) verify.findViewById(R.id.countryList);
		for (int i = 0; iso != null && i < countries.getCount(); i++)
			if (countries.getItemAtPosition(i).toString().endsWith("[ " + iso + " ]"))
				countries.setSelection(i);
		((EditText) verify.findViewById(R.id.phoneNumberView)).setText(number);
		verify.findViewById(R.id.verifyButton).performClick();
		Host.idle();
	}

	/** The phone rings from this number. */
	private static void ring(String number) {
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		Host.idle();
	}

	/** Waits until the app's AsyncTasks queued so far have run and delivered their results. */
	private static void afterBackgroundTasks() {
		AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done.set(true);
			}
		}.execute();
		Host.until(done::get);
	}
}
