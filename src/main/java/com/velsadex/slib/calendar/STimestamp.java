/*
 * Converts between epoch seconds, day numbers counted from the epoch's first day (depochs),
 * calendar fields held in STime, and display text. Local conversions read the default zone's
 * current offset in minutes on every call, so getDayBeginEpoch maps a depoch to local midnight and
 * getDepoch(long) maps back. Null is marked by sentinels: epochs at or below NULL_EPOCH and
 * depochs at or below DEPOCH_NULL, which several methods replace with now or today and which date
 * arithmetic returns on failure. Text comes from a pattern formatter that groups repeated letters
 * and renders digits and names through SText and SRes in the app language. Weekday sets are 7-bit
 * masks, bit n for weekday n.
 */
package com.velsadex.slib.calendar;

import com.velsadex.slib.core.SRes;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SText;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Provide time format management.
 * 提供时间及日期的格式管理.<br>
 */
public class STimestamp {
    private static final String TAG = "STimestamp";
    private static final boolean DEBUG = false;

    public static final int DEPOCH_1900_1_1 = -25567;   //day epoch from 1970-1-1
    public static final int DEPOCH_2000_1_1 = 10957;    //day epoch from 1970-1-1
    public static final int DEPOCH_MAX = 2932896;
    public static final int DEPOCH_MIN = -4371222;

    public static final int DEPOCH_MAX_WEEKDAY = 5;
    public static final int DEPOCH_MIN_WEEKDAY = 2;

    /**
     * Sentinel epoch; any value at or below it, not only equal to it, counts as null.
     */
    public static final long NULL_EPOCH = 0xFFFF000000000000L;
    public static final long NULL_TIMESTAMP = NULL_EPOCH;
    /**
     * Null day number; isDepNull treats anything at or below it as null, and day arithmetic
     * returns it on failure.
     */
    private static final int DEPOCH_NULL = -16777216;
    private static final int MID_DAY_CLOCK = 12 * 60;
    /**
     * Minutes per day; clocks are minute-of-day values in [0, CLOCK_MAX).
     */
    private static final int CLOCK_MAX = 24 * 60;

    public static final int DAY_SECOND = 86400;
    /**
     * Weekday number given to depoch 0; weekday arithmetic adds this offset.
     */
    private static final int WEEKDAY_1970_01_01 = 4;
    /**
     * Seven low bits, one per weekday; higher bits of a flag are ignored and dropped by the
     * setters.
     */
    private static final int WEEKDAY_FLAG_MASK = 0x7F;

    public static final int YEAR_MAX = 9999;
    public static final int YEAR_MIN = -9999;

    /**
     * One run of identical pattern characters: the character and how many times it repeats.
     */
    public static class DatePat {
        char letter = 0;
        int count = 0;

        private DatePat() {
        }
    }

    private static void log(String message) {
    }

    public static boolean validClock(int clock) {
        return (clock >= 0) && (clock < CLOCK_MAX);
    }

    /**
     * Example: clock 10 plus -30 gives (-20 % 1440 + 1440) % 1440 = 1420, that is 23:40.
     */
    public static int addClockMinutes(int clock, int min) {
        // Negative sums wrap to the previous day's clock, since CLOCK_MAX is added back after the remainder.
        return ((clock + min) % CLOCK_MAX + CLOCK_MAX) % CLOCK_MAX;
    }

    // clock minutes of the day from epoch, in local time zone
    public static int getClock(long epoch) {
        // A null epoch means now.
        if (epoch <= NULL_TIMESTAMP) epoch = getCurEpoch();
        // The local offset is added before the modulo; e.g. epoch 3600 at offset 480 gives (3600 +
        // 28800) % 86400 / 60 = 540, that is 09:00.
        return (int) (((epoch + getTimeZone() * 60L) % DAY_SECOND) / 60);
    }

    public static String getClockString(int clock) {
        return getClockString(clock, true);
    }

