/*
 * Runs phone-number verification: the activity fills a country spinner, checks the typed number
 * with libphonenumber, then runs one of three routes picked through a SpareTimeDialog (a VOIP
 * call, a call-log check that falls back to SMS API one, or SMS API two). Three index-aligned
 * lists (label, dial code, ISO code) share the spinner positions, and every later step reads the
 * selected entry by that position. Success on any route ends in verificationIsComplete, which
 * sends the number to the server and, for a primary number, stores it in UserData and opens
 * UserNamePicController. The shared props object collects a "Type" tag along the way and is sent
 * to Mixpanel only after the server accepts the number.
 */
package com.melrelia.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.apis.SendNumber;
import com.melrelia.android.apis.VerifyApi;
import com.melrelia.android.core.FilterCallLog;
import com.melrelia.android.dialog.CustomAlertDialog;
import com.melrelia.android.dialog.SpareTimeDialog;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.AndroidUtils;
import com.melrelia.android.utils.CountryList;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.UiUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyController extends SherlockActivity {
	Spinner countryListSpinner;
	/**
	 * ISO country codes from the list's "code" field, index-aligned with worldname and code; these
	 * are passed to libphonenumber as the region.
	 */
	ArrayList<String> countryCode;
	/**
	 * Spinner labels, built as the country name followed by its ISO code in brackets.
	 */
	ArrayList<String> worldname;
	/**
	 * Dial codes from "dial_code"; callers strip the plus sign before putting them into URLs.
	 */
	ArrayList<String> code;
	/**
	 * Spinner index of the entry whose ISO code equals iso; it stays 0 when nothing matches, so
	 * the first country is preselected.
	 */
	int position;
	Button verifyButton;
	private UserData userData;
	/**
	 * Holds the code last made by generateRandomCode, the same value placed into the SMS URL.
	 */
	public String randNumber;
	private EditText phoneNumberView;
	String iso;
	SpareTimeDialog spareTimeDialog;
	private String TAG = "TAG";
	/**
	 * Number taken from the VOIP API's "result" field; the call-log check and the VOIP status
	 * check compare against it.
	 */
	String expectedVoipNumber = "";
	/**
	 * Copied from AppController on every send attempt; it decides the :primary URL value and
	 * whether UserData is updated.
	 */
	Boolean isPrimary;
	/**
	 * Analytics properties shared by all routes; each step overwrites "Type", so the value tracked
	 * is the one set by the last step reached.
	 */
	JSONObject props = new JSONObject();
	protected Dialog dialog;
	SendNumber sendNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_verify);
		// Must run before setUpSpinner and the click handler, because it creates the lists they
		// fill and read and finds the views after setContentView.
		initialization();
		// Marks the stored number as not verified until a primary number is accepted in
		// sendMobileNumber.
		userData.setNumberNotVerified();
		AndroidUtils.setLastPacketId(this, "0");
		AndroidUtils.firstCheckReset(this);
		try {
			setUpSpinner();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		verifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Two checks in order: isVerifiable needs non-empty input of mobile type, then
				// validateNumber confirms it is valid for the selected region.
				if (isVerifiable()) {
					if (validateNumber(
							phoneNumberView.getText().toString(),
							countryCode.get(countryListSpinner
									.getSelectedItemPosition()).replace("+", ""))) {
						// Registers this activity on the shared AppController for the length of
						// the flow; verificationError, sendMobileNumber and onDestroy set it back
						// to null.
						AppController.getInstance().verifyController = VerifyController.this;
						startVerificationProcedure();
					} else {
						Toast.makeText(getApplicationContext(),
								"Invalid phone number", Toast.LENGTH_LONG).show();
					}
				}
			}

		});

	}

	// validate a number to check whether the number is proper or not in terms
	// of length and syntax
	public Boolean validateNumber(String number, String countrycode) {
		Log.d(TAG, "number with country code " + number + " " + countrycode);
		// Parses against the given region and asks libphonenumber whether the result is a valid
		// number; a parse failure leaves the answer false.
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		Boolean isValid = false;

		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, countrycode);
			isValid = (phoneUtil.isValidNumber(numberProto));

		} catch (NumberParseException e) {
			e.printStackTrace();
			System.err.println("NumberParseException was thrown: "
					+ e.toString());
		}
		return isValid;
	}

	// To get a normal number
	public String getNumber(String number, String countrycode) {
		// Returns only the national significant number as digits, e.g. "98765 43210" with region
		// IN gives "9876543210"; on a parse failure the input is returned unchanged.
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, countrycode);
			number = String.valueOf(numberProto.getNationalNumber());

		} catch (NumberParseException e) {
			e.printStackTrace();
			System.err.println("NumberParseException was thrown: "
					+ e.toString());
		}
		return number;
	}

	public String getNumberWithCode(String number, String countrycode) {
		// Joins country calling code and national number without a plus, e.g. "98765 43210" with
		// region IN gives "919876543210"; on a parse failure it falls back to the region string
		// followed by the raw input.
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String fullNumber;
		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, countrycode);
			fullNumber = String.valueOf(numberProto.getCountryCode())
					+ String.valueOf(numberProto.getNationalNumber());

		} catch (NumberParseException e) {
			e.printStackTrace();
			System.err.println("NumberParseException was thrown: "
					+ e.toString());
			fullNumber = countrycode + number;
		}
		return fullNumber;
	}

	// Random Number
	private String generateRandomCode() {
		SecureRandom r = new SecureRandom();
		// nextInt(8815) yields 0 to 8814, so the code lies in 1165 to 9979 and always has four
		// digits.
		int randomInt = r.nextInt(8815) + 1165;
		randNumber = String.valueOf(randomInt);
		return String.valueOf(randomInt);

	}

	// checking if the entered phone number is a mobile number that can be verified
	private Boolean isVerifiable() {
		Boolean verifiable;
		// Blank input is rejected before any parsing; each failure shows its own toast.
		if (phoneNumberView.getText().toString().trim().equals("")) {

			Toast.makeText(getApplicationContext(),
					"Enter a number to verify the same", Toast.LENGTH_LONG)
					.show();
			verifiable = false;
		} else if (!checkForMobileNumberFormat(phoneNumberView.getText()
				.toString().trim(), countryCode.get(countryListSpinner
				.getSelectedItemPosition()))) {
			Toast.makeText(getApplicationContext(), "Invalid mobile number",
					Toast.LENGTH_LONG).show();
			verifiable = false;
		} else {
			verifiable = true;
		}
		return verifiable;
	}

	// checking the number format
	private Boolean checkForMobileNumberFormat(String number, String countrycode) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// Starting from FIXED_LINE means a parse failure counts as not mobile; only MOBILE or
		// FIXED_LINE_OR_MOBILE give true.
		PhoneNumberUtil.PhoneNumberType RESULT = PhoneNumberUtil.PhoneNumberType.FIXED_LINE;
		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, countrycode);
			RESULT = phoneUtil.getNumberType(numberProto);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		return (RESULT != PhoneNumberUtil.PhoneNumberType.MOBILE && RESULT != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) ? false
				: true;
	}

	// To set up the country list spinner
	private void setUpSpinner() throws Exception {

		// Progress dialog stays up while the country list loads and is dismissed in the second
		// runnable once the lists are filled.
		runOnUiThread(new Runnable() {
			public void run() {
				dialog = UiUtils.showDialog(VerifyController.this);
			}
		});
		try {
			setCountryIso();
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Do check your network connectivity", Toast.LENGTH_LONG).show();
		}
		CountryList countryList = new CountryList(VerifyController.this);
		JSONArray array = countryList.getCountriesList();
		if (array != null) {
			// Every entry appends to all three lists at the same index i, keeping them aligned
			// with spinner positions; if several entries match iso, the last one wins.
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				// store each objects value in to different variables
				String name = jsonObject.getString("name") + "  [ "
						+ jsonObject.getString("code") + " ]";
				String callCode = jsonObject.getString("dial_code");
				worldname.add(name);
				code.add(callCode);
				countryCode.add(jsonObject.getString("code"));
				try {
					if (countryCode.get(i).equals(iso)) {
						position = i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			runOnUiThread(new Runnable() {
				public void run() {
					if (dialog != null) {

						dialog.dismiss();

					}

					// The adapter shows worldname, so spinner position i maps to code.get(i) and
					// countryCode.get(i).
					countryListSpinner.setAdapter(new ArrayAdapter<String>(
							VerifyController.this,
							R.layout.list_item_country, worldname));
					countryListSpinner.setSelection(position);
				}
			});

		}
	}

	// fetches the ISO code of country
	private void setCountryIso() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// The SIM country comes in lower case, such as "in", and is upper-cased to match the
			// list's codes; a null manager or value throws here and is caught, leaving iso for the
			// fallback below.
			iso = tm.getSimCountryIso().toUpperCase(Locale.US);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "iso " + iso);
		// With no SIM country available, AF is used as the preselected region.
		if (iso == null || iso.equals("")) {
			iso = "AF";
		}

	}

	// headstart of the verification procedure
	private void startVerificationProcedure() {
		// Timeout and interruption both end in verificationError; initiateVerificationFor receives
		// the route type chosen in the dialog.
		spareTimeDialog = new SpareTimeDialog(this, getApplicationContext()) {
			@Override
			public void onWaitingComplete() {
				verificationError();
			}

			@Override
			public void onWaitingInterrupted() {
				verificationError();
			}

			@Override
			public void initiateVerificationFor(Integer type) {
				// Type 0 calls the VOIP API, 1 searches the call log and falls back to SMS API
				// one, 2 calls SMS API two; any other value starts nothing.
				switch (type) {
				case 0: // voip call
					try {
						props.put("Type", "1");
					} catch (JSONException e) {

						e.printStackTrace();
					}
					verifyViaVoip();
					break;
				case 1: // call log check, then sms api one
					try {
						props.put("Type", "1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					checkTheLogsForCall();
					break;
				case 2: // sms api two
					try {
						props.put("Type", "3");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					verifyViaSmsApiTwo();
					break;
				}
			}
		};
		spareTimeDialog.setWaitMessage("Starting verification");
		// 100000 ms gives the routes 100 seconds before onWaitingComplete reports failure.
		spareTimeDialog.setUpLengthInMilliseconds(100000);
		spareTimeDialog.createDialog();
	}

	// cross checking the logs for the verification call
	private void checkTheLogsForCall() {
		// A matching call in the log completes verification; no match retags the attempt as Type 2
		// and moves on to SMS API one.
		FilterCallLog callLog = new FilterCallLog(this, getApplicationContext()) {

			@Override
			public void numberFoundInLogWithDuration(long duration, int type,
					String contactName) {
				verificationIsComplete();
			}

			@Override
			public void numberNotInLog() {
				try {
					props.put("Type", "2");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				verifyViaSmsApiOne();
			}

		};

		try {
			// Sets the reference time and the source number before starting the cross-check; any
			// exception is only logged.
			callLog.setTheDateForVerifiactionCall();
			callLog.sourceNumber(expectedVoipNumber, "", "");
			callLog.startCrossCheck();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	// Verify via sms api2
	private void verifyViaSmsApiTwo() {
		// These overrides add nothing to the base behaviour; this class completes an SMS route
		// only when smsVerificationSuccessfull is called.
		VerifyApi verifyApi = new VerifyApi(this, getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				super.onDataObtained(data);

			}

			@Override
			public void onErrorObtained(int statusCode, String data) {
				super.onErrorObtained(statusCode, data);

			}
		};
		// Placeholders: :mobile gets the full number with calling code, :countrycode the dial code
		// without plus, :rand a fresh four-digit code, and :api selects "2".
		String codeValue = code.get(countryListSpinner
				.getSelectedItemPosition()).replace("+", "");
		verifyApi
				.setSearchUrl(getResources()
						.getString(R.string.url_verify_phonenumber)
						.replace(
								":mobile",
								getNumberWithCode(
										phoneNumberView.getText().toString()
												.trim(),
										countryCode.get(countryListSpinner
												.getSelectedItemPosition())))
						.replace(":countrycode", codeValue)
						.replace(":rand", generateRandomCode())
						.replace(":api", "2"));

		if (NetworkUtils.isNetworkAvailable(this)) {
			// Execute api only if country code is 91
			if (codeValue.equals("91")) {
				// For other dial codes nothing is sent and no error is raised, so the
				// SpareTimeDialog timeout decides the outcome.
				try {
					props.put("Type", "3");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				verifyApi.execute();
			} else {
				Log.d(TAG, "second try suspended ");
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"Network connection required", Toast.LENGTH_LONG).show();
			// Without a network the attempt ends at once with the failure alert instead of waiting
			// for the timeout.
			verificationError();
		}
	}

	// verify via sms api1
	private void verifyViaSmsApiOne() {
		VerifyApi verifyApi = new VerifyApi(this, getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				super.onDataObtained(data);
			}

			@Override
			public void onErrorObtained(int statusCode, String data) {
				super.onErrorObtained(statusCode, data);
			}

		};
		String codeValue = code.get(countryListSpinner
				.getSelectedItemPosition()).replace("+", "");
		verifyApi
				.setSearchUrl(getResources()
						.getString(R.string.url_verify_phonenumber)
						.replace(
								":mobile",
								getNumberWithCode(
										phoneNumberView.getText().toString()
												.trim(),
										countryCode.get(countryListSpinner
												.getSelectedItemPosition())))
						.replace(":countrycode", codeValue)
						.replace(":rand", generateRandomCode())
						.replace(":api", "1"));
		if (NetworkUtils.isNetworkAvailable(this)) {
			try {
				// Type becomes 2 for dial code 91 and 4 otherwise, replacing the value set by the
				// call-log fallback.
				if (codeValue.equals("91")) {
					props.put("Type", "2");
				} else {
					props.put("Type", "4");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			verifyApi.execute();
		} else {
			Toast.makeText(getApplicationContext(),
					"Network connection required", Toast.LENGTH_LONG).show();
			verificationError();
		}
	}

	// Verify via voip service
	private void verifyViaVoip() {
		VerifyApi verifyApi = new VerifyApi(this, getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				super.onDataObtained(data);
				Log.d(TAG, "data " + data);
				try {
					// The response is JSON whose "result" is the expected calling number; a parse
					// failure is logged and the status check is skipped.
					expectedVoipNumber = new JSONObject(data)
							.getString("result");

					Log.d(TAG, "checking verification status from api");
					checkForVoipVerificationStatus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorObtained(int statusCode, String data) {
				super.onErrorObtained(statusCode, data);
				// An error only shows a toast; the wait dialog stays open until its timeout
				// reports failure.
				Toast.makeText(VerifyController.this.getApplicationContext(),
						"Error in verification!! try again", Toast.LENGTH_LONG).show();
			}

		};
		// Here the dial code keeps its plus, which is stripped inline below; "+91" with "98765
		// 43210" puts "919876543210" into :mobile.
		String codeValue = code
				.get(countryListSpinner.getSelectedItemPosition());
		verifyApi
				.setSearchUrl(getResources()
						.getString(R.string.url_verify_phonenumber_voip)
						.replace(
								":mobile",
								codeValue.replace("+", "")
										+ getNumber(
												phoneNumberView.getText()
														.toString().trim(),
												countryCode
														.get(countryListSpinner
																.getSelectedItemPosition()))));
		if (NetworkUtils.isNetworkAvailable(this)) {

			verifyApi.execute();
		} else {
			Toast.makeText(getApplicationContext(),
					"Network connection required", Toast.LENGTH_LONG).show();
			verificationError();
		}
	}

	// error in verification process
	private void verificationError() {
		// Closes the wait dialog, unregisters from AppController and shows a non-cancellable alert
		// with only an OK button.
		if (spareTimeDialog != null) {
			spareTimeDialog.cancelDialog();
		}
		AppController.getInstance().verifyController = null;
		CustomAlertDialog alertDialog = new CustomAlertDialog(this,
				getApplicationContext());
		alertDialog.setPositiveButtonOnly();
		alertDialog.setTitle("Verification Failed");
		alertDialog
				.setMessage("Please recheck the number provided and try again");
		alertDialog.setPositiveButton("OK");
		alertDialog.setDialogCancellable(false);
		alertDialog.dismissOnButtonClick(true);
		alertDialog.showDialog();

	}

	// verification is complete
	private void verificationIsComplete() {
		Log.d(TAG, "verification is success");
		if (spareTimeDialog != null) {
			spareTimeDialog.cancelDialog();
		}
		// The wait dialog is cancelled first so the flow moves on to sending the number.
		sendMobileNumber();

	}

	// on activity destroyed
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared reference so AppController does not keep pointing at a destroyed
		// activity.
		AppController.getInstance().verifyController = null;
	}

	// send mobile number to server
	private void sendMobileNumber() {
		// Read fresh on each call, including retries started from networkConnectionIssue.
		isPrimary = AppController.getInstance().isPrimary;
		AppController.getInstance().verifyController = null;
		Log.d(TAG, "sending verified number");
		sendNumber = new SendNumber(this, getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				super.onDataObtained(data);

				try {
					MixpanelAPI mixpanel = MixpanelAPI.getInstance(
							VerifyController.this.getApplicationContext(),
							VerifyController.this.getResources().getString(R.string.mix_panel_token));
					// "Type" stays as the routes left it; "Verification" and "userid" are added
					// just before tracking, and any failure is only logged.
					props.put("Verification", "Primary");
					props.put("userid", String.valueOf(userData.getUserId()));
					mixpanel.track("User Verification", props);
				} catch (Exception e) {
					e.printStackTrace();
				}

				AndroidUtils.setLastPacketId(VerifyController.this, "0");
				Log.d(TAG, "number updated and verified");
				// Fills the country code only when none is stored; the primary branch below
				// overwrites it anyway.
				if (userData.getCountryCode().equals("")) {
					userData.setCountryCode(countryCode.get(
							countryListSpinner.getSelectedItemPosition())
							.toUpperCase());
				}
				// Only a primary number marks UserData verified, records one verified SIM, stores
				// number, ISO code and dial code, and opens UserNamePicController.
				if (isPrimary) {
					userData.setNumberVerified();
					userData.setNumberOfSimsVerified(1);
					userData.setPrimaryNumber(getNumberWithCode(
							phoneNumberView.getText().toString().trim(),
							countryCode.get(countryListSpinner
									.getSelectedItemPosition())));
					userData.setCountryCode(countryCode.get(countryListSpinner
							.getSelectedItemPosition()));
					userData.setCountryNumberCode(code.get(
							countryListSpinner.getSelectedItemPosition())
							.replace("+", ""));
					userData.setSourceNumber(userData.getPrimaryNumber());
					VerifyController.this.startActivity(new Intent(VerifyController.this,
							UserNamePicController.class));

				}
				// Reached on every accepted response, so a non-primary number just closes the
				// activity without changing UserData beyond the country code.
				VerifyController.this.finish();

			}

			@Override
			public void onErrorObtained(int statusCode, String data) {
				super.onErrorObtained(statusCode, data);
				Log.d(TAG, "error obtaned during number updation");
				Toast.makeText(
						VerifyController.this.getApplicationContext(),
						"Could not update the number due to slow internet connection! retrying",
						Toast.LENGTH_LONG).show();
				// A server error leads to the retry dialog, which calls sendMobileNumber again.
				networkConnectionIssue();
			}

		};
		String codeValue = code.get(countryListSpinner
				.getSelectedItemPosition()).replace("+", "");
		// Placeholders: :mobile gets the full number with calling code, :primary "true" or
		// "false", and :code the dial code without plus.
		sendNumber
				.setSearchUrl(getResources()
						.getString(R.string.url_add_number)
						.replace(
								":mobile",
								getNumberWithCode(
										phoneNumberView.getText().toString()
												.trim(),
										countryCode.get(countryListSpinner
												.getSelectedItemPosition())))
						.replace(":primary", isPrimary ? "true" : "false")
						.replace(":code", codeValue));
		if (NetworkUtils.isNetworkAvailable(this)) {
			sendNumber.execute();
			Log.d(TAG, "sending the number");
		} else {
			Log.d(TAG, "netwokr connection required");
			Toast.makeText(getApplicationContext(),
					"Network connection required", Toast.LENGTH_LONG).show();
			networkConnectionIssue();
		}

	}

	// network connection issue
	private void networkConnectionIssue() {
		CustomAlertDialog alertDialog = new CustomAlertDialog(this,
				getApplicationContext()) {
			@Override
			public void onPositiveButtonClick(View v, Dialog dialog) {
				// "Try again" dismisses and resends; "Cancel" only closes the dialog, leaving the
				// activity open and the number unsent.
				super.onPositiveButtonClick(v, dialog);
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendMobileNumber();

			}
		};
		alertDialog.setDoubleButton();
		alertDialog.setTitle("");
		alertDialog
				.setMessage("Internet connection required to complete the verification");
		alertDialog.setPositiveButton("Try again");
		alertDialog.setNegativeButton("Cancel");
		alertDialog.dismissOnButtonClick(true);
		alertDialog.setDialogCancellable(true);
		alertDialog.showDialog();

	}

	// sms verification is successful
	public void smsVerificationSuccessfull() {
		// Public entry for a finished SMS route; it takes the same completion path as the call-log
		// and VOIP checks.
		verificationIsComplete();
	}

	// voip verification status: compares the last five digits of the received number
	public void checkForVoipVerificationStatus() throws Exception {
		Log.d(TAG,
				"received number " + AppController.getInstance().receivedNumber);
		Log.d(TAG, "voip number " + expectedVoipNumber);
		// Both numbers must be non-empty; then the last five characters of receivedNumber must
		// appear anywhere in expectedVoipNumber, e.g. received "0012345678" gives "45678", which
		// matches "+4412345678". A received value shorter than five characters makes substring
		// throw, and the caller in onDataObtained catches and logs it. A mismatch only logs,
		// leaving the timeout to report failure.
		if (!expectedVoipNumber.equals("")
				&& !AppController.getInstance().receivedNumber.equals("")) {
			if (expectedVoipNumber
					.contains(AppController.getInstance().receivedNumber
							.substring(AppController.getInstance().receivedNumber.length() - 5,
									AppController.getInstance().receivedNumber.length()))) {
				verificationIsComplete();
			} else {
				Log.d(TAG, "the numbers are not compatible");
			}
		} else {
			Log.d(TAG, "verification not correct better luck next time");
		}
	}

	// Initialization of variables
	private void initialization() {
		// The lists start empty here and are filled only by setUpSpinner.
		worldname = new ArrayList<String>();
		code = new ArrayList<String>();
		countryCode = new ArrayList<String>();
		randNumber = "";
		countryListSpinner = (Spinner) findViewById(R.id.countryList);
		phoneNumberView = (EditText) findViewById(R.id.phoneNumberView);
		verifyButton = (Button) findViewById(R.id.verifyButton);
		userData = new UserData(this);

	}

}
