/*
 * Static helpers that resolve a content Uri to a file path, apply a server user record's phone
 * numbers and account status to UserData, report dual-SIM support, and keep small flags in the
 * private "packetdata" preferences file. processUserNumbers carries most of the logic. It reads
 * "mobilenumber" and "alternatenumber" with their "no1status" and "no2status" flags, counts
 * inactive and disabled numbers, and then, based on "userstatus", shows a dialog, calls
 * suspendAccount, or does nothing. suspendAccount clears the login state and restarts MainActivity
 * in a fresh task. All preference helpers share one file and its keys, so the Activity and Service
 * variants of the packet id read and write the same value.
 */
package com.melrelia.android.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.melrelia.android.MainActivity;
import com.melrelia.android.dialog.CustomAlertDialog;
import com.melrelia.android.dialog.DialogActivity;
import com.melrelia.android.user.UserData;

import org.json.JSONObject;

public class AndroidUtils {
	
	private static String TAG ="TAG";
	
	
	/**
	 * Resolves a content Uri to a file path through the MediaStore DATA column. When the resolver
	 * returns no cursor, no row or no DATA column, the Uri's own path is used unchanged.
	 */
	public static String getRealPathFromURI(Uri contentURI,Activity activity) {
	    String result;
	    String[] filePathColumn = {MediaStore.Images.Media.DATA};
	    Cursor cursor = activity.getContentResolver().query(contentURI, filePathColumn, null, null, null);
	    if (cursor == null) { 
	        result = contentURI.getPath();
	    } else { 
	        boolean found = cursor.moveToFirst(); 
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	        result = found && idx != -1 ? cursor.getString(idx) : contentURI.getPath();
	        cursor.close();
	    }
	    return result;
	}	
	
