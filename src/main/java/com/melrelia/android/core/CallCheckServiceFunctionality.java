/*
 * Checks the call log after an outgoing call to a mobile number and, when the call looks
 * unanswered, stores a call packet locally and uploads it. `startCall` accepts only numbers that
 * libphonenumber types as mobile. `executeCode` then starts a 16-second timer: one tick runs a
 * first log check, and on finish a second check runs if the first did not find the number. The
 * second check keeps outgoing calls only and passes the duration to `sentDataToWeb`. That method
 * builds a `Packet`, skips a repeat to the same number within 15 seconds, inserts it into the
 * database and pushes it to the server, whose reply is written back to the database. The steps
 * share state through fields: `phoneNumber`, the estimated start time, `numberProto`, the database
 * row id and the first item of the `PacketWrapper`.
 */
package com.melrelia.android.core;

import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.CallLog;
import android.util.Log;

import com.melrelia.android.R;
import com.melrelia.android.apis.PushPacket;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.models.Packet;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ShoutCallUtils;
import com.melrelia.android.utils.ShoutTimeUtils;
import com.melrelia.android.wrapper.PacketWrapper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallCheckServiceFunctionality {
    String phoneNumber;
    private String TAG = "TAG";
    Phonenumber.PhoneNumber numberProto;
    UserData userData;
    Service service;
    Context context;
    DbAdapter adapter;
    /**
     * Row id of the locally inserted packet. It stays -1 until
     * `addOutGoingPacketBeforePushToTable` succeeds, and `onSuccessFullPacketPush` checks it
     * before updating the row.
     */
    long id;
    private PacketWrapper packetWrapper;
    /**
     * Captured when this helper is built, so the packet's start time is the moment the service was
     * started, not when the log check finished.
     */
    String timeOfCall;
    /**
     * Start time handed to both `FilterCallLog` checks so they search the log from the same
     * instant.
     */
    Date callStartTimeEstimated;
    /**
     * Starts true, so if no timer tick lands in the first-check window, `onFinish` acts as if the
     * number was found and runs no second check.
     */
    Boolean numberInLog;

    public CallCheckServiceFunctionality(Service service, Context context) {
        phoneNumber = "";
        this.service = service;
        this.context = context;
        userData = new UserData(this.service);
        timeOfCall = ShoutTimeUtils.getCurrentTimeInDisplayFormat();
        id = -1;
        numberInLog = true;
    }

    public void startCall(String number) {
        try {
            // A number that is not mobile, or fails to parse, is only logged; no timer starts and
            // the service is not stopped here.
            if (checkForMobileNumberFormat(number)) {
                phoneNumber = number;
                executeCode();
            } else {
                Log.d(TAG, "issue with mobile number " + number);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void executeCode() {
        Log.d(TAG, "received number " + phoneNumber);
        // The adapter is created once here and reused by `addPacketToDbAndContinue` and
        // `onSuccessFullPacketPush`, which each open and close it around their own work.
        adapter = new DbAdapter(context, service);
        // for filtering
        Calendar calendarForCallTime = Calendar.getInstance();
        calendarForCallTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        callStartTimeEstimated = calendarForCallTime.getTime();
        // Runs 16000 ms with a 1000 ms tick interval, giving the log time to record the call
        // before each check.
        CountDownTimer countDownTimer = new CountDownTimer(16000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "ticking " + millisUntilFinished);
                // Only a tick reporting strictly between 9000 and 10000 ms remaining starts the
                // first check, about six seconds in. With one-second ticks, that is normally at
                // most one tick.
                if (millisUntilFinished > 9000 && millisUntilFinished < 10000) {
                    Log.d(TAG, "staring log filter");
                    FilterCallLog filterCallLog = new FilterCallLog(service, context) {
                        @Override
                        public void numberFoundInLogWithDuration(long duration, int callType, String contactLocalName) {
                            Log.d(TAG, "number in first check");
                            numberInLog = true;
                            // A number already in the log at the first check ends the service with
                            // no packet; `numberInLog` stays true, so `onFinish` does nothing
                            // more.
                            service.stopSelf();
                        }

                        @Override
                        public void numberNotInLog() {
                            Log.d(TAG, "number not in first check");
                            // Clearing the flag is what makes `onFinish` run `secondTimeCheck`
                            // when the timer ends.
                            numberInLog = false;
                        }
                    };
                    try {
                        filterCallLog.sourceNumber(phoneNumber, "", "");
                        filterCallLog.setTheDateForCallCheckService(callStartTimeEstimated);
                        filterCallLog.startCrossCheck();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "ticking complete");
                if (!numberInLog) {
                    //again check to see the log
                    secondTimeCheck();
                } else {
                    Log.d(TAG, "number in log");
                }
            }
        };
        countDownTimer.start();
    }

    private void secondTimeCheck() {
        FilterCallLog filterCallLog = new FilterCallLog(service, context) {
            @Override
            public void numberFoundInLogWithDuration(long duration, int callType, String contactLocalName) {
                // Only an outgoing entry can produce a packet; an incoming or missed entry for the
                // number, or no entry at all, just stops the service.
                if (callType == CallLog.Calls.OUTGOING_TYPE) {
                    Log.d(TAG, "number in first check " + contactLocalName);
                    long reportedDuration = duration;
                    // on newer devices short durations are treated as unanswered
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && duration > 5 && duration < 20) {
                        reportedDuration = 0;
                    }
                    sentDataToWeb(reportedDuration, contactLocalName);
                } else {
                    Log.d(TAG, "number in first check with type " + callType);
                    service.stopSelf();
                }
            }

            @Override
            public void numberNotInLog() {
                service.stopSelf();
            }
        };
        try {
            filterCallLog.sourceNumber(phoneNumber, "", "");
            filterCallLog.setTheDateForCallCheckService(callStartTimeEstimated);
            filterCallLog.startCrossCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a duration of 0 or less builds a packet; a positive duration just stops the service.
     */
    void sentDataToWeb(long callDuration, String contactLocalName) {
        packetWrapper = PacketWrapper.getLogInstance();
        // The list is cleared, and `clearAndAddPacketToPojo` later leaves this packet as the only
        // entry, so `getItemAt(0)` in later steps always refers to it.
        packetWrapper.clearList();
        if (callDuration <= 0) {
            Packet packet = new Packet();
            // The return value is discarded; the call is made for its side effect of setting
            // `numberProto`, which the next lines read.
            setUpNumber(phoneNumber);
            packet.setCallDuration(String.valueOf(callDuration));
            if (contactLocalName == null) {
                packet.setDestinationContactName("");
            } else {
                packet.setDestinationContactName(contactLocalName);
            }
            try {
                // The destination is the country code followed by the national number, with no "+"
                // or separator. For example, +44 2071234567 gives "442071234567" and country code
                // "44".
                packet.setDestinationNumber(numberProto.getCountryCode() + "" + numberProto.getNationalNumber());
                packet.setDestinationNumberCountryCode(numberProto.getCountryCode() + "");
            } catch (Exception e) {
                e.printStackTrace();
                // If reading `numberProto` throws, the raw dialled string is appended to the
                // country code instead.
                packet.setDestinationNumber(numberProto.getCountryCode() + "" + phoneNumber);
            }

            packet.setIsPushed(false);
            // "NA" marks an absent source number in `UserData`, so it is sent as an empty string.
            if (userData.getSourceNumber().equals("NA")) {
                packet.setSourceNumber("");
            } else {
                packet.setSourceNumber(userData.getSourceNumber());
            }
            packet.setTimeOfCallStart(timeOfCall);
            // The unique code is the decimal `String.hashCode` of the start-time text, so two
            // packets with identical start text get the same code.
            packet.setUniqueCode(String.valueOf(packet.getTimeOfCallStart().hashCode()));
            packetWrapper.clearAndAddPacketToPojo(packet);
            // The duplicate check must come before the marker is written, because
            // `setUpMarkerForThisCall` overwrites the number and time the check compares against.
            if (shouldISentThisPacket(packet)) {
                setUpMarkerForThisCall(packet.getDestinationNumber());
                addPacketToDbAndContinue();
            } else {
                Log.w(TAG, "packet not added to db possible duplicate");
                service.stopSelf();
            }
        } else {
            service.stopSelf();
        }
    }

    private void setUpMarkerForThisCall(String destinationNumber) {
        Log.d(TAG, "setting");
        // Stores the destination and the current device time in milliseconds;
        // `shouldISentThisPacket` reads both on the next call.
        ShoutCallUtils shoutCallUtils = new ShoutCallUtils(service);
        shoutCallUtils.setLastCalledNumber(destinationNumber);
        Calendar calendar = Calendar.getInstance();
        shoutCallUtils.setLastCalledTime(calendar.getTimeInMillis());
        Log.d(TAG, "Marker: \n" + "number " + destinationNumber + "\n" + "Time " + calendar.getTimeInMillis());
    }

    // skips a packet for the same number called again within 15 seconds
    private boolean shouldISentThisPacket(Packet packet) {
        Log.d(TAG, "checking");
        ShoutCallUtils shoutCallUtils = new ShoutCallUtils(service);
        if (packet.getDestinationNumber().equals(shoutCallUtils.getLastCalledNumber())) {
            Calendar calendarOneNew = Calendar.getInstance();
            Calendar calendarOne = Calendar.getInstance();
            calendarOne.setTimeInMillis(shoutCallUtils.getLastCalledTime());
            calendarOne.add(Calendar.SECOND, 15);
            // Worked case: if the same number was marked at time T, a packet at T+10s gives 10 <
            // 15 and is dropped, while one at T+15s or later is sent. A different number is always
            // sent.
            if (calendarOneNew.getTimeInMillis() < calendarOne.getTimeInMillis()) {
                return false;
            }
        }
        return true;
    }

    private void addPacketToDbAndContinue() {
        adapter.open();
        try {
            Log.d(TAG, "outgoing packet before push");
            // If the insert throws, `id` stays -1; the push below still runs, but
            // `onSuccessFullPacketPush` will not update any row.
            id = adapter.addOutGoingPacketBeforePushToTable(packetWrapper.getItemAt(0));
            Log.d(TAG, "row id " + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.close();
        if (NetworkUtils.isNetworkAvailable(service)) {
            startApi();
        } else {
            Log.d(TAG, "network not available");
            // Without a network the packet stays only in the local table, inserted with `isPushed`
            // false, and the service stops.
            service.stopSelf();
        }
    }

    /**
     * Normalises the dialled string before parsing. A leading "+" is parsed as international. A
     * leading "00" becomes "+" (for example "00441234" becomes "+441234"). A single leading "0" is
     * dropped and the rest is parsed with the user's country code as the region. Anything else is
     * parsed with that region as is. A parse failure is only printed, and `numberProto` keeps
     * whatever it held before. Returns the national number as text.
     */
    public String setUpNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil;
        phoneUtil = PhoneNumberUtil.getInstance();
        if (phoneNumber.startsWith("+")) {
            try {
                numberProto = phoneUtil.parse(phoneNumber, "");
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        } else {
            if (phoneNumber.startsWith("00")) {
                try {
                    numberProto = phoneUtil.parse(phoneNumber.replaceFirst("00", "+"), "");
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            } else {
                if (phoneNumber.startsWith("0")) {
                    try {
                        numberProto = phoneUtil.parse(phoneNumber.replaceFirst("0", ""), userData.getCountryCode());
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        numberProto = phoneUtil.parse(phoneNumber, userData.getCountryCode());
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return numberProto.getNationalNumber() + "";
    }

    private JSONArray createPackage(Packet packet) throws Exception {
        JSONArray uploadPackage = new JSONArray();
        JSONObject values = new JSONObject();
        // `localid` carries the database row id so the server reply can name the row to update.
        // `contactname` is sent empty whatever the packet holds. `tops` is the time of this push,
        // while `toc` is the call start.
        values.put("localid", id);
        values.put("sourcenumber", packet.getSourceNumber());
        values.put("destinationnumber", packet.getDestinationNumber());
        values.put("contactname", "");
        values.put("uniquecode", packet.getUniqueCode());
        values.put("callduration", packet.getCallDuration());
        values.put("toc", packet.getTimeOfCallStart());
        values.put("tops", ShoutTimeUtils.getCurrentTimeInDisplayFormat());
        uploadPackage.put(values);
        return uploadPackage;
    }

    private void startApi() {
        PushPacket pushPacket = new PushPacket(service, context) {
            @Override
            public void onDataObtained(String data) {
                super.onDataObtained(data);
                Log.d(TAG, "data received " + data);
                // Success needs a JSON array whose first object has `updated` true together with
                // `packetid` and `localid`; a null `user` is passed on as an empty object. Any
                // reply, parsed or not, ends with `stopSelf`.
                if (data != null) {
                    if (!data.equals("null")) {
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            if (jsonObject.getBoolean("updated")) {
                                if (jsonObject.isNull("user")) {
                                    onSuccessFullPacketPush(new JSONObject(), jsonObject.getString("packetid"), jsonObject.getString("localid"));
                                } else {
                                    onSuccessFullPacketPush(jsonObject.getJSONObject("user"), jsonObject.getString("packetid"), jsonObject.getString("localid"));
                                }
                            } else {
                                Log.d(TAG, "error in data fetch");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, "push errror");
                    }
                } else {
                    Log.d(TAG, "push errror");
                }
                service.stopSelf();
            }

            @Override
            public void onErrorObtained(int statusCode, String data) {
                super.onErrorObtained(statusCode, data);
                service.stopSelf();
            }
        };
        pushPacket.setSearchUrl(context.getResources().getString(R.string.url_push_update));
        try {
            pushPacket.setJsonData(createPackage(packetWrapper.getItemAt(0)));
            // The network is checked a second time here, just before `execute`.
            if (NetworkUtils.isNetworkAvailable(service)) {
                pushPacket.execute();
            } else {
                Log.d(TAG, "no network connection found for handling packets");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSuccessFullPacketPush(JSONObject jsonObject, String packetId, String localId) {
        adapter.open();
        try {
            Log.d(TAG, "outgoing packet online");
            // The server's packet id and user data are written only when the earlier insert
            // produced a row id. Either way the adapter is closed and the service stops.
            if (id != -1) {
                adapter.addOutGoingPacketAfterPushToTable(jsonObject, localId, packetWrapper.getItemAt(0).getDestinationNumber(), packetId);
            } else {
                Log.d(TAG, "error in inserting data to db");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.close();
        service.stopSelf();
    }

    /**
     * Checks whether the number is a mobile number
     */
    Boolean checkForMobileNumberFormat(String value) {
        Log.d(TAG, "the number to be checked for Mobile nUmber format " + "*" + value + "*");
        Phonenumber.PhoneNumber numberProto = null;
        com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil;
        phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        // `RESULT` starts as `FIXED_LINE`, so a number that fails to parse is rejected. The prefix
        // rules match `setUpNumber`, but parsing happens into a local variable so the field is
        // left untouched.
        com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType RESULT = com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType.FIXED_LINE;
        if (value.startsWith("+")) {
            try {
                numberProto = phoneUtil.parse(value, "");
                RESULT = phoneUtil.getNumberType(numberProto);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        } else {
            if (value.startsWith("00")) {
                try {
                    numberProto = phoneUtil.parse(value.replaceFirst("00", "+"), "");
                    RESULT = phoneUtil.getNumberType(numberProto);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            } else {
                if (value.startsWith("0")) {
                    try {
                        numberProto = phoneUtil.parse(value.replaceFirst("0", ""), new UserData(service).getCountryCode());
                        RESULT = phoneUtil.getNumberType(numberProto);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        numberProto = phoneUtil.parse(value, new UserData(service).getCountryCode());
                        RESULT = phoneUtil.getNumberType(numberProto);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Boolean FLAG = false;
        // Both `MOBILE` and `FIXED_LINE_OR_MOBILE` are accepted, so numbers libphonenumber cannot
        // classify as one or the other still pass; every other type returns false.
        if (RESULT == com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType.MOBILE) {
            FLAG = true;
        } else if (RESULT == com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
            FLAG = true;
        }
        return FLAG;
    }
}
