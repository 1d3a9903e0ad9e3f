/*
 * Converts between three time units used across the library: epoch seconds held in an int, a day
 * count named depoch that numbers calendar dates from 1970-01-01 in GMT, and a clock value in
 * minutes since midnight. Local conversions go through Calendar in the default time zone, while
 * depoch arithmetic is done in GMT so whole days divide evenly by DAY_SECOND. getDepoch and
 * getDayBeginEpoch map between the two, and several other methods chain them. Weekday sets are
 * 7-bit masks with bit 0 for Sunday. Clock strings follow a cached 24-hour preference that load
 * fills from a Context; until then it stays true.
 */
package com.velsadex.slib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.velsadex.slib.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SDateTime {
    private static final String TAG = "SDateTime";
    private static final boolean DEBUG = false;

    // Sunday(0) to Saturday(6) 1 bytes in int
    public static final int ALL_WEEKDAYS = 0x7f;

    public static final int DAY_SECOND = 86400;
    public static final int CLOCK_VALUE_MAX = 24 * 60;
    private static final int MID_DAY_CLOCK = 12 * 60;

    /**
     * Does nothing while DEBUG is false, so every call here is silent.
     */
    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * Returns the current local time as 14 digits, e.g. 20240105093000 for 9:30:00 on 5 January
     * 2024, which is the shape isTimestampSuffix accepts.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimestampSuffix() {
        SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getInstance();
        format.applyPattern("yyyyMMddHHmmss");
        return format.format(new Date());
    }

    /**
     * Accepts a string only if it is exactly 14 characters and, once split into yyyy-MM-dd
     * HH:mm:ss, parses as a date. Null or other lengths return false before any substring call.
     * Example: 20240105093000 becomes 2024-01-05 09:30:00. The parser is lenient by default, so
     * out-of-range fields such as month 13 roll over instead of failing.
     */
    public static boolean isTimestampSuffix(String str) {
        if (str == null)
            return false;
        if (str.length() != 14)
            return false;

        String yyyymmdd = str.substring(0, 4) + "-" +
                str.substring(4, 6) + "-" +
                str.substring(6, 8);
        String hhmmss = str.substring(8, 10) + ":" +
                str.substring(10, 12) + ":" +
                str.substring(12, 14);

        String datetime = yyyymmdd + " " + hhmmss;
        try {
            // Only checks that the rebuilt string parses as yyyy-MM-dd HH:mm:ss under the default
            // locale. The result of the parse is ignored.
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(datetime);
            return true;
        } catch (ParseException ex) {
            return false;
        }
    }

    public static long ms() {
        return System.currentTimeMillis();
    }

    public static int getEpochTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Parses a yyyy-MM-dd string, e.g. 2024-01-05, in the default time zone and returns its local
     * midnight in epoch seconds. Null, empty or unparseable input returns 0.
     */
    public static int getEpoch(String yyyymmdd) {
        if (yyyymmdd == null || yyyymmdd.isEmpty())
            return 0;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(yyyymmdd));
            return (int) (calendar.getTimeInMillis() / 1000);
        } catch (ParseException e) {
            log("ParseException: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Splits a depoch into {year, month, day} read in GMT, with the month made 1-based; e.g. 19723
     * gives {2024, 1, 1}. Reading in GMT keeps the local offset from moving the date.
     */
    public static int[] getYmdNums(int depoch) {
        int[] nums = new int[3];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        // The long cast keeps depoch * 86400 * 1000 from overflowing int.
        calendar.setTimeInMillis(((long) depoch) * DAY_SECOND * 1000);
        nums[0] = calendar.get(Calendar.YEAR);
        nums[1] = 1 + calendar.get(Calendar.MONTH);
        nums[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return nums;
    }

    /**
     * Builds a depoch from a local date. m goes straight to Calendar.set, so it is zero-based (0
     * is January), unlike the month getYmdNums returns. The time of day stays at the current time,
     * and getDepoch(int) discards it.
     */
    public static int getDepoch(int y, int m, int d) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(y, m, d);
            int epoch = (int) (calendar.getTimeInMillis() / 1000);
            return getDepoch(epoch);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns the depoch of the local calendar date containing epoch, with 0 meaning now. The
     * local year, month and day are copied onto a GMT calendar so the count of whole days since
     * 1970-01-01 GMT does not depend on the zone offset. The time of day is lost in the integer
     * division. Example: any instant on local 2024-01-01 gives 19723.
     */
    public static int getDepoch(int epoch) {
        if (epoch == 0)
            epoch = (int) (System.currentTimeMillis() / 1000);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) epoch) * 1000);
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DAY_OF_MONTH, d);
        int depoch = (int) (calendar.getTimeInMillis() / 1000 / DAY_SECOND);
        log("depoch " + depoch);
        return depoch;
    }

    /**
     * Returns epoch seconds of local midnight on 1 January of the year holding epoch (0 means
     * now). Milliseconds are left as they were but vanish in the division by 1000.
     */
    public static int getYearBegin(int epoch) {
        if (epoch == 0)
            epoch = (int) (System.currentTimeMillis() / 1000);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) epoch) * 1000);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        epoch = (int) (calendar.getTimeInMillis() / 1000);
        log("getYearBegin: " + epoch);
        return epoch;
    }

    /**
     * Returns the last second of the year holding epoch: midnight of the next 1 January minus one.
     */
    public static int getYearEnd(int epoch) {
        if (epoch == 0)
            epoch = (int) (System.currentTimeMillis() / 1000);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) epoch) * 1000);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        epoch = (int) (calendar.getTimeInMillis() / 1000) - 1;
        log("getYearEnd: " + epoch);
        return epoch;
    }

    /**
     * Local midnight on the first day of the month holding epoch, in epoch seconds; 0 means now.
     */
    public static int getMonthBegin(int epoch) {
        if (epoch == 0)
            epoch = (int) (System.currentTimeMillis() / 1000);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) epoch) * 1000);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        epoch = (int) (calendar.getTimeInMillis() / 1000);
        log("getMonthBegin: " + epoch);

        return epoch;
    }

    /**
     * Last second of the month holding epoch. Moving to day 1 before adding a month matters.
     * Adding a month to 31 January 2024 directly would clamp to 29 February, and the result would
     * land on 28 February instead of 31 January.
     */
    public static int getMonthEnd(int epoch) {
        if (epoch == 0)
            epoch = (int) (System.currentTimeMillis() / 1000);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) epoch) * 1000);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        epoch = (int) (calendar.getTimeInMillis() / 1000) - 1;
        log("getMonthEnd: " + epoch);

        return epoch;
    }

    /**
     * Counts the days in the local month holding epoch as the depoch of its last day minus that of
     * its first, plus one; e.g. February 2024 gives 29. Both ends are built in GMT from the local
     * year and month, so the difference is in whole days.
     */
    public static int getMonthDayMax(int epoch) {
        if (epoch == 0)
            epoch = (int) (System.currentTimeMillis() / 1000);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) epoch) * 1000);
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);

        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        int depochBegin = (int) (calendar.getTimeInMillis() / 1000 / DAY_SECOND);
        log("getMonthBegin: " + depochBegin);

        // The first block changed the calendar's zone and fields, so the local year and month are
        // read again from epoch before the month end is built.
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(((long) epoch) * 1000);
        y = calendar.get(Calendar.YEAR);
        m = calendar.get(Calendar.MONTH);

        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // From the first of the month, one month ahead and one day back lands on the month's last
        // day, whatever its length.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int depochEnd = (int) (calendar.getTimeInMillis() / 1000 / DAY_SECOND);
        log("getMonthEnd: " + depochEnd);

        return (depochEnd - depochBegin + 1);
    }

    /**
     * The argument is passed to getDayBeginEpoch, so it is read as a depoch, and a depoch comes
     * back. Calendar.add clamps to the last valid day, so 31 January moves to the end of February.
     */
    public static int getSameDayOfNextMonth(int epoch) {
        epoch = getDayBeginEpoch(epoch);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) epoch) * 1000);
        calendar.add(Calendar.MONTH, 1);
        epoch = getDepoch((int) (calendar.getTimeInMillis() / 1000));
        log("getSameDayOfNextMonth: " + epoch);
        return epoch;
    }

    /**
     * Works like getSameDayOfNextMonth but adds a year; 29 February moves to 28 February.
     */
    public static int getSameDayOfNextYear(int epoch) {
        epoch = getDayBeginEpoch(epoch);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) epoch) * 1000);
        calendar.add(Calendar.YEAR, 1);
        epoch = getDepoch((int) (calendar.getTimeInMillis() / 1000));
        log("getSameDayOfNextYear: " + epoch);
        return epoch;
    }

    /**
     * Zero-based day within its month: the depoch minus the depoch of that month's first day, so 5
     * March gives 4.
     */
    public static int getDayOfMonth(int depoch) {
        return depoch - getDepoch(getMonthBegin(getDayBeginEpoch(depoch)));
    }

    /**
     * Zero-based day within its year; 1 January gives 0 and 1 February gives 31.
     */
    public static int getDayOfYear(int depoch) {
        return depoch - getDepoch(getYearBegin(getDayBeginEpoch(depoch)));
    }

    /**
     * Returns false when the two days count as the same day of month: equal offsets from their
     * months' first days, or both the last day of their months. Examples: 15 January and 15
     * February give false, and so do 31 January and 29 February 2024. 30 January and 29 February
     * 2024 give true.
     */
    public static boolean notSameDayOfMonth(int depoch1, int depoch2) {
        int start = getDepoch(getMonthBegin(getDayBeginEpoch(depoch1)));
        int end = getDepoch(getMonthEnd(getDayBeginEpoch(depoch1)));
        int start2 = getDepoch(getMonthBegin(getDayBeginEpoch(depoch2)));
        int end2 = getDepoch(getMonthEnd(getDayBeginEpoch(depoch2)));
        return !(depoch1 - start == depoch2 - start2 || (depoch1 == end && depoch2 == end2));
    }

    /**
     * Formats epoch seconds with pattern in the default locale and zone; a null pattern falls back
     * to yyyy-MM-dd. Multiplying by 1000L makes the product a long, avoiding int overflow. An
     * exception thrown while formatting leaves the empty string.
     */
    public static String getDateStringWithPattern(int epoch, String pattern) {
        if (pattern == null)
            pattern = "yyyy-MM-dd";

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
        sdf.applyPattern(pattern);
        String dateStr = "";
        try {
            dateStr = sdf.format(epoch * 1000L);
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
        }
        return dateStr;
    }

    /**
     * Returns epoch seconds of local midnight for a depoch; zero or negative means today, so
     * depoch 0 itself cannot be requested. The date is read in GMT, then rebuilt on a fresh local
     * calendar; e.g. 19723 becomes local midnight of 1 January 2024. Most depoch helpers call this
     * to get back to local time.
     */
    public static int getDayBeginEpoch(int depoch) {
        if (depoch <= 0)
            depoch = getDepoch(0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.setTimeInMillis(((long) depoch) * DAY_SECOND * 1000);
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        // A fresh calendar starts at the current instant. The fields set here replace its date and
        // time, and its leftover milliseconds drop out in the division.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DAY_OF_MONTH, d);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * Weekday of a depoch, 0 Sunday to 6 Saturday, for non-negative input. Depoch 0 was a
     * Thursday, hence the offset 4; e.g. 19723 gives (19723 + 4) % 7 = 1, a Monday.
     */
    public static int getDepochWeekday(int depoch) {
        return (depoch + DEPOCH_FIRST_WEEKDAY) % 7;
    }

    private static final int DEPOCH_FIRST_WEEKDAY = 4;  // 1970 first day is Thursday
    /**
     * Depoch of the Sunday that starts the week holding depoch. Adding 4 aligns Sundays with
     * multiples of 7; rounding down to one and subtracting 4 gives that Sunday. Example: 19723
     * gives 19727 / 7 * 7 = 19726, then 19722, which is Sunday 31 December 2023.
     */
    public static int getWeekBeginDepoch(int depoch) {
        int endWeekDay = (depoch + DEPOCH_FIRST_WEEKDAY) / 7 * 7;
        if (endWeekDay - DEPOCH_FIRST_WEEKDAY <= depoch)
            return (endWeekDay - DEPOCH_FIRST_WEEKDAY);
        else
            return (endWeekDay - DEPOCH_FIRST_WEEKDAY - 7);
    }

    /**
     * Tests whether bit dayOfWeek is set in the mask after trimming it to 7 bits; out-of-range
     * days give false. Example: wdays 0x41 holds Sunday and Saturday, so dayOfWeek 6 gives true
     * and 1 gives false.
     */
    public static boolean chkWeekdayVal(int wdays, int dayOfWeek) {
        // dayOfWeek: 0(Sunday) to 6(Saturday)
        wdays &= ALL_WEEKDAYS;
        if (dayOfWeek < 0 || dayOfWeek > 6)
            return false;

        dayOfWeek = (1 << dayOfWeek);
        return ((wdays & dayOfWeek) != 0);
    }

    /**
     * Flips one weekday bit in the trimmed mask; an out-of-range day returns the trimmed mask
     * untouched. Example: 0x04 (Tuesday only) toggled at 2 would become 0, so 0x04 comes back.
     */
    public static int toggleWeekdayVal(int wdays, int dayOfWeek) {
        // dayOfWeek: 0(Sunday) to 6(Saturday)
        wdays &= ALL_WEEKDAYS;
        if (dayOfWeek < 0 || dayOfWeek > 6)
            return wdays;

        int wval = (1 << dayOfWeek);
        int newDays;
        if ((wdays & wval) == 0)
            newDays = wdays | wval;
        else
            newDays = wdays & ~wval;
        // never clear the last remaining weekday
        return (newDays == 0)? wdays: newDays;
    }

    /**
     * Sets (mode true) or clears (mode false) one weekday bit, with the same trimming, range check
     * and rule on an empty result as toggleWeekdayVal.
     */
    public static int setWeekdayVal(int wdays, int dayOfWeek, boolean mode) {
        wdays &= ALL_WEEKDAYS;
        if (dayOfWeek < 0 || dayOfWeek > 6)
            return wdays;
        int wval = (1 << dayOfWeek);
        int newDays;
        if (mode)
            newDays = wdays | wval;
        else
            newDays = wdays & ~wval;
        // never clear the last remaining weekday
        return (newDays == 0)? wdays: newDays;
    }

    /**
     * Maps 0 (Sunday) to 6 (Saturday) to the library's weekday name strings; any other value gives
     * 0, which Android never assigns to a resource.
     */
    public static int getWeekdayNameResId(int dayOfWeek) {
        switch (dayOfWeek) {
            case 0:
                return R.string.slib_ww0;
            case 1:
                return R.string.slib_ww1;
            case 2:
                return R.string.slib_ww2;
            case 3:
                return R.string.slib_ww3;
            case 4:
                return R.string.slib_ww4;
            case 5:
                return R.string.slib_ww5;
            case 6:
                return R.string.slib_ww6;
            default:
                return 0;
        }
    }

    public static int getWeekdayNameResId(Calendar calendar) {
        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), not the 0 to 6 range of the int
        // overload, so it is shifted down by one.
        return getWeekdayNameResId(calendar.get(Calendar.DAY_OF_WEEK) - 1);
    }

    /**
     * The value goes to the (int, boolean) overload, so it is read as a depoch, not as epoch
     * seconds, and comes out as zero-padded yyyy-MM-dd.
     */
    public static String getDateString(int epoch) {
        return getDateString(epoch, true);
    }

    /**
     * Unlike the one-argument form, this passes epoch seconds straight to the formatting overload.
     */
    public static String getDateString(int epoch, String delimitChar) {
        return getDateString(epoch, delimitChar, true);
    }

    /**
     * formatted chooses zero-padded month and day. With a slash, 5 January 2024 gives 2024/01/05,
     * or 2024/1/5 when formatted is false.
     */
    public static String getDateString(int epoch, String delimitChar, boolean formatted) {
        if (delimitChar == null)
            delimitChar = "-";
        String format;
        if (formatted)
            format = "yyyy" + delimitChar + "MM" + delimitChar + "dd";
        else
            format = "yyyy" + delimitChar + "M" + delimitChar + "d";
        return getDateStringWithPattern(epoch, format);
    }

    public static String getDateString(int depoch, boolean formatted) {
        // The depoch is turned into local midnight before formatting.
        return getDateString(getDayBeginEpoch(depoch), null, formatted);
    }

    /**
     * Formats a depoch at its local midnight; a null pattern means yyyy-MM-dd.
     */
    public static String getDepochString(int depoch, String pattern) {
        return getDateStringWithPattern(getDayBeginEpoch(depoch), pattern);
    }

    /**
     * Renders minutes since midnight as H:mm with no hour padding and no wrap at 24 hours; 545
     * gives 9:05.
     */
    public static String getTimeString(int clock) {
        int hour = clock / 60;
        int min = clock % 60;
        String str = String.valueOf(hour);
        str += ":";
        if (min < 10)
            str += "0";
        str += min;
        return str;
    }
    //---------------------------------------------------------------------------------------------
    private static boolean sIs24HourFormat = true;
    /**
     * Caches the system 24-hour setting for the getClockString overloads called without a Context.
     * Until this runs, they assume 24-hour time.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static void load(Context context) {
        sIs24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
    }

    public static boolean is24HourFormat() {
        return sIs24HourFormat;
    }

    /**
     * Local minutes since midnight for epoch seconds, 0 to 1439; 14:30 gives 870.
     */
    public static int getClock(int epoch) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((long) epoch) * 1000);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        log("------------>>> hour: " + h);
        log("------------>>> min: " + m);
        return (h * 60 + m);
    }

    /**
     * Passes a null Context, so the setting cached by load decides the format.
     */
    public static String getClockString(int clock) {
        return getClockString(null, clock, true);
    }

    public static String getClockString(Context context, int clock) {
        return getClockString(context, clock, true);
    }

    /**
     * Formats a clock value in minutes since midnight; negative values give an empty string. A
     * null Context uses the cached setting; otherwise the setting is read from that Context. In
     * 24-hour mode 545 gives 09:05. In 12-hour mode the hour is taken modulo 12 and 0 is shown as
     * 12, so 0 gives 12:00 AM and 780 gives 1:00 PM. show_pm_am false drops the suffix.
     */
    public static String getClockString(Context context, int clock, boolean show_pm_am) {
        String str = "";
        if (clock >= 0) {
            boolean b24Hour = (context == null)? is24HourFormat(): android.text.format.DateFormat.is24HourFormat(context);

            int hour, min;
            String strFormat, strSuffix = "";
            boolean beforeMidDay = clock < MID_DAY_CLOCK;
            // Values of a day or more wrap into 0 to 1439 before hour and minute are taken.
            clock %= CLOCK_VALUE_MAX;
            if (b24Hour) {
                hour = clock / 60;
                strFormat = "%02d:%02d";
            } else {
                hour = clock / 60 % 12;
                if (hour == 0)
                    hour = 12;

                if (show_pm_am)
                    strSuffix = beforeMidDay? " AM" : " PM";
                strFormat = "%d:%02d";
            }
            min = clock % 60;
            str = String.format(Locale.getDefault(), strFormat, hour, min);
            str += strSuffix;
        }
        return str;
    }
}
