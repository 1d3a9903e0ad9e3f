/*
 * Represents one countdown or count-up entry, stores it as JSON through Gson, and draws its day
 * count and background into in-app views, widget RemoteViews and widget JSON payloads. The day
 * difference from today comes from getDaysLeft or STimeDiff. It is then split by the record's
 * pattern into up to three number strings and three unit strings, with font sizes chosen per place
 * and language from the static tables. makeWidgetData packs that split into a WidgetData, which is
 * serialized and later applied to RemoteViews by the static showDays and showBgImage; the instance
 * showDays does the same work directly on TextViews. Every background renderer checks the built-in
 * image ids first, then the color ids starting at 1000, then a stored image uri.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velsadex.slib.calendar.STimeDiff;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SProbability;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.utils.SText;

import java.util.ArrayList;
import java.util.List;

/**
 * A persisted entry whose fields Gson writes and reads as they stand, so renaming a field changes
 * the stored JSON key.
 */
public class Record extends SRecord {
    /**
     * Corner radius handed to showImage when a rounded border is requested; zero is passed
     * otherwise.
     */
    private static final int BG_CORNER_RADIUS = 4;
    private static final String TAG = "Record";
    private static final boolean DEBUG = false;

    static final long VERSION_ID = 101;

    /**
     * A record's method indexes METHOD_NAME_STRING_RES and METHOD_NOTE_STRING_RES, and
     * METHOD_COUNT_MAX equals their length. Countdown also turns off counting from one and uses
     * the to-go/ago suffixes, which count-up never gets.
     */
    static final int METHOD_COUNTDOWN = 0;
    static final int METHOD_COUNT_UP = 1;
    static final int METHOD_COUNT_MAX = 2;

    private static final int[] METHOD_NAME_STRING_RES = {
            R.string.method_countdown,
            R.string.method_count_up
    };

    private static final int[] METHOD_NOTE_STRING_RES = {
            R.string.method_countdown_note,
            R.string.method_count_up_note
    };

    /**
     * The pattern decides how the day total is split: plain days, weeks plus days, months plus
     * days, or years, months and days. It is also the column index into the BIGS and BLK font
     * tables.
     */
    static final int PATTERN_DAYS = 0;
    static final int PATTERN_WEEKS = 1;
    static final int PATTERN_MONTHS = 2;
    static final int PATTERN_YEARS = 3;
    static final int PATTERN_MAX = 4;

    private static final int[] PATTERN_NAME_STRING_RES = {
            R.string.pattern_day,
            R.string.pattern_week,
            R.string.pattern_month,
            R.string.pattern_year
    };

    private static final int[] PATTERN_NOTE_STRING_RES = {
            R.string.pattern_day_note,
            R.string.pattern_week_note,
            R.string.pattern_month_note,
            R.string.pattern_year_note
    };

    /**
     * Repeat values index REPEAT_NAME_STRING_RES; REPEAT_MAX equals its length.
     */
    static final int REPEAT_NONE = 0;
    static final int REPEAT_MONTHLY = 1;
    static final int REPEAT_YEARLY = 2;
    static final int REPEAT_MAX = 3;

    private static final int[] REPEAT_NAME_STRING_RES = {
            R.string.repeat_none,
            R.string.repeat_monthly,
            R.string.repeat_yearly
    };

    static final int SOMETHING_MAX_LENGTH = 100;

    /**
     * Built-in backgrounds. An imageId from 0 to 3 selects one here, and BG_S_DRAWABLE_RES holds
     * the small version at the same index.
     */
    private static final int[] BG_DRAWABLE_RES = {
            R.drawable.bg_01,
            R.drawable.bg_02,
            R.drawable.bg_03,
            R.drawable.bg_04
    };

    private static final int[] BG_S_DRAWABLE_RES = {
            R.drawable.bg_01_s,
            R.drawable.bg_02_s,
            R.drawable.bg_03_s,
            R.drawable.bg_04_s
    };

    /**
     * Color ids start here so they can never collide with built-in image ids: id 1000 + i maps to
     * BG_COLORS[i] and BG_COLORS_DRAWABLE_RES[i], so id 1002 uses index 2.
     */
    private static final int BG_COLOR_ID_START = 1000;

    private static final int[] BG_COLORS = {
            0xFFF6F6F4,
            0xFFF6F4DC,
            0xFFDDF0DE,
            0xFFDAE7EF,
            0xFFE2DBF0,
            0xFFEFDBDB
    };

    /**
     * Drawable forms of BG_COLORS at matching indexes, used where a resource id is needed, such as
     * RemoteViews. Index 0 is also the RemoteViews fallback when nothing else can be shown.
     */
    private static final int[] BG_COLORS_DRAWABLE_RES = {
            R.drawable.xml_color_bg_1000,
            R.drawable.xml_color_bg_1001,
            R.drawable.xml_color_bg_1002,
            R.drawable.xml_color_bg_1003,
            R.drawable.xml_color_bg_1004,
            R.drawable.xml_color_bg_1005
    };

    /**
     * Where a record is being drawn. The place picks the font sizes and whether the long or the
     * short suffix table is used.
     */
    static final int PLACE_NORMAL_ITEM = 0;
    static final int PLACE_TOP_ITEM = 1;
    static final int PLACE_SINGLE_PAGE = 2;
    static final int PLACE_EFFECT_PREVIEW = 3;
    static final int PLACE_NOTIFY_WINDOW = 4;
    static final int PLACE_WIDGET_BLOCK = 5;

