/*
 * Shifts a timestamp string by the offset between the device clock and a server time. Both input
 * strings use the pattern "MM/dd/yyyy hh:mm:ss a" and are parsed as UTC. getCorrectedTimeOld
 * splits the offset into days, hours, minutes and seconds and adds each one to a Calendar.
 * getCorrectedTimeTrail applies the offset in milliseconds. Both format the result with the same
 * pattern in the device's default time zone, and both return null when either string fails to
 * parse.
 */
package com.melrelia.android.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {
	
	private static String TAG ="TAG";

	public static String getCorrectedTimeOld(String server,String timeTrail)
	{
		
		Calendar mCalendar = Calendar.getInstance();
		Date currentDate = mCalendar.getTime();
		
		SimpleDateFormat formatterTemp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
		formatterTemp.setTimeZone(TimeZone.getTimeZone("UTC"));	
		
		try {
			  
			// "tos" is the server time; the offset below is the device clock minus this value.
			Date tos = formatterTemp.parse(server);	
			// difference between device and server clock, in milliseconds
			long difference = currentDate.getTime() - tos.getTime();
			
			SimpleDateFormat formatterTemp2 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
			formatterTemp2.setTimeZone(TimeZone.getTimeZone("UTC"));	
			
			Date toc = formatterTemp2.parse(timeTrail);
			Calendar correctedTime = Calendar.getInstance();
			correctedTime.setTime(toc);
			
			// 1000*60*60*24 is 86,400,000, which fits in an int, so these int products do not
			// overflow before they are widened to long.
			long milliSecondsInADay = 1000*60*60*24;
			long milliSecondsInAnHour = 1000*60*60;
			long milliSecondsInAMinute = 1000*60;
			long milliSecondsInASecond = 1000;
			
			// Example: a difference of 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second. A
			// negative difference (device behind the server) truncates toward zero, so every part
			// is zero or negative and gets subtracted. Milliseconds below one second are dropped.
			long elapsedDays = difference / milliSecondsInADay;
			difference = difference % milliSecondsInADay;
 
			long elapsedHours = difference / milliSecondsInAnHour;
			difference = difference % milliSecondsInAnHour;
	 
			long elapsedMinutes = difference / milliSecondsInAMinute;
		    difference = difference % milliSecondsInAMinute;
	 
		    long elapsedSeconds = difference / milliSecondsInASecond;
		    
		    if(elapsedDays != 0)
		    	correctedTime.add(Calendar.DATE, (int)elapsedDays);
		    
		    if(elapsedHours != 0)
		    	correctedTime.add(Calendar.HOUR, (int)elapsedHours);
		    
		    if(elapsedMinutes != 0)
		    	correctedTime.add(Calendar.MINUTE, (int)elapsedMinutes);
		    
		    if(elapsedSeconds != 0)
		        correctedTime.add(Calendar.SECOND, (int)elapsedSeconds);
		    
		    // forSave has no UTC zone set, so the output uses the device zone. A zero offset and a
		    // trail time of 10:00:00 AM UTC prints as 03:30:00 PM on a device at UTC+5:30.
		    SimpleDateFormat forSave = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
			String failedCallPost = forSave.format(correctedTime.getTime());
			
		    return failedCallPost;
			
		} catch (ParseException e) {
			
		   e.printStackTrace();
		}	
		
		return null;
	}

	/**
	 * Unlike getCorrectedTimeOld, this keeps millisecond precision, because the whole offset is
	 * applied in a single setTimeInMillis.
	 */
	public static String getCorrectedTimeTrail(String server,String timeTrail)
	{	
		
		Calendar timeToReturn = null;
		
		Calendar mCalendar = Calendar.getInstance();
		Date currentDate = mCalendar.getTime();
		
		SimpleDateFormat formatterTemp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
		formatterTemp.setTimeZone(TimeZone.getTimeZone("UTC"));	
		
		try {
			  
			Date tos = formatterTemp.parse(server);	
			
			Log.d(TAG,"tos "+tos);
			
			timeToReturn = Calendar.getInstance();
			
			SimpleDateFormat formatterTemp2 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
			
			Log.d(TAG,"top "+currentDate);
			
			Date toc;
			
			// Both branches give toc + (device time - server time). For example, a server 2000 ms
			// ahead yields toc - 2000; a server 2000 ms behind yields toc + 2000.
			if(tos.after(currentDate))
			{
				long difference = (tos.getTime() - currentDate.getTime());
				formatterTemp2.setTimeZone(TimeZone.getTimeZone("UTC"));	
				toc = formatterTemp2.parse(timeTrail);
				
				Log.d(TAG,"toc "+toc);

				timeToReturn.setTimeInMillis(toc.getTime() - difference);
				
			}
			else
			{
				long difference = (currentDate.getTime() - tos.getTime());
				formatterTemp2.setTimeZone(TimeZone.getTimeZone("UTC"));	
				toc = formatterTemp2.parse(timeTrail);
				
				Log.d(TAG,"toc "+toc);
				
				timeToReturn.setTimeInMillis(toc.getTime() + difference);
				
			}		  
		    
		    
		    // The result is formatted in the device zone while the inputs were parsed as UTC, the
		    // same as in getCorrectedTimeOld.
		    SimpleDateFormat forSave = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
			String failedCallPost = forSave.format(timeToReturn.getTime());
			
		    return failedCallPost;
			
		} catch (ParseException e) {
			
		   e.printStackTrace();
		}	
		
	  return null;
	}		
	
}
