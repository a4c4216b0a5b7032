/*
 * Stores call packets and the people they involve in a local SQLite database, and builds from it
 * the lists the app displays. It keeps four tables: packets, users, muted_users and blocked_users.
 * Packet rows are outgoing, incoming or alert rows, told apart by the out column, and each points
 * at a user through userId, which holds that user's local _id. Outgoing packets are written before
 * and after a push to the web, while incoming ones are written only after FilterCallLog has
 * cross-checked the device call log twice. fetchUsers and fetchPacketsForUser turn the rows into
 * the singleton wrappers used for display. open() must run before any other call, since every
 * query goes through the db field it sets.
 */
package com.melrelia.android.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.apis.MissedCallApi;
import com.melrelia.android.apis.WasPushNotified;
import com.melrelia.android.core.FilterCallLog;
import com.melrelia.android.models.LogModel;
import com.melrelia.android.models.Packet;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.DateTimeUtils;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ShoutSettings;
import com.melrelia.android.utils.ShoutTimeUtils;
import com.melrelia.android.utils.UiUtils;
import com.melrelia.android.wrapper.CallLogWrapper;
import com.melrelia.android.wrapper.PacketWrapper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Lets the SimpleDateFormat in deleteAllPacketsBeforeOneWeek be built without an explicit Locale
 * without a lint warning.
 */
@SuppressLint("SimpleDateFormat")
public class DbAdapter {

