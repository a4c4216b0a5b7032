package com.melrelia.android.core;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.ShoutTimeUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class calculates the time range using the time of source packet and compares
 * it with calllog
 */

public class FilterCallLog implements FilterLogInterface {

	/**
	 * The context-holding field that is non-null depends on the constructor used; getNumber picks
	 * whichever of activity or service is set. The three numbers stay null until sourceNumber is
	 * called.
	 */
	Activity activity;
	Service service;
	Context context;
	long startDateTime;
	long endDateTime;
	String sourceNumber;
	String mobileNumber;
	String alternateNumber;

	private String TAG = "TAG";

	public FilterCallLog(Activity activity, Context context){
		this.activity = activity;
		this.context = context;
	}

	public FilterCallLog(Service service, Context context){
		this.service = service;
		this.context = context;
	}

	public void sourceNumber(String sourceNumber, String mobileNumber,
			String alternateNumber) {
		this.sourceNumber = sourceNumber;
		this.mobileNumber = mobileNumber;
		this.alternateNumber = alternateNumber;

	}

	/**
	 * The window runs from 60 seconds ago up to now: at 10:00:00 it is 09:59:00 to 10:00:00.
	 * Setting UTC does not change getTimeInMillis, which counts from the epoch.
	 */
	public void setTheDateForVerifiactionCall() throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.add(Calendar.SECOND, -60);
		startDateTime = calendar.getTimeInMillis();
		calendar.add(Calendar.SECOND, 60);
		endDateTime = calendar.getTimeInMillis();
	}

	/**
	 * The window runs 30 seconds either side of endTime: 12:00:00 gives 11:59:30 to 12:00:30.
	 */
	public void setTheObtainedDate(String endTime) throws Exception {
		Date targetDate = ShoutTimeUtils.toDateFromString(endTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(targetDate);
		calendar.add(Calendar.SECOND, -30);
		startDateTime = calendar.getTimeInMillis();
		calendar.add(Calendar.SECOND, 60);
		endDateTime = calendar.getTimeInMillis();
	}

	/**
	 * The window starts 30 seconds before endTime and ends at the device's current time, not at
	 * endTime.
	 */
	public void setTheObtainedDateWithCurrentDate(String endTime)
			throws Exception {
		Date targetDate = ShoutTimeUtils.toDateFromString(endTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(targetDate);
		calendar.add(Calendar.SECOND, -30);
		startDateTime = calendar.getTimeInMillis();
		Calendar calendarEnd = Calendar.getInstance();
		endDateTime = calendarEnd.getTimeInMillis();
	}

	/**
	 * The window is 3 seconds before to 5 seconds after target, since it adds -3 and then +8.
	 * 10:00:00 gives 09:59:57 to 10:00:05.
	 */
	public void setTheDateForCallCheckService(Date target) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(target);
		calendar.add(Calendar.SECOND, -3);
		startDateTime = calendar.getTimeInMillis();
		calendar.add(Calendar.SECOND, 8);
		endDateTime = calendar.getTimeInMillis();
	}

	/**
	 * Call sourceNumber first. sourceNumber must not be null; an empty mobile or alternate number
	 * means it is absent. Exactly one callback fires per call.
	 */
	public void startCrossCheck() {
		Log.d(TAG,
				"log check \n" + String.valueOf(startDateTime) + "\n"
						+ String.valueOf(endDateTime));
		Cursor managedCursor;

		// Both bounds are strict, so a log entry dated exactly at either end is not matched.
		String SELECT = CallLog.Calls.DATE + ">?" + " AND " + CallLog.Calls.DATE + "<?";

		managedCursor = this.context.getContentResolver().query(
				CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.DATE,
						CallLog.Calls.DURATION, CallLog.Calls.TYPE,
						CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
						CallLog.Calls._ID }, SELECT,
						new String[] { String.valueOf(startDateTime),
				String.valueOf(endDateTime) }, CallLog.Calls.DATE
						+ " desc");

		if (managedCursor != null) {

			// cursor has results
			if (managedCursor.moveToFirst()) {
				// get type
				int type = Integer.parseInt(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.TYPE)));
				Log.d(TAG,"number found in log " + managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER)));

				String number = managedCursor.getString(managedCursor
						.getColumnIndex(CallLog.Calls.NUMBER));
				// get duration
				long duration = managedCursor.getLong(managedCursor
						.getColumnIndex(CallLog.Calls.DURATION));
				// get contact name
				String callerName = managedCursor.getString(managedCursor
						.getColumnIndex(CallLog.Calls.CACHED_NAME));

				// The log number is reduced to national digits so it can be found inside a stored
				// number that still has a prefix.
				number = getNumber(number);

				// The cursor is closed before the callbacks run, so they cannot read it.
				managedCursor.close();

				// Matching is a substring test in the order source, mobile, alternate; the first
				// hit wins. An entry with no number, as a withheld caller leaves, matches none.
				Log.d(TAG, "log number " + number + " source number " + sourceNumber);

				if (number.equals("")) {
					numberNotInLog();
				}

				// compare source number with numbers in packet
				else if (sourceNumber.contains(number)) {
					numberFoundInLogWithDuration(duration, type, callerName);
				}

				// if source number does not match mobile number is checked
				// against log number
				else if (!mobileNumber.equals("")) {
					if (mobileNumber.contains(number)) {
						numberFoundInLogWithDuration(duration, type, callerName);
					} else if (!alternateNumber.equals("")) {
						if (alternateNumber.contains(number)) {
							numberFoundInLogWithDuration(duration, type,
									callerName);
						} else {
							numberNotInLog();
						}
					} else {
						numberNotInLog();
					}
				}

				// if mobile is not present alternate number is compared with
				// log
				// number
				else if (!alternateNumber.equals("")) {
					if (alternateNumber.contains(number)) {
						numberFoundInLogWithDuration(duration, type, callerName);
					} else {
						numberNotInLog();
					}
				} else {
					// both source number and mobile and alternate not present
					numberNotInLog();
				}

			} else {
				// cursor is empty
				Log.d(TAG,"no values in cursor " + managedCursor.getCount());
				managedCursor.close();
				numberNotInLog();
			}
		}

		else {
			// cursor null
			Log.d(TAG, "cursor is null");
			numberNotInLog();
		}

	}

	/**
	 * Helper method which returns the number as digits
	 **/

	public String getNumber(String phoneNumber) {

		// functions for getting parsed number
		UserData userData;
		if(activity!=null){
			userData = new UserData(activity);
		}else{
			userData = new UserData(service);
		}

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		Phonenumber.PhoneNumber carrierNumberProto = null;

		// A "+" number is parsed with no region. A leading "00" becomes "+". A single leading "0"
		// is dropped and the number is parsed with the user's country code, as is any other
		// number.
		if (phoneNumber.startsWith("+")) {
			// number is in E164 format
			try {
				carrierNumberProto = phoneUtil.parse(phoneNumber, "");

			} catch (NumberParseException e) {
				e.printStackTrace();
			}

		} else if (phoneNumber.startsWith("00")) {
			// number is not in E164 format
			try {
				carrierNumberProto = phoneUtil.parse(
						phoneNumber.replaceFirst("00", "+"), "");
			} catch (NumberParseException e) {
				e.printStackTrace();
			}

		} else if (phoneNumber.startsWith("0")) {
			// number is not in E164 format
			try {
				carrierNumberProto = phoneUtil.parse(
						phoneNumber.replaceFirst("0", ""),
						userData.getCountryCode());
			} catch (NumberParseException e) {
				e.printStackTrace();
			}

		} else {
			// number is not in E164 nor in international format.
			// may be local number
			try {
				carrierNumberProto = phoneUtil.parse(phoneNumber,
						userData.getCountryCode());
			} catch (NumberParseException e) {
				e.printStackTrace();
			}
		}

		// if phone number is parsed returning the digits
		// else returning without parsing
		if (carrierNumberProto != null) {
			// This returns the national number without its country code, as a long, so a leading
			// zero of the national number is lost.
			return String.valueOf(carrierNumberProto.getNationalNumber());
		} else {
			// If parsing failed, the raw log string is compared as it is.
			return phoneNumber;
		}

	}

	/**
	 * Both callbacks do nothing here; callers override them to react to the result.
	 */
	@Override
	public void numberNotInLog() {

	}

	@Override
	public void numberFoundInLogWithDuration(long duration, int type,
			String name) {

	}

}