    /**
     * Rows are indexed by SAppInfo.getLangId() in the order of the trailing comments. Column 0 is
     * used when the target day is in the future and column 1 when it is past. This long form is
     * for the single page, top item and widget block.
     */
    private static final String[][] EVENT_TO_GO_AGO_SUFFIX = {
            { " to go", " ago" }, //en
            { "后", "前"}, //zh-rCN
            { "後", "前"}, //zh-rTW
            { "後", "前"}, //zh-rHK
            { " lagi", " lalu" }, //in
            { " restantes", " atrás" }, //pt
            { " до", " назад" }, //ru
            { " متبقية", " مضت" }, //ar
            { " bis", " her" }, //de
            { " à venir", " passés" }, //fr
            { " restantes", " hace" }, //es
            { " 후", " 전" }, //ko
            { " เหลือ", "ที่แล้ว" }, //th
            { " lagi", " lalu" }, //ms
            { " pa", " nakaraan" }, //tl
            { " nog", " terug" }, //nl
            { " restanti", " fa" }, //it
    };

    /**
     * Compact suffixes, same row order and columns as EVENT_TO_GO_AGO_SUFFIX, used for every other
     * place.
     */
    private static final String[][] EVENT_TO_GO_AGO_SUFFIX_SHORT = {
            { " to go", " ago" }, //en
            { "后", "前"}, //zh-rCN
            { "後", "前"}, //zh-rTW
            { "後", "前"}, //zh-rHK
            { " lagi", " lalu" }, //in
            { " +", " atrás" }, //pt
            { " до", " назад" }, //ru
            { " متبقية", " مضت" }, //ar
            { " bis", " her" }, //de
            { " +", " -" }, //fr
            { " +", " hace" }, //es
            { " 후", " 전" }, //ko
            { " เหลือ", "ที่แล้ว" }, //th
            { " lagi", " lalu" }, //ms
            { " pa", " -" }, //tl
            { " nog", " terug" }, //nl
            { " +", " fa" }, //it
    };

    /**
     * Unit font sizes in dp for the single page and top item, one row per language id and one
     * column per pattern. The days column is 0 because that pattern shows no u1/u2 units.
     */
    private static final float[][] BIGS_U1U2_FONT_SIZES_DP = {
            //en
            { 0, 17f,   17f,    14.6f },
            //zh-rCN
            { 0, 16f,   16f,    15f },
            //zh-rTW
            { 0, 16f,   16f,    15f },
            //zh-rHK
            { 0, 15.6f, 15.6f,  15.6f },
            //in
            { 0, 16.6f, 16.6f,  15.6f },
            //pt
            { 0, 17f,   17f,    15.8f },
            //ru
            { 0, 16f,   16f,    15.4f },
            //ar
            { 0, 18f,   18f,    16f },
            //de
            { 0, 14.9f, 14.4f,  13.8f },
            //fr
            { 0, 17f,   17f,    16.2f },
            //es
            { 0, 16f,   16f,    15.2f },
            //ko
            { 0, 16f,   15f,    14f },
            //th
            { 0, 16.8f, 17.2f,  17.2f },
            //ms
            { 0, 17f,   17f,    16f },
            //tl
            { 0, 16.6f, 16.6f,  14.2f },
            //nl
            { 0, 16f,   16f,    14.6f },
            //it
            { 0, 17f,   17f,    15f }
    };

    /**
     * Same layout as BIGS_U1U2_FONT_SIZES_DP, for the widget block place.
     */
    private static final float[][] BLK_U1U2_FONT_SIZES_DP = {
            //en
            { 0, 14f,   14f,    13.8f },
            //zh-rCN
            { 0, 13f,   13f,    12.5f },
            //zh-rTW
            { 0, 13f,   13f,    12.5f },
            //zh-rHK
            { 0, 12.5f, 12.5f,  12.5f },
            //in
            { 0, 13.7f, 13.7f,  12.8f },
            //pt
            { 0, 14.8f, 14.8f,  13.8f },
            //ru
            { 0, 13.8f, 13.8f,  13.6f },
            //ar
            { 0, 14f,   14f,    13f },
            //de
            { 0, 14f,   14f,    12.8f },
            //fr
            { 0, 14f,   14f,    14f },
            //es
            { 0, 14.8f, 15.8f,  12.5f },
            //ko
            { 0, 13f,   11.5f,  11.5f },
            //th
            { 0, 14.5f, 15f,    14f },
            //ms
            { 0, 13.5f, 13.5f,  12.9f },
            //tl
            { 0, 12.5f, 12.5f,  12f },
            //nl
            { 0, 13f,   13f,    13.1f },
            //it
            { 0, 13.5f, 13.5f,  12.9f }
    };

    /**
     * One unit size per language id for list items and other small places, applied whatever the
     * pattern.
     */
    private static final float[] ITEM_U1U2_FONT_SIZES_DP = {
            //en
            12.2f,
            //zh-rCN
            12f,
            //zh-rTW
            12f,
            //zh-rHK
            12f,
            //in
            12.8f,
            //pt
            13.3f,
            //ru
            13.1f,
            //ar
            12.5f,
            //de
            12.2f,
            //fr
            13f,
            //es
            12.8f,
            //ko
            12.5f,
            //th
            12f,
            //ms
            12.9f,
            //tl
            12.8f,
            //nl
            12.9f,
            //it
            13f
    };

