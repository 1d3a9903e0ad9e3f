/*
 * Computes the calendar difference between two STimestamp day numbers as whole years, months and
 * days, with isBefore showing whether the first date comes after the second. Each day number is
 * turned into an STime through STimestamp.getDepTime, the two sets of fields are subtracted, and
 * negative parts borrow from the next larger unit. Only the date fields are filled in; the
 * time-of-day fields are never set here.
 */
package com.velsadex.slib.calendar;

import android.util.Log;

public class STimeDiff {
    private static final String TAG = "STimeDiff";
    private static final boolean DEBUG = false;

    public STimeDiff() {
    }

    public boolean isBefore;
    public int years;
    public int months;
    public int days;
    public int hours;
    public int minutes;
    public int seconds;
    public int ms;

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    /**
     * Returns null when either day number tests as null or the borrowed result falls out of range.
     * includeFromDay counts the start day itself, so equal dates give 1 day instead of 0.
     */
    public static STimeDiff calc(int from, int to, boolean includeFromDay) {
        if (STimestamp.isDepNull(from) || STimestamp.isDepNull(to)) {
            return null;
        }
        STimeDiff myDiff =  new STimeDiff();
        if (from == to) {
            if (includeFromDay) {
                myDiff.days = 1;
            }
            return myDiff;
        }

        // The dates are ordered so the subtraction always runs forward in time; isBefore records
        // that they were swapped.
        if (from > to) {
            myDiff.isBefore = true;
            int tmp = from;
            from = to;
            to = tmp;
        } else {
            myDiff.isBefore = false;
        }
        if (includeFromDay) {
            // Moving the start back one day makes the start day count, so the 1st to the 3rd gives
            // 3 days instead of 2.
            from--;
        }

        STime stFrom = STimestamp.getDepTime(from);
        STime stTo = STimestamp.getDepTime(to);

        myDiff.days = stTo.day - stFrom.day;
        myDiff.months = stTo.month - stFrom.month;
        myDiff.years = stTo.year - stFrom.year;

        int max = 0;
        // Borrows the length of from's month, e.g. Jan 31 to Mar 1 gives 2 months and -30 days,
        // which becomes 1 month and 1 day.
        if (myDiff.days < 0) {
            max = STime.DAYS_IN_MONTH[stFrom.month - 1];
            if (stFrom.month == 2 && STimestamp.isLeapYear(stFrom.year)) {
                max++;
            }
            myDiff.days = max + myDiff.days;
            myDiff.months--;
        }

        // A negative month count borrows one year: November to February gives -9, which becomes 3
        // months with one year less.
        if (myDiff.months < 0) {
            myDiff.months = 12 + myDiff.months;
            myDiff.years--;
        }

        // Final range check on the borrowed fields; max is greater than 0 only when days needed a
        // borrow, and the days must not exceed that borrowed month's length.
        if (myDiff.years < 0 || myDiff.months < 0 || myDiff.months >= 12 ||
                myDiff.days < 0 || myDiff.days > 31 || (max > 0 && myDiff.days > max)) {
            log("[diff] error result: " + myDiff.years + ", " + myDiff.months + ", " + myDiff.days);
            return null;
        }
        return myDiff;
    }
}
