/*
 * Builds localized text for time spans (digits and singular, plural or Russian case forms of year,
 * month, week and day, plus list separators), and also holds e-mail checks, random strings,
 * clipboard copying and a word counter. Unit getters look up a row of CARDINAL_NUM_TIME_UNITS by
 * SAppInfo.getLangId; for Russian they instead go through getRussianIndex into
 * RUSSIAN_CARDINAL_NUM_TIME_UNITS. One-argument overloads pass the current app language from
 * SAppInfo.getLang. count uses isLatinChar, isRussianChar and isEmojiChar to choose between
 * counting words and returning the character length.
 */
package com.velsadex.slib.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.velsadex.slib.info.SAppInfo;

import java.util.Random;

public class SText {
    private static final String TAG = "SText";
    private static final boolean DEBUG = false;

    private static void log(final String msg) {
    }

    // Per language: unit singular/plural for year, month, week, day, then the two separators
    private static final String[][] CARDINAL_NUM_TIME_UNITS = {
        //en
        {"year", "years", "month", "months", "week", "weeks", "day", "days", ", ", " and "},
        //ch
        {"年", "年", "个月", "个月", "周", "周", "天", "天", "", ""},
        //tw
        {"年", "年", "個月", "個月", "週", "週", "天", "天", "", ""},
        //ja
        {"年", "年", "ヶ月", "ヶ月", "週間", "週間", "日", "日", "", ""},
        //in
        {"tahun", "tahun", "bulan", "bulan", "minggu", "minggu", "hari", "hari", " ", " "},
        //pt
        {"ano", "anos", "mês", "meses", "semana", "semanas", "dia", "dias", ", ", " e "},
        //ru
        {"год", "лет", "месяц", "месяцев", "неделя", "недель", "день", "дней", " ", " "},
        //ar
        {"سنة", "سنوات", "شهر", "شهور", "أسبوع", "أسابيع", "يوم", "أيام", " و ", " و "},
        //de
        {"Jahr", "Jahre", "Monat", "Monate", "Woche", "Wochen", "Tag", "Tage", ", ", " und "},
        //fr
        {"an", "ans", "mois", "mois", "semaine", "semaines", "jour", "jours", ", ", " et "},
        //es
        {"año", "años", "mes", "meses", "semana", "semanas", "día", "días", ", ", " y "},
        //ko
        {"년", "년", "개월", "개월", "주", "주", "일", "일", " ", " "},
        //th
        {"ปี", "ปี", "เดือน", "เดือน", "สัปดาห์", "สัปดาห์", "วัน", "วัน", " ", " "},
        //ms
        {"tahun", "tahun", "bulan", "bulan", "minggu", "minggu", "hari", "hari", " ", " "},
        //filipino
        {"taon", "taon", "buwan", "buwan", "linggo", "linggo", "araw", "araw", ", ", " at "},
        //nl
        {"jaar", "jaren", "maand", "maanden", "week", "weken", "dag", "dagen", ", ", " en "},
        //it
        {"anno", "anni", "mese", "mesi", "settimana", "settimane", "giorno", "giorni", ", ", " e "},
    };

    // Per unit (year, month, week, day): forms for x1, for x5-x0 and 11-19, for x2-x4
    private static final String[] RUSSIAN_CARDINAL_NUM_TIME_UNITS = {
            "год", "лет", "года",
            "месяц", "месяцев", "месяца",
            "неделя", "недель", "недели",
            "день", "дней", "дня"
    };

    /**
     * Arabic-Indic digits U+0660 to U+0669, so the array index equals the digit's value.
     */
    private static final char[] ARABIC_NUMBERS = {
            '\u0660', '\u0661', '\u0662', '\u0663', '\u0664',
            '\u0665', '\u0666', '\u0667', '\u0668', '\u0669'
    };

    /**
     * Maps one digit 0 to 9 to its character; anything outside that range gives char 0. Only the
     * exact code "ar" uses the Arabic-Indic table, and other languages get ASCII by adding '0', so
     * 7 becomes '7'.
     */
    public static char getDigit(final int num, final String lang) {
        if (num < 0 || num > 9) {
            return 0;
        }
        if (lang != null && lang.equals("ar")) {
            return ARABIC_NUMBERS[num];
        } else {
            return (char) (num + '0');
        }
    }

    /**
     * These one-argument overloads resolve the language at call time, so their output follows
     * whatever SAppInfo.getLang returns at that moment.
     */
    public static String getDayUnitFromNumber(final int num) {
        return getDayUnitFromNumber(num, SAppInfo.getLang());
    }

    public static String getMonthUnitFromNumber(final int num) {
        return getMonthUnitFromNumber(num, SAppInfo.getLang());
    }

    public static String getWeekUnitFromNumber(final int num) {
        return getWeekUnitFromNumber(num, SAppInfo.getLang());
    }

    public static String getYearUnitFromNumber(final int num) {
        return getYearUnitFromNumber(num, SAppInfo.getLang());
    }