    /**
     * Rows follow the same language order as the tables above. getU3FontSize reads column 2 for
     * large places and column 1 for the rest, and getU3Width reads column 0.
     */
    private static final float[][] U3_UNIT_DIMS = {
            //width, item font size, big font size
            { 55, 11,  13 },
            { 35, 11,  13 },
            { 35, 11,  13 },
            { 35, 11,  13 },
            { 50, 11,  13 },
            { 50, 11,  12 },
            { 60, 11,  13 },
            { 50, 11,  13 },
            { 50, 11,  13 },
            { 40, 11,  13 },
            { 50, 11,  12 },
            { 35, 11,  13 },
            { 50, 11,  13 },
            { 50, 11,  13 },
            { 45, 11,  12 },
            { 60, 10,  13 },
            { 50, 11,  12 },
    };

    /**
     * A rendering snapshot, serialized to JSON so a widget can redraw without the Record. Numbers
     * go in n1 to n3 and their units in u1 to u3; an empty string means that view is hidden.
     */
    static class WidgetData {
        String title;
        String date;
        String n1;
        String n2;
        String n3;
        String u1;
        String u2;
        String u3;
        /**
         * Font sizes in pixels, already converted from dp by SScreen.dpToPx, so they are applied
         * with COMPLEX_UNIT_PX.
         */
        float nfs;
        float ufs;
        float u3fs;
        int u3t;
        /**
         * Either a built-in image id, a color id from 1000, or another value, in which case uri
         * and degree carry the picked image.
         */
        int bg;
        String uri;
        int degree;
    }

    /**
     * List form for list widgets; timestamp records the epoch at which the items were computed.
     */
    static class WidgetListData {
        long timestamp = STimestamp.NULL();
        WidgetData[] items;
    }

    /**
     * The target day as a day number, so day differences are plain subtraction. depNull marks it
     * unset, and getDateString then returns an empty string.
     */
    int depoch = STimestamp.depNull();
    String title;
    int time;
    boolean atTop;
    int method;
    int pattern;
    int repeat;
    String something;
    boolean archived;
    boolean autoArchived;
    long archivedAt = STimestamp.NULL();
    long stoppedAt = STimestamp.NULL();
    boolean notified;
    int notifyDays;

    int type;
    /**
     * Built-in image id (0 to 3) or color id (1000 to 1005). For any other value imageUri supplies
     * the background.
     */
    int imageId;
    String imageUri;
    int icon;

    int count;

    /**
     * One shared sample instance, built on first use. Every caller of getSample receives this same
     * object.
     */
    private static Record sSampleRecord = null;

    /**
     * Builds the preview record once, then moves its target to 666 days after today on each call,
     * so the preview always shows a future countdown relative to the current day.
     */
    static Record getSample(Context context) {
        if (sSampleRecord == null) {
            sSampleRecord = new Record();

            sSampleRecord.title = context.getString(R.string.effect_preview);
            sSampleRecord.atTop = false;
            sSampleRecord.method = Record.METHOD_COUNTDOWN;
            sSampleRecord.pattern = Record.PATTERN_DAYS;
            sSampleRecord.something = "";
            sSampleRecord.type = 0;
            sSampleRecord.count = 0;
        }
        sSampleRecord.depoch = STimestamp.getDepoch() + 666;
        return sSampleRecord;
    }

    /**
     * Copy constructor. A null source yields a fresh record with defaults and a random built-in
     * background. Otherwise each field is copied, and strings are shared by reference. A new field
     * must be added to both branches.
     */
    Record(Record source) {
        super(source);

        if (source == null) {
            this.title = "";
            this.depoch = STimestamp.depNull();
            this.time = 0;
            this.atTop = false;
            this.method = Record.METHOD_COUNTDOWN;
            this.pattern = Record.PATTERN_DAYS;
            this.repeat = Record.REPEAT_NONE;
            this.something = "";
            this.archived = false;
            this.autoArchived = false;
            this.archivedAt = STimestamp.NULL();
            this.stoppedAt = STimestamp.NULL();
            this.notified = false;
            this.notifyDays = 0;

            this.type = 0;
            this.imageId = randImageId();
            this.imageUri = "";
            this.icon = 0;

            this.count = 0;
        } else {
            this.title = source.title;
            this.depoch = source.depoch;
            this.time = source.time;
            this.atTop = source.atTop;
            this.method = source.method;
            this.pattern = source.pattern;
            this.repeat = source.repeat;
            this.something = source.something;
            this.archived = source.archived;
            this.autoArchived = source.autoArchived;
            this.archivedAt = source.archivedAt;
            this.stoppedAt = source.stoppedAt;
            this.notified = source.notified;
            this.notifyDays = source.notifyDays;

            this.type = source.type;
            this.imageId = source.imageId;
            this.imageUri = source.imageUri;
            this.icon = source.icon;

            this.count = source.count;
        }
    }

    /**
     * Default constructor. Gson uses it when decoding, so fields missing from the JSON keep these
     * defaults.
     */
    Record() { this(null); }

    /**
     * Ignores this instance's state and returns a new Record parsed from content; it is the
     * counterpart of encode.
     */
    @Override
    public Record decode(String content) {
        return new Gson().fromJson(content, Record.class);
    }

    /**
     * Gson writes every non-static, non-transient field, so the static tables and the sample are
     * not stored.
     */
    @Override
    public String encode() {
        return new Gson().toJson(this);
    }

    /**
     * Gives each built-in background the same weight of 1, so SProbability picks among the four
     * ids with equal chance. The result becomes the imageId of a new record.
     */
    private int randImageId() {
        List<Integer> probabilities = new ArrayList<>();
        for (int bgRes : BG_DRAWABLE_RES) {
            probabilities.add(1);
        }
        SProbability p = new SProbability(probabilities);
        return p.elect();
    }