    /**
     * In 24-hour mode the hour is padded to two digits; in 12-hour mode it runs 1 to 12 unpadded
     * and " AM" or " PM" is added only when format is set. Example: clock 750 gives "12:30" or
     * "12:30 PM", clock 30 gives "00:30" or "12:30 AM".
     */
    public static String getClockString(int clock, boolean format) {
        // Negative clocks give empty text; larger values are reduced modulo CLOCK_MAX for the
        // hour.
        if (clock < 0) return "";

        int hour, minSep;
        String clockFormatText = "";
        String lang = SAppInfo.getLang();
        if (SRes.getInstance().is24HourFormat()) {
            hour = (clock % CLOCK_MAX) / 60;
            minSep = 2;
        } else {
            hour = ((clock % CLOCK_MAX) / 60) % 12;
            if (hour == 0) hour = 12;
            minSep = 1;
            if (format) {
                if (clock < MID_DAY_CLOCK)
                    clockFormatText = " AM";
                else
                    clockFormatText = " PM";
            }
        }
        return getPatStr(hour, minSep, lang) + ":" + // HH:
                getPatStr(clock % 60, 2, lang) + // mm
                clockFormatText; //AM/PM
    }

    /**
     * One or two E letters give the short weekday name, three or more the long one.
     */
    private static String getWeekStr(long epoch, int count) {
        int weekday = getWeekday(epoch);
        return getWeekdayName(weekday, count < 3);
    }

    /**
     * Get time object from epoch with time zone
     * 返回时间对象, 参数为时间戳及时区
     *
     * @param epoch    time stamp
     * @param timeZone time zone in minutes
     * @return STime object.
     */
    public static STime getTime(long epoch, int timeZone) {
        // Epoch is in seconds while STime.gen takes milliseconds, hence the factor 1000.
        return STime.gen(epoch * 1000, timeZone);
    }

    public static String getCurTime() {
        // ISO text for now at the local offset.
        return makeIsoStr(getCurEpoch(), getTimeZone());
    }

    public static long getCurEpoch() {
        return System.currentTimeMillis() / 1000;
    }

    public static boolean validWeekday(int weekday) {
        return (weekday >= 0) && (weekday < 7);
    }

    /**
     * Formats a minute offset as a sign plus HH:MM, "Z" for zero and empty when STime rejects it;
     * e.g. -330 gives "-05:30".
     */
    public static String timeZoneString(int timeZone) {
        if (timeZone == 0) return "Z";
        if (STime.invalidTimeZone(timeZone)) return "";
        String sign;
        if (timeZone > 0)
            sign = "+";
        else {
            sign = "-";
            timeZone = 0 - timeZone;
        }
        int hour = timeZone / 60;
        int min = timeZone % 60;
        return sign + ((hour < 10) ? "0" + hour : "" + hour) +
                ":" + ((min < 10) ? "0" + min : "" + min);
    }

