/*
 * Converts between an instant and local calendar fields, in both directions, and holds the result
 * as one value object. gen splits a millisecond instant plus a minute offset into year, month, day
 * and time of day using 400-, 100- and 4-year Gregorian cycles counted from 2000-01-01. parse
 * reads an ISO-8601-like string field by field, then calls getEpoch to derive epoch seconds from
 * the day number that STimestamp supplies. Any rejected input returns a fresh STime whose epoch
 * keeps its initial STimestamp.NULL() value, so callers check isNull() before reading the fields.
 */
package com.velsadex.slib.calendar;

import android.util.Log;

public class STime {
    private static final String TAG = "STime";
    private static final boolean DEBUG = false;
    /**
     * Offsets are held in minutes: the allowed range is -720 to +840, that is UTC-12:00 to
     * UTC+14:00, both ends inclusive.
     */
    private static final int MAX_TIME_ZONE = 14 * 60;
    private static final int MIN_TIME_ZONE = -12 * 60;
    /**
     * Day-of-year of February 29 when January 1 is day 1: 31 + 29 = 60.
     */
    private static final int DAY_FEB_29TH = 31 + 29;
    static final int LEAP_YEAR_IN_400_YEARS = 400 / 4 - 400 / 100 + 1; //97
    static final int LEAP_YEAR_IN_100_YEARS = 100 / 4 - 1; //24
    /**
     * Cumulative days before each zero-based month in a common year, for example index 2 (March)
     * holds 59.
     */
    static final int DAYS_OF_YEAR_TILL_MONTH[] =
            {0, 31, 31 + 28, 31 + 28 + 31, 31 + 28 + 31 + 30, 31 + 28 + 31 + 30 + 31,
            31 + 28 + 31 + 30 + 31 + 30, 31 + 28 + 31 + 30 + 31 + 30 + 31,
            31 + 28 + 31 + 30 + 31 + 30 + 31 + 31, 31 + 28 + 31 + 30 + 31 + 30 + 31 + 31 + 30,
            31 + 28 + 31 + 30 + 31 + 30 + 31 + 31 + 30 + 31,
            31 + 28 + 31 + 30 + 31 + 30 + 31 + 31 + 30 + 31 + 30};

