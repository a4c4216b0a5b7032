/*
 * Lets the user enter and verify a phone number for either the first or second SIM slot, then
 * registers the verified number with the server and stores it in UserData. onCreate fills the
 * number field from any stored number and builds a country spinner on a background thread. That
 * spinner is backed by three parallel lists: display names, dial codes and region codes. Every
 * later step reads these lists at the spinner's selected position. The verify menu item checks the
 * number with libphonenumber, registers this activity in AppController and opens a timed dialog
 * that picks a verification route from an attempt count. Each success path ends in
 * sendMobileNumber, which offers a retry alert when the upload fails.
 */
package com.melrelia.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.apis.DeleteNumber;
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

public class VerifyNumberSecondController extends SherlockActivity {

	/**
	 * Spinner labels such as "name  [ code ]"; index i here, in code and in countryCode all
	 * describe the same country, so the three lists must stay the same length and order.
	 */
	ArrayList<String> worldname;
	/**
	 * Dial codes taken from each country's "dial_code" entry, read with the "+" stripped where a
	 * bare number is needed in a URL or in UserData.
	 */
	ArrayList<String> code;
	/**
	 * Region codes from each country's "code" entry; these are passed as the default region to
	 * every PhoneNumberUtil parse in this class.
	 */
	ArrayList<String> countryCode;
	Spinner countryListSpinner;
	private String TAG = "TAG";

	/**
	 * Last code produced by generateRandomCode, kept public alongside the value substituted into
	 * the SMS request URL.
	 */
	public String randNumber;
	String iso;
	/**
	 * Spinner index to preselect once the lists are filled; stays 0, the first country, when no
	 * entry matches.
	 */
	int position;
	/**
	 * Copied from AppController in onCreate; chooses between the primary and secondary number in
	 * UserData, the "SIM 1"/"SIM 2" title, the server's :primary flag and which delete branch
	 * runs.
	 */
	Boolean isPrimary;
	private EditText phoneNumberView;
	protected Dialog dialog;
	SpareTimeDialog spareTimeDialog;
	TextView title;
	SendNumber sendNumber;
	private UserData userData;

	/**
	 * Number returned by the VoIP verification request; checkTheLogsForCall searches the call log
	 * for it and checkForVoipVerificationStatus matches the received caller against it.
	 */
	String expectedVoipNumber = "";
	/**
	 * Dial code with a leading "+", overwritten by getNationalNumberFromInternationFormat and
	 * compared against each "dial_code" to preselect the spinner when a stored number exists.
	 */
	String countryCodeNumberFromNumber = "+91";
	/**
	 * Analytics properties shared by every route; each route overwrites "Type", so the value
	 * tracked in sendMobileNumber is the one written by the last route that ran.
	 */
	JSONObject props = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// initialization must run after setContentView, since it looks up views, and before the
		// branches below, which read userData, title and phoneNumberView.
		super.onCreate(savedInstanceState);
		UiUtils.actionBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Verify Number");
		setContentView(R.layout.controller_verify_number_second);
		initialization();
		isPrimary = AppController.getInstance().isPrimary;

