package com.melrelia.android.utils;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This util is used o Display time format and other converting
 */

@SuppressLint("SimpleDateFormat")
public class ShoutTimeUtils
{

    /**
     * This util is used to get the UTC formatted time
     *
     * @return
     */
    public static String getCurrentTimeInDisplayFormat()
    {
        // hh with a gives 12-hour output, so 13:05 prints as 01:05:00 PM and midnight as 12:00:00
        // AM. The AM/PM text follows the default locale.
        SimpleDateFormat timeFormatDisplay=new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        // Formats in UTC, not in the device zone.
        timeFormatDisplay.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateTimeWeb = Calendar.getInstance().getTime();
        return timeFormatDisplay.format(dateTimeWeb);
    }


    /**
     * This Util is used to format the given time in milliseconds
     * as a UTC date and time.
     *
     * @param milliseconds
     * @return
     */
    public static String convertMilliSecondsToDisplayFormat(long milliseconds)
    {
        // Get Reference of current Calendar object
        Calendar calendar = Calendar.getInstance();
        // Now Set time in milliseconds to it
        calendar.setTimeInMillis(milliseconds);
        // Get time in Formatted object
        SimpleDateFormat timeFormatDisplay = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        // The Calendar only carries the instant; this zone decides the printed fields. So 0 prints
        // as 12:00:00 AM.
        timeFormatDisplay.setTimeZone(TimeZone.getTimeZone("UTC"));
        return timeFormatDisplay.format(calendar.getTime());
    }

    /**
     * This util is used to convert a local twelve hour time and date to UTC
     */

    public static String fromTwelvehourFormatToUtc (String datetime) throws Exception
    {
        // No zone is set, so the input is read as device-local time. In a UTC+05:30 zone 10:00:00
        // AM becomes 04:30:00 AM, and the date can move back a day.
        SimpleDateFormat timeFormatDb = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        // Parsing is lenient by default. ParseException is thrown only when the start does not
        // match, and trailing text is ignored.
        Date dateTimeWeb = timeFormatDb.parse(datetime);
        SimpleDateFormat timeFormatForWeb = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        timeFormatForWeb.setTimeZone(TimeZone.getTimeZone("UTC"));
        return timeFormatForWeb.format(dateTimeWeb);
    }


    /**
     * This util is used to get the current local time in the updated-at format
     */
    public static String getCurrentTimeInDisplayFormatForUpdatedAt() {
        // Uses a 24-hour, year-first layout. getTimeSinceFromUpdateAt parses this same pattern.
        SimpleDateFormat timeFormatDisplay = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        timeFormatDisplay.setTimeZone(TimeZone.getDefault());
        Date dateTimeWeb = Calendar.getInstance().getTime();
        return timeFormatDisplay.format(dateTimeWeb);
    }

    /**
     * This Util is used to conver UTC format time and date
     * to Local user selected Time zone time and Date
     *
     * @param datetime
     * @return
     * @throws Exception
     */
    public static String fromUtcToLocalTweleveHourToDb(String datetime) throws Exception
    {
        SimpleDateFormat timeFormatWeb = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        timeFormatWeb.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The input is read as UTC and printed in the device zone, the reverse of
        // fromTwelvehourFormatToUtc.
        Date dateTimeWeb = timeFormatWeb.parse(datetime);
        SimpleDateFormat timeFormatDisplay = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        return timeFormatDisplay.format(dateTimeWeb);
    }

    /**
     * This Util is used to reformat a local time and date
     * for display, without any time zone conversion
     *
     * @param datetime
     * @return
     * @throws Exception
     */
    public static String fromUtcToLocalTweleveHourNoUtc(String datetime) throws Exception
    {
        // Both formats use the device zone, so only the layout changes and seconds are dropped.
        SimpleDateFormat timeFormatWeb = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        Date dateTimeWeb = timeFormatWeb.parse(datetime);
        SimpleDateFormat timeFormatDisplay = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
        return timeFormatDisplay.format(dateTimeWeb);
    }

    /**
     * This Util is used to conver UTC format time and date
     * to Local user selected Time zone time and Date
     *
     * @param datetime
     * @return
     * @throws Exception
     */
    public static String fromUtcToLocalTweleveHourBackUpToDb(String datetime) throws Exception
    {

        // The input must carry milliseconds, as in 10:00:00.250 AM. Strings without them throw
        // ParseException.
        SimpleDateFormat timeFormatWeb = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a");
        timeFormatWeb.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateTimeWeb = timeFormatWeb.parse(datetime);

        SimpleDateFormat timeFormatDisplay = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        return timeFormatDisplay.format(dateTimeWeb);
    }


    /**
     * This Util is used to convert String to Date
     * @param date
     * @return
     * @throws Exception
     */
    public static Date toDateFromString(String date) throws Exception {
        SimpleDateFormat timeFormatWeb = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        // Read in the device zone.
        return timeFormatWeb.parse(date);
    }

    /**
     * This Util is used to conver UTC format time and date
     * to Local user selected Time zone time and Date
     *
     * @param datetime
     * @return
     * @throws Exception
     */
    public static String fromUtcToLocalTweleveHourBackUp(String datetime) throws Exception
    {
        SimpleDateFormat timeFormatWeb = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a");
        timeFormatWeb.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateTimeWeb = timeFormatWeb.parse(datetime);
        // The output drops seconds and milliseconds.
        SimpleDateFormat timeFormatDisplay = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        return timeFormatDisplay.format(dateTimeWeb);
    }

    /**
     * This util used to get the time lpsed from the date and time
     *
     * @param time
     * @return
     * @throws Exception
     */
    public static String getTimeSinceFrom(String time) throws Exception {
        SimpleDateFormat callTimeFormatForSave = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        java.util.Date date = callTimeFormatForSave.parse(time);
        // The result is relative to now, such as "5 minutes ago". The input is read in the device
        // zone.
        return (String) DateUtils.getRelativeTimeSpanString(date.getTime());
    }

    /**
     * This util used to get the time lpsed from the date and time
     *
     * @param time
     * @return
     * @throws Exception
     */
    public static String getTimeSinceFromUpdateAt(String time) throws Exception
    {
        SimpleDateFormat callTimeFormatForSave = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        java.util.Date date = callTimeFormatForSave.parse(time);
        return (String) DateUtils.getRelativeTimeSpanString(date.getTime());
    }

}