    /**
     * Zero-based month lengths for a common year; February gains one day where the caller finds a
     * leap year.
     */
    static final int DAYS_IN_MONTH[] =
            {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Minutes east of UTC: gen adds it to get local time, and getEpoch subtracts it to get back to
     * UTC.
     */
    int tzOffset; //minute

    /**
     * Seconds since the epoch, not milliseconds; it stays at this null marker until gen or parse
     * succeeds.
     */
    long epoch = STimestamp.NULL();
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int second;
    int ms;
    /**
     * Set only by parse; getEpoch uses a non-empty value as its signal that the fields may be
     * turned into an epoch.
     */
    String timestamp;

    /**
     * Gregorian rule: every 400th year is leap, and other years divisible by 4 are leap unless
     * they are divisible by 100, so 2000 is leap and 1900 is not.
     */
    private static boolean chkLeapYear(int year) {
        if (year % 400 == 0) {
            return true;
        }

        if (year % 4 == 0 && year % 100 != 0) {
            return true;
        }

        return false;
    }

    /**
     * Splits a millisecond instant into local fields for an offset given in minutes; an invalid
     * offset returns an empty STime.
     */
    public static STime gen(long time, int timeZone) {
        STime ts = new STime();

        long seconds = time / 1000;
        long millis = time % 1000;

        if (STimestamp.ISNULL(seconds) || invalidTimeZone(timeZone)) {
            log("ep: " + seconds);
            log("timeZone: " + timeZone);
            return ts;
        }

        // The offset is applied before splitting into days, so the date fields are local and not
        // UTC.
        long localSeconds = seconds + timeZone * 60L; //local time
        long secInDay = localSeconds % STimestamp.DAY_SECOND;
        long absDays = localSeconds / STimestamp.DAY_SECOND;
        // Java's % keeps the sign of the dividend, so a negative remainder is moved up by one day
        // and the day count is moved down. For example, localSeconds -1 gives secInDay DAY_SECOND
        // - 1 and absDays -1.
        if (secInDay < 0) {
            secInDay += STimestamp.DAY_SECOND;
            absDays--;
        }

        int second = (int)(secInDay % 60);
        int minute = (int)((secInDay / 60) % 60);
        int hour = (int)(secInDay / 3600);

        int absCycles400 = 0;
        int absYearsFromCycles = 0;
        // days since 2000-01-01
        long days = absDays - STimestamp.DEPOCH_2000_1_1;

        // 146097 days make up 400 Gregorian years (365 * 400 + 97), and one cycle begins at
        // 2000-01-01.
        if (days >= 0) {
            absCycles400 = (int)(days / (365 * 400 + LEAP_YEAR_IN_400_YEARS));
        } else {
            // floor division for days before 2000
            absCycles400 = (int)((days - (365 * 400 + LEAP_YEAR_IN_400_YEARS - 1)) /
                    (365 * 400 + LEAP_YEAR_IN_400_YEARS));
        }

        // Day offset inside the current 400-year cycle, moved into [0, 146096] so that negative
        // days count back from the end of the cycle before.
        int cycdays = (int)(days % (365 * 400 + LEAP_YEAR_IN_400_YEARS));
        if (cycdays < 0) {
            cycdays += (365 * 400 + LEAP_YEAR_IN_400_YEARS);
        }

        int remdays;
        // The first 366 days are year 2000 itself, the leap year that opens the cycle.
        if (cycdays < 366) {
            remdays = cycdays;
        } else {
            int cent100, cycdayc100, cyc4, four, cycdayc4, less4, leap;

            // Dropping 2000's extra day gives every century the same 36524 days (365 * 100 + 24).
            // Each century then starts with a 365-day year followed by 4-year groups of 1461 days
            // that end in a leap year.
            cycdays--;
            cent100 = (int)(cycdays / (365 * 100 + LEAP_YEAR_IN_100_YEARS));
            cycdayc100 = cycdays % (365 * 100 + LEAP_YEAR_IN_100_YEARS);

            if (cycdayc100 < 365) {
                less4 = 0;
                cyc4 = 0;
                remdays = cycdayc100;
            } else {
                cycdayc100 -= 365;
                four = (int)(cycdayc100 / (365 * 4 + 1));
                cycdayc4 = (int)(cycdayc100 % (365 * 4 + 1));
                leap = cycdayc4 / 365;
                // leap reaches 4 only on the final day of a 4-year group, the 366th day of its
                // leap year, so that day is pinned to the year's last day instead of overflowing.
                if (leap > 3) {
                    less4 = 3;
                    remdays = 365;
                } else {
                    less4 = leap;
                    remdays = cycdayc4 % 365;
                }
                cyc4 = four;
                // count the skipped first (365-day) year of the century
                less4++;
            }

            // Worked example: days -1 gives absCycles400 -1 and cycdays 146096, then cent100 3,
            // four 24 and less4 3, so 399 years. 2000 - 400 + 399 = 1999, and remdays 364 is
            // December 31.
            absYearsFromCycles = (cent100 * 100 + cyc4 * 4 + less4);
        }

        int absYears = (int)(2000 + absCycles400 * 400 + absYearsFromCycles);

        boolean leap = chkLeapYear(absYears);

        int year = absYears;

        int month = 0;
        int daysMonTot = 0, tmpMonth = 0, tmpDaysMonth;
        boolean getMonthFail = true;
        // Walks the months and adds up their lengths until the total passes remdays, which then
        // becomes a zero-based day of month. In a leap year, remdays 59 stops at February with
        // total 31, leaving 28, which is February 29.
        while (tmpMonth < DAYS_IN_MONTH.length) {
            tmpDaysMonth = DAYS_IN_MONTH[tmpMonth];

            if (tmpMonth == 1 && leap) {
                tmpDaysMonth++;
            }

            daysMonTot += tmpDaysMonth;
            if (daysMonTot > remdays) {
                getMonthFail = false;
                month = tmpMonth;
                daysMonTot = (daysMonTot - tmpDaysMonth);
                remdays = (remdays - daysMonTot);
                break;
            }
            tmpMonth++;
        }

        // Reached only when remdays exceeds the year's length, which means the cycle arithmetic
        // went wrong; an empty STime is returned.
        if (getMonthFail) {
            Log.e(TAG, "FATAL ERR! Check Here! (days calc err, lead to mon err)");
            return ts;
        }

        // Skips a year zero, so the computed year 0 becomes -1 and every earlier year shifts down
        // by one.
        if (year <= 0) {
            year--;
        }

        log("Epoch PASS: " + seconds + " (" + timeZone + ")");
        ts.year = year;
        ts.month = month + 1;
        ts.day = remdays + 1;
        ts.hour = hour;
        ts.minute = minute;
        ts.second = second;
        ts.ms = (int)millis;
        log("Epoch PASS: " + ts.year + "-" + ts.month + "-" +
                ts.day + " " + ts.hour + ":" + ts.minute + ":" + ts.second + "." + ts.ms);
        // Stores whole seconds; the millisecond remainder is kept only in ms.
        ts.epoch = seconds;
        ts.tzOffset = timeZone;
        return ts;
    }

    /**
     * Returns char 0 past the end. Since that is not a digit, each digit loop stops and every
     * separator check fails there without throwing.
     */
    private static char getCharAt(String timestamp, int idx, int length) {
        if (timestamp == null || timestamp.isEmpty() || idx < 0 || idx >= length) {
            return 0;
        }
        return timestamp.charAt(idx);
    }

    /**
     * Accepts [+|-]YYYY, MM and DD with the same separator or none, an optional 'T' or space, HH,
     * MM and SS with optional colons, an optional fraction, and a required 'Z' or +/-HH[[:]MM]
     * offset. Strings shorter than 13 characters are rejected at once.
     */
    public static STime parse(String timestamp) {
        STime timestampResult = new STime();

        if (timestamp == null || timestamp.isEmpty() || timestamp.length() < 13) {
            return timestampResult;
        }

        int strIdx = 0;
        int strLen = timestamp.length();

        int year = 0;  // -****-**-** ~ +****-**-**
        int month = 0; // [1, 12]
        int day = 0;   // [1, 31]
        int hour = 0;  // [0, 23]
        int min = 0;
        int sec = 0;
        int ms = 0;
        int timeZoneHour = 0;
        int timeZoneMin = 0;
        int timeZoneSign = 0; // +1 -1

        try {
            char c; //current char
            int i;
            int _i;

            //year
            c = 0;
            if (getCharAt(timestamp, strIdx, strLen) == '+' || getCharAt(timestamp, strIdx, strLen) == '-') {
                c = getCharAt(timestamp, strIdx, strLen);
                strIdx++;
            }
            // At most four year digits are read; a year of 0 is rejected below because the
            // calendar has no year zero.
            for (i = 0; i < 4; i++) {
                _i = getCharAt(timestamp, strIdx, strLen);
                if (!Character.isDigit((char) _i)) {
                    break;
                }
                _i -= 48;
                year = year * 10 + _i;
                strIdx++;
            }
            if (i <= 0) {
                log("invalid timestamp: year null");
                return timestampResult;
            }
            if (year == 0) {
                log("invalid timestamp: year 0");
                return timestampResult;
            }
            if (c == '-') {
                year = -year;
            }

            c = getCharAt(timestamp, strIdx, strLen);
            char sep1 = 0;
            if (!Character.isDigit(c)) {
                sep1 = c;
                strIdx++;
            }

            //month
            for (i = 0; i < 2; i++) {
                _i = getCharAt(timestamp, strIdx, strLen);
                if (!Character.isDigit((char) _i)) {
                    break;
                }
                _i -= 48; //ascii to number
                month = month * 10 + _i;
                strIdx++;
            }
            if (i <= 0) {
                log("invalid timestamp: mon null");
                return timestampResult;
            }
            if (month <= 0 || month > 12) {
                log("invalid timestamp: mon " + month);
                return timestampResult;
            }

            c = getCharAt(timestamp, strIdx, strLen);
            char sep2 = 0;
            if (!Character.isDigit(c)) {
                sep2 = c;
                strIdx++;
            }

            // The date must use one separator both times, or none, so "2024-0115" is rejected.
            if (sep1 != sep2) {
                log("invalid timestamp: invalid sep: '" + sep1 + "', '" + sep2 + "'");
                return timestampResult;
            }

            //day
            for (i = 0; i < 2; i++) {
                _i = getCharAt(timestamp, strIdx, strLen);
                if (!Character.isDigit((char) _i)) {
                    break;
                }
                _i -= 48;
                day = day * 10 + _i;
                strIdx++;
            }
            if (i <= 0) {
                log("invalid timestamp: day null");
                return timestampResult;
            }
            // The day is checked against the length of that month in that year, so February 29
            // passes only in a leap year.
            int dayMax = STimestamp.getDayMax(year, month);
            if (day <= 0 || day > dayMax) {
                log("invalid timestamp: day " + day);
                return timestampResult;
            }

            c = getCharAt(timestamp, strIdx, strLen);
            // A digit right after the day is allowed, which admits compact forms such as
            // "20240115123000Z".
            if (c != 'T' && c != ' ' && !Character.isDigit(c)) {
                log("invalid timestamp: T " + c);
                return timestampResult;
            }
            if (c == 'T' || c == ' ') {
                strIdx++;
            }

            //time
            //hour
            for (i = 0; i < 2; i++) {
                _i = getCharAt(timestamp, strIdx, strLen);

                if (!Character.isDigit((char) _i)) {
                    break;
                }

                _i -= 48;
                hour = hour * 10 + _i;
                strIdx++;
            }
            if (i <= 0) {
                log("invalid timestamp: hour null");
                return timestampResult;
            }
            if (hour < 0 || hour >= 24) {
                log("invalid timestamp: hour " + hour);
                return timestampResult;
            }

            c = getCharAt(timestamp, strIdx, strLen);
            if (c != ':' && !Character.isDigit(c)) {
                log("invalid timestamp: : " + c);
                return timestampResult;
            }
            if (c == ':') {
                strIdx++;
            }

            //min
            for (i = 0; i < 2; i++) {
                _i = getCharAt(timestamp, strIdx, strLen);

                if (!Character.isDigit((char) _i)) {
                    break;
                }

                _i -= 48;
                min = min * 10 + _i;
                strIdx++;
            }
            if (i <= 0) {
                log("invalid timestamp: min null");
                return timestampResult;
            }
            if (min < 0 || min >= 60) {
                log("invalid timestamp: min " + min);
                return timestampResult;
            }

            c = getCharAt(timestamp, strIdx, strLen);
            if (c != ':' && !Character.isDigit(c)) {
                log("invalid timestamp: : " + c);
                return timestampResult;
            }
            if (c == ':') {
                strIdx++;
            }

            //sec
            for (i = 0; i < 2; i++) {
                _i = getCharAt(timestamp, strIdx, strLen);

                if (!Character.isDigit((char) _i)) {
                    break;
                }

                _i -= 48;
                sec = sec * 10 + _i;
                strIdx++;
            }
            if (i <= 0) {
                log("invalid timestamp: sec null");
                return timestampResult;
            }
            if (sec < 0 || sec >= 60) {
                log("invalid timestamp: sec " + sec);
                return timestampResult;
            }

            if (getCharAt(timestamp, strIdx, strLen) == '.') {
                strIdx++;
                for (i = 0; i < 3; i++) {
                    _i = getCharAt(timestamp, strIdx, strLen);

                    if (!Character.isDigit((char) _i)) {
                        break;
                    }

                    _i -= 48;
                    ms = ms * 10 + _i;
                    strIdx++;
                }
                // Pads a short fraction to milliseconds, so ".5" becomes 500 and ".05" becomes 50.
                while (i < 3) {
                    ms *= 10;
                    i++;
                }
            }

            //time zone ('Z' means UTC, offset stays 0)
            c = getCharAt(timestamp, strIdx, strLen);
            // The designator is required: reaching the end of the string yields char 0 here and
            // the parse fails.
            if (c != 'Z') {
                if (c == '+') {
                    timeZoneSign = 1;
                } else if (c == '-') {
                    timeZoneSign = -1;
                } else {
                    log("invalid timestamp: Z/+/- " + c);
                    return timestampResult;
                }

                strIdx++;
                for (i = 0; i < 2; i++) {
                    _i = getCharAt(timestamp, strIdx, strLen);

                    if (!Character.isDigit((char) _i)) {
                        break;
                    }

                    _i -= 48;
                    timeZoneHour = timeZoneHour * 10 + _i;
                    strIdx++;
                }
                if (i <= 0) {
                    log("invalid timestamp: tzHour null");
                    return timestampResult;
                }
                // This only limits the hour digits; the combined offset is checked against
                // -12:00..+14:00 after the loop, so "-13:00" fails there.
                if (timeZoneHour < 0 || timeZoneHour >= 14) {
                    log("invalid timestamp: tzHour " + timeZoneHour);
                    return timestampResult;
                }

                //tzMin is optional
                c = getCharAt(timestamp, strIdx, strLen);
                if (c == ':' || Character.isDigit(c)) {
                    if (c == ':') {
                        strIdx++;
                    }
                    for (i = 0; i < 2; i++) {
                        _i = getCharAt(timestamp, strIdx, strLen);

                        if (!Character.isDigit((char) _i)) {
                            break;
                        }

                        _i -= 48;
                        timeZoneMin = timeZoneMin * 10 + _i;
                        strIdx++;
                    }
                    if (i <= 0) {
                        log("invalid timestamp: tzMin null");
                        return timestampResult;
                    }
                    if (timeZoneMin < 0 || timeZoneMin >= 60) {
                        log("invalid timestamp: tzMin " + timeZoneMin);
                        return timestampResult;
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            log("IndexOutOfBoundsException: " + e.getMessage());
            return timestampResult;
        }

        // For example, "+05:30" gives (5 * 60 + 30) * 1 = 330 minutes, and "Z" leaves the sign at
        // 0, so the offset is 0.
        int timeZone = (timeZoneHour * 60 + timeZoneMin) * timeZoneSign;
        if (invalidTimeZone(timeZone)) {
            log("invalid timestamp: tz " + timeZone);
            return timestampResult;
        }

        log("Timestamp PASS: " + timestamp);

        timestampResult.year = year;
        timestampResult.month = month;
        timestampResult.day = day;
        timestampResult.hour = hour;
        timestampResult.minute = min;
        timestampResult.second = sec;
        timestampResult.ms = ms;
        timestampResult.tzOffset = timeZone;
        timestampResult.timestamp = timestamp;
        // epoch still holds its initial value, so getEpoch computes it from the fields just set.
        timestampResult.epoch = timestampResult.getEpoch();
        return timestampResult;
    }

    /**
     * Computes the epoch lazily, only while epoch tests as null and a parsed timestamp exists.
     * Milliseconds are not included, and the offset is taken away: a 10:00 local time at +60
     * minutes gives 09:00 UTC.
     */
    public long getEpoch() {
        if (STimestamp.ISNULL(epoch) && timestamp != null && !timestamp.isEmpty()) {
            int depoch = STimestamp.getDepoch(year, month, day);
            // When STimestamp cannot map the date to a day number, the timestamp is cleared so
            // later calls return the null epoch without trying again.
            if (STimestamp.isDepNull(depoch)) {
                timestamp = "";
            }
            else {
                epoch = (long) depoch * STimestamp.DAY_SECOND + hour * 3600 + minute * 60 + second - tzOffset * 60;
            }
        }
        return epoch;
    }

    /**
     * True when day is the last day of its month, with 29 counted for February in a leap year; a
     * null STime always gives false.
     */
    public boolean isMonthEnd() {
        if (isNull()) {
            return false;
        }

        if (month >= 1 && month <= 12) {
            int _day = DAYS_IN_MONTH[month - 1];
            if (month == 2 && STimestamp.isLeapYear(year)) {
                _day++;
            }

            if (day == _day) {
                return true;
            }
        }
        
        return false;
    }

    public boolean isNull() {
        return STimestamp.ISNULL(epoch);
    }

    public static boolean invalidTimeZone(int timeZone) {
        return !(timeZone >= MIN_TIME_ZONE && timeZone <= MAX_TIME_ZONE);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