	/**
	 * A number counts as inactive when it is missing or disabled, and as disabled only when it is
	 * present with a false status flag. A status flag that cannot be read sets that number's
	 * status to false but leaves both counts unchanged. The "userstatus" read is outside any try,
	 * so an unreadable value propagates to the caller as the declared Exception.
	 */
	public static void processUserNumbers(JSONObject userDataObject,Activity activity,Context context) throws Exception
	{
		int inactiveCount = 0,disabledCount=0;
		// Every read and write here goes through this one UserData instance, so getPrimaryNumber
		// in the secondary branch sees the value set in the primary branch.
		UserData userData = new UserData(activity);
		
		// "NIL" marks a missing primary number; it counts as inactive but not as disabled.
		if(userDataObject.isNull("mobilenumber"))
		{
		  userData.setPrimaryNumber("NIL");
		  inactiveCount++;
		  userData.setPrimaryNumberStatus(false);
		}
		else
		{
		  userData.setPrimaryNumber(userDataObject.getString("mobilenumber"));
		  
		  try {
			  
				// A missing "no1status" key throws a JSONException, which the catch below absorbs
				// without changing either count.
				if(userDataObject.getBoolean("no1status"))
				{
				  userData.setPrimaryNumberStatus(true);
				}
				else
				{
				  inactiveCount++;	
				  disabledCount++;
				  userData.setPrimaryNumberStatus(false);
				  // The secondary number is written to UserData only further down, so it is read
				  // from this response.
				  userData.setSourceNumber(userDataObject.isNull("alternatenumber") ? "NA" : userDataObject.getString("alternatenumber"));
				}
			
		  } catch (Exception e) {
			 
			userData.setPrimaryNumberStatus(false);
			
			e.printStackTrace();
		 }
		}
		
		// "NA" marks a missing secondary number, mirroring the primary branch.
		if(userDataObject.isNull("alternatenumber"))
		{
		  userData.setSecondaryNumber("NA");
		  inactiveCount++;
		  userData.setSecondaryNumberStatus(false);
		}
		else
		{
		  userData.setSecondaryNumber(userDataObject.getString("alternatenumber"));
		  
		  try {
				if(userDataObject.getBoolean("no2status"))
				{
				  userData.setSecondaryNumberStatus(true);
				}
				else
				{
				  inactiveCount++;		
				  disabledCount++;
				  userData.setSecondaryNumberStatus(false);
				  // When both numbers are disabled, this overwrites the alternate number set in
				  // the primary branch, so the source ends up as the primary number.
				  userData.setSourceNumber(userData.getPrimaryNumber());
				}
			
		  } catch (Exception e) {
			  
			userData.setSecondaryNumberStatus(false); 
			e.printStackTrace();
		  }
		}
		
		Log.i(TAG,"inactive count "+inactiveCount);
		
		// A null "userstatus" skips every dialog and suspension; only the UserData updates above
		// take effect.
		if(userDataObject.isNull("userstatus"))
		{
			
			Log.i(TAG,"user data does not exists");
			
		}
		else
		{			
			if(userDataObject.getBoolean("userstatus"))
			{
				// The disabled checks run before the inactive check. One missing and one disabled
				// number (inactive 2, disabled 1) skips the one-number dialog and is suspended below.
				if(disabledCount == 1 && inactiveCount < 2)
				{
					// This anonymous subclass overrides nothing, so no suspension is attached to
					// this dialog's buttons and the account stays active.
					CustomAlertDialog alertDialog = new CustomAlertDialog(activity,context)
					{
					};
					
					alertDialog.setPositiveButtonOnly();
					alertDialog.setTitle("");
					alertDialog.setMessage("One of your number has been disabled!");
					alertDialog.setPositiveButton("Ok");
					alertDialog.dismissOnButtonClick(true);
					alertDialog.setDialogCancellable(true);
					alertDialog.showDialog();					
					
					
				}
				else if(disabledCount == 2)
				{
					CustomAlertDialog alertDialog = new CustomAlertDialog(activity,context)
					{

						@Override
						public void onPositiveButtonClick(View v) {
							
							AndroidUtils.suspendAccount(activity);
							
						}

						// Both handlers suspend the account, so whichever button the dialog
						// reports leads to logout.
						@Override
						public void onNegativeButtonClick(View v) {
							

							AndroidUtils.suspendAccount(activity);
							
						}
					
					};
					
					alertDialog.setPositiveButtonOnly();
					alertDialog.setTitle("");
					alertDialog.setMessage("Both your numbers are disabled!");
					alertDialog.setPositiveButton("Ok");
					alertDialog.dismissOnButtonClick(true);
					// The dialog is not cancellable, so the only way out is the button that
					// suspends the account.
					alertDialog.setDialogCancellable(false);
					alertDialog.showDialog();					
				}
				else if(inactiveCount >= 2)
				{
					
					// Reached when no number is left active: both missing, or one missing and one
					// disabled. Suspension happens without a dialog.
					AndroidUtils.suspendAccount(activity);
					
				}

			}
			else
			{
				// "userstatus" false shows the suspension dialog whatever the number counts are.
				CustomAlertDialog alertDialog = new CustomAlertDialog(activity,context)
				{

					@Override
					public void onPositiveButtonClick(View v) {
						
						AndroidUtils.suspendAccount(activity);
						
					}

					@Override
					public void onNegativeButtonClick(View v) {

						AndroidUtils.suspendAccount(activity);
						
					}
				
				};
				
				alertDialog.setPositiveButtonOnly();
				alertDialog.setTitle("");
				alertDialog.setMessage("Your account has been suspended!");
				alertDialog.setPositiveButton("Ok");
				alertDialog.dismissOnButtonClick(true);
				alertDialog.setDialogCancellable(false);
				alertDialog.showDialog();	

			}
			
		}
		
	}	
	