		if (isPrimary) {

			title.setText("SIM 1");

			// "NIL" marks an unset primary number; any other value is treated as a stored number
			// to prefill.
			if (!"NIL".equals(userData.getPrimaryNumber())) {
				try {

					// A stored number that cannot be parsed makes
					// getNationalNumberFromInternationFormat throw, which lands in the catch below
					// and falls back to an empty field and a SIM-based spinner.
					phoneNumberView.setText(String
							.valueOf(getNationalNumberFromInternationFormat(userData
									.getPrimaryNumber())));
					// Country loading runs off the UI thread; the setup methods post their own
					// dialog and adapter work back through runOnUiThread.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Called only after the prefill succeeded, so
								// countryCodeNumberFromNumber already holds the dial code parsed
								// from the stored number.
								setUpSpinnerWithCountryCodeFromMobile();
							}

							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();

				} catch (Exception e) {
					e.printStackTrace();
					phoneNumberView.setText("");
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								setUpSpinner();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			} else {

				// No stored number, so the preselected country comes from the SIM's ISO code
				// instead.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							setUpSpinner();
						}

						catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
				thread.start();
			}

		} else {

			title.setText("SIM 2");

			// "NA" marks an unset secondary number, in contrast with "NIL" for the primary slot.
			if (!"NA".equals(userData.getSecondaryNumber())) {
				try {

					phoneNumberView.setText(String
							.valueOf(getNationalNumberFromInternationFormat(userData
									.getSecondaryNumber())));
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								setUpSpinnerWithCountryCodeFromMobile();
							}

							catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
					thread.start();

				} catch (Exception e) {
					e.printStackTrace();
					phoneNumberView.setText("");
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								setUpSpinner();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}

			} else {

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							setUpSpinner();
						}

						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}

		}

	}

	/**
	 * Returns true only when libphonenumber parses the text against the given region and judges it
	 * a valid number; parse failures are logged and give false.
	 */
	public Boolean validateNumber(String number, String countrycode) {

		Log.d(TAG, "number with country code " + number + " " + countrycode);

		Boolean valid = false;

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number,
					countrycode);

			valid = phoneUtil.isValidNumber(phoneNumber);

		}

		catch (NumberParseException e) {
			e.printStackTrace();
			System.err.println("NumberParseException was thrown: "
					+ e.toString());

			valid = false;

		}

		return valid;

	}

	/**
	 * Returns only the national significant digits, for example "(202) 555-0123" with region "US"
	 * gives "2025550123"; if parsing fails the input comes back unchanged.
	 */
	public String getNumber(String number, String countrycode) {

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		try {
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number,
					countrycode);
			number = String.valueOf(phoneNumber.getNationalNumber());

		}

		catch (NumberParseException e) {
			e.printStackTrace();
			System.err.println("NumberParseException was thrown: "
					+ e.toString());

		}

		return number;

	}

	/**
	 * Produces a four-digit value: nextInt(8815) yields 0 to 8814, so adding 1165 gives a range of
	 * 1165 to 9979 inclusive. The result is stored in randNumber and also returned.
	 */
	private String generateRandomCode() {

		SecureRandom r = new SecureRandom();
		int randomCodeNumber = r.nextInt(8815) + 1165;
		randNumber = String.valueOf(randomCodeNumber);

		return String.valueOf(randomCodeNumber);
	}

	/**
	 * First gate for the verify action: empty text shows a prompt, and otherwise the number must
	 * parse as a mobile type for the selected region. Both failure cases toast and return false.
	 */
	private Boolean isVerifiable() {

		if (phoneNumberView.getText().toString().trim().equals("")) {

			Toast.makeText(getApplicationContext(),
					"Enter a number to verify the same", Toast.LENGTH_LONG).show();
			return false;
		}

		else {

			String number = phoneNumberView.getText().toString().trim();

			// Indexing countryCode by the spinner position assumes the country list has already
			// loaded; the adapter is set from the same list.
			String codeTemp = countryCode.get(countryListSpinner
					.getSelectedItemPosition());

			if (checkForMobileNumberFormat(number, codeTemp)) {
				return true;

			}

			else {
				Toast.makeText(getApplicationContext(),
						"Invalid mobile number", Toast.LENGTH_LONG).show();
				return false;
			}
		}

	}

	/**
	 * The type starts as FIXED_LINE, so a parse failure falls through to false. Only MOBILE or
	 * FIXED_LINE_OR_MOBILE count; any other type such as VOIP or UNKNOWN is rejected.
	 */
	private Boolean checkForMobileNumberFormat(String number, String countrycode) {

		Boolean isMobile = false;

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		PhoneNumberUtil.PhoneNumberType RESULT = PhoneNumberUtil.PhoneNumberType.FIXED_LINE;

		try {
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number,
					countrycode);
			RESULT = phoneUtil.getNumberType(phoneNumber);

		}

		catch (NumberParseException e) {
			e.printStackTrace();
		}

		if ((RESULT == PhoneNumberUtil.PhoneNumberType.MOBILE)
				|| (RESULT == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {
			isMobile = true;
		}

		else {
			isMobile = false;
		}
		return isMobile;
	}

	/**
	 * Runs on a worker thread: resolves the SIM region into iso, appends every country to the
	 * three parallel lists, remembers the index whose region equals iso, and then sets the adapter
	 * and selection on the UI thread.
	 */
	private void setUpSpinner() throws Exception {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is created on the UI thread and dismissed in the later
				// runOnUiThread block once the lists are ready.
				dialog = UiUtils.showDialog(VerifyNumberSecondController.this);
			}
		});

		try {
			setCountryIso();
		}

		catch (Exception e1) {
			e1.printStackTrace();

			Toast.makeText(getApplicationContext(),
					"Do check your network connectivity", Toast.LENGTH_LONG).show();

		}

		CountryList countries = new CountryList(this);

		JSONArray countriesList = countries.getCountriesList();

		if (countriesList != null) {
			for (int i = 0; i < countriesList.length(); i++) {

				JSONObject obj = countriesList.getJSONObject(i);
				String name = obj.getString("name") + "  [ "
						+ obj.getString("code") + " ]";

				String callcode = obj.getString("dial_code");

				worldname.add(name);
				code.add(callcode);
				// Appends to lists created empty in initialization, which is what keeps
				// countryCode.get(i) aligned with countriesList entry i in the check below.
				countryCode.add(obj.getString("code"));

				try {
					// If several entries share the region, the last match wins because position is
					// overwritten each time.
					if (countryCode.get(i).equals(iso)) {
						position = i;
					}
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}

					countryListSpinner.setAdapter(new ArrayAdapter(
							VerifyNumberSecondController.this,
							R.layout.list_item_country, worldname));
					// Selection is applied after the adapter exists; position is still 0 if
					// nothing matched iso.
					countryListSpinner.setSelection(position);
				}
			});

		}

	}

	/**
	 * Same loading steps as setUpSpinner, but preselects by dial code instead of region. For
	 * example, countryCodeNumberFromNumber "+1" selects the last entry whose "dial_code" is "+1".
	 */
	private void setUpSpinnerWithCountryCodeFromMobile() throws Exception {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = UiUtils.showDialog(VerifyNumberSecondController.this);
			}
		});

		try {
			// iso is still resolved although this variant matches on dial code instead.
			setCountryIso();
		}

		catch (Exception e1) {
			e1.printStackTrace();

			Toast.makeText(getApplicationContext(),
					"Do check your network connectivity", Toast.LENGTH_LONG).show();

		}

		CountryList countries = new CountryList(this);

		JSONArray countriesList = countries.getCountriesList();

		if (countriesList != null) {
			for (int i = 0; i < countriesList.length(); i++) {

				JSONObject obj = countriesList.getJSONObject(i);
				String name = obj.getString("name") + "  [ "
						+ obj.getString("code") + " ]";

				String callcode = obj.getString("dial_code");

				worldname.add(name);
				code.add(callcode);
				countryCode.add(obj.getString("code"));

				try {
					if (callcode.equals(countryCodeNumberFromNumber)) {
						position = i;
					}
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}

					countryListSpinner.setAdapter(new ArrayAdapter(
							VerifyNumberSecondController.this,
							R.layout.list_item_country, worldname));
					countryListSpinner.setSelection(position);
				}
			});

		}

	}

	/**
	 * Second route: scans the call log for a call from expectedVoipNumber. A hit completes
	 * verification, while a miss records Type "2" and falls back to the first SMS route.
	 */
	private void checkTheLogsForCall() {

		FilterCallLog filter = new FilterCallLog(this, getApplicationContext()) {
			@Override
			public void numberFoundInLogWithDuration(long duration, int type,
					String name) {

				verificationIsComplete();

			}

			@Override
			public void numberNotInLog() {
				try {
					props.put("Type", "2");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				verifyViaSmsApiOne();

			}

		};

		try {
			// Order matters: the time reference and the number to look for are set before
			// startCrossCheck begins the search.
			filter.setTheDateForVerifiactionCall();
			// expectedVoipNumber is only filled by a successful VoIP response, so if that request
			// has not answered yet the search is for an empty string.
			filter.sourceNumber(expectedVoipNumber, "", "");
			filter.startCrossCheck();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills iso with the SIM's country code in upper case; if the lookup throws or gives an empty
	 * value, the fixed fallback "AF" is used so that the region match still has a value.
	 */
	private void setCountryIso() {

		try {
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			iso = manager.getSimCountryIso().toUpperCase(Locale.US);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "iso " + iso);

		if (iso == null || iso.equals("")) {

			iso = "AF";

		}

	}

	/**
	 * Opens a waiting dialog set to 100000 ms (100 seconds) that reports attempt counts back here.
	 * Attempt 0 sends the VoIP request, 1 checks the call log and 2 tries the second SMS route.
	 * Both timeout and interruption of the wait end in verificationError.
	 */
	private void startVerificationProcedure() {

		spareTimeDialog = new SpareTimeDialog(this, getApplicationContext()) {
			public void onWaitingComplete() {
				verificationError();
			};

			public void onWaitingInterrupted() {
				verificationError();
			};

			public void initiateVerificationFor(Integer attemptCount) {
				switch (attemptCount) {

				case 0:
					try {
						props.put("Type", "1");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					verifyViaVoip();
					break;

				case 1:
					try {
						props.put("Type", "1");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					checkTheLogsForCall();
					break;
				case 2:
					try {
						props.put("Type", "3");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					verifyViaSmsApiTwo();
					break;
				}

			};
		};
		spareTimeDialog.setWaitMessage("Starting verification");
		spareTimeDialog.setUpLengthInMilliseconds(100000);
		spareTimeDialog.createDialog();

	}

	/**
	 * Builds the SMS request by filling the :mobile, :countrycode, :rand and :api placeholders of
	 * url_verify_phonenumber, with :api set to "2". The request is sent only when the dial code is
	 * "91"; other codes just log.
	 */
	private void verifyViaSmsApiTwo() {

		VerifyApi verifyApi = new VerifyApi(this, getApplicationContext()) {
			public void onDataObtained(String data) {
				super.onDataObtained(data);

			};

			public void onErrorObtained(int code, String data) {
				super.onErrorObtained(code, data);
			};
		};

		String countrycodeTemp = code
				.get(countryListSpinner.getSelectedItemPosition());

		// The dial code loses its "+" for the URL, so "+91" becomes "91", which is also the form
		// tested below.
		String countrycode = countrycodeTemp.replace("+", "");

		String selectiveUrl = getResources().getString(
				R.string.url_verify_phonenumber).replace(":mobile",
				getNumberWithCode(phoneNumberView.getText().toString().trim(),
						countryCode.get(countryListSpinner
								.getSelectedItemPosition())));
		selectiveUrl = selectiveUrl.replace(":countrycode", countrycode);
		// Each call draws a fresh code and also overwrites randNumber.
		selectiveUrl = selectiveUrl.replace(":rand", generateRandomCode());
		selectiveUrl = selectiveUrl.replace(":api", "2");
		verifyApi.setSearchUrl(selectiveUrl);

		if (NetworkUtils.isNetworkAvailable(this)) {

			// The second SMS route is only used for +91 numbers
			if (countrycode.equals("91")) {
				try {
					props.put("Type", "3");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				verifyApi.execute();
			}

			else {
				Log.d(TAG, "second try suspended ");
			}

		}

		else {
			Toast.makeText(getApplicationContext(),
					"Network connection required", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same URL building as verifyViaSmsApiTwo with :api "1", but this route is sent for every dial
	 * code. Type is "2" for "91" and "4" for any other code.
	 */
	private void verifyViaSmsApiOne() {
		VerifyApi verifyApi = new VerifyApi(this, getApplicationContext()) {
			public void onDataObtained(String data) {
				super.onDataObtained(data);

			};

			public void onErrorObtained(int code, String data) {
				super.onErrorObtained(code, data);
			};
		};

		String countrycodeTemp = code
				.get(countryListSpinner.getSelectedItemPosition());

		String countrycode = countrycodeTemp.replace("+", "");

		String selectiveUrl = getResources().getString(
				R.string.url_verify_phonenumber).replace(":mobile",
				getNumberWithCode(phoneNumberView.getText().toString().trim(),
						countryCode.get(countryListSpinner
								.getSelectedItemPosition())));
		selectiveUrl = selectiveUrl.replace(":countrycode", countrycode);
		selectiveUrl = selectiveUrl.replace(":rand", generateRandomCode());
		selectiveUrl = selectiveUrl.replace(":api", "1");
		verifyApi.setSearchUrl(selectiveUrl);

		if (NetworkUtils.isNetworkAvailable(this)) {
			try {
				if (countrycode.equals("91")) {
					props.put("Type", "2");
				} else {
					props.put("Type", "4");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			verifyApi.execute();
		}

		else {
			Toast.makeText(getApplicationContext(),
					"Network connection required", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * First route: asks the VoIP endpoint to handle the number. The response's "result" field
	 * becomes expectedVoipNumber and is checked at once against the caller number held in
	 * AppController.
	 */
	private void verifyViaVoip() {

		VerifyApi verifyApi = new VerifyApi(this, getApplicationContext()) {
			public void onDataObtained(String data) {
				super.onDataObtained(data);
				Log.d(TAG, "data " + data);
				try {
					JSONObject obj = new JSONObject(data);
					// A response without "result", or one that is not JSON, throws here and is
					// only logged, so expectedVoipNumber stays as it was.
					expectedVoipNumber = obj.getString("result");

					Log.d(TAG, "checking verification status from api");
					checkForVoipVerificationStatus();

				}

				catch (Exception e) {
					e.printStackTrace();
				}
			};

			public void onErrorObtained(int code, String data) {
				super.onErrorObtained(code, data);

				Toast.makeText(getApplicationContext(),
						"Error in verification!! try again", Toast.LENGTH_LONG).show();

			};
		};

		String countrycode = code.get(countryListSpinner
				.getSelectedItemPosition());

		// :mobile is the bare dial code followed by the national number, for example "+1" and
		// "2025550123" give "12025550123".
		String selectiveUrl = getResources().getString(
				R.string.url_verify_phonenumber_voip).replace(
				":mobile",
				countrycode.replace("+", "")
						+ getNumber(
								phoneNumberView.getText().toString().trim(),
								countryCode.get(countryListSpinner
										.getSelectedItemPosition())));

		verifyApi.setSearchUrl(selectiveUrl);

		if (NetworkUtils.isNetworkAvailable(this)) {
			verifyApi.execute();
		}

		else {
			Toast.makeText(getApplicationContext(),
					"Network connection required", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Failure path: drops the AppController registration so no late result reaches this activity,
	 * closes the waiting dialog and shows a non-cancellable alert.
	 */
	private void verificationError() {
		AppController.getInstance().verifySecondController = null;
		CustomAlertDialog alert = new CustomAlertDialog(this,
				getApplicationContext());
		if (spareTimeDialog != null) {
			spareTimeDialog.cancelDialog();
		}

		alert.setPositiveButtonOnly();
		alert.setTitle("Verification Failed");
		alert.setMessage("Please recheck the number provided and try again");
		alert.setPositiveButton("OK");
		alert.setDialogCancellable(false);
		alert.dismissOnButtonClick(true);
		alert.showDialog();

	}

	/**
	 * Shared success path for the call-log, VoIP and SMS routes; the waiting dialog is closed
	 * before the number is uploaded.
	 */
	private void verificationIsComplete() {
		Log.d(TAG, "verification is success");
		if (spareTimeDialog != null) {
			spareTimeDialog.cancelDialog();
		}
		sendMobileNumber();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the AppController reference when the activity goes away, so it is not kept after
		// destruction.
		AppController.getInstance().verifySecondController = null;

	}

	/**
	 * Uploads the verified number to url_add_number with :mobile, :primary and :code filled in. On
	 * success it updates UserData for the current slot, tracks the event and finishes. On failure,
	 * or with no network, it opens networkConnectionIssue, whose retry calls this method again.
	 */
	private void sendMobileNumber() {
		AppController.getInstance().verifySecondController = null;
		Log.d(TAG, "sending verified number");
		sendNumber = new SendNumber(this, getApplicationContext()) {
			public void onDataObtained(String data) {
				super.onDataObtained(data);
				Log.d(TAG, "number updated and verified");

				AndroidUtils.firstCheckReset(VerifyNumberSecondController.this);

				try {
					// The region is stored here only if none was saved before; the primary branch
					// below then overwrites it anyway.
					if (userData.getCountryCode().equals("")) {

						userData.setCountryCode(countryCode.get(
								countryListSpinner.getSelectedItemPosition())
								.toUpperCase());
					}

				} catch (Exception e2) {
					e2.printStackTrace();
				}

				if (isPrimary) {

					try {

						MixpanelAPI mixpanel = MixpanelAPI.getInstance(
								getApplicationContext(), getResources()
										.getString(R.string.mix_panel_token));

						props.put("Verification", "Primary");
						props.put("userid", String.valueOf(userData.getUserId()));
						mixpanel.track("User Verification", props);

					} catch (Exception e) {
						e.printStackTrace();
					}

					// The primary slot resets the packet id to "0", while the secondary slot uses
					// "00".
					AndroidUtils.setLastPacketId(
							VerifyNumberSecondController.this, "0");

					userData.setNumberVerified();
					userData.setNumberOfSimsVerified(1);

					// Stored as country code digits followed by national digits with no "+", which
					// is why isNotAlreadyVerified prepends "+" before parsing stored numbers.
					userData.setPrimaryNumber(getNumberWithCode(phoneNumberView
							.getText().toString().trim(), countryCode
							.get(countryListSpinner.getSelectedItemPosition())));

					userData.setCountryCode(countryCode.get(countryListSpinner
							.getSelectedItemPosition()));

					userData.setCountryNumberCode(code.get(
							countryListSpinner.getSelectedItemPosition())
							.replace("+", ""));

					// After primary verification, the source number follows the primary number.
					userData.setSourceNumber(userData.getPrimaryNumber());

				}

				if (!isPrimary) {

					try {

						props.put("Verification", "Secondary");
						props.put("userid", String.valueOf(userData.getUserId()));

						MixpanelAPI mixpanel = MixpanelAPI.getInstance(
								getApplicationContext(), getResources()
										.getString(R.string.mix_panel_token));

						mixpanel.track("User Verification", props);

					} catch (Exception e) {
						e.printStackTrace();
					}
					AndroidUtils.setLastPacketId(
							VerifyNumberSecondController.this, "00");
					userData.setNumberOfSimsVerified(2);
					userData.setSecondaryNumber(getNumberWithCode(
							phoneNumberView.getText().toString().trim(),
							countryCode.get(countryListSpinner
									.getSelectedItemPosition())));

				}

				// Signals other screens through AppController to reload their list of numbers.
				AppController.getInstance().reloadConnectedNumbers = true;

				Toast.makeText(getApplicationContext(), "Number updated", Toast.LENGTH_LONG)
						.show();

				finish();

			}

			public void onErrorObtained(int code, String data) {
				super.onErrorObtained(code, data);
				Toast.makeText(
						getApplicationContext(),
						"Could not update the number due to internet connection! retrying",
						Toast.LENGTH_LONG).show();
				networkConnectionIssue();

			};
		};

		String countrycode = code.get(countryListSpinner
				.getSelectedItemPosition());

		String selectiveUrl = getResources().getString(R.string.url_add_number)
				.replace(
						":mobile",
						getNumberWithCode(phoneNumberView.getText().toString()
								.trim(), countryCode.get(countryListSpinner
								.getSelectedItemPosition())))
				.replace(":primary", isPrimary ? "true" : "false")
				.replace(":code", countrycode.replace("+", ""));

		sendNumber.setSearchUrl(selectiveUrl);

		if (NetworkUtils.isNetworkAvailable(this)) {
			sendNumber.execute();
		}

		else {

			Toast.makeText(getApplicationContext(),
					"Network connection required", Toast.LENGTH_LONG).show();
			networkConnectionIssue();

		}

	}

	/**
	 * Retry prompt: "Try again" dismisses the alert and calls sendMobileNumber again, which can
	 * reopen this prompt, so the loop ends only on success or Cancel.
	 */
	private void networkConnectionIssue() {
		CustomAlertDialog alert = new CustomAlertDialog(this,
				getApplicationContext()) {
			public void onPositiveButtonClick(View view, Dialog dialog) {
				super.onPositiveButtonClick(view, dialog);
				try {
					dialog.dismiss();
				}

				catch (Exception e) {
					e.printStackTrace();
				}
				sendMobileNumber();
			};

		};
		alert.setDoubleButton();
		alert.setTitle("");
		alert.setMessage("Internet connection required to complete the verification");
		alert.setPositiveButton("Try again");
		alert.setNegativeButton("Cancel");
		alert.dismissOnButtonClick(true);
		alert.setDialogCancellable(true);
		alert.showDialog();
	}

	/**
	 * Public entry that runs the same completion path as the other routes, reachable through the
	 * reference stored in AppController.verifySecondController.
	 */
	public void smsVerificationSuccessfull() {
		verificationIsComplete();

	}

	/**
	 * Returns country code digits followed by national digits, for example "2025550123" with "US"
	 * gives "12025550123". If parsing fails, the result is simply the region text followed by the
	 * raw input.
	 */
	public String getNumberWithCode(String number, String countrycode) {

		String numberWithCode = countrycode + number;

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		try {
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number,
					countrycode);
			numberWithCode = String.valueOf(phoneNumber.getCountryCode())
					+ String.valueOf(phoneNumber.getNationalNumber());

		}

		catch (NumberParseException e) {
			e.printStackTrace();

		}

		return numberWithCode;

	}

	/**
	 * Reads a stored number and returns its national digits, writing its "+" dial code into
	 * countryCodeNumberFromNumber. A leading "+" is parsed as-is, and a leading "00" is turned
	 * into "+", so "0012025550123" gives country code 1 and 2025550123. Other input uses the
	 * stored region, with any single leading "0" stripped first.
	 */
	public long getNationalNumberFromInternationFormat(String number)
			throws Exception {

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		Phonenumber.PhoneNumber phoneNumber = null;
		PhoneNumberUtil.PhoneNumberType phoneType = PhoneNumberUtil.PhoneNumberType.FIXED_LINE;

		if (number.startsWith("+")) {
			try {
				// With an empty default region, parsing succeeds only because the text carries its
				// own "+" country code.
				phoneNumber = phoneUtil.parse(number, "");
				phoneType = phoneUtil.getNumberType(phoneNumber);
			}

			catch (NumberParseException e) {
				e.printStackTrace();
			}

		}

		else if (number.startsWith("00")) {

			number = number.replaceFirst("00", "+");
			try {
				phoneNumber = phoneUtil.parse(number, "");
				phoneType = phoneUtil.getNumberType(phoneNumber);
			}

			catch (NumberParseException e) {
				e.printStackTrace();
			}

		}

		else if (number.startsWith("0")) {

			number = number.replaceFirst("0", "");

			try {
				phoneNumber = phoneUtil.parse(number, userData.getCountryCode());
				phoneType = phoneUtil.getNumberType(phoneNumber);
			}

			catch (NumberParseException e) {
				e.printStackTrace();
			}
		}

		else {
			try {
				phoneNumber = phoneUtil.parse(number, userData.getCountryCode());
				phoneType = phoneUtil.getNumberType(phoneNumber);
			}

			catch (NumberParseException e) {
				e.printStackTrace();
			}

		}

		try {
			// If every parse failed, phoneNumber is null; the exception here is only logged, but
			// the return below throws to the caller.
			countryCodeNumberFromNumber = "+" + phoneNumber.getCountryCode();
			Log.d(TAG,
					"The number " + phoneNumber.getNationalNumber()
							+ " with type pbtained " + phoneType);
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return phoneNumber.getNationalNumber();

	}

	// Matches the last five digits of the received caller number against the
	// number returned by the VoIP api
	public void checkForVoipVerificationStatus() throws Exception {

		// Success requires both numbers to be non-empty and the last five characters of the
		// received caller number to appear in expectedVoipNumber. For example, received
		// "+12025550123" gives "50123", which matches an expected "12025550123".
		Log.d(TAG, "received number "
				+ AppController.getInstance().receivedNumber);
		Log.d(TAG, "voip number " + expectedVoipNumber);

		if (expectedVoipNumber.equals("")
				|| AppController.getInstance().receivedNumber.equals("")) {

			Log.d(TAG, "verification not correct better luck next time");

		} else {

			String numberToCompare = AppController
					.getInstance()
					.receivedNumber
					.substring(
							AppController.getInstance().receivedNumber.length() - 5,
							AppController.getInstance().receivedNumber.length());

			if (expectedVoipNumber.contains(numberToCompare)) {

				verificationIsComplete();

			}

			else {
				Log.d(TAG, "the numbers are not compatible");

			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home (up) button simply closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		if (item.getItemId() == R.id.action_delete) {
			CustomAlertDialog alert = new CustomAlertDialog(this,
					getApplicationContext()) {
				public void onPositiveButtonClick(View view, Dialog dialog) {
					super.onPositiveButtonClick(view, dialog);
					try {
						dialog.dismiss();
					}

					catch (Exception e) {
						e.printStackTrace();
					}

					// Deletion goes ahead only when the other slot's number is active, so a
					// confirmed delete does nothing if this is the only active number.
					if (isPrimary) {
						if (userData.isSecondaryNumberActive()) {
							deletePrimary();
						}
					}

					else {
						if (userData.isPrimaryNumberActive()) {
							deleteSecondary();
						}
					}

				};

			};
			alert.setDoubleButton();
			alert.setTitle("");
			alert.setMessage("Delete this number?");
			alert.setPositiveButton("Delete");
			alert.setNegativeButton("Cancel");
			alert.dismissOnButtonClick(true);
			alert.setDialogCancellable(true);
			alert.showDialog();

		}

		// isVerifiable runs first and shows its own message, so the libphonenumber validity check
		// and the duplicate check below run only for a non-empty mobile number.
		if (item.getItemId() == R.id.action_verify && isVerifiable()) {

			Boolean responseFromPhoneNumberUtil;

			responseFromPhoneNumberUtil = validateNumber(
					phoneNumberView.getText().toString(),
					countryCode.get(countryListSpinner.getSelectedItemPosition())
							.replace("+", ""));

			if (responseFromPhoneNumberUtil) {

				if (isNotAlreadyVerified()) {
					// Registration comes before the dialog opens, so results arriving during
					// verification can reach this activity.
					AppController.getInstance().verifySecondController = this;
					startVerificationProcedure();
				}

				else {
					Toast.makeText(getApplicationContext(),
							"Number already verified", Toast.LENGTH_LONG).show();

				}

			}

			else {
				Toast.makeText(getApplicationContext(), "Invalid phone number",
						Toast.LENGTH_LONG).show();
				return super.onOptionsItemSelected(item);
			}

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Deletes the primary number on the server once the secondary is known to exist. On success it
	 * marks the primary "NIL", drops the verified count to one and makes the secondary the source
	 * number.
	 */
	private void deletePrimary() {
		DeleteNumber deleteAlternate = new DeleteNumber(this,
				getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				Toast.makeText(getApplicationContext(),
						"Number successfully removed", Toast.LENGTH_LONG).show();

				userData.setNumberVerified();
				userData.setNumberOfSimsVerified(1);

				userData.setPrimaryNumber("NIL");
				userData.setSourceNumber(userData.getSecondaryNumber());

				AppController.getInstance().reloadConnectedNumbers = true;

				finish();
			}
		};

		// "NA" means there is no secondary to fall back on, so the primary is kept.
		if (!"NA".equals(userData.getSecondaryNumber())) {

			String selectiveUrl = getResources().getString(
					R.string.url_delete_number);
			selectiveUrl = selectiveUrl.replace(":primary", isPrimary ? "true"
					: "false");
			deleteAlternate.setSearchUrl(selectiveUrl);

			if (NetworkUtils.isNetworkAvailable(this)) {
				deleteAlternate.execute();
			}

			else {
				Toast.makeText(getApplicationContext(),
						"Network connection required", Toast.LENGTH_LONG).show();
			}

		}

		else {
			Toast.makeText(getApplicationContext(),
					"You need to have atleast one number verified", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Mirror of deletePrimary for the secondary slot: it requires a primary that is not "NIL",
	 * then sets the secondary to "NA" and the source number to the primary.
	 */
	private void deleteSecondary() {
		DeleteNumber deleteAlternate = new DeleteNumber(this,
				getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				Toast.makeText(getApplicationContext(),
						"Number successfully removed", Toast.LENGTH_LONG).show();

				userData.setNumberVerified();
				userData.setNumberOfSimsVerified(1);

				userData.setSecondaryNumber("NA");
				userData.setSourceNumber(userData.getPrimaryNumber());
				AppController.getInstance().reloadConnectedNumbers = true;

				finish();
			}
		};

		if (!userData.getPrimaryNumber().equals("NIL")) {

			String selectiveUrl = getResources().getString(
					R.string.url_delete_number);
			selectiveUrl = selectiveUrl.replace(":primary", isPrimary ? "true"
					: "false");
			deleteAlternate.setSearchUrl(selectiveUrl);

			if (NetworkUtils.isNetworkAvailable(this)) {
				deleteAlternate.execute();
			}

			else {
				Toast.makeText(getApplicationContext(),
						"Network connection required", Toast.LENGTH_LONG).show();
			}

		}

		else {
			Toast.makeText(getApplicationContext(),
					"You need to have atleast one number verified", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Returns false when the typed digits equal the national part of an active stored number in
	 * either slot, and true otherwise. A stored sentinel such as "NIL" fails to parse, so the
	 * default is kept and cannot equal typed digits.
	 */
	private Boolean isNotAlreadyVerified() {

		Log.d(TAG, "isPrimary Number " + userData.getPrimaryNumber()
				+ " active? " + userData.isPrimaryNumberActive());
		Log.d(TAG, "isSecondary Number " + userData.getSecondaryNumber()
				+ " active? " + userData.isSecondaryNumberActive());

		String secondaryNumber = "NA";
		String primaryNumber = "NIL";

		try {
			try {
				// The "+" is added because stored numbers hold country code and national digits
				// without it.
				secondaryNumber = String
						.valueOf(getNationalNumberFromInternationFormat("+"
								+ userData.getSecondaryNumber()));
			}

			catch (Exception e1) {

				e1.printStackTrace();

			}

			try {
				primaryNumber = String
						.valueOf(getNationalNumberFromInternationFormat("+"
								+ userData.getPrimaryNumber()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// The comparison is on the exact text, so input with spaces or dashes does not match
			// the stored digits.
			if (phoneNumberView.getText().toString().trim().equals(primaryNumber)) {
				if (userData.isPrimaryNumberActive()) {
					return false;
				}

				else {
					return true;
				}
			}

			else if (phoneNumberView.getText().toString().trim()
					.equals(secondaryNumber)) {
				if (userData.isSecondaryNumberActive()) {
					return false;
				}

				else {
					return true;
				}

			}

			else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.verfiy_number_second, menu);
		return true;

	}

	/**
	 * Creates empty country lists and looks up the views and UserData; it must run after
	 * setContentView so findViewById finds the layout's views.
	 */
	private void initialization() {

		worldname = new ArrayList<String>();
		code = new ArrayList<String>();
		countryCode = new ArrayList<String>();
		randNumber = "";
		countryListSpinner = (Spinner) findViewById(R.id.countryList);
		phoneNumberView = (EditText) findViewById(R.id.phoneNumberView);
		title = (TextView) findViewById(R.id.title);
		userData = new UserData(this);

	}
}