    /**
     * Leaves depoch unchanged when the year, month and day do not give a valid day number.
     */
    void setDepoch(int year, int month, int day) {
        int depoch = STimestamp.getDepoch(year, month, day);
        if (!STimestamp.isDepNull(depoch)) {
            this.depoch = depoch;
        }
    }

    /**
     * Returns an empty string for an unset target so callers can show nothing instead of an
     * invalid date.
     */
    String getDateString(boolean omitCurYear) {
        if (STimestamp.isDepNull(depoch)) {
            return "";
        }
        return getDepochString(depoch, omitCurYear);
    }

    /**
     * Uses this record's own target and method; number is the remaining count that the unit must
     * agree with.
     */
    private String getDayUnit(int place, int number, int curDepoch) {
        return getDayUnit(place, number, this.depoch, curDepoch, this.method);
    }

    /**
     * Builds the day unit for number, plus a direction suffix. For a target 5 days ahead,
     * countdown, single page and language row 0, this gives the unit for 5 followed by " to go";
     * the same day past gives " ago".
     */
    static String getDayUnit(int place, int number, int targetDepoch, int curDepoch, int method) {
        String unit = SText.getDayUnitFromNumber(number);
        String suffix;
        // No suffix on the target day itself, and none for count-up, which counts forward without
        // a direction.
        if ((targetDepoch == curDepoch) || (method == Record.METHOD_COUNT_UP)) {
            suffix = "";
        } else {
            // A target greater than today means the event is still ahead, so column 0 is used;
            // otherwise column 1.
            int index = targetDepoch > curDepoch ? 0 : 1;
            if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM || place == PLACE_WIDGET_BLOCK) {
                suffix = EVENT_TO_GO_AGO_SUFFIX[SAppInfo.getLangId()][index];
            } else {
                suffix = EVENT_TO_GO_AGO_SUFFIX_SHORT[SAppInfo.getLangId()][index];
            }
        }