    /**
     * Offset in minutes to add to UTC, as TimeZone.getOffset returns milliseconds.
     */
    public static int getTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone == null) return 0;

        // The offset is taken at the current time, so daylight saving in effect now is applied.
        return timeZone.getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * "T" is no field letter, so the formatter copies it through like "-" and ":", then the zone
     * suffix is appended.
     */
    private static String makeIsoStr(long stamp, int timeZone) {
        return (getDateStringWithPattern(stamp, timeZone, "yyyy-MM-ddTHH:mm:ss") +
                timeZoneString(timeZone));
    }

    // return current day epoch, based on 1970-1-1
    public static int getDepoch() {
        // NULL_TIMESTAMP makes getDepoch(long) use the current time.
        return (getDepoch(NULL_TIMESTAMP));
    }

    /**
     * Writes val with at least minSep digits (up to four), padding with zeros; only its last four
     * digits are kept. Each digit comes from SText.getDigit in the given language. Examples: 7
     * with minSep 2 gives "07", 123 with minSep 4 gives "0123", -5 with minSep 2 gives "-05".
     */
    private static String getPatStr(int val, int minSep, String lang) {
        StringBuilder sb = new StringBuilder();
        if (val < 0) {
            sb.append('-');
            val = 0 - val;
        }
        int v = val % 10000;
        if (val >= 1000 || minSep >= 4) sb.append(SText.getDigit(v / 1000, lang));
        v = v % 1000;
        if (val >= 100 || minSep >= 3) sb.append(SText.getDigit(v / 100, lang));
        v = v % 100;
        if (val >= 10 || minSep >= 2) sb.append(SText.getDigit(v / 10, lang));
        v = v % 10;
        sb.append(SText.getDigit(v, lang));
        return sb.toString();
    }

    /**
     * True only for a weekday 0 to 6 whose bit is set; e.g. flag 0x05 holds weekdays 0 and 2.
     */
    public static boolean chkWeekdayFlag(int flag, int weekday) {
        return validWeekday(weekday) && (((flag & WEEKDAY_FLAG_MASK) & (0x01 << weekday)) != 0);
    }

    /**
     * True when all seven weekday bits are set, whatever the higher bits hold.
     */
    public static boolean isAllWeekdayFlag(int flag) {
        return (flag & WEEKDAY_FLAG_MASK) == WEEKDAY_FLAG_MASK;
    }

    public static boolean isDepNull(int depoch) {
        return depoch <= DEPOCH_NULL;
    }

    public static long NULL() {
        return NULL_EPOCH;
    }

    public static int depNull() {
        return DEPOCH_NULL;
    }

    public static boolean ISNULL(long epoch) {
        return (epoch <= NULL_EPOCH);
    }

    public static long getEpoch(String isoText) {
        STime t = STime.parse(isoText);
        return t.epoch;
    }

    /**
     * The weekday is that of the local day at the current offset.
     */
    public static int getWeekday(long epoch) {
        return getDepochWeekday(getDepoch(epoch));
    }

    public static int getDepochWeekday(long depoch) {
        // Java's % keeps the dividend's sign, so depochs below -4 give a negative remainder that
        // is moved into 0..6; e.g. depoch -5 gives -1, then 6.
        int weekday = (int) ((depoch + WEEKDAY_1970_01_01) % 7);
        if (weekday < 0) weekday += 7;
        return weekday;
    }

    // extract depoch from epoch with time zone
    public static int getDepoch(long epoch) {
        // Local day number: the epoch shifted by the offset, divided by seconds per day.
        if (epoch <= NULL_TIMESTAMP) epoch = getCurEpoch();
        return (int) ((epoch + getTimeZone() * 60L) / DAY_SECOND);
    }

    // extract depoch from year, month, day.
    // range: [-9999, 9999]
    public static int getDepoch(int year, int month, int day) {
        // Years run from -1 straight to 1 with no year 0; year 0 and out-of-range years or months
        // give the null depoch.
        if ((year == 0) || (year < YEAR_MIN) || (year > YEAR_MAX) || (month < 1) || (month > 12))
            return depNull();
        int days_in_month = STime.DAYS_IN_MONTH[month - 1];

        boolean leap = isLeapYear(year);

        if (month == 2 && leap) days_in_month++;
        // Days beyond the month's length, 29 for a leap February, are rejected.
        if (day < 1 || day > days_in_month) return depNull();

        int diff_year = (year < 0) ? (year - 1999) : (year - 2000); //ensure diff_year + day is accurate

        // Adds 365 days per year from 2000, then leap days per 400-, 100- and 4-year block.
        // Example, year 2005: 10957 + 5*365 = 12782, +1 for 2000's leap day since the remainder 5
        // is positive, then 5 drops to 4 and 4/4 adds 1, giving 12784 before the month and day
        // offsets.
        int count = DEPOCH_2000_1_1 + diff_year * 365;
        count += (diff_year / 400) * STime.LEAP_YEAR_IN_400_YEARS;
        diff_year = diff_year % 400;
        // A positive remainder means the block's first year, which is leap, lies before this year.
        if (diff_year > 0) ++count;
        count += (diff_year / 100) * STime.LEAP_YEAR_IN_100_YEARS;
        diff_year = diff_year % 100;
        // After the decrement, diff/4 counts only leap years before this one: 2004 counts none,
        // 2005 counts 2004; the year's own leap day is added at the month step.
        if (diff_year > 0) {
            --diff_year;
        }
        count += diff_year / 4;

        int days_of_year_till_month = STime.DAYS_OF_YEAR_TILL_MONTH[month - 1];

        // This year's leap day only precedes months after February.
        if ((month > 2) && leap) ++days_of_year_till_month;

        // Day 1 adds nothing, hence day - 1.
        return (count + days_of_year_till_month + day - 1);
    }

    public static int addDepochYearMonDays(int depoch, int year, int month, int day) {
        return addDepochYearMonDays(depoch, year, month, day, false);
    }

    /**
     * last_align is false, so a day past the target month's end carries into the next month.
     */
    public static int addDepochYearMonths(int depoch, int year, int month) {
        return addDepochYearMonDays(depoch, year, month, 0, false);
    }

    //return -1 if not same date of year, the absolute year difference if yes.
    public static int checkSameDateOfYear(int dep1, int dep2) {
        // Both day numbers become local midnights split into fields, a null input meaning today.
        // Depochs with equal month and day three years apart give 3; any other month or day gives
        // -1.
        long epochStart, epochEnd;
        if (dep1 <= DEPOCH_NULL) dep1 = getDepoch();
        if (dep2 <= DEPOCH_NULL) dep2 = getDepoch();
        int timeZone = getTimeZone();
        epochStart = dep1 * (long) DAY_SECOND - timeZone * 60L;
        epochEnd = dep2 * (long) DAY_SECOND - timeZone * 60L;
        STime tStart = getTime(epochStart, timeZone);
        STime tEnd = getTime(epochEnd, timeZone);
        if (tStart.isNull() || tEnd.isNull()) return -1;
        if (tStart.month != tEnd.month || tStart.day != tEnd.day) return -1;
        int ret = tStart.year - tEnd.year;
        if (ret < 0) ret = -ret;
        return ret;
    }

    //return -1 if not same day of month, the absolute month difference if yes.
    public static int checkSameDayOfMonth(int dep1, int dep2, boolean checkPlus) {
        // With checkPlus, differing days still match when each is its month's last day per
        // isMonthEnd, so day 30 of a 30-day month matches day 31 of a 31-day month.
        long epochStart, epochEnd;
        if (dep1 <= DEPOCH_NULL) dep1 = getDepoch();
        if (dep2 <= DEPOCH_NULL) dep2 = getDepoch();
        int timeZone = getTimeZone();
        epochStart = dep1 * (long) DAY_SECOND - timeZone * 60L;
        epochEnd = dep2 * (long) DAY_SECOND - timeZone * 60L;
        STime tStart = getTime(epochStart, timeZone);
        STime tEnd = getTime(epochEnd, timeZone);
        if (tStart.isNull() || tEnd.isNull()) return -1;
        // Year and month fields are both compared, so dates in different years give the total
        // month gap.
        int diff = (tStart.year - tEnd.year) * 12 + tStart.month - tEnd.month;
        if (diff < 0) diff = -diff;
        if (tStart.day != tEnd.day) {
            if (!checkPlus || !tStart.isMonthEnd() || !tEnd.isMonthEnd()) {
                if (DEBUG) log("notSameDayOfMonth check end");
                return -1;
            }
        }
        return diff;
    }

    /**
     * Add y_plus years, mon_plus months and day_plus days to depoch.<br/>
     * y_plus, mon_plus and day_plus can be positive or negative.<br/>
     *
     * @param depoch     day epoch, based on 1970-1-1
     * @param y_plus     years to add
     * @param mon_plus   months to add
     * @param day_plus   days to add
     * @param last_align whether align to last day of month, when day fix is needed.
     * @return new day epoch, or depNull() on failure.
     */
    public static int addDepochYearMonDays(int depoch, int y_plus, int mon_plus, int day_plus, boolean last_align) {
        if (isDepNull(depoch)) return depNull();
        // Days are added first, so the month shift starts from the moved date: month 1 day 31 with
        // day_plus 1 and mon_plus 1 becomes month 2 day 1, then month 3 day 1.
        long epoch = getDayBeginEpoch(depoch + day_plus);
        if (ISNULL(epoch)) return depNull();
        STime t = getTime(epoch);
        if (t.isNull()) return depNull();

        int year, month;
        month = t.month + mon_plus;
        // year holds the change in years, not the year itself, and month carries into it; e.g.
        // month 11 with mon_plus 3 gives 14, then month 2 and one more year.
        year = y_plus;
        while (month < 1) {
            month += 12;
            --year;
        }
        while (month > 12) {
            month -= 12;
            ++year;
        }
        int day = t.day;
        int last_day;
        // February is taken as 29 days in a leap year, so a Feb 29 is kept within the month.
        last_day = getDayMax(t.year + year, month);
        // Example: month 1 day 31 plus one month in a common year has last_day 28, so last_align
        // gives day 28, otherwise day 3 of month 3.
        if (day > last_day) {
            if (last_align) {
                day = last_day;
            } else {
                day -= last_day;
                ++month;
                if (month > 12) {
                    year++;
                    month = 1;
                }
            }
        }
        int newYear = t.year + year;
        if ((newYear > YEAR_MAX) || (newYear < YEAR_MIN)) return depNull();
        // there is no year 0, step to the side of the change
        if (newYear == 0) {
            if (year > 0) newYear = 1;
            else if (year < 0) newYear = -1;
            else if (mon_plus > 0) newYear = 1;
            else if (mon_plus < 0) newYear = -1;
            else if (day_plus > 0) newYear = 1;
            else if (day_plus < 0) newYear = -1;
            else
                return depNull();
        }
        // getDepoch checks the range and the day again, returning null when they fail.
        return getDepoch(newYear, month, day);
    }

    /**
     * The depoch becomes local fields and day 1 of that month is counted again.
     */
    public static int getMonthBeginDepoch(int depoch) {
        STime t = getDepTime(depoch);
        if (t.isNull()) return depNull();
        return getDepoch(t.year, t.month, 1);
    }

    public static int getMonthEndDepoch(int depoch) {
        return getMonthEndDepoch(depoch, depNull());
    }

    /**
     * begin_dep lets a caller already holding day 1 of the same month skip recounting it; the end
     * is begin plus the month length minus one, e.g. begin 100 in a 30-day month gives 129.
     */
    public static int getMonthEndDepoch(int depoch, int begin_dep) {
        STime t = getDepTime(depoch);
        if (t.isNull()) return depNull();
        if (isDepNull(begin_dep)) {
            begin_dep = getDepoch(t.year, t.month, 1);
            if (isDepNull(begin_dep)) return depNull();
        }
        int days_in_month = STime.DAYS_IN_MONTH[t.month - 1];
        if ((t.month == 2) && isLeapYear(t.year)) days_in_month++;
        return begin_dep + days_in_month - 1;
    }

    /**
     * Returns the latest depoch at or before the input whose weekday is 0. Division truncates
     * toward zero, so for negative offsets v can land after depoch and is pulled back a week.
     * Example: depoch 0 gives -4; depoch -10 gives offset -6, v -4, then -11.
     */
    public static int getWeekBeginDepoch(int depoch) {
        if (depoch <= DEPOCH_NULL) depoch = getDepoch();
        int offset = depoch + WEEKDAY_1970_01_01;
        int v = offset / 7;
        v = v * 7 - WEEKDAY_1970_01_01;
        if (v > depoch) v -= 7;
        return v;
    }

    public static int getYearBeginDepoch(int depoch) {
        STime t = getDepTime(depoch);
        if (t.isNull()) return depNull();
        return getDepoch(t.year, 1, 1);
    }

    public static int getYearEndDepoch(int depoch) {
        STime t = getDepTime(depoch);
        if (t.isNull()) return depNull();
        return getDepoch(t.year, 12, 31);
    }

    /**
     * Negative years count one higher, so -1 acts like year 0 and is leap, as is -5.
     */
    public static boolean isLeapYear(int year) {
        if (year < 0) ++year;
        return (year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0));
    }

    /**
     * A month outside 1 to 12 gives 0.
     */
    public static int getDayMax(int year, int month) {
        boolean leap = isLeapYear(year);
        int max;
        if (month <= 0 || month > 12)
            return 0;
        max = STime.DAYS_IN_MONTH[month - 1];
        if ((month == 2) && leap) ++max;
        return max;
    }

    public static String getWeekdayName(int weekday, boolean shrt) {
        return SRes.getInstance().weekName(weekday, shrt);
    }

    /**
     * UTC epoch of local midnight at the current offset, a null depoch meaning today;
     * getDepoch(long) maps it back to the same day.
     */
    public static long getDayBeginEpoch(int depoch) {
        if (depoch <= DEPOCH_NULL) depoch = getDepoch();
        return depoch * (long) DAY_SECOND - getTimeZone() * 60L;
    }

    // get time object from day epoch, based on 1970-1-1
    public static STime getDepTime(int depoch) {
        return getTime(getDayBeginEpoch(depoch), getTimeZone());
    }

    // get date string from day epoch, based on 1970-1-1
    public static String getDepDateStringWithPattern(int depoch, String pat) {
        long epoch = getDayBeginEpoch(depoch);
        String lang = SAppInfo.getLang();
        return getDateStringWithPattern(epoch, getTimeZone(), pat, lang);
    }

    // get date string from epoch with time zone
    public static String getDateStringWithPattern(long epoch, int timeZone, String pat) {
        String lang = SAppInfo.getLang();
        return getDateStringWithPattern(epoch, timeZone, pat, lang);
    }

    // get time stamp with time zone format
    public static String getTimestamp(long epoch) {
        return getTimestamp(epoch, getTimeZone());
    }

    public static String getTimestamp(long epoch, int timeZone) {
        return makeIsoStr(epoch, timeZone);
    }

    /**
     * Sets or clears one weekday bit, dropping bits above the mask. A change that would leave no
     * day set is refused and the masked input returned, e.g. clearing weekday 0 from 0x01 returns
     * 0x01; an invalid weekday also returns the masked input.
     */
    public static int setWeekdayFlag(int flag, int weekday, boolean op) {
        int old = flag & WEEKDAY_FLAG_MASK;
        if (validWeekday(weekday)) {
            int n = 0x01 << weekday;
            if (op) old = old | n;
            else old = old & (~n);
            if (old == 0) old = flag & WEEKDAY_FLAG_MASK;
        }
        return old;
    }

    /**
     * Same rule as setWeekdayFlag, flipping the bit instead, so the last set weekday cannot be
     * toggled off.
     */
    public static int toggleWeekdayFlag(int flag, int weekday) {
        int old = flag & WEEKDAY_FLAG_MASK;
        if (validWeekday(weekday)) {
            int n = 0x01 << weekday;
            if ((old & n) == 0) old = old | n;
            else old = old & (~n);
            if (old == 0) old = flag & WEEKDAY_FLAG_MASK;
        }
        return old;
    }

    // get time object from epoch with time zone
    public static STime getTime(long epoch) {
        return STime.gen(epoch * 1000, getTimeZone());
    }

    public static String getDateString(long epoch) {
        return getDateStringWithPattern(epoch, "yyyy-MM-dd");
    }

    public static String getDateStringWithPattern(long epoch, String pat) {
        int timeZone = getTimeZone();
        String lang = SAppInfo.getLang();
        return getDateStringWithPattern(epoch, timeZone, pat, lang);
    }

    public static String getDateStringWithPattern(long epoch, String pat, String lang) {
        return getDateStringWithPattern(epoch, getTimeZone(), pat, lang);
    }

    /**
     * A null epoch gives empty text; a null or empty pattern means yyyy-MM-dd.
     */
    public static String getDateStringWithPattern(long epoch, int timeZone, String pat, String lang) {
        if (ISNULL(epoch)) return "";

        if (pat == null || pat.isEmpty()) pat = "yyyy-MM-dd";
        STime t = getTime(epoch, timeZone);
        // The pattern is split into runs of one repeated character; yyyy-MM-dd becomes y 4, - 1, M
        // 2, - 1, d 2.
        ArrayList<DatePat> pats = new ArrayList<>();
        DatePat p = null;
        for (int i = 0; i < pat.length(); ++i) {
            char c = pat.charAt(i);
            if (p == null || p.letter != c) {
                if (p != null) pats.add(p);
                p = new DatePat();
            }
            p.letter = c;
            p.count++;
        }
        // The last run is stored after the loop; pat is non-empty here, so p is set.
        pats.add(p);
        StringBuilder display = new StringBuilder();
        for (int i = 0; i < pats.size(); ++i) {
            p = pats.get(i);
            String part = null;
            // Run length sets the minimum digits of numeric fields; three M give the short month
            // name, four or more the long one.
            switch (p.letter) {
                case 'M':
                    if (p.count >= 3)
                        part = SRes.getInstance().monthName(t.month, p.count <= 3);
                    else
                        part = getPatStr(t.month, p.count, lang);
                    break;
                case 'y':
                    part = getPatStr(t.year, p.count, lang);
                    break;
                case 'm':
                    part = getPatStr(t.minute, p.count, lang);
                    break;
                case 'd':
                    part = getPatStr(t.day, p.count, lang);
                    break;
                case 's':
                    part = getPatStr(t.second, p.count, lang);
                    break;
                case 'H':
                    part = getPatStr(t.hour, p.count, lang);
                    break;
                case 'E':
                    part = getWeekStr(t.epoch, p.count);
                    break;
                default:
                    // Any other character is written once per run, so a doubled separator prints
                    // once.
                    display.append(p.letter);
                    break;
            }
            if (part != null) display.append(part);
        }
        String str = display.toString();
        if (DEBUG) log("getDateStringWithPattern: " + str);
        return str;
    }

    public static String getDepochDateString(int depoch) {
        return getDateString(getDayBeginEpoch(depoch));
    }

    /**
     * All fields run together with no separators, fourteen digits for a four-digit year.
     */
    public static String getTimeSuffix() {
        return getDateStringWithPattern(getCurEpoch(), "yyyyMMddHHmmss");
    }
}
