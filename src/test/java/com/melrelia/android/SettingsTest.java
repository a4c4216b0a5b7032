/*
 * Robolectric tests for the settings hub and the screens it opens: connected numbers, adding and
 * deleting a second number, the dual SIM choice, the notification switches and account deletion.
 * Each test signs a user up through signUp, which registers the numbers on the ReplacementServer
 * and writes the verification fields into the "userdata" preferences. It then walks the screens by
 * clicking views and starting whichever activity the app asked for next. Small helpers read the
 * user preferences, the latest dialog and the latest toast, so most assertions compare the app's
 * local state with the server's record for the same user id.
 */
package com.melrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrelia.android.controller.AccountSettingsController;
import com.melrelia.android.controller.DualSimSettings;
import com.melrelia.android.controller.MyProfileController;
import com.melrelia.android.controller.SettingsController;
import com.melrelia.android.controller.ViewConnectedNumbers;
import com.melrelia.android.intro.GetStartedScreen;
import com.melrelia.android.intro.SecondaryIntroScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.ReplacementServer;

/** The settings hub, connected numbers, dual SIM, preferences and account deletion. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Two numbers with country code 91; ONE is the primary number and TWO the second SIM's, and
	 * screens show each with a leading plus.
	 */
	static final String ONE = "919876543210", TWO = "919812345678";
	ReplacementServer server;
	/**
	 * User id set by signUp and used to read the server's record.
	 */
	String id;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.grantInstallPermissions();
		// The SIM country is set to India, matching the 91 numbers and the IN sign-in.
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setSimCountryIso("in");
	}

	/** A signed-up user as verification leaves one: logged in through the server, the numbers verified there. */
	private void signUp(String... numbers) throws Exception {
		String[] u = Phone.user("tg@example.com", null, "91", numbers);
		id = u[0];
		Host.signIn(u, "IN");
		// Records how many numbers are verified and the country calling code, as verification
		// would.
		Host.prefs("userdata").edit().putInt("USER_NUMBER_VERIFIED_COUNT", numbers.length)
				.putString("USER_COUNTRY_NUMBER_CODE", "91").commit();
		// With two numbers, TWO is stored as the secondary key and marked active.
		if (numbers.length > 1)
			Host.prefs("userdata").edit().putString("USER_SECONDARY_KEY", TWO).putBoolean("USER_SECONDARY_NUMBER_STATUS", true).commit();
	}

	private static String user(String key) {
		// Appending an empty string turns any stored type into text, and a missing key reads as
		// the text null.
		return Host.prefs("userdata").getAll().get(key) + "";
	}

	/** Starts the screen the app opened last, keeping its lifecycle at hand. */
	private static ActivityController<? extends Activity> next() throws Exception {
		// Takes the next activity the app asked to start and builds it with that same intent;
		// setup runs it through create, start and resume.
		Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		Host.idle();
		return c;
	}

	private static Activity open(Class<? extends Activity> screen) throws Exception {
		return Host.start(new Intent(Host.app(), screen));
	}

	/**
	 * Clicks, lets queued work run, then starts and returns the screen the click asked for.
	 */
	private static Activity click(Activity screen, int view) throws Exception {
		screen.findViewById(view).performClick();
		Host.idle();
		return next().get();
	}

	private static void press(int button) {
		// Presses a button in the latest dialog and lets the work it triggers run.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Host.idle();
	}

	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customAlertDialogMessage)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void verify(Activity sim, String number) {
		((EditText) sim.findViewById(R.id.phoneNumberView)).setText(number);
		Host.menu(sim, R.id.action_verify);
	}

	private static void assertChecked(Activity dual, int box) {
		// Only the expected selector may show the checked box; the drawable's resource id tells
		// which image it was created from.
		for (int b : new int[] {R.id.selectorOne, R.id.selectorTwo, R.id.selectorThree})
			assertEquals(b == box ? R.drawable.checkedbox : R.drawable.uncheckedbox,
					shadowOf(((ImageView) dual.findViewById(b)).getDrawable()).getCreatedFromResId());
	}

	/** Settings from the home screen's menu, as a signed-up user reaches it. */
	private static Activity settings() throws Exception {
		Activity home = Host.launch();
		Host.menu(home, R.id.action_profile);
		return next().get();
	}

	/** Each row of the settings hub opens its screen. */
	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		signUp(ONE);
		Activity settings = settings();
		assertTrue(settings instanceof SettingsController);
		int[] rows = {R.id.myProfile, R.id.accountSettings, R.id.dualSim, R.id.howItWorks};
		Class<?>[] screens = {MyProfileController.class, AccountSettingsController.class, DualSimSettings.class, SecondaryIntroScreen.class};
		// Rows and screens pair by index; each click's intent is read off the queue without
		// starting the screen.
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Connected numbers: the slots come from url_user_data; the picker sets the calling number; no third slot. */
	@Test
	public void connectedNumbersChooseTheCallingNumber() throws Exception {
		signUp(ONE, TWO);
		// With the stored secondary fields removed, the screen must fill its slots from the
		// server's user data.
		Host.prefs("userdata").edit().remove("USER_SECONDARY_KEY").remove("USER_SECONDARY_NUMBER_STATUS").commit();
		Activity settings = settings();
		Activity account = click(settings, R.id.accountSettings);
		Activity numbers = click(account, R.id.changeNumber);
		// The second number only shows after the server replies.
		Host.until(() -> Host.text(numbers).contains("+" + TWO));
		assertTrue(Host.text(numbers).contains("Selected number\n+" + ONE));
		numbers.findViewById(R.id.changeNumber).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertEquals("+" + ONE, ((TextView) picker.findViewById(R.id.numberOne)).getText().toString());
		assertEquals("+" + TWO, ((TextView) picker.findViewById(R.id.numberTwo)).getText().toString());
		// Picking the second number sets the source number and updates the selected-number label
		// at once.
		picker.findViewById(R.id.numberTwo).performClick();
		assertEquals(TWO, user("USER_SOURCE_NUMBER"));
		assertEquals("+" + TWO, ((TextView) numbers.findViewById(R.id.selectedNumber)).getText().toString());
		Host.menu(numbers, R.id.action_add);
		// With both slots in use, the add action is refused.
		assertEquals("Maxmum mobile numbers connected", toast());

		// "No fixed number" in Dual SIM leaves no calling number
		click(settings, R.id.dualSim).findViewById(R.id.selectorThreeLayout).performClick();
		// Reopened from the same account screen after the Dual SIM choice.
		Activity again = click(account, R.id.changeNumber);
		Host.until(() -> Host.text(again).contains("+" + TWO));
		assertTrue(Host.text(again).contains("Selected number\nNo number selected"));

		// a slot the stored data lacks shows once the server's reply supplies its number
		Host.prefs("userdata").edit().remove("USER_SECONDARY_KEY").commit();
		Activity fresh = open(ViewConnectedNumbers.class);
		Host.until(() -> Host.text(fresh).contains("+" + TWO));
	}

	/** SIM 2 verified by SMS and sent as primary=false; an active number and a landline are refused. */
	@Test
	public void addASecondNumber() throws Exception {
		signUp(ONE);
		// Built here rather than through settings, so its lifecycle can be driven after the number
		// is added.
		ActivityController<ViewConnectedNumbers> numbers = Robolectric.buildActivity(ViewConnectedNumbers.class).setup();
		Host.menu(numbers.get(), R.id.action_add);
		Activity sim = next().get();
		assertTrue(Host.text(sim).startsWith("SIM 2\n"));
		Host.until(() -> ((Spinner) sim.findViewById(R.id.countryList)).getAdapter() != null);
		// ONE without its country code, which the screen recognises as already verified.
		verify(sim, "9876543210");
		assertEquals("Number already verified", toast());
		verify(sim, "1123456789");
		assertEquals("Invalid mobile number", toast());
		// TWO without its country code; this one goes on to the SMS stage.
		verify(sim, "9812345678");
		Host.until(100, () -> !server.smsOutbox().isEmpty()); // the SMS stage starts after ~20 s, later on a busy machine
		// The server's first recorded SMS holds the number and the code it sent, and feeding the
		// code back as an incoming SMS completes verification.
		Map<String, String> sent = server.smsOutbox().get(0);
		assertEquals(TWO, sent.get("mobile"));
		Host.sms("Your Buzzify code is " + sent.get("code"));
		Host.until(() -> "Number updated".equals(toast()));
		assertEquals(TWO, user("USER_SECONDARY_KEY"));
		assertEquals(TWO, server.user(id).get("alternatenumber"));
		assertTrue(sim.isFinishing());
		// Pausing and resuming makes the list finish and request a fresh copy, which shows the new
		// number.
		numbers.pause().resume();
		assertTrue(numbers.get().isFinishing());
		Activity reloaded = next().get();
		assertTrue(Host.text(reloaded).contains("+" + TWO));

		// SIM 1 when the stored number can't be read without a country code: the country list still fills
		Host.prefs("userdata").edit().putString("USER_COUNTRY_CODE", "").commit();
		// The numberOne row opens SIM 1's screen.
		Activity simOne = click(reloaded, R.id.numberOne);
		Host.until(() -> ((Spinner) simOne.findViewById(R.id.countryList)).getAdapter() != null);
	}

	/** SIM 2 removed on the server and here; the only active number is kept. */
	@Test
	public void deleteAConnectedNumber() throws Exception {
		signUp(ONE, TWO);
		// The numberTwo row opens SIM 2's screen.
		Activity sim = click(open(ViewConnectedNumbers.class), R.id.numberTwo);
		Host.menu(sim, R.id.action_delete);
		assertEquals("Delete this number?", message());
		press(R.id.customAlertDialogPositiveButton);
		Host.until(() -> "Number successfully removed".equals(toast()));
		assertNull(server.user(id).get("alternatenumber"));
		// The deleted secondary key is stored as NA rather than removed.
		assertEquals("NA", user("USER_SECONDARY_KEY"));
		assertTrue(sim.isFinishing());
		// the only active number left: the dialog closes and nothing is sent
		Activity numbers = open(ViewConnectedNumbers.class);
		// Waits until the list marks the second number inactive, which leaves the first as the
		// only active number.
		Host.until(() -> !Host.prefs("userdata").getBoolean("USER_SECONDARY_NUMBER_STATUS", true));
		Activity first = click(numbers, R.id.numberOne);
		Host.menu(first, R.id.action_delete);
		press(R.id.customAlertDialogPositiveButton);
		Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ONE, server.user(id).get("mobilenumber"));
		// The one toast is the earlier removal, so the refused delete showed none and left the
		// screen open.
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(first.isFinishing());
	}

	/** Dual SIM: rows 1, 2, 3 set the source number and move the box; an unverified row does nothing. */
	@Test
	public void dualSimChoosesTheSourceNumber() throws Exception {
		signUp(ONE, TWO);
		Activity settings = open(SettingsController.class);
		Activity dual = click(settings, R.id.dualSim);
		assertChecked(dual, R.id.selectorOne);
		int[] rows = {R.id.selectorTwoLayout, R.id.selectorThreeLayout, R.id.selectorOneLayout};
		int[] boxes = {R.id.selectorTwo, R.id.selectorThree, R.id.selectorOne};
		// Expected source number per row: TWO, then empty for no fixed number, then ONE again.
		String[] source = {TWO, "", ONE};
		for (int i = 0; i < rows.length; i++) {
			dual.findViewById(rows[i]).performClick();
			assertEquals(source[i], user("USER_SOURCE_NUMBER"));
			assertChecked(dual, boxes[i]);
		}
		// a user whose second number is not verified
		Host.prefs("userdata").edit().putInt("USER_NUMBER_VERIFIED_COUNT", 1).remove("USER_SECONDARY_KEY").commit();
		// Reopened after the verified count drops to one and the secondary key is gone.
		Activity single = click(settings, R.id.dualSim);
		assertEquals("Number not verified", ((TextView) single.findViewById(R.id.selecterTwoText)).getText().toString());
		single.findViewById(R.id.selectorTwoLayout).performClick();
		// The click on the unverified row leaves both the source number and the box on row one.
		assertEquals(ONE, user("USER_SOURCE_NUMBER"));
		assertChecked(single, R.id.selectorOne);
	}

	/** Account settings: opening writes nothing; each switch writes its preference. */
	@Test
	public void notificationPreferences() throws Exception {
		signUp(ONE);
		Activity account = click(open(SettingsController.class), R.id.accountSettings);
		// The shoutdata preferences are still empty, so opening the screen wrote no defaults.
		assertTrue(Host.prefs("shoutdata").getAll().isEmpty());
		// Each switch is clicked once, flipping it from the state it showed.
		for (int s : new int[] {R.id.pushSwitch, R.id.muteSwitch, R.id.alertSwitch})
			account.findViewById(s).performClick();
		// After one click each, push and alert are off and mute is on.
		assertEquals(false, Host.prefs("shoutdata").getAll().get("PUSH"));
		assertEquals(true, Host.prefs("shoutdata").getAll().get("MUTE"));
		assertEquals(false, Host.prefs("shoutdata").getAll().get("ALERT_BOX"));
	}

	/** Account deletion: refused offline; then deleted on the server, logged out, back to the intro. */
	@Test
	public void deleteAccount() throws Exception {
		signUp(ONE);
		Activity account = click(open(SettingsController.class), R.id.accountSettings);
		// Offline, the confirmation still appears, but the delete is refused and the server keeps
		// the user.
		Host.network(false);
		account.findViewById(R.id.delete).performClick();
		assertEquals("Delete Account?", message());
		press(R.id.customAlertDialogPositiveButton);
		assertEquals("Network connection required", toast());
		assertEquals(ONE, server.user(id).get("mobilenumber"));
		Host.network(true);
		account.findViewById(R.id.delete).performClick();
		press(R.id.customAlertDialogPositiveButton);
		Host.until(() -> "Account deleted".equals(toast()));
		// The server removes the whole user record.
		assertNull(server.user(id));
		// Reads as the text false because user() turns the stored boolean into a string.
		assertEquals("false", user("USER_LOGIN"));
		assertTrue(Host.follow(account) instanceof GetStartedScreen);
	}
}