        return unit + suffix;
    }

    /**
     * Returns the number font size in pixels. Split patterns use smaller sizes than plain days
     * because two or three numbers share the line. Places not listed fall through to the smallest
     * size in each group.
     */
    static float getNumFontSize(int place, int pattern) {
        if (pattern == PATTERN_WEEKS || pattern == PATTERN_MONTHS) {
            if (place == PLACE_SINGLE_PAGE) {
                return SScreen.dpToPx(54);
            } else if (place == PLACE_TOP_ITEM) {
                return SScreen.dpToPx(54);
            } else if (place == PLACE_EFFECT_PREVIEW) {
                return SScreen.dpToPx(0);
            } else if (place == PLACE_WIDGET_BLOCK) {
                return SScreen.dpToPx(28);
            } else if (place == PLACE_NOTIFY_WINDOW) {
                return SScreen.dpToPx(36);
            }
            return SScreen.dpToPx(20);
        } else if (pattern == PATTERN_YEARS) {
            if (place == PLACE_SINGLE_PAGE) {
                return SScreen.dpToPx(42);
            } else if (place == PLACE_TOP_ITEM) {
                return SScreen.dpToPx(42);
            } else if (place == PLACE_EFFECT_PREVIEW) {
                return SScreen.dpToPx(40);
            } else if (place == PLACE_WIDGET_BLOCK) {
                return SScreen.dpToPx(26);
            } else if (place == PLACE_NOTIFY_WINDOW) {
                return SScreen.dpToPx(32);
            }
            return SScreen.dpToPx(18);
        }
        if (place == PLACE_SINGLE_PAGE) {
            return SScreen.dpToPx(70);
        } else if (place == PLACE_TOP_ITEM) {
            return SScreen.dpToPx(70);
        } else if (place == PLACE_EFFECT_PREVIEW) {
            return SScreen.dpToPx(64);
        } else if (place == PLACE_WIDGET_BLOCK) {
            return SScreen.dpToPx(36);
        } else if (place == PLACE_NOTIFY_WINDOW) {
            return SScreen.dpToPx(44);
        }
        return SScreen.dpToPx(22);
    }

    /**
     * Returns the unit size for u1 and u2 in pixels. Results for PATTERN_DAYS in large and block
     * places are 0 because the tables hold 0 in that column.
     */
    static float getU1U2FontSize(int place, int pattern) {
        float sizeDp;
        // Guards the table column index; an unknown pattern gets size 0 instead of an array index
        // error.
        if (pattern < PATTERN_DAYS || pattern >= PATTERN_MAX) {
            return 0;
        }

        int langId = SAppInfo.getLangId();
        if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM) {
            sizeDp = BIGS_U1U2_FONT_SIZES_DP[langId][pattern];
        } else if (place == PLACE_WIDGET_BLOCK) {
            sizeDp = BLK_U1U2_FONT_SIZES_DP[langId][pattern];
        } else if (place == PLACE_NOTIFY_WINDOW) {
            return SScreen.dpToPx(10);
        } else {
            // List items and the effect preview land here and use a single per-language size,
            // whatever the pattern.
            sizeDp = ITEM_U1U2_FONT_SIZES_DP[langId];
        }
        return SScreen.dpToPx(sizeDp);
    }

    /**
     * Returns the size of the trailing day unit in pixels. The notification window uses a fixed
     * 9dp, large places use column 2 of U3_UNIT_DIMS, and the others use column 1.
     */
    static float getU3FontSize(int place) {
        float sizeDp;

        int langId = SAppInfo.getLangId();
        if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM || place == PLACE_WIDGET_BLOCK) {
            sizeDp = U3_UNIT_DIMS[langId][2];
        } else if (place == PLACE_NOTIFY_WINDOW) {
            return SScreen.dpToPx(9);
        } else {
            sizeDp = U3_UNIT_DIMS[langId][1];
        }
        return SScreen.dpToPx(sizeDp);
    }

    /**
     * Returns 0 for large, block and notification places, and the column 0 width converted to
     * pixels for item places.
     */
    private static float getU3Width(int place) {
        float width;

        int langId = SAppInfo.getLangId();
        if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM || place == PLACE_WIDGET_BLOCK) {
            width = 0;
        } else if (place == PLACE_NOTIFY_WINDOW) {
            return 0;
        } else {
            width = U3_UNIT_DIMS[langId][0];
            width = SScreen.dpToPx(width);
        }
        return width;
    }

    /**
     * Rounds numChWidth minus 5dp to the nearest pixel; with 30px and 5dp equal to 10px, it gives
     * (int)(20.5) = 20.
     */
    private static int getU3WidthMin(float numChWidth) {
        return (int)(numChWidth - SScreen.dpToPx(5) + 0.5f);
    }

    /**
     * Produces the JSON a single widget stores and later passes to getWidgetData. Background
     * fields are added here because makeWidgetData only fills the numbers, units and sizes.
     */
    String getWidgetJson(Context context, int place) {
        WidgetData wd = makeWidgetData(place, context, depoch, method, pattern);

        wd.title = title;
        wd.date = getDateString(true);

        wd.bg = imageId;
        // Color ids also reach this branch. That is harmless because showBgImage checks the color
        // range before the uri.
        if (!imageIdAvailable(imageId)) {
            wd.uri = imageUri;
            wd.degree = SImageManager.getInstance().getImageRotateDegree(context, wd.uri);
        }

        return new Gson().toJson(wd);
    }

    static WidgetData getWidgetData(String widgetJson) {
        return new Gson().fromJson(widgetJson, WidgetData.class);
    }

    /**
     * Builds a list payload with one WidgetData per record, in the input order, stamped with the
     * current epoch. A null list yields an empty items array.
     */
    static String getWidgetListJson(Context context, List<Record> records) {
        if (records == null) {
            records = new ArrayList<>();
        }
        WidgetListData wld = new WidgetListData();
        wld.timestamp = STimestamp.getCurEpoch();
        wld.items = new WidgetData[records.size()];
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            // List entries always use the normal-item place, so every entry gets the compact
            // suffix and the small font sizes.
            WidgetData wd = makeWidgetData(PLACE_NORMAL_ITEM, context, record.depoch, record.method, record.pattern);
            wd.title = record.title;
            wd.date = record.getDateString(true);
            wld.items[i] = wd;
        }
        return new Gson().toJson(wld);
    }

    static WidgetListData getWidgetListData(String listJson) {
        return new Gson().fromJson(listJson, WidgetListData.class);
    }

    /**
     * Computes the displayed split for a target day against today. The font sizes are set first,
     * so an early return on a failed month or year difference leaves only the sizes filled.
     */
    static WidgetData makeWidgetData(int place, Context context, int depoch, int method, int pattern) {
        WidgetData wd = new WidgetData();

        int curDepoch = STimestamp.getDepoch();
        String lang = SAppInfo.getLang();

        // Counting from one applies only to count-up, so a countdown never shows one extra day.
        boolean countFromOne = Configs.isCountFromOne() && (method != Record.METHOD_COUNTDOWN);
        int end = Record.getDaysLeft(depoch, curDepoch, countFromOne);

        wd.nfs = Record.getNumFontSize(place, pattern);
        wd.ufs = Record.getU1U2FontSize(place, pattern);
        wd.u3fs = Record.getU3FontSize(place);

        switch (pattern) {

            case PATTERN_WEEKS:
                // Splits the day total into weeks and remaining days: 17 days gives n1 = 2 and n2
                // = 3, and end becomes 3 for the unit after the switch.
                int weeks = end / 7;
                end %= 7;
                wd.n1 = SText.getNumberString(weeks, lang);
                String strEnd = SText.getNumberString(end, lang);
                // For Chinese languages the leftover days get a leading "+", giving "2" and "+3".
                wd.n2 = lang.startsWith("zh") ? "+" + strEnd : strEnd;
                wd.n3 = "";
                wd.u1 = SText.getWeekUnitFromNumber(weeks) + SText.timeUnitSeparator(true);
                wd.u2 = "";
                wd.u3 = "";
                break;

            case PATTERN_MONTHS:
                STimeDiff td = STimeDiff.calc(depoch, curDepoch, countFromOne);
                if (td == null) {
                    return wd;
                }
                end = td.days;

                // Whole years are folded into months, so 1 year 2 months and 5 days gives n1 = 14,
                // n2 = 5.
                int months = td.years * 12 + td.months;
                wd.n1 = SText.getNumberString(months, lang);
                strEnd = SText.getNumberString(end, lang);
                wd.n2 = lang.startsWith("zh") ? "+" + strEnd : strEnd;
                wd.n3 = "";
                wd.u1 = SText.getMonthUnitFromNumber(months) + SText.timeUnitSeparator(true);
                wd.u2 = "";
                wd.u3 = "";
                break;

            case PATTERN_YEARS:
                td = STimeDiff.calc(depoch, curDepoch, countFromOne);
                if (td == null) {
                    return wd;
                }
                end = td.days;

                // All three numbers are filled; u3 is left for the common step after the switch.
                wd.n1 = SText.getNumberString(td.years, lang);
                wd.n2 = SText.getNumberString(td.months, lang);
                wd.n3 = SText.getNumberString(end, lang);
                wd.u1 = SText.getYearUnitFromNumber(td.years) + SText.timeUnitSeparator(false);
                wd.u2 = SText.getMonthUnitFromNumber(td.months) + SText.timeUnitSeparator(true);
                break;

            default:
                wd.n1 = SText.getNumberString(end, lang);
                wd.n2 = "";
                wd.n3 = "";
                wd.u1 = "";
                wd.u2 = "";
                wd.u3 = "";
                break;
        }

        // Overwrites u3 for every pattern with the day unit that agrees with the leftover days in
        // end. The direction suffix still comes from comparing the full target with today.
        wd.u3 = Record.getDayUnit(place, end, depoch, curDepoch, method);

        return wd;
    }

    /**
     * Applies a WidgetData to RemoteViews. Each of the six parts is hidden when its string is
     * empty; otherwise it is made visible, sized in pixels and filled. Numbers share nfs, u1 and
     * u2 share ufs, and u3 uses u3fs.
     */
    static void showDays(RemoteViews views, WidgetData wd, int n1Id, int n2Id, int n3Id, int u1Id, int u2Id, int u3Id) {

        if (wd.n1.isEmpty()) {
            views.setViewVisibility(n1Id, View.GONE);
        } else {
            views.setViewVisibility(n1Id, View.VISIBLE);
            views.setTextViewTextSize(n1Id, TypedValue.COMPLEX_UNIT_PX, wd.nfs);
            views.setTextViewText(n1Id, wd.n1);
        }
        if (wd.n2.isEmpty()) {
            views.setViewVisibility(n2Id, View.GONE);
        } else {
            views.setViewVisibility(n2Id, View.VISIBLE);
            views.setTextViewTextSize(n2Id, TypedValue.COMPLEX_UNIT_PX, wd.nfs);
            views.setTextViewText(n2Id, wd.n2);
        }
        if (wd.n3.isEmpty()) {
            views.setViewVisibility(n3Id, View.GONE);
        } else {
            views.setViewVisibility(n3Id, View.VISIBLE);
            views.setTextViewTextSize(n3Id, TypedValue.COMPLEX_UNIT_PX, wd.nfs);
            views.setTextViewText(n3Id, wd.n3);
        }

        if (wd.u1.isEmpty()) {
            views.setViewVisibility(u1Id, View.GONE);
        } else {
            views.setViewVisibility(u1Id, View.VISIBLE);
            views.setTextViewTextSize(u1Id, TypedValue.COMPLEX_UNIT_PX, wd.ufs);
            views.setTextViewText(u1Id, wd.u1);
        }
        if (wd.u2.isEmpty()) {
            views.setViewVisibility(u2Id, View.GONE);
        } else {
            views.setViewVisibility(u2Id, View.VISIBLE);
            views.setTextViewTextSize(u2Id, TypedValue.COMPLEX_UNIT_PX, wd.ufs);
            views.setTextViewText(u2Id, wd.u2);
        }
        if (wd.u3.isEmpty()) {
            views.setViewVisibility(u3Id, View.GONE);
        } else {
            views.setViewVisibility(u3Id, View.VISIBLE);
            views.setTextViewTextSize(u3Id, TypedValue.COMPLEX_UNIT_PX, wd.u3fs);
            views.setTextViewText(u3Id, wd.u3);
        }
    }

    /**
     * Same split as makeWidgetData, applied to live TextViews for this record. The visibility of
     * each view is set per pattern, then the texts, then the trailing unit.
     */
    void showDays(int place, TextView n1TV, TextView n2TV, TextView n3TV, TextView u1TV, TextView u2TV, TextView u3TV) {
        // All six views are required; if any is missing, nothing is changed.
        if (n1TV == null || n2TV == null || n3TV == null || u1TV == null || u2TV == null || u3TV == null) {
            return;
        }

        int curDepoch = STimestamp.getDepoch();
        String lang = SAppInfo.getLang();

        boolean countFromOne = Configs.isCountFromOne() && (method != Record.METHOD_COUNTDOWN);
        int end = Record.getDaysLeft(depoch, curDepoch, countFromOne);

        float numFontSize = getNumFontSize(place, pattern);
        float u1u2FontSize = getU1U2FontSize(place, pattern);
        float u3FontSize = getU3FontSize(place);

        switch (pattern) {

            case PATTERN_WEEKS:
                // Sizes and visibility are set before the numbers are computed, so a view left
                // hidden by an earlier pattern is shown again.
                n1TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize);
                n2TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize);
                n2TV.setVisibility(View.VISIBLE);
                n3TV.setVisibility(View.GONE);
                u1TV.setVisibility(View.VISIBLE);
                u1TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, u1u2FontSize);
                u2TV.setVisibility(View.GONE);

                int weeks = end / 7;
                end %= 7;
                n1TV.setText(SText.getNumberString(weeks, lang));
                u1TV.setText(SText.getWeekUnitFromNumber(weeks) + SText.timeUnitSeparator(true));

                String strEnd = SText.getNumberString(end, lang);
                n2TV.setText(lang.startsWith("zh") ? "+" + strEnd : strEnd);
                break;

            case PATTERN_MONTHS:
                n1TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize);
                n2TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize);
                n2TV.setVisibility(View.VISIBLE);
                n3TV.setVisibility(View.GONE);
                u1TV.setVisibility(View.VISIBLE);
                u1TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, u1u2FontSize);
                u2TV.setVisibility(View.GONE);

                // If the difference can't be computed, the method returns with sizes and
                // visibility already changed, but with the old texts and the old trailing unit
                // kept.
                STimeDiff td = STimeDiff.calc(depoch, curDepoch, countFromOne);
                if (td == null) {
                    return;
                }

                int months = td.years * 12 + td.months;
                n1TV.setText(SText.getNumberString(months, lang));
                u1TV.setText(SText.getMonthUnitFromNumber(months) + SText.timeUnitSeparator(true));

                end = td.days;
                strEnd = SText.getNumberString(end, lang);
                n2TV.setText(lang.startsWith("zh") ? "+" + strEnd : strEnd);
                break;

            case PATTERN_YEARS:
                n1TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize);
                n2TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize);
                n3TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize);
                n2TV.setVisibility(View.VISIBLE);
                n3TV.setVisibility(View.VISIBLE);
                u1TV.setVisibility(View.VISIBLE);
                u1TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, u1u2FontSize);
                u2TV.setVisibility(View.VISIBLE);
                u2TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, u1u2FontSize);

                td = STimeDiff.calc(depoch, curDepoch, countFromOne);
                if (td == null) {
                    return;
                }

                n1TV.setText(SText.getNumberString(td.years, lang));
                u1TV.setText(SText.getYearUnitFromNumber(td.years) + SText.timeUnitSeparator(false));
                n2TV.setText(SText.getNumberString(td.months, lang));
                u2TV.setText(SText.getMonthUnitFromNumber(td.months) + SText.timeUnitSeparator(true));
                // end now holds the leftover days, so the trailing unit agrees with n3 and not
                // with the full day total.
                end = td.days;
                n3TV.setText(SText.getNumberString(end, lang));
                break;

            default:
                n1TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize);
                n2TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize);
                n2TV.setVisibility(View.GONE);
                n3TV.setVisibility(View.GONE);
                u1TV.setVisibility(View.GONE);
                u2TV.setVisibility(View.GONE);
                n1TV.setText(SText.getNumberString(end, lang));
                break;
        }

        // The unit is empty only if both the unit text and the suffix are empty; the view is then
        // hidden instead of taking space.
        String daysUnit = getDayUnit(place, end, curDepoch);
        if (daysUnit.isEmpty()) {
            u3TV.setVisibility(View.GONE);
        } else {
            u3TV.setVisibility(View.VISIBLE);
            u3TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, u3FontSize);
            u3TV.setText(daysUnit);
        }
    }

    /**
     * Chooses the widget background in a fixed order: built-in image, color drawable, picked image
     * decoded from the uri, then the first color drawable as the fallback. Any null input or a
     * zero view id leaves the view untouched.
     */
    static void showBgImage(RemoteViews views, Context context, WidgetData wd, int imageViewId, int minWidth, int minHeight) {
        if (views == null || wd == null || imageViewId == 0) {
            return;
        }

        Record.log("wd.uri: " + wd.uri);

        if (wd.bg >= 0 && wd.bg < BG_DRAWABLE_RES.length) {
            views.setImageViewResource(imageViewId, BG_DRAWABLE_RES[wd.bg]);
            return;
        } else if (wd.bg >= BG_COLOR_ID_START && wd.bg < (BG_COLOR_ID_START + BG_COLORS.length) ) {
            views.setImageViewResource(imageViewId, BG_COLORS_DRAWABLE_RES[wd.bg - BG_COLOR_ID_START]);
            return;
        } else if (wd.uri != null && !wd.uri.isEmpty()) {
            Uri pUri = SImageManager.getInstance().getPublicUri(context, wd.uri);
            if (pUri != null) {
                // The picked image is decoded with the stored rotation and the given minimum size.
                // A null result or a failed set falls through to the fallback.
                Bitmap backgroundBmp = SFileManager.getPublicBitmap(context, pUri, wd.degree, minWidth, minHeight);
                if (backgroundBmp != null) {
                    try {
                        views.setImageViewBitmap(imageViewId, backgroundBmp);
                        return;
                    } catch (Exception e) {
                        Record.log("Exception: " + e.getMessage());
                    }
                }
            }
        }
        // Fallback when no image could be shown
        views.setImageViewResource(imageViewId, BG_COLORS_DRAWABLE_RES[0]);
    }

    /**
     * Draws this record's own background on an in-app ImageView.
     */
    void showBgImage(ImageView iv, boolean rectRoundBorder) {

        Record.log("bbbb showBgImage: " + imageId + " - " + imageUri);

        showBgImage(iv, imageId, imageUri, rectRoundBorder);
    }

    /**
     * True only for built-in image ids 0 to 3; color ids and all other values return false.
     */
    static boolean imageIdAvailable(int imageId) {
        return (imageId >= 0 && imageId < BG_DRAWABLE_RES.length);
    }

    /**
     * In-app background renderer. A color id clears any image and paints the solid color. A
     * non-matching id with an empty uri clears both the image and the background color. Exceptions
     * are logged and swallowed, so the view may keep what it showed before.
     */
    static void showBgImage(ImageView iv, int imageId, String imageUri, boolean rectRoundBorder) {
        int borderRadius = rectRoundBorder ? BG_CORNER_RADIUS : 0;
        try {
            if (imageId >= 0 && imageId < BG_DRAWABLE_RES.length) {
                showImage(VERSION_ID, iv, BG_DRAWABLE_RES[imageId], borderRadius);
            } else if (imageId >= BG_COLOR_ID_START && imageId < (BG_COLOR_ID_START + BG_COLORS.length)) {
                iv.setImageResource(0);
                iv.setBackgroundColor(BG_COLORS[imageId - BG_COLOR_ID_START]);
            } else {
                if (!imageUri.isEmpty()) {
                    Record.log("bbbb url: " + imageUri);
                    showImage(iv, imageUri, borderRadius, 0);
                } else {
                    iv.setImageResource(0);
                    iv.setBackgroundColor(0);
                }
            }
        } catch (Exception e) {
            Record.log("Exception: " + e.getMessage());
        }
    }

    /**
     * Number of built-in backgrounds, which is also the exclusive upper bound of their ids.
     */
    static int bgListSize() {
        return BG_DRAWABLE_RES.length;
    }

    static int colorListSize() {
        return BG_COLORS_DRAWABLE_RES.length;
    }

    /**
     * Maps a color id to its drawable; colorId 1003 gives index 3. Ids outside the color range
     * return 0.
     */
    static int getColorBgResId(int colorId) {
        int index = colorId - BG_COLOR_ID_START;
        if (index >= 0 && index < BG_COLORS_DRAWABLE_RES.length) {
            return BG_COLORS_DRAWABLE_RES[index];
        }
        return 0;
    }

    /**
     * Inverse of getColorBgResId: colorIndex 2 gives 1002. An out-of-range index returns -1, which
     * lies outside both id ranges.
     */
    static int getColorId(int colorIndex) {
        if (colorIndex >= 0 && colorIndex < BG_COLORS_DRAWABLE_RES.length) {
            return BG_COLOR_ID_START + colorIndex;
        }
        return -1;
    }

    /**
     * Thumbnail renderer that uses the small drawables with rounded corners. It has no color
     * branch, so color ids take the uri path and, with an empty uri, show the gallery background.
     */
    static void showBgSmallImage(ImageView iv, int imageId, String imageUri) {
        try {
            if (imageId >= 0 && imageId < BG_S_DRAWABLE_RES.length) {
                showImage(VERSION_ID, iv, BG_S_DRAWABLE_RES[imageId], BG_CORNER_RADIUS);
            } else {
                if (!imageUri.isEmpty()) {
                    showImage(iv, imageUri, BG_CORNER_RADIUS, 0);
                } else {
                    iv.setBackgroundResource(R.drawable.xml_gallery_bg);
                }
            }
        } catch (Exception e) {
            Record.log("Exception: " + e.getMessage());
        }
    }

    /**
     * Looks up the localized name of this record's method. An out-of-range value falls back to the
     * first entry, and a null context gives an empty string.
     */
    String getMethodName(Context context) {
        if (context == null) {
            return "";
        }
        int index = method;
        if (index < 0 || index >= METHOD_NAME_STRING_RES.length) {
            index = 0;
        }
        return context.getString(METHOD_NAME_STRING_RES[index]);
    }

    String getPatternName(Context context) {
        if (context == null) {
            return "";
        }
        int index = pattern;
        if (index < 0 || index >= PATTERN_NAME_STRING_RES.length) {
            index = 0;
        }
        return context.getString(PATTERN_NAME_STRING_RES[index]);
    }

    /**
     * Static form of getMethodName for a method value not tied to a record, with the same fallback
     * rules; the note and pattern lookups below follow the same pattern.
     */
    static String countMethodName(Context context, int method) {
        if (context == null) {
            return "";
        }
        int index = method;
        if (index < 0 || index >= METHOD_NAME_STRING_RES.length) {
            index = 0;
        }
        return context.getString(METHOD_NAME_STRING_RES[index]);
    }

    static String countMethodNote(Context context, int method) {
        if (context == null) {
            return "";
        }
        int index = method;
        if (index < 0 || index >= METHOD_NOTE_STRING_RES.length) {
            index = 0;
        }
        return context.getString(METHOD_NOTE_STRING_RES[index]);
    }

    static String patternName(Context context, int pattern) {
        if (context == null) {
            return "";
        }
        int index = pattern;
        if (index < 0 || index >= PATTERN_NAME_STRING_RES.length) {
            index = 0;
        }
        return context.getString(PATTERN_NAME_STRING_RES[index]);
    }

    static String patternNote(Context context, int pattern) {
        if (context == null) {
            return "";
        }
        int index = pattern;
        if (index < 0 || index >= PATTERN_NOTE_STRING_RES.length) {
            index = 0;
        }
        return context.getString(PATTERN_NOTE_STRING_RES[index]);
    }

    /**
     * A repeat value outside the table falls back to REPEAT_NONE's name.
     */
    String getRepeatName(Context context) {
        if (context == null) {
            return "";
        }
        int index = repeat;
        if (index < 0 || index >= REPEAT_NAME_STRING_RES.length) {
            index = 0;
        }
        return context.getString(REPEAT_NAME_STRING_RES[index]);
    }

    static String repeatName(Context context, int repeat) {
        if (context == null) {
            return "";
        }
        int index = repeat;
        if (index < 0 || index >= REPEAT_NAME_STRING_RES.length) {
            index = 0;
        }
        return context.getString(REPEAT_NAME_STRING_RES[index]);
    }

    /**
     * Absolute day distance between target and today, so past and future give the same count. For
     * depoch 100 and curDepoch 95 or 105 the result is 5, or 6 when counting from one.
     */
    static int getDaysLeft(int depoch, int curDepoch, boolean countFromOne) {
        int days = depoch - curDepoch;
        if (days < 0) {
            days = -days;
        }
        return countFromOne ? days + 1 : days;
    }

    private static void log(String log) {
    }
}