    public static String getNumberString(final int num) {
        return getNumberString(num, SAppInfo.getLang());
    }

    public String getDayFormatFromOrdinal(final int ordinal, final String lang) {
        return "XX-й день";
    }

    public String getMonthFormatFromOrdinal(final int ordinal, final String lang) {
        return "XX-й месяц";
    }

    public String getWeekFormatFromOrdinal(final int ordinal, final String lang) {
        return "XX-я неделя";
    }

    public String getYearFormatFromOrdinal(final int ordinal, final String lang) {
        return "XX-й год";
    }

    /**
     * Day words sit in columns 6 and 7, so zero and every count other than plus or minus one get
     * the plural, as in "0 days".
     */
    public static String getDayUnitFromNumber(final int num, final String lang) {
        final int langid = SAppInfo.getLangId(lang);
        if (langid == SAppInfo.LANG_ID_RUSSIAN) {
            // Offset 3 selects the last block of three Russian forms, indices 9 to 11.
            final int idx = getRussianIndex(num, 3);
            return RUSSIAN_CARDINAL_NUM_TIME_UNITS[idx];
        } else {  //if num is +1/-1, return singular units, otherwise, in plural
            final int idx = (num == 1 || num == -1) ? 6 : 7;
            return CARDINAL_NUM_TIME_UNITS[langid][idx];
        }
    }

    /**
     * Month words sit in columns 2 and 3; the Russian offset 1 selects indices 3 to 5.
     */
    public static String getMonthUnitFromNumber(final int num, final String lang) {
        final int langid = SAppInfo.getLangId(lang);
        if (langid == SAppInfo.LANG_ID_RUSSIAN) {
            final int idx = getRussianIndex(num, 1);
            return RUSSIAN_CARDINAL_NUM_TIME_UNITS[idx];
        } else {  //if num is +1/-1, return singular units, otherwise, in plural
            final int idx = (num == 1 || num == -1) ? 2 : 3;
            return CARDINAL_NUM_TIME_UNITS[langid][idx];
        }
    }

    /**
     * Builds digits from least to most significant, inserting each at the front. For -305 with
     * "ar" it sets "-", inserts 5, 0 and 3 in turn to get "٣٠٥", and returns "-٣٠٥". For 0 the
     * loop never runs, so a single zero digit is returned.
     */
    public static String getNumberString(final int num, final String lang) {
        String ret = "";
        int n = num;
        if (n < 0) {
            ret = "-";
            n = -n;
        }

        StringBuilder sb = new StringBuilder();
        while (n > 0) {
            sb.insert(0, getDigit(n % 10, lang));
            n /= 10;
        }

        if (sb.length() == 0) {
            ret += getDigit(0, lang);
        } else {
            ret += sb.toString();
        }
        return ret;
    }

    /**
     * Offset picks the unit's block of three (0 year, 1 month, 2 week, 3 day) and only the last
     * two digits of the absolute value matter. For days (base 9): 21 has k1=1 and k2=2, giving 9
     * ("день"); 12 has k2=1, giving 10 ("дней"); 23 gives 11 ("дня").
     */
    private static int getRussianIndex(final int num, final int offset) {
        final int sn = offset * 3;
        int n = Math.abs(num);
        final int k1 = n % 10;
        final int k2 = (n / 10) % 10;
        if (k1 == 1 && k2 != 1) { //x1
            return sn;
        } else if (k1 >= 2 && k1 <= 4 && k2 != 1) { //x2-x4
            return sn + 2;
        } else { //x5-x0 and 11-19
            return sn + 1;
        }
    }

    /**
     * Week words sit in columns 4 and 5; the Russian offset 2 selects indices 6 to 8.
     */
    public static String getWeekUnitFromNumber(final int num, final String lang) {
        final int langid = SAppInfo.getLangId(lang);
        if (langid == SAppInfo.LANG_ID_RUSSIAN) {
            final int idx = getRussianIndex(num, 2);
            return RUSSIAN_CARDINAL_NUM_TIME_UNITS[idx];
        } else {  //if num is +1/-1, return singular units, otherwise, in plural
            final int idx = (num == 1 || num == -1) ? 4 : 5;
            return CARDINAL_NUM_TIME_UNITS[langid][idx];
        }
    }

    /**
     * Year words sit in columns 0 and 1; the Russian offset 0 selects indices 0 to 2.
     */
    public static String getYearUnitFromNumber(final int num, final String lang) {
        final int langid = SAppInfo.getLangId(lang);
        if (langid == SAppInfo.LANG_ID_RUSSIAN) {
            final int idx = getRussianIndex(num, 0);
            return RUSSIAN_CARDINAL_NUM_TIME_UNITS[idx];
        } else {  //if num is +1/-1, return singular units, otherwise, in plural
            final int idx = (num == 1 || num == -1) ? 0 : 1;
            return CARDINAL_NUM_TIME_UNITS[langid][idx];
        }
    }