	/**
	 * The UserData flags are written before the restart, so MainActivity starts with the user
	 * already marked logged out. NEW_TASK with CLEAR_TASK removes the existing task, including the
	 * calling activity, before MainActivity starts.
	 */
	private static void suspendAccount(Activity activity) {
		
		new UserData(activity).setUserIsLoggedOut();
		new UserData(activity).setUserDataNotFilled();
		
		activity.startActivity(new Intent(activity,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}	
	
	/**
	 * NEW_TASK lets this start from a Context that is not an Activity, such as a Service.
	 */
	public static void showDialog(Context context)
	{
		context.startActivity(new Intent(context,DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
    
	/**
	 * The four getter results are discarded; only isDualSIM decides the returned value.
	 */
	public static Boolean isPhoneDualSimCapable(SherlockActivity activity)
	{
		
		
		
		final TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(activity);

        telephonyInfo.getImeiSIM1();

        telephonyInfo.getImeiSIM2();

        telephonyInfo.isSIM1Ready();

        telephonyInfo.isSIM2Ready();

       return telephonyInfo.isDualSIM();
		
	}
	
	public static void setLastPacketId(Activity activity,String id){
		
	     SharedPreferences userPrefs = activity.getSharedPreferences("packetdata", Context.MODE_PRIVATE);
	     // commit writes synchronously, so a read right after this call sees the new id.
	     userPrefs.edit().putString("LAST_PACKET_ID_STRING", id).commit();
		
	}
	
	public static String getLastPacketId(Activity activity)
	{
		SharedPreferences userPrefs = activity.getSharedPreferences("packetdata", Context.MODE_PRIVATE);
		// Returns "0" until an id has been stored.
		return userPrefs.getString("LAST_PACKET_ID_STRING", "0");
		
	}
	
	/**
	 * isThisFirstCall defaults to true, so it reports true until this stores false;
	 * firstCheckReset sets it back to true.
	 */
	public static void firstCheckIsDone(Activity activity)
	{
		SharedPreferences userPrefs = activity.getSharedPreferences("packetdata", Context.MODE_PRIVATE);
	    userPrefs.edit().putBoolean("FIRST_CHECK", false).commit();
	}
	
	public static void firstCheckReset(Activity activity)
	{
		SharedPreferences userPrefs = activity.getSharedPreferences("packetdata", Context.MODE_PRIVATE);
	    userPrefs.edit().putBoolean("FIRST_CHECK", true).commit();
	}
	
	public static Boolean isThisFirstCall(Activity activity)
	{
		SharedPreferences userPrefs = activity.getSharedPreferences("packetdata", Context.MODE_PRIVATE);
		return  userPrefs.getBoolean("FIRST_CHECK", true);
	}   
	
	/**
	 * Uses the same file and key as setLastPacketId, so an id written from a Service is read by
	 * getLastPacketId in an Activity, and the reverse.
	 */
	public static void setLastPacketIdService(Service service, String id){
		
	     SharedPreferences userPrefs = service.getSharedPreferences("packetdata", Context.MODE_PRIVATE);
	     userPrefs.edit().putString("LAST_PACKET_ID_STRING", id).commit();
		
	}
	public static String getLastPacketIdService(Service service)
	{
		SharedPreferences userPrefs = service.getSharedPreferences("packetdata", Context.MODE_PRIVATE);
		return userPrefs.getString("LAST_PACKET_ID_STRING", "0");
		
	}	
	
	public static void setIntroShown(Activity activity,Boolean isFinished){
		
	     SharedPreferences userPrefs = activity.getSharedPreferences("packetdata", Context.MODE_PRIVATE);
	     userPrefs.edit().putBoolean("INTRO_SHOWN", isFinished).commit();
		
	}	
	
	/**
	 * Returns false until setIntroShown stores a value.
	 */
	public static Boolean isIntroScreenShown(Activity activity)
	{
		 SharedPreferences userPrefs = activity.getSharedPreferences("packetdata", Context.MODE_PRIVATE);
		return userPrefs.getBoolean("INTRO_SHOWN", false);
		
	}		

}