	public static final String TAG = "TAG";
	private static final String DATABASE_NAME = "reshoutit";
	/**
	 * Raising this number makes onUpgrade drop and recreate all four tables on the next open, so
	 * every stored packet, user, mute and block row is lost.
	 */
	private static final int DATABASE_VERSION = 14;
	private static final String KEY_MUTED_USER_WEB_ID = "userwebid";
	private static final String KEY_MUTED_STATUS = "mutestatus";
	/**
	 * The web id column is declared without a type, so SQLite keeps each value as it is given. The
	 * status column is only ever written as "true" here.
	 */
	private static final String MUTED_USER_TABLE_CREATE = "create table if not exists muted_users (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + KEY_MUTED_USER_WEB_ID + " ," + KEY_MUTED_STATUS + " VARCHAR);";
	private static final String KEY_BLOCKED_USER_WEB_ID = "userwebid";
	private static final String KEY_BLOCKED_STATUS_SENT_TO_WEB = "blockstatus";
	/**
	 * blockstatus records whether the block was already sent to the web: "false" from
	 * blockUserIdOffline, and "true" from blockUserIdOnline or after pushedBlockStatusOnline.
	 */
	private static final String BLOCKED_USER_TABLE_CREATE = "create table if not exists blocked_users (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + KEY_BLOCKED_USER_WEB_ID + " ," + KEY_BLOCKED_STATUS_SENT_TO_WEB + " VARCHAR);";
	private static final String KEY_MUTED_USER = "_id";
	private static final String TABLE_MUTED_USERS = "muted_users";
	private static final String KEY_BLOCKED_USER = "_id";
	private static final String TABLE_BLOCKED_USERS = "blocked_users";
	private static final String KEY_OUT_PACKET_ID = "_id";
	private static final String KEY_OUT_UNIQUECODE = "uniquecode";
	private static final String KEY_OUT_DESTINATION_CONTACT_NAME = "destinationcontactname";
	private static final String KEY_PROFILE_PIC = "userprofilepic";
	private static final String KEY_OUT_PACKET_WEB_ID = "pid";
	private static final String KEY_OUT_SOURCE_NUMBER = "sourcenumber";
	private static final String KEY_OUT_DESTINATION_NUMBER = "destinationnumber";
	private static final String KEY_OUT_IS_PUSHED = "ispushed";
	private static final String KEY_OUT_TIME_OF_CALL = "timeofcall";
	/**
	 * The out column holds the packet kind. "1" is written by addOutGoingPacketBeforePushToTable,
	 * "2" by insertIncomingPacketAndUserToDb, and "3" for alert rows by
	 * pushNotifiedPacketForPacketWebId. fetchPacketsForUser and isLastPacketOutgoing branch on it.
	 */
	private static final String KEY_OUT_TYPE = "out";
	private static final String KEY_OUT_CALL_DURATION = "callduration";
	private static final String KEY_OUT_USERID = "userId";
	private static final String KEY_OUT_DELIVERED = "delivered";
	private static final String KEY_OUT_READ = "read";
	private static final String KEY_IS_BLOCKED = "isBlocked";
	private static final String KEY_OUT_PUSH_NOTIFIED = "pushnotified";
	private static final String KEY_OUT_MISSED_CALL = "missedcall";
	private static final String KEY_OUT_NO_WEB_ID = "nowebid";
	/**
	 * Many methods read packet rows by column index, so this order is load-bearing: 0 _id, 1 pid,
	 * 2 sourcenumber, 3 destinationnumber, 4 destinationcontactname, 5 callduration, 6 timeofcall,
	 * 7 ispushed, 8 delivered, 9 out, 10 userId, 11 read, 12 nowebid, 13 missedcall, 14
	 * pushnotified, 15 uniquecode. Inserting a column anywhere but the end shifts every index
	 * after it.
	 */
	private static final String OUTGOING_PACKET_TABLE_CREATE = "create table if not exists packets (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ KEY_OUT_PACKET_WEB_ID + " VARCHAR,"
			+ KEY_OUT_SOURCE_NUMBER + " VARCHAR,"
			+ KEY_OUT_DESTINATION_NUMBER + " VARCHAR,"
			+ KEY_OUT_DESTINATION_CONTACT_NAME + " VARCHAR,"
			+ KEY_OUT_CALL_DURATION + " VARCHAR,"
			+ KEY_OUT_TIME_OF_CALL + " DATETIME,"
			+ KEY_OUT_IS_PUSHED + " VARCHAR,"
			+ KEY_OUT_DELIVERED + " VARCHAR,"
			+ KEY_OUT_TYPE + " VARCHAR,"
			+ KEY_OUT_USERID + " VARCHAR,"
			+ KEY_OUT_READ + " VARCHAR,"
			+ KEY_OUT_NO_WEB_ID + " VARCHAR,"
			+ KEY_OUT_MISSED_CALL + " VARCHAR,"
			+ KEY_OUT_PUSH_NOTIFIED + " VARCHAR,"
			+ KEY_OUT_UNIQUECODE + " VARCHAR);";
	private static final String TABLE_OUTGOING_PACKETS = "packets";
	private static final String KEY_USER = "_id";
	private static final String KEY_USER_WEB_ID = "userwebid";
	private static final String KEY_LAST_SEEN = "lastseen";
	private static final String KEY_WEB_NAME = "webname";
	private static final String KEY_NAME = "username";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_STATUS = "status";
	private static final String KEY_EMAIL = "useremail";
	private static final String KEY_ORGANISATION = "userorganisation";
	private static final String KEY_IS_MUTE = "isMute";
	private static final String TABLE_USERS = "users";
	private static final String KEY_COUNTRY_CODE = "usercountrycode";
	private static final String KEY_UPDATED_AT = "updated_at";
	private static final String KEY_LOCAL_PIC = "localprofileimagepath";
	/**
	 * User rows are also read by index: 0 _id, 1 userwebid, 2 username, 3 useremail, 4
	 * userprofilepic, 5 usercountrycode, 6 userorganisation, 7 number, 8 webname, 9 lastseen, 10
	 * status, 11 isMute, 12 isBlocked, 13 updated_at, 14 localprofileimagepath. username is the
	 * name written from the local side, and webname the one from the web.
	 */
	private static final String USER_TABLE_CREATE = "create table if not exists users (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ KEY_USER_WEB_ID + " VARCHAR,"
			+ KEY_NAME + " VARCHAR,"
			+ KEY_EMAIL + " VARCHAR,"
			+ KEY_PROFILE_PIC + " VARCHAR,"
			+ KEY_COUNTRY_CODE + " VARCHAR,"
			+ KEY_ORGANISATION + " DATETIME,"
			+ KEY_NUMBER + " VARCHAR,"
			+ KEY_WEB_NAME + " VARCHAR,"
			+ KEY_LAST_SEEN + " DATETIME,"
			+ KEY_STATUS + " VARCHAR,"
			+ KEY_IS_MUTE + " VARCHAR,"
			+ KEY_IS_BLOCKED + " VARCHAR,"
			+ KEY_UPDATED_AT + " DATETIME,"
			+ KEY_LOCAL_PIC + " VARCHAR" + ");";
	/**
	 * Used to read string resources (URLs, analytics token, alert suffix, app name) and to
	 * construct the API and call-log helpers.
	 */
	private final Context context;
	private DatabaseHelper DBHelper;
	/**
	 * Null until open() runs; every method below dereferences it.
	 */
	private SQLiteDatabase db;
	/**
	 * Exactly one of activity and service is set, depending on the constructor used. Code checks
	 * activity != null to pick UI-thread callbacks and the right context for helpers.
	 */
	private Activity activity;
	private Service service;
	/**
	 * Supplies the app user's id for the analytics events.
	 */
	UserData userData;

	/**
	 * The activity variant. Callbacks later post their work to this activity's UI thread, and the
	 * service field stays null.
	 */
	public DbAdapter(Context ctx, Activity activity) {
		this.context = ctx;
		this.activity = activity;
		userData = new UserData(activity);
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * The service variant. Callbacks run on whatever thread FilterCallLog calls them from, and
	 * incoming packets may raise a system notification.
	 */
	public DbAdapter(Context ctx, Service service) {
		this.context = ctx;
		this.service = service;
		userData = new UserData(service);
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Opens the "reshoutit" database at DATABASE_VERSION and creates or rebuilds the schema on
	 * demand.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// An SQLException here is only printed, so a failed CREATE leaves that table missing
			// and later queries on it throw.
			try {
				db.execSQL(OUTGOING_PACKET_TABLE_CREATE);
				db.execSQL(USER_TABLE_CREATE);
				db.execSQL(MUTED_USER_TABLE_CREATE);
				db.execSQL(BLOCKED_USER_TABLE_CREATE);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// All four tables are dropped before onCreate recreates them, so an upgrade is a full
			// wipe rather than a migration.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_OUTGOING_PACKETS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUTED_USERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKED_USERS);
			onCreate(db);
		}
	}

	// Escapes a value for use inside a single-quoted SQL literal; null stays the text "null".
	private static String escape(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Inserts without checking for an existing row, so muting twice leaves two rows.
	 * isUserMutedWithWebId only needs one, and unMuteUserWithUserId removes them all.
	 */
	public void muteWithUserWebId(String userwebid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MUTED_USER_WEB_ID, userwebid);
		initialValues.put(KEY_MUTED_STATUS, "true");
		db.insert(TABLE_MUTED_USERS, null, initialValues);
	}

	public void unMuteUserWithUserId(String userwebid) {
		// Deletes every mute row for this web id, including duplicates.
		db.delete(TABLE_MUTED_USERS, KEY_MUTED_USER_WEB_ID + " = '" + escape(userwebid) + "'", null);
	}

	/**
	 * Marks the block as not yet sent to the web. pushedBlockStatusOnline later flips it to
	 * "true".
	 */
	public void blockUserIdOffline(String userwebid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BLOCKED_USER_WEB_ID, userwebid);
		initialValues.put(KEY_BLOCKED_STATUS_SENT_TO_WEB, "false");
		db.insert(TABLE_BLOCKED_USERS, null, initialValues);
	}

	/**
	 * Updates every block row with this web id; if none exists, nothing changes, because update
	 * does not insert.
	 */
	public void pushedBlockStatusOnline(String userwebid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BLOCKED_STATUS_SENT_TO_WEB, "true");
		db.update(TABLE_BLOCKED_USERS, initialValues, KEY_BLOCKED_USER_WEB_ID + "='" + escape(userwebid) + "'", null);
	}

	/**
	 * True when at least one block row exists for the id, whatever its sent-to-web status.
	 */
	public Boolean isUserBlocked(String id) {
		String Query = "Select * from " + TABLE_BLOCKED_USERS + " WHERE " + KEY_BLOCKED_USER_WEB_ID + " ='" + escape(id) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		int count = cursor.getCount();
		cursor.close();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Like blockUserIdOffline, but records the block as already sent. It also inserts without
	 * checking, so duplicates are possible.
	 */
	public void blockUserIdOnline(String userwebid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BLOCKED_USER_WEB_ID, userwebid);
		initialValues.put(KEY_BLOCKED_STATUS_SENT_TO_WEB, "true");
		db.insert(TABLE_BLOCKED_USERS, null, initialValues);
	}

	public void unBlockUserWithUserId(String userwebid) {
		db.delete(TABLE_BLOCKED_USERS, KEY_BLOCKED_USER_WEB_ID + " = '" + escape(userwebid) + "'", null);
	}

	/**
	 * Clears packets and users only; the muted_users and blocked_users rows survive.
	 */
	public void trashAllData() {
		db.delete(TABLE_OUTGOING_PACKETS, null, null);
		db.delete(TABLE_USERS, null, null);
	}

	public void trashDataForUser(String userwebid) {
		// Packets refer to users by local _id, so that id must be read before the user row is
		// deleted, or the packet delete would have nothing to match.
		String userlocalid = null;
		String Query = "Select * from " + TABLE_USERS + " WHERE " + KEY_USER_WEB_ID + " ='" + escape(userwebid) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			userlocalid = cursor.getString(0);
		}
		// If no user has this web id, userlocalid stays null and only this (empty) delete runs.
		db.delete(TABLE_USERS, KEY_USER_WEB_ID + " = '" + escape(userwebid) + "'", null);
		if (userlocalid != null)
			db.delete(TABLE_OUTGOING_PACKETS, KEY_OUT_USERID + " = '" + userlocalid + "'", null);
	}

	/**
	 * The same id is matched against users._id and packets.userId, removing the user and all of
	 * their packets.
	 */
	public void trashDataForUserWithLocalId(String userlocalid) {
		db.delete(TABLE_USERS, KEY_USER + " = '" + escape(userlocalid) + "'", null);
		db.delete(TABLE_OUTGOING_PACKETS, KEY_OUT_USERID + " = '" + escape(userlocalid) + "'", null);
	}

	public Boolean isUserMutedWithWebId(String previousUserWebId) {
		// Only rows with mutestatus 'true' count. muteWithUserWebId always writes that value.
		String QueryTwo = "Select * from " + TABLE_MUTED_USERS + " where " + KEY_MUTED_USER_WEB_ID + " = '" + escape(previousUserWebId) + "' AND " + KEY_MUTED_STATUS + " = 'true'";
		Cursor cursorTwo = db.rawQuery(QueryTwo, null);
		int count = cursorTwo.getCount();
		cursorTwo.close();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Merges a web user JSON into the users row whose userwebid equals its "userid". If no row
	 * matches, the update changes nothing. A missing "profilepic" or "userid" makes getString
	 * throw out of this method.
	 */
	public void updateUserWithWebId(JSONObject userObject) throws Exception {
		ContentValues initialValues = new ContentValues();
		if (!userObject.isNull("name")) {
			initialValues.put(KEY_WEB_NAME, userObject.getString("name"));
		}
		initialValues.put(KEY_PROFILE_PIC, userObject.getString("profilepic"));
		try {
			// An empty sourcenumber is not written, so the stored number is kept. A missing
			// countrycode throws inside the try, and by then the number has already been put.
			if (!userObject.isNull("sourcenumber")) {
				if (!userObject.getString("sourcenumber").equals(""))
					initialValues.put(KEY_NUMBER, userObject.getString("sourcenumber"));
				initialValues.put(KEY_COUNTRY_CODE, userObject.getString("countrycode"));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// A JSON null for lastseen or status clears the stored value to "" rather than leaving the
		// old one.
		if (userObject.isNull("lastseen")) {
			initialValues.put(KEY_LAST_SEEN, "");
		} else {
			initialValues.put(KEY_LAST_SEEN, userObject.getString("lastseen"));
		}
		if (userObject.isNull("status")) {
			initialValues.put(KEY_STATUS, "");
		} else {
			try {
				initialValues.put(KEY_STATUS, userObject.getString("status"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// email, organisation and isblocked are only overwritten when present and non-null, so
		// absent keys keep their stored values.
		if (!userObject.isNull("email"))
			initialValues.put(KEY_EMAIL, userObject.getString("email"));
		if (!userObject.isNull("organisation"))
			initialValues.put(KEY_ORGANISATION, userObject.getString("organisation"));
		if (!userObject.isNull("isblocked"))
			initialValues.put(KEY_IS_BLOCKED, userObject.getString("isblocked"));
		db.update(TABLE_USERS, initialValues, KEY_USER_WEB_ID + "='" + escape(userObject.getString("userid")) + "'", null);
	}

	/**
	 * Returns an empty JSONObject when no user matches, so callers must check for keys rather than
	 * catch an exception.
	 */
	public JSONObject getUserWithWebId(String userId) throws Exception {
		JSONObject userobject = new JSONObject();
		String QueryTwo = "Select * from " + TABLE_USERS + " where " + KEY_USER_WEB_ID + " = '" + escape(userId) + "'";
		Cursor cursorTwo = db.rawQuery(QueryTwo, null);
		if (cursorTwo.getCount() > 0) {
			cursorTwo.moveToFirst();
			// localname is the username column (2); name is the webname column (8).
			userobject.put("localname", cursorTwo.getString(2));
			userobject.put("name", cursorTwo.getString(8));
			userobject.put("lastseen", cursorTwo.getString(9));
			try {
				// The number is stored without "+". For example, "123" is returned as "+123",
				// while "" stays "". A null column makes equals throw, and the catch also yields
				// "".
				if (cursorTwo.getString(7).equals("")) {
					userobject.put("sourcenumber", "");
				} else {
					userobject.put("sourcenumber", ("+" + cursorTwo.getString(7)));
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				userobject.put("sourcenumber", "");
			}
			userobject.put("profilepic", cursorTwo.getString(4));
			userobject.put("localprofilepic", cursorTwo.getString(14));
			Log.d(TAG, "status from db " + cursorTwo.getString(10));
			try {
				userobject.put("status", cursorTwo.getString(10));
			} catch (Exception e) {
				e.printStackTrace();
				userobject.put("status", "");
			}
			try {
				userobject.put("isblocked", cursorTwo.getString(12));
			} catch (Exception e) {
				e.printStackTrace();
				userobject.put("isblocked", "false");
			}
			userobject.put("email", cursorTwo.getString(3));
			userobject.put("organisation", cursorTwo.getString(6));
		}
		return userobject;
	}

	/**
	 * Writes an outgoing packet before it reaches the web. It first upserts the destination user
	 * by number, then stores that user's _id in userId. The returned row id (or -1 when insert
	 * fails) is the _id that addOutGoingPacketAfterPushToTable later matches as localuserpacketid.
	 */
	public long addOutGoingPacketBeforePushToTable(Packet packet) throws Exception {
		Cursor user = addOutPreUsersToTable(packet);
		// addOutPreUsersToTable returns a cursor already on the first matching user; column 0 is
		// that user's _id.
		user.moveToFirst();
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OUT_USERID, user.getString(0));
		user.close();
		initialValues.put(KEY_OUT_SOURCE_NUMBER, packet.getSourceNumber());
		// The defaults set here ("false" for delivered, missed call, push-notified and nowebid,
		// and read "true") are what fetchPacketsForUser reads to derive the status of a type "1"
		// row.
		initialValues.put(KEY_OUT_NO_WEB_ID, "false");
		initialValues.put(KEY_OUT_DESTINATION_NUMBER, packet.getDestinationNumber());
		initialValues.put(KEY_OUT_IS_PUSHED, packet.getIsPushed() ? "true" : "false");
		initialValues.put(KEY_OUT_DESTINATION_CONTACT_NAME, packet.getDestinationContactName());
		initialValues.put(KEY_OUT_DELIVERED, "false");
		initialValues.put(KEY_OUT_MISSED_CALL, "false");
		initialValues.put(KEY_OUT_PUSH_NOTIFIED, "false");
		initialValues.put(KEY_OUT_TYPE, "1");
		initialValues.put(KEY_OUT_READ, "true");
		initialValues.put(KEY_OUT_CALL_DURATION, packet.getCallDuration());
		initialValues.put(KEY_OUT_UNIQUECODE, packet.getUniqueCode());
		// Stores the call start in local time. If the main conversion throws, the backup
		// conversion is used instead, so the row still gets a time.
		try {
			initialValues.put(KEY_OUT_TIME_OF_CALL, ShoutTimeUtils.fromUtcToLocalTweleveHourToDb(packet.getTimeOfCallStart()));
		} catch (Exception e) {
			e.printStackTrace();
			initialValues.put(KEY_OUT_TIME_OF_CALL, ShoutTimeUtils.fromUtcToLocalTweleveHourBackUpToDb(packet.getTimeOfCallStart()));
		}
		return db.insert(TABLE_OUTGOING_PACKETS, null, initialValues);
	}

	/**
	 * Writes every user row to the debug log and changes nothing.
	 */
	public void listDataOfUsers() {
		String Query = "Select * from " + TABLE_USERS;
		Cursor cursor = db.rawQuery(Query, null);
		Log.d(TAG, "lisiting user data ");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				Log.d(TAG, cursor.getString(0) + " userwebid " + cursor.getString(1) + " name" + " " + cursor.getString(2) + " code " + cursor.getString(5) + " number " + cursor.getString(7) + " webname " + cursor.getString(8) + " profilepic " + cursor.getString(4) + " localprofilepic " + cursor.getString(14) + "\n");
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Writes every packet row to the debug log, and its indices follow the packets column order.
	 */
	public void listDataOfPackets() {
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS;
		Cursor cursor = db.rawQuery(Query, null);
		Log.d(TAG, "lisiting packet data ");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				Log.d(TAG, cursor.getString(0) + " packetid " + cursor.getString(1) + " source number " + cursor.getString(2) + " destination number " + cursor.getString(3) + " call duration " + cursor.getString(5) + " timeofcall " + cursor.getString(6) + " ispushed " + cursor.getString(7) + " isdelivered " + cursor.getString(8) + " type " + cursor.getString(9) + " userid " + cursor.getString(10) + " read " + cursor.getString(11) + " ismissed " + cursor.getString(13) + "\n");
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Returns a cursor on the first row with ispushed 'false', or null when there are none; the
	 * caller closes it. Incoming and alert rows leave ispushed NULL, and SQL "= 'false'" never
	 * matches NULL, so only outgoing rows can be returned.
	 */
	public Cursor listOfPacketsNotPushed() {
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " WHERE " + KEY_OUT_IS_PUSHED + " = 'false'";
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
		} else {
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Upserts the user keyed by the packet's destination number. If one exists, its local name,
	 * country code and updated_at are refreshed, and every row with that number is updated.
	 * Otherwise a user is inserted with an empty webname. It returns getCursorFor's cursor,
	 * positioned on the first row with that number, or null if none matches.
	 */
	public Cursor addOutPreUsersToTable(Packet packet) throws Exception {
		Cursor cursor;
		ContentValues initialValues = new ContentValues();
		if (checkIsDataAlreadyInDBorNot(TABLE_USERS, KEY_NUMBER, packet.getDestinationNumber())) {
			initialValues.put(KEY_NAME, packet.getDestinationContactName());
			try {
				// A throwing getter falls back to an empty country code, so the row is still
				// written.
				initialValues.put(KEY_COUNTRY_CODE, packet.getDestinationNumberCountryCode());
			} catch (Exception ec) {
				initialValues.put(KEY_COUNTRY_CODE, "");
				ec.printStackTrace();
			}
			initialValues.put(KEY_UPDATED_AT, ShoutTimeUtils.getCurrentTimeInDisplayFormatForUpdatedAt());
			try {
				if (!packet.getDestinationNumber().equals(""))
					initialValues.put(KEY_NUMBER, packet.getDestinationNumber());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			db.update(TABLE_USERS, initialValues, KEY_NUMBER + "='" + escape(packet.getDestinationNumber()) + "'", null);
			cursor = getCursorFor(TABLE_USERS, KEY_NUMBER, packet.getDestinationNumber());
		} else {
			initialValues.put(KEY_WEB_NAME, "");
			initialValues.put(KEY_NAME, packet.getDestinationContactName());
			try {
				initialValues.put(KEY_COUNTRY_CODE, packet.getDestinationNumberCountryCode());
			} catch (Exception ec) {
				initialValues.put(KEY_COUNTRY_CODE, "");
				ec.printStackTrace();
			}
			initialValues.put(KEY_UPDATED_AT, ShoutTimeUtils.getCurrentTimeInDisplayFormatForUpdatedAt());
			try {
				initialValues.put(KEY_NUMBER, packet.getDestinationNumber());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			db.insert(TABLE_USERS, null, initialValues);
			cursor = getCursorFor(TABLE_USERS, KEY_NUMBER, packet.getDestinationNumber());
		}
		return cursor;
	}

	/**
	 * Moves the user to the top of fetchUsers, which sorts by updated_at descending. The id is
	 * placed in the WHERE clause as given.
	 */
	private void userUpdatedAt(String userid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_UPDATED_AT, ShoutTimeUtils.getCurrentTimeInDisplayFormatForUpdatedAt());
		db.update(TABLE_USERS, initialValues, KEY_USER + "='" + userid + "'", null);
	}

	/**
	 * Records the web's answer to a push of the local packet whose _id is localuserpacketid. An
	 * analytics event is sent first, whatever the outcome. Then one of two paths updates the row:
	 * a real web packet id, or "-1" in either id. Both paths mark the row pushed and do nothing
	 * but log if the row no longer exists.
	 */
	public void addOutGoingPacketAfterPushToTable(JSONObject userObject, String localuserpacketid, String destinationNumber, String packetid) throws Exception {
		try {
			MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, context.getResources().getString(R.string.mix_panel_token));
			JSONObject props = new JSONObject();
			props.put("isSentToWeb", "true");
			props.put("packetid", packetid);
			props.put("userid", String.valueOf(userData.getUserId()));
			mixpanel.track("Outgoing Packet", props);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Success path. The returned user is merged into users by destination number, and the
		// packet gets its web pid with nowebid "false". For such a row, fetchPacketsForUser gives
		// status 2 while delivered stays "false".
		if (!localuserpacketid.equals("-1") && !packetid.equals("-1")) {
			try {
				Log.d(TAG, "user object received from web " + userObject);
				// An empty user object means there is nothing to merge. Errors while merging are
				// printed and do not stop the packet update.
				if (userObject.length() > 0)
					addUsersToAfterPushTable(userObject, destinationNumber);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			ContentValues initialValues = new ContentValues();
			if (checkIsDataAlreadyInDBorNot(TABLE_OUTGOING_PACKETS, KEY_OUT_PACKET_ID, localuserpacketid)) {
				initialValues.put(KEY_OUT_PACKET_WEB_ID, packetid);
				initialValues.put(KEY_OUT_DELIVERED, "false");
				initialValues.put(KEY_OUT_MISSED_CALL, "false");
				initialValues.put(KEY_OUT_PUSH_NOTIFIED, "false");
				initialValues.put(KEY_OUT_TYPE, "1");
				initialValues.put(KEY_OUT_IS_PUSHED, "true");
				initialValues.put(KEY_OUT_NO_WEB_ID, "false");
				db.update(TABLE_OUTGOING_PACKETS, initialValues, KEY_OUT_PACKET_ID + "='" + escape(localuserpacketid) + "'", null);
			} else {
				Log.d(TAG, "packet not found");
			}
		} else {
			Log.d(TAG, "-1 in packet insertion");
			ContentValues initialValues = new ContentValues();
			if (checkIsDataAlreadyInDBorNot(TABLE_OUTGOING_PACKETS, KEY_OUT_PACKET_ID, localuserpacketid)) {
				try {
					userUpdatedAt(getLocalUserIdOfPacket(KEY_OUT_PACKET_ID, localuserpacketid));
				} catch (Exception e) {
					e.printStackTrace();
				}
				initialValues.put(KEY_OUT_DELIVERED, "false");
				initialValues.put(KEY_OUT_MISSED_CALL, "false");
				initialValues.put(KEY_OUT_PUSH_NOTIFIED, "false");
				initialValues.put(KEY_OUT_TYPE, "1");
				initialValues.put(KEY_OUT_IS_PUSHED, "true");
				initialValues.put(KEY_OUT_NO_WEB_ID, "true");
				db.update(TABLE_OUTGOING_PACKETS, initialValues, KEY_OUT_PACKET_ID + "='" + escape(localuserpacketid) + "'", null);
			} else {
				Log.d(TAG, "packet not found");
			}
		}
	}

	/**
	 * Finds or creates the user for a web reply. A row with the same number wins first, then one
	 * with the same web id; otherwise a new row is inserted with number and web fields. It returns
	 * a cursor on the matching row, or null when nothing matches.
	 */
	public Cursor addUsersToAfterPushTable(JSONObject object, String numberdest) throws Exception {
		Cursor cursor;
		if (checkIsDataAlreadyInDBorNot(TABLE_USERS, KEY_NUMBER, numberdest)) {
			cursor = updateUserAfterPushTableWithNumber(object, numberdest);
		} else if (checkIsDataAlreadyInDBorNot(TABLE_USERS, KEY_USER_WEB_ID, object.getString("userid"))) {
			cursor = updateUserAfterPushTableWithId(object, numberdest);
		} else {
			// With no destination number, nothing is inserted, and the lookup falls back to the
			// web id.
			if (numberdest != null) {
				if (object.getString("userid") != null) {
					ContentValues initialValues = new ContentValues();
					initialValues.put(KEY_WEB_NAME, object.getString("name"));
					initialValues.put(KEY_USER_WEB_ID, object.getString("userid"));
					initialValues.put(KEY_PROFILE_PIC, object.getString("profilepic"));
					initialValues.put(KEY_UPDATED_AT, ShoutTimeUtils.getCurrentTimeInDisplayFormatForUpdatedAt());
					try {
						initialValues.put(KEY_NUMBER, numberdest);
						initialValues.put(KEY_COUNTRY_CODE, object.getString("countrycode"));
					} catch (Exception e3) {
						e3.printStackTrace();
					}
					db.insert(TABLE_USERS, null, initialValues);
				} else {
					Log.d(TAG, "user id is null");
				}
				cursor = getCursorFor(TABLE_USERS, KEY_NUMBER, numberdest);
			} else {
				Log.d(TAG, "user number is null");
				cursor = getCursorFor(TABLE_USERS, KEY_USER_WEB_ID, object.getString("userid"));
			}
		}
		return cursor;
	}

	/**
	 * Same field set as updateUserAfterPushTableWithNumber, but the row is found by web id. An
	 * empty or null number leaves the stored number untouched, because the null case throws inside
	 * the try.
	 */
	private Cursor updateUserAfterPushTableWithId(JSONObject object, String number) throws Exception {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WEB_NAME, object.getString("name"));
		initialValues.put(KEY_USER_WEB_ID, object.getString("userid"));
		initialValues.put(KEY_PROFILE_PIC, object.getString("profilepic"));
		try {
			if (!number.equals(""))
				initialValues.put(KEY_NUMBER, number);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		initialValues.put(KEY_COUNTRY_CODE, object.getString("countrycode"));
		initialValues.put(KEY_UPDATED_AT, ShoutTimeUtils.getCurrentTimeInDisplayFormatForUpdatedAt());
		if (object.isNull("lastseen")) {
			initialValues.put(KEY_LAST_SEEN, "");
		} else {
			initialValues.put(KEY_LAST_SEEN, object.getString("lastseen"));
		}
		if (object.isNull("status")) {
			initialValues.put(KEY_STATUS, "");
		} else {
			try {
				initialValues.put(KEY_STATUS, object.getString("status"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.update(TABLE_USERS, initialValues, KEY_USER_WEB_ID + "='" + escape(object.getString("userid")) + "'", null);
		return getCursorFor(TABLE_USERS, KEY_USER_WEB_ID, object.getString("userid"));
	}

	/**
	 * Matches by phone number and also writes userwebid, which links a row created from a local
	 * contact to its web account. The cursor returned is the first row with that number.
	 */
	private Cursor updateUserAfterPushTableWithNumber(JSONObject object, String number) throws Exception {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WEB_NAME, object.getString("name"));
		initialValues.put(KEY_USER_WEB_ID, object.getString("userid"));
		initialValues.put(KEY_PROFILE_PIC, object.getString("profilepic"));
		try {
			if (!number.equals(""))
				initialValues.put(KEY_NUMBER, number);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		initialValues.put(KEY_COUNTRY_CODE, object.getString("countrycode"));
		initialValues.put(KEY_UPDATED_AT, ShoutTimeUtils.getCurrentTimeInDisplayFormatForUpdatedAt());
		if (object.isNull("lastseen")) {
			initialValues.put(KEY_LAST_SEEN, "");
		} else {
			initialValues.put(KEY_LAST_SEEN, object.getString("lastseen"));
		}
		if (object.isNull("status")) {
			initialValues.put(KEY_STATUS, "");
		} else {
			try {
				initialValues.put(KEY_STATUS, object.getString("status"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.update(TABLE_USERS, initialValues, KEY_NUMBER + "='" + escape(number) + "'", null);
		return getCursorFor(TABLE_USERS, KEY_NUMBER, number);
	}

	/**
	 * Handles a packet received from the web. It is skipped if its pid is already stored.
	 * Otherwise the device call log is cross-checked against the corrected call time. If the
	 * number appears in the log, the packet is reported to the web through wasAMissedCall and not
	 * stored. If it does not, setUpSecondCheck runs a second check that finally stores it.
	 */
	public void addInComingPacketToTable(final Packet packet, final String mobilenumber, final String alternate_number) throws Exception {
		FilterCallLog filterCallLog;
		if (activity != null) {
			filterCallLog = new FilterCallLog(activity, context) {
				@Override
				public void numberNotInLog() {
					// In the activity variant, both callbacks hop onto the UI thread before
					// touching the database or starting API calls.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Log.d(TAG, "second check");
								setUpSecondCheck(packet, mobilenumber, alternate_number);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void numberFoundInLogWithDuration(long duration, int type, String callername) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Log.d(TAG, "number found in log");
								wasAMissedCall(packet.getWebPacketId());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			};
		} else {
			filterCallLog = new FilterCallLog(service, context) {
				@Override
				public void numberNotInLog() {
					try {
						Log.d(TAG, "second check serive");
						setUpSecondCheck(packet, mobilenumber, alternate_number);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void numberFoundInLogWithDuration(long duration, int type, String callername) {
					try {
						Log.d(TAG, "number found in log serive not the paket wont be found in log");
						wasAMissedCall(packet.getWebPacketId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}
		if (checkIsDataAlreadyInDBorNot(TABLE_OUTGOING_PACKETS, KEY_OUT_PACKET_WEB_ID, packet.getWebPacketId())) {
			Log.d(TAG, "packet already in table");
		} else {
			// A null corrected time means no cross-check is started, so the packet is neither
			// stored nor reported.
			String newTimeOfCall = DateTimeUtils.getCorrectedTimeTrail(packet.getTimeOfPush(), packet.getTimeOfCallStart());
			Log.d(TAG, "new call time " + newTimeOfCall);
			if (newTimeOfCall != null) {
				filterCallLog.setTheObtainedDate(newTimeOfCall);
				filterCallLog.sourceNumber(packet.getSourceNumber(), mobilenumber, alternate_number);
				filterCallLog.startCrossCheck();
			} else {
				Log.d(TAG, "issue in time of call");
			}
		}
	}

	/**
	 * Fills the packet id into the missed-call URL template's ":packetid" placeholder, starts the
	 * request, then sends an analytics event. An analytics failure is only printed.
	 */
	private void wasAMissedCall(String packetId) {
		MissedCallApi missedCallApi;
		if (activity != null) {
			missedCallApi = new MissedCallApi(activity, context);
		} else {
			missedCallApi = new MissedCallApi(service, context);
		}
		String searchUrl = context.getResources().getString(R.string.url_missed_call_notify);
		searchUrl = searchUrl.replace(":packetid", packetId);
		missedCallApi.setSearchUrl(searchUrl);
		missedCallApi.execute();
		try {
			MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, context.getResources().getString(R.string.mix_panel_token));
			JSONObject props = new JSONObject();
			props.put("isMissedCall", "true");
			props.put("packetid", packetId);
			props.put("userid", String.valueOf(userData.getUserId()));
			mixpanel.track("Incoming Packet", props);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Runs the second call-log check with setTheObtainedDateWithCurrentDate. Still absent means
	 * the packet is stored unread; found means it is stored read. An unread packet triggers
	 * notification only when it is now the user's single unread packet, so a burst from one caller
	 * notifies once.
	 */
	private void setUpSecondCheck(final Packet packet, final String mobilenumber, final String alternate_number) throws Exception {
		FilterCallLog filterCallLog;
		if (activity != null) {
			filterCallLog = new FilterCallLog(activity, context) {
				@Override
				public void numberNotInLog() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Log.d(TAG, "number still not in log");
								// The row is inserted before counting, so the count includes this
								// packet; count == 1 means no earlier unread packets from that
								// user.
								long packetRowId = insertIncomingPacketAndUserToDb(packet, false);
								int count = getCountOfUnreadPacketsForUserWithPacketId(String.valueOf(packetRowId));
								Log.d(TAG, "count of unread packets for that user " + count);
								if (count == 1) {
									AppController.getInstance().notified = true;
									wasPushNotifiedFunc(packet);
									UiUtils.notifyWithSoundOnly(activity);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void numberFoundInLogWithDuration(long duration, int type, String callername) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Log.d(TAG, "number found finally");
								insertIncomingPacketAndUserToDb(packet, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			};
		} else {
			filterCallLog = new FilterCallLog(service, context) {
				@Override
				public void numberNotInLog() {
					try {
						Log.d(TAG, "number still not in log service");
						long packetRowId = insertIncomingPacketAndUserToDb(packet, false);
						Log.d(TAG, "user id " + packetRowId);
						int count = getCountOfUnreadPacketsForUserWithPacketId(String.valueOf(packetRowId));
						Log.d(TAG, "count of unread packets for that user service" + count);
						if (count == 1) {
							wasPushNotifiedFunc(packet);
							AppController.getInstance().notified = true;
							// Notification is skipped entirely when the app's push setting is off.
							// Otherwise a muted sender forces the mute flag to true, while an
							// unmuted or unknown sender uses the global mute setting.
							ShoutSettings shoutSettings = new ShoutSettings(service);
							if (shoutSettings.getPushStatus()) {
								String webid = getWebIdOfUserWithPacketId(String.valueOf(packetRowId));
								if (webid != null) {
									if (isUserMutedWithWebId(webid)) {
										// In singleUser mode, the notification carries the
										// sender's local user id; otherwise it carries "".
										if (AppController.getInstance().singleUser) {
											UiUtils.sendNotification(service, true, packet, context, getLocalUserIdOfPacket(String.valueOf(packetRowId)));
										} else {
											UiUtils.sendNotification(service, true, packet, context, "");
										}
									} else {
										if (AppController.getInstance().singleUser) {
											UiUtils.sendNotification(service, new ShoutSettings(service).getMuteStatus(), packet, context, getLocalUserIdOfPacket(String.valueOf(packetRowId)));
										} else {
											UiUtils.sendNotification(service, new ShoutSettings(service).getMuteStatus(), packet, context, "");
										}
									}
								} else {
									if (AppController.getInstance().singleUser) {
										UiUtils.sendNotification(service, new ShoutSettings(service).getMuteStatus(), packet, context, getLocalUserIdOfPacket(String.valueOf(packetRowId)));
									} else {
										UiUtils.sendNotification(service, new ShoutSettings(service).getMuteStatus(), packet, context, "");
									}
								}
							} else {
								Log.d(TAG, "notification is disabled");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void numberFoundInLogWithDuration(long duration, int type, String callername) {
					try {
						Log.d(TAG, "number found finally service");
						insertIncomingPacketAndUserToDb(packet, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}
		// The call time is recomputed here rather than passed in; a null result is handed to
		// FilterCallLog as is.
		String newTimeOfCall = DateTimeUtils.getCorrectedTimeTrail(packet.getTimeOfPush(), packet.getTimeOfCallStart());
		filterCallLog.setTheObtainedDateWithCurrentDate(newTimeOfCall);
		filterCallLog.sourceNumber(packet.getSourceNumber(), mobilenumber, alternate_number);
		filterCallLog.startCrossCheck();
	}

	/**
	 * Public wrapper that turns any exception into -1, the same value SQLiteDatabase.insert
	 * returns on failure, so callers need only one check.
	 */
	public long insertIncomingPacketAndUserToDbForFirstTime(Packet packet, Boolean readstatus) {
		try {
			return insertIncomingPacketAndUserToDb(packet, readstatus);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Tells the web the packet produced a notification, by filling ":packetid" and ":sourceuserid"
	 * in the URL template and starting the request.
	 */
	private void wasPushNotifiedFunc(Packet packet) {
		WasPushNotified wasPushNotified;
		if (activity != null) {
			wasPushNotified = new WasPushNotified(activity, context);
		} else {
			wasPushNotified = new WasPushNotified(service, context);
		}
		String searchUrl = context.getResources().getString(R.string.url_push_notified);
		searchUrl = searchUrl.replace(":packetid", packet.getWebPacketId());
		searchUrl = searchUrl.replace(":sourceuserid", packet.getOtherUserWebId());
		wasPushNotified.setSearchUrl(searchUrl);
		wasPushNotified.execute();
	}

	/**
	 * Stores an incoming packet as type "2". It upserts the sender through addUsersToTable and
	 * links the row to that user's _id. Delivered, ispushed, nowebid, missedcall, pushnotified and
	 * uniquecode are left NULL, which type "2" rows never read in fetchPacketsForUser.
	 */
	private long insertIncomingPacketAndUserToDb(Packet packet, Boolean readstatus) throws Exception {
		try {
			MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, context.getResources().getString(R.string.mix_panel_token));
			JSONObject props = new JSONObject();
			props.put("isDelivered", "true");
			props.put("packetid", packet.getWebPacketId());
			props.put("userid", String.valueOf(userData.getUserId()));
			mixpanel.track("Incoming Packet", props);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Cursor user = addUsersToTable(packet);
		// addUsersToTable returns a cursor on the matching user; column 0 becomes this packet's
		// userId.
		user.moveToFirst();
		Log.d(TAG, "packet added table");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OUT_PACKET_WEB_ID, packet.getWebPacketId());
		initialValues.put(KEY_OUT_USERID, user.getString(0));
		user.close();
		initialValues.put(KEY_OUT_SOURCE_NUMBER, packet.getSourceNumber());
		initialValues.put(KEY_OUT_DESTINATION_NUMBER, packet.getDestinationNumber());
		initialValues.put(KEY_OUT_READ, readstatus ? "true" : "false");
		initialValues.put(KEY_OUT_DESTINATION_CONTACT_NAME, packet.getDestinationContactName());
		initialValues.put(KEY_OUT_TYPE, "2");
		String newTimeOfCall = DateTimeUtils.getCorrectedTimeTrail(packet.getTimeOfPush(), packet.getTimeOfCallStart());
		Log.d(TAG, "corrected call time for db insertion " + newTimeOfCall);
		// "ISSUE" marks a time that could not be corrected. It does not parse as MM/dd/yyyy hh:mm:ss a.
		if (newTimeOfCall != null)
			initialValues.put(KEY_OUT_TIME_OF_CALL, newTimeOfCall);
		else
			initialValues.put(KEY_OUT_TIME_OF_CALL, "ISSUE");
		initialValues.put(KEY_OUT_CALL_DURATION, packet.getCallDuration());
		return db.insert(TABLE_OUTGOING_PACKETS, null, initialValues);
	}

	/**
	 * Sets delivered on every row with this pid. An outgoing row with delivered "true" shows as
	 * status 3 in fetchPacketsForUser.
	 */
	public void deliveredPacketForPacketWebId(String packetwebid) {
		Log.d(TAG, "delivered packet " + packetwebid);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OUT_DELIVERED, "true");
		db.update(TABLE_OUTGOING_PACKETS, initialValues, KEY_OUT_PACKET_WEB_ID + "='" + escape(packetwebid) + "'", null);
	}

	public void missedPacketForPacketWebId(String packetwebid) {
		Log.d(TAG, "missed packet " + packetwebid);
		// The packet row is deleted outright, not flagged, so it disappears from the user's log.
		deleteMissedCallPacket(packetwebid);
	}

	private void deleteMissedCallPacket(String packetwebid) {
		db.delete(TABLE_OUTGOING_PACKETS, KEY_OUT_PACKET_WEB_ID + "='" + escape(packetwebid) + "'", null);
	}

	/**
	 * Adds one alert row (type "3") for a packet the web reports as push-notified. The alert pid
	 * is the original pid plus the alert_packet_extension string. The row is skipped when such an
	 * alert already exists or the original is missing. It returns the new row id, or -1 when
	 * skipped or when anything throws, including the time conversion.
	 */
	public long pushNotifiedPacketForPacketWebId(String packetwebid, String deliverytime) throws Exception {
		long rowId = -1;
		try {
			String deliveryTimeInLocal = ShoutTimeUtils.fromUtcToLocalTweleveHourToDb(deliverytime);
			if (!checkIsIfPushNotifiedPacketAlreadyExists(packetwebid)) {
				Cursor packet = getPacketForPacketWebId(packetwebid);
				if (packet.getCount() > 0) {
					packet.moveToFirst();
					ContentValues initialValues = new ContentValues();
					initialValues.put(KEY_OUT_PACKET_WEB_ID, packetwebid + context.getResources().getString(R.string.alert_packet_extension));
					// Column 10 of the original is its userId, so the alert joins the same
					// conversation. Column 3 is the original destinationnumber, which becomes this
					// row's sourcenumber, the column fetchPacketsForUser shows for non-outgoing
					// rows.
					initialValues.put(KEY_OUT_USERID, packet.getString(10));
					initialValues.put(KEY_OUT_TIME_OF_CALL, deliveryTimeInLocal);
					initialValues.put(KEY_OUT_PUSH_NOTIFIED, "true");
					initialValues.put(KEY_OUT_SOURCE_NUMBER, packet.getString(3));
					// Stored unread, so it counts toward the user's unread total and fetchUsers'
					// isRead flag.
					initialValues.put(KEY_OUT_READ, "false");
					initialValues.put(KEY_OUT_TYPE, "3");
					userUpdatedAt(packet.getString(10));
					rowId = db.insert(TABLE_OUTGOING_PACKETS, null, initialValues);
				} else {
					Log.d(TAG, "no packet exists");
				}
				packet.close();
			} else {
				Log.d(TAG, "alert packet exists");
			}
		} catch (Exception e) {
			Log.d(TAG, "alert packet exception");
			e.printStackTrace();
		}
		return rowId;
	}

	/**
	 * The duplicate guard for pushNotifiedPacketForPacketWebId: it matches the suffixed pid and
	 * type "3" together, so repeated reports for one packet add one alert.
	 */
	private boolean checkIsIfPushNotifiedPacketAlreadyExists(String pakcetwebid) throws Exception {
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_PACKET_WEB_ID + " = '" + escape(pakcetwebid + context.getResources().getString(R.string.alert_packet_extension)) + "' AND " + KEY_OUT_TYPE + " = '3'";
		Cursor cursor = db.rawQuery(Query, null);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	/**
	 * Prefers the username column (2). A null or empty value falls back to webname (8), which is
	 * how users created by addUsersToTable, whose username is "", show their web name. It returns
	 * "" when no user matches or on any exception.
	 */
	public String localNameForUser(String userwebid) {
		String Query = "Select * from " + TABLE_USERS + " WHERE " + KEY_USER_WEB_ID + " ='" + escape(userwebid) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		String localusername = "";
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				localusername = cursor.getString(2) == null ? cursor.getString(8) : cursor.getString(2).equals("") ? cursor.getString(8) : cursor.getString(2);
			} else {
				Log.d(TAG, "no user by that web id exists");
			}
		} catch (Exception e) {
		}
		return localusername;
	}

	/**
	 * Upserts the sender of an incoming packet. A row with the same web id wins first, then one
	 * with the same source number; otherwise a new row is inserted with an empty username. It
	 * returns a cursor on the matched row, or null when nothing matches.
	 */
	public Cursor addUsersToTable(Packet packet) throws Exception {
		Cursor cursor;
		if (checkIsDataAlreadyInDBorNot(TABLE_USERS, KEY_USER_WEB_ID, packet.getOtherUserWebId())) {
			Log.d(TAG, "same web id found");
			cursor = updateUserByWebId(packet);
		} else if (checkIsDataAlreadyInDBorNot(TABLE_USERS, KEY_NUMBER, packet.getSourceNumber())) {
			Log.d(TAG, "same number id found");
			cursor = updateUserByNumber(packet);
		} else {
			Log.d(TAG, "new web user added to db");
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_WEB_NAME, packet.getOtherUserWebName());
			initialValues.put(KEY_USER_WEB_ID, packet.getOtherUserWebId());
			initialValues.put(KEY_EMAIL, packet.getOtheruserEmail());
			initialValues.put(KEY_UPDATED_AT, ShoutTimeUtils.getCurrentTimeInDisplayFormatForUpdatedAt());
			initialValues.put(KEY_NAME, "");
			initialValues.put(KEY_ORGANISATION, packet.getOtheruserOrganization());
			initialValues.put(KEY_COUNTRY_CODE, packet.getOtheruserCountryCode());
			initialValues.put(KEY_PROFILE_PIC, packet.getOtheruserProfilePic());
			if (packet.getOtherUserLastSeen() != null) {
				initialValues.put(KEY_LAST_SEEN, packet.getOtherUserLastSeen());
			} else {
				initialValues.put(KEY_LAST_SEEN, "");
			}
			if (packet.getOtherUserStatus() != null) {
				initialValues.put(KEY_STATUS, packet.getOtherUserStatus());
			} else {
				initialValues.put(KEY_STATUS, "");
			}
			try {
				initialValues.put(KEY_NUMBER, packet.getSourceNumber());
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.insert(TABLE_USERS, null, initialValues);
			cursor = getCursorFor(TABLE_USERS, KEY_USER_WEB_ID, packet.getOtherUserWebId());
		}
		return cursor;
	}

	/**
	 * Matched by local _id. fetchUsers treats a null path or the text "null" as no local picture.
	 */
	public void updateUserWithLocalId(String userId, String filePath) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LOCAL_PIC, filePath);
		db.update(TABLE_USERS, initialValues, KEY_USER + "='" + escape(userId) + "'", null);
	}

	/**
	 * Refreshes web fields on the row with this web id. A null lastseen or status is written as
	 * "", and an empty or null source number keeps the stored number.
	 */
	private Cursor updateUserByWebId(Packet packet) {
		Log.d(TAG, "updating existing user");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WEB_NAME, packet.getOtherUserWebName());
		initialValues.put(KEY_EMAIL, packet.getOtheruserEmail());
		initialValues.put(KEY_ORGANISATION, packet.getOtheruserOrganization());
		initialValues.put(KEY_UPDATED_AT, ShoutTimeUtils.getCurrentTimeInDisplayFormatForUpdatedAt());
		if (packet.getOtherUserLastSeen() != null) {
			initialValues.put(KEY_LAST_SEEN, packet.getOtherUserLastSeen());
		} else {
			initialValues.put(KEY_LAST_SEEN, "");
		}
		if (packet.getOtherUserStatus() != null) {
			initialValues.put(KEY_STATUS, packet.getOtherUserStatus());
		} else {
			initialValues.put(KEY_STATUS, "");
		}
		try {
			if (!packet.getSourceNumber().equals(""))
				initialValues.put(KEY_NUMBER, packet.getSourceNumber());
		} catch (Exception e) {
			e.printStackTrace();
		}
		initialValues.put(KEY_COUNTRY_CODE, packet.getOtheruserCountryCode());
		initialValues.put(KEY_PROFILE_PIC, packet.getOtheruserProfilePic());
		int rowsUpdated = db.update(TABLE_USERS, initialValues, KEY_USER_WEB_ID + "='" + escape(packet.getOtherUserWebId()) + "'", null);
		Log.d(TAG, "rows updated " + rowsUpdated);
		return getCursorFor(TABLE_USERS, KEY_USER_WEB_ID, packet.getOtherUserWebId());
	}

	/**
	 * Matched by number, so the number itself is not rewritten, but userwebid is set. After this,
	 * later packets from the same sender match by web id first.
	 */
	private Cursor updateUserByNumber(Packet packet) {
		Log.d(TAG, "updating existing user");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER_WEB_ID, packet.getOtherUserWebId());
		initialValues.put(KEY_WEB_NAME, packet.getOtherUserWebName());
		initialValues.put(KEY_EMAIL, packet.getOtheruserEmail());
		initialValues.put(KEY_ORGANISATION, packet.getOtheruserOrganization());
		initialValues.put(KEY_UPDATED_AT, ShoutTimeUtils.getCurrentTimeInDisplayFormatForUpdatedAt());
		if (packet.getOtherUserLastSeen() != null) {
			initialValues.put(KEY_LAST_SEEN, packet.getOtherUserLastSeen());
		} else {
			initialValues.put(KEY_LAST_SEEN, "");
		}
		if (packet.getOtherUserStatus() != null) {
			initialValues.put(KEY_STATUS, packet.getOtherUserStatus());
		} else {
			initialValues.put(KEY_STATUS, "");
		}
		initialValues.put(KEY_COUNTRY_CODE, packet.getOtheruserCountryCode());
		initialValues.put(KEY_PROFILE_PIC, packet.getOtheruserProfilePic());
		int rowsupdated = db.update(TABLE_USERS, initialValues, KEY_NUMBER + "='" + escape(packet.getSourceNumber()) + "'", null);
		Log.d(TAG, "rows updated " + rowsupdated);
		return getCursorFor(TABLE_USERS, KEY_NUMBER, packet.getSourceNumber());
	}

	/**
	 * Rebuilds the shared PacketWrapper with one Packet per user, most recent updated_at first.
	 * Each Packet carries names, a "+"-prefixed number, picture choice, unread count, read flag,
	 * time since update and whether the last packet was outgoing. The wrapper is a singleton
	 * cleared here, so any earlier result held by a caller is emptied too.
	 */
	public PacketWrapper fetchUsers() {
		PacketWrapper packetWrapper = PacketWrapper.getInstance();
		packetWrapper.clearList();
		String Query = "Select * from " + TABLE_USERS + " ORDER BY " + KEY_UPDATED_AT + " DESC;";
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				Packet packet = new Packet();
				try {
					packet.setOtherUserName(cursor.getString(2));
				} catch (Exception e) {
					e.printStackTrace();
					packet.setOtherUserName("");
				}
				try {
					packet.setOtherUserNumber(plus(cursor.getString(7)));
					packet.setDestinationNumber(plus(cursor.getString(7)));
					Log.d(TAG, "destination number of user " + packet.getDestinationNumber());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					packet.setSourceNumber(plus(cursor.getString(7)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// When the user's number column is empty or null, the number shown is the
				// sourcenumber of their newest packet. For example, "" with a newest packet from
				// "123" becomes "+123", and a user with no packets gets "".
				if (cursor.getString(7) != null) {
					if (cursor.getString(7).equals("")) {
						packet.setOtherUserNumber(plus(lastPacketSourceNumber(cursor.getString(0))));
						packet.setSourceNumber(plus(lastPacketSourceNumber(cursor.getString(0))));
					}
				} else {
					packet.setOtherUserNumber(plus(lastPacketSourceNumber(cursor.getString(0))));
					packet.setSourceNumber(plus(lastPacketSourceNumber(cursor.getString(0))));
				}
				try {
					if (cursor.getString(14) == null) {
						packet.setHasLocalProfilePic(false);
					} else if (cursor.getString(14).equals("null")) {
						packet.setHasLocalProfilePic(false);
					} else {
						packet.setHasLocalProfilePic(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					packet.setHasLocalProfilePic(false);
				}
				try {
					packet.setOtherUserLastSeen(cursor.getString(9));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					packet.setOtherUserStatus(cursor.getString(10));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					packet.setOtherUserWebName(cursor.getString(8));
				} catch (Exception e) {
					e.printStackTrace();
					packet.setOtherUserWebName("");
				}
				try {
					packet.setOtherUserId(cursor.getString(0));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					// hasUnReadPackets returns true when there are no unread rows, and that value
					// goes straight into setIsRead.
					packet.setIsRead(hasUnReadPackets(cursor.getString(0)));
				} catch (Exception e) {
					e.printStackTrace();
					packet.setIsRead(true);
				}
				try {
					packet.setTimeSince(ShoutTimeUtils.getTimeSinceFromUpdateAt(cursor.getString(13)));
				} catch (Exception e4) {
					e4.printStackTrace();
				}
				try {
					packet.setIsOutGoing(isLastPacketOutgoing(cursor.getString(0)));
				} catch (Exception e5) {
					e5.printStackTrace();
				}
				try {
					packet.setOtherUserWebId(cursor.getString(1));
				} catch (Exception e6) {
					e6.printStackTrace();
				}
				// Online, the web picture (column 4) is used and hasWebProfilePic is set. Offline,
				// the saved local path (column 14) wins when hasLocalProfilePic is true, otherwise
				// the web value is passed on anyway.
				if (activity != null) {
					if (NetworkUtils.isNetworkAvailable(activity)) {
						packet.setOtheruserProfilePic(cursor.getString(4));
						try {
							if (cursor.getString(4) == null) {
								packet.setHasWebProfilePic(false);
							} else if (cursor.getString(4).equals("null")) {
								packet.setHasWebProfilePic(false);
							} else {
								packet.setHasWebProfilePic(true);
							}
						} catch (Exception e) {
							e.printStackTrace();
							packet.setHasWebProfilePic(false);
						}
					} else {
						if (packet.getHasLocalProfilePic()) {
							packet.setOtheruserProfilePic(cursor.getString(14));
						} else {
							packet.setOtheruserProfilePic(cursor.getString(4));
						}
					}
				} else {
					if (NetworkUtils.isNetworkAvailable(service)) {
						packet.setOtheruserProfilePic(cursor.getString(4));
						try {
							if (cursor.getString(4) == null) {
								packet.setHasWebProfilePic(false);
							} else if (cursor.getString(4).equals("null")) {
								packet.setHasWebProfilePic(false);
							} else {
								packet.setHasWebProfilePic(true);
							}
						} catch (Exception e) {
							e.printStackTrace();
							packet.setHasWebProfilePic(false);
						}
					} else {
						if (packet.getHasLocalProfilePic()) {
							packet.setOtheruserProfilePic(cursor.getString(14));
						} else {
							packet.setOtheruserProfilePic(cursor.getString(4));
						}
					}
				}

				packet.setOtherUserLogCount(fetchLogCountOfOtherUsers(cursor.getString(0)));
				packetWrapper.addPacketToPojo(packet);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return packetWrapper;
	}

	/**
	 * Counts rows with read 'false' for this user; none gives true, any gives false.
	 */
	private Boolean hasUnReadPackets(String userid) {
		String QueryTwo = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_USERID + " = '" + userid + "' AND " + KEY_OUT_READ + " = 'false'";
		Cursor cursorTwo = db.rawQuery(QueryTwo, null);
		int count = cursorTwo.getCount();
		cursorTwo.close();
		if (count > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Looks at the user's highest-_id packet. Types "2" and "3" give false; any other type gives
	 * true. A user with no packets gives false.
	 */
	private Boolean isLastPacketOutgoing(String userid) {
		Boolean status = false;
		String QueryTwo = "Select * from " + TABLE_OUTGOING_PACKETS + " WHERE " + KEY_OUT_USERID + " = '" + userid + "' ORDER BY " + KEY_OUT_PACKET_ID + " DESC LIMIT 1";
		Cursor cursorTwo = db.rawQuery(QueryTwo, null);
		if (cursorTwo.getCount() > 0) {
			cursorTwo.moveToFirst();
			if (cursorTwo.getString(9).equals("2") || cursorTwo.getString(9).equals("3")) {
				status = false;
			} else {
				status = true;
			}
		}
		cursorTwo.close();
		return status;
	}

	/**
	 * Gives "" when the user has no packets, so fetchUsers then shows no number.
	 */
	private String lastPacketSourceNumber(String userid) {
		String number = "";
		String QueryTwo = "Select * from " + TABLE_OUTGOING_PACKETS + " WHERE " + KEY_OUT_USERID + " = '" + userid + "' ORDER BY " + KEY_OUT_PACKET_ID + " DESC LIMIT 1";
		Cursor cursorTwo = db.rawQuery(QueryTwo, null);
		if (cursorTwo.getCount() > 0) {
			cursorTwo.moveToFirst();
			number = cursorTwo.getString(2);
		}
		cursorTwo.close();
		return number;
	}

	/**
	 * Numbers are stored without a "+": a stored number gets one, and an empty one stays empty.
	 */
	private String plus(String number) {
		return "".equals(number) ? "" : "+" + number;
	}

	/**
	 * Sets read "true" on every packet, of any type, belonging to this local user id. This is what
	 * clears the unread counts and stops setUpSecondCheck's count from staying above one.
	 */
	public void markAllPacketsForUserAsRead(String userid) {
		Log.d(TAG, "user id to be marked as read " + userid);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OUT_READ, "true");
		db.update(TABLE_OUTGOING_PACKETS, initialValues, KEY_OUT_USERID + "='" + escape(userid) + "'", null);
	}

	/**
	 * Deletes packets whose timeofcall is more than seven days before now. Calendar.add rolls
	 * across month boundaries, so a run on March 3 at 10:00 in a non-leap year uses a cutoff of
	 * February 24 at 10:00. Rows are deleted by _id while the cursor that listed them is still
	 * being walked.
	 */
	public void deleteAllPacketsBeforeOneWeek() throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		Date falggedTime = calendar.getTime();
		int deletedCount = 0;
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS;
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				// timeofcall is read as MM/dd/yyyy hh:mm:ss a, the format it is written in. A row
				// that does not parse, such as one marked "ISSUE", is kept and the sweep goes on.
				SimpleDateFormat callTimeFromDb = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
				Date packetTimeOfCall = callTimeFromDb.parse(cursor.getString(6), new ParsePosition(0));
				if (packetTimeOfCall != null && packetTimeOfCall.before(falggedTime)) {
					Log.d(TAG, "old packet found getting deleted");
					deletedCount++;
					db.delete(TABLE_OUTGOING_PACKETS, KEY_OUT_PACKET_ID + " = '" + cursor.getString(0) + "'", null);
				} else {
					Log.d(TAG, "new packet found ");
				}
			} while (cursor.moveToNext());
		} else {
			Log.d(TAG, "no columns fetched");
		}
		cursor.close();
		Log.w(TAG, "number of packets deleted " + deletedCount);
	}

	/**
	 * Rebuilds the shared CallLogWrapper with one LogModel per packet of this user, in the order
	 * the query returns them. Type "1" rows get a status from their flags: delivered gives 3,
	 * raised to 5 if missed. Otherwise missed gives 5, pushed with no web id gives 4, pushed with
	 * one gives 2, and not pushed gives 1.
	 */
	public CallLogWrapper fetchPacketsForUser(String userid) {
		CallLogWrapper callLogWrapper = CallLogWrapper.getInstance();
		callLogWrapper.clearList();
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " WHERE " + KEY_OUT_USERID + " = '" + escape(userid) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		Log.d(TAG, "query for packets \n" + Query);
		Log.d(TAG, "number of logs obtained " + cursor.getCount());
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				LogModel logModel = new LogModel();
				logModel.setPacketId(cursor.getString(1));
				logModel.setDate(cursor.getString(6));
				// Every stored type is "1", "2" or "3", so parseInt succeeds. Only type 1 reads
				// the delivered, missed, pushed and nowebid columns, which outgoing rows always
				// fill.
				logModel.setType(Integer.parseInt((cursor.getString(9))));
				if (logModel.getType() == 1) {
					if (cursor.getString(8).equals("true")) {
						logModel.setStatus(3);
						if (cursor.getString(13).equals("true")) {
							logModel.setStatus(5);
						}
					} else {
						if (cursor.getString(13).equals("true")) {
							logModel.setStatus(5);
						} else if (cursor.getString(7).equals("true")) {
							if (cursor.getString(12).equals("true")) {
								logModel.setStatus(4);
							} else {
								logModel.setStatus(2);
							}
						} else {
							logModel.setStatus(1);
						}
					}
					// Outgoing rows show their destination number; incoming and alert rows show
					// column 2, their source number.
					logModel.setOtherNumber(plus(cursor.getString(3)));
				} else if (logModel.getType() == 2) {
					logModel.setOtherNumber(plus(cursor.getString(2)));
				} else {
					logModel.setOtherNumber(plus(cursor.getString(2)));
				}
				callLogWrapper.addPacketToPojo(logModel);
				cursor.moveToNext();
			}
		}
		cursor.close();
		Log.d(TAG, "total log count for this user " + callLogWrapper.getCount());
		return callLogWrapper;
	}

	/**
	 * Returns the unread count as a string, e.g. "0" for a user whose packets are all read.
	 */
	private String fetchLogCountOfOtherUsers(String userid) {
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_USERID + " = '" + userid + "' AND " + KEY_OUT_READ + " = 'false'";
		Cursor cursor = db.rawQuery(Query, null);
		String count = String.valueOf(cursor.getCount());
		cursor.close();
		return count;
	}

	/**
	 * True when any row in TableName has dbfield equal to the value. A null value becomes the text
	 * 'null' through escape, so it matches only rows storing that literal text.
	 */
	private boolean checkIsDataAlreadyInDBorNot(String TableName, String dbfield, String fieldValue) {
		String Query = "Select * from " + TableName + " where " + dbfield + " = '" + escape(fieldValue) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		int count = cursor.getCount();
		cursor.close();
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the userId (column 10) of the first packet matching dbfield, or "-1" when none
	 * matches.
	 */
	private String getLocalUserIdOfPacket(String dbfield, String fieldValue) {
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + dbfield + " = '" + escape(fieldValue) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			return cursor.getString(10);
		}
		return "-1";
	}

	/**
	 * Same result as the two-argument form, but matched on _id. Callers pass a row id from insert,
	 * so the value is numeric text.
	 */
	private String getLocalUserIdOfPacket(String id) {
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_PACKET_ID + " = '" + id + "'";
		Cursor cursor = db.rawQuery(Query, null);
		Log.d(TAG, "number of packets found for packet id " + id + " is " + cursor.getCount());
		String userId = "-1";
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			userId = cursor.getString(10);
		}
		cursor.close();
		return userId;
	}

	/**
	 * Looks the packet up by web pid and returns its userId, or "-1" when no packet has that pid.
	 */
	public String getLocalUserIdFromPacketWithWebId(String id) {
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_PACKET_WEB_ID + " = '" + escape(id) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			return cursor.getString(10);
		}
		return "-1";
	}

	/**
	 * Returns a cursor already on the first matching row, or null when none match. Callers that
	 * read column 0 right away rely on the row existing, and they close the cursor.
	 */
	private Cursor getCursorFor(String TableName, String dbfield, String fieldValue) {
		String Query = "Select * from " + TableName + " where " + dbfield + " = '" + escape(fieldValue) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
		} else {
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Resolves a web pid to a display name through packet, then user. It uses username, or webname
	 * when username is empty; a null username throws and the catch also picks webname. It falls
	 * back to the app name when the packet or user is missing.
	 */
	public String getUserNameOfPacketWithWebId(String id) {
		String username = context.getResources().getString(R.string.app_name);
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_PACKET_WEB_ID + " = '" + escape(id) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		Log.d(TAG, "number of packets found " + cursor.getCount());
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String QueryForUser = "Select * from " + TABLE_USERS + " WHERE " + KEY_USER + " ='" + cursor.getString(10) + "'";
			Cursor cursorForUser = db.rawQuery(QueryForUser, null);
			Log.d(TAG, "number of users found " + cursorForUser.getCount());
			if (cursorForUser.getCount() > 0) {
				cursorForUser.moveToFirst();
				try {
					if (cursorForUser.getString(2).equals("")) {
						username = cursorForUser.getString(8);
					} else {
						username = cursorForUser.getString(2);
					}
				} catch (Exception e) {
					username = cursorForUser.getString(8);
					e.printStackTrace();
				}
			}
			cursorForUser.close();
		}
		cursor.close();
		return username;
	}

	/**
	 * Follows packet _id to its user and returns that user's userwebid (column 1), or null when
	 * either row is missing. setUpSecondCheck treats null as "not muted".
	 */
	private String getWebIdOfUserWithPacketId(String id) {
		String webid = null;
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_PACKET_ID + " = '" + id + "'";
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String QueryTwo = "Select * from " + TABLE_USERS + " where " + KEY_USER + " = '" + cursor.getString(10) + "'";
			Cursor cursorTwo = db.rawQuery(QueryTwo, null);
			if (cursorTwo.getCount() > 0) {
				cursorTwo.moveToFirst();
				webid = cursorTwo.getString(1);
			}
			cursorTwo.close();
		}
		cursor.close();
		return webid;
	}

	/**
	 * Returns an unpositioned cursor that may be empty; the caller checks getCount, moves and
	 * closes it.
	 */
	private Cursor getPacketForPacketWebId(String packetid) {
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_PACKET_WEB_ID + " = '" + escape(packetid) + "'";
		Cursor cursor = db.rawQuery(Query, null);
		return cursor;
	}

	/**
	 * Finds the user of the packet with this _id, then counts that user's unread packets of every
	 * type. It returns 0 when the packet itself is missing.
	 */
	private int getCountOfUnreadPacketsForUserWithPacketId(String id) {
		String Query = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_PACKET_ID + " = '" + id + "'";
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String QueryTwo = "Select * from " + TABLE_OUTGOING_PACKETS + " where " + KEY_OUT_USERID + " = '" + cursor.getString(10) + "' AND " + KEY_OUT_READ + " = 'false'";
			Cursor cursorTwo = db.rawQuery(QueryTwo, null);
			int count = cursorTwo.getCount();
			cursorTwo.close();
			cursor.close();
			return count;
		}
		cursor.close();
		return 0;
	}

	/**
	 * Must be called before any other method. getWritableDatabase runs onCreate or onUpgrade the
	 * first time the file is missing or its version is older.
	 */
	public DbAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper's database. db still refers to it, so open() must run again before further
	 * use.
	 */
	public void close() {
		try {
			DBHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