    public static String timeUnitSeparator(final boolean isEndPos) {
        return timeUnitSeparator(isEndPos, SAppInfo.getLang());
    }

    /**
     * Column 8 is the separator between items and column 9, chosen when isEndPos is true, comes
     * before the last item. In English these are ", " and " and "; in Chinese and Japanese both
     * are empty.
     */
    public static String timeUnitSeparator(final boolean isEndPos, final String lang) {
        final int langid = SAppInfo.getLangId(lang);
        final int idx = 8 + (isEndPos ? 1 : 0);
        return CARDINAL_NUM_TIME_UNITS[langid][idx];
    }

    /**
     * A loose check on the trimmed text: it needs exactly one '@' and no ASCII space. Other
     * whitespace such as tabs is not checked, and "@" on its own passes.
     */
    public static boolean validEmailAddr(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        text = text.trim();
        final int firstIdx = text.indexOf('@');
        final int lastIdx = text.lastIndexOf('@');
        final boolean atNum = (lastIdx >= 0 && lastIdx == firstIdx);

        final int spaceIdx = text.indexOf(' ');
        final boolean noSpace = (spaceIdx < 0);

        return atNum && noSpace;
    }

    /**
     * Returns the text before the first '@' without trimming it. The result is empty when there is
     * no '@' or when '@' is the first character.
     */
    public static String getNameFromEmailAddr(final String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        final int idx = text.indexOf("@");
        if (idx <= 0) {
            return "";
        }
        return text.substring(0, idx);
    }

    /**
     * Contains 62 characters: 26 lowercase letters, 26 uppercase letters and 10 digits, in that
     * order.
     */
    private static final String CHAR_LIST = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";

    /**
     * Each call makes a new Random. A length of zero or less skips the loop and returns an empty
     * string.
     */
    public static String getRandomString(final int len) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(CHAR_LIST.charAt(random.nextInt(CHAR_LIST.length())));
        }
        return sb.toString();
    }

    /**
     * A null context is ignored without error. The text goes to the clipboard as plain text with
     * the label "Copy".
     */
    public static void setClipboard(final Context context, final String s) {
        if (context == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Copy", s));
        }
    }

    /**
     * Counts whitespace-separated words while every code point so far is Latin-1, Cyrillic or in
     * one of the emoji blocks. The first other code point, such as any CJK character, makes the
     * result the full UTF-16 length of the text. For example, "  hi there " gives 2.
     */
    public static int count(final String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        log("LENGTH " + text.length());
        log("codePointCount " + text.codePointCount(0, text.length()));
        boolean spaceFound = false;
        int count = 0, len = 0;
        // Steps by code point index rather than char index, so a surrogate pair such as U+1F600 is
        // classified as one code point.
        for (int i = 0; i < text.codePointCount(0, text.length()); i++) {
            final int code = text.codePointAt(text.offsetByCodePoints(0, i));
            log("[" + i + "] " + code);
            if (!isLatinChar(code) && !isRussianChar(code) && !isEmojiChar(code)) {
                // Uses the UTF-16 length of the whole text, including words already counted, so a
                // code point above U+FFFF adds 2.
                count = text.length();  //ch/ja/bh, etc.
                break;
            }
            if (Character.isWhitespace(code)) {
                len = 0;
                spaceFound = true;
            } else {
                // A word is counted at its first non-space character, so leading and trailing
                // whitespace adds nothing.
                if (len == 0) {
                    count++;
                    spaceFound = false;
                }
                len++;
            }
        }
        // Only text made entirely of whitespace gets here with count 0 and spaceFound set, so "
        // " returns 1.
        if (count == 0 && spaceFound) {
            count = 1;
        }
        log("COUNT " + count);
        return count;
    }

    public static boolean isLatinChar(int codePoint) {
        // Covers ASCII and the Latin-1 Supplement, which includes whitespace, digits and
        // punctuation, so those never trigger the length fallback.
        return codePoint < 0x100;
    }

    public static boolean isRussianChar(int codePoint) {
        // Keeping only bits 8 to 15 and comparing them with 0x04 accepts U+0400 to U+04FF, the
        // Cyrillic block.
        return (codePoint & 0xFF00) == 0x400;
    }

    public static boolean isEmojiChar(int codePoint) {
        // Shifting right by 8 gives the index of the code point's 256-wide block, which is then
        // checked against the listed blocks. U+2764 gives 0x27 and U+1F600 gives 0x1F6, so both
        // are accepted.
        final int off = codePoint >> 8;
        return off == 0x20 || off == 0x21 || off == 0x23 || off == 0x25 ||
                off == 0x27 || off == 0x29 || off == 0x2b || off == 0x1f0 ||
                off == 0x1f1 || off == 0x1f3 || off == 0x1f4 || off == 0x1f5 ||
                off == 0x1f6 || off == 0x1f9 || off == 0x1fa;
    }
}
