/*
 * Keeps the app's settings and bookkeeping values in one SharedPreferences file and exposes each
 * value through a static getter and setter pair. load must run before any accessor, because every
 * read and write goes through the shared static sSp. Keys are the names of BASE_CFG constants.
 * Values that moved from an int key to a long key are read by readLong or readTime, which try the
 * _LONG key first and fall back to the int key; setters write only the _LONG key. Every setter
 * saves with apply, so the in-memory value changes at once and the disk write follows later.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.calendar.STimestamp;

import java.security.SecureRandom;
import java.util.Random;

import static com.velsadex.slib.info.SConfigsBase.BASE_CFG.*;

/**
 * Abstract and made only of static members, so it is not instantiated directly; callers reach
 * every value through the class name.
 */
@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
public abstract class SConfigsBase {
    private static final String TAG = "SConfigsBase";
    // While false, log drops every message, including the JSON and ids that some getters pass to
    // it.
    private static final boolean DEBUG = false;

    // The notify way is stored as one int under NOTIFY_WAYS. NOTIFY_VIB_SOUND (3) equals
    // NOTIFY_VIB | NOTIFY_SOUND numerically, and getNotifyWays returns it when nothing is stored.
    public static final int NOTIFY_SILENCE      = 0;
    public static final int NOTIFY_VIB          = 1;
    public static final int NOTIFY_SOUND        = 2;
    public static final int NOTIFY_VIB_SOUND    = 3;

    // Flash mode codes, consecutive from 0 to 4.
    public static final int FLASH_OFF       = 0;
    public static final int FLASH_ON        = 1;
    public static final int FLASH_TORCH     = 2;
    public static final int FLASH_AUTO      = 3;
    public static final int FLASH_RED_EYE   = 4;

    // setPassword stores any string as given and does not compare its length with these bounds.
    public static final int PASSWORD_LEN_MIN = 1;
    public static final int PASSWORD_LEN_MAX = 6;
    // getFontSize returns FONT_SIZE_NORMAL (1) when nothing is stored. setFontSize stores any int
    // without checking it against FONT_SIZE_MAX (3).
    public static final int FONT_SIZE_SMALL = 0;
    public static final int FONT_SIZE_NORMAL = 1;
    public static final int FONT_SIZE_LARGE = 2;
    public static final int FONT_SIZE_MAX = 3;

    // Each constant's name, from toString, is its preference key. Renaming a constant therefore
    // moves its value to a new key, and the value already saved under the old name is no longer
    // read. Reordering or adding constants changes nothing stored, because ordinals are never
    // used. For pairs read through readTime or readLong, the plain key is only an int fallback,
    // and setters write only the _LONG key.
    public enum BASE_CFG {
        INITIATE_TIME,
        INITIATE_TIME_LONG,

        DEVICE_ID,

        LAST_SHOW_AD_TIME,
        LAST_SHOW_AD_TIME_LONG,
        ALREADY_SCORED,
        SCORE_CHECK_COUNT,
        SCORE_CHECK_COUNT_LONG,

        GUIDE_STEP_ID,

        NOTIFICATION_ON,
        NOTIFY_WAYS,
        TONE,

        SHOW_NOTIFICATION_PERMISSION_QUES,
        PASSWORD_PROTECTION,
        PASSWORD,
        SYNC_OPTION,

        FOREGROUND_NOTIFY_ENABLE,

        FONT_SIZE,

        USER_ACC_ID,
        USER_ACC_TOKEN,

        USER_ACC_SI_TYPE,
        USER_ACC_SI_ID,
        USER_ACC_SI_TOKEN,
        USER_ACC_SI_NAME,
        USER_ACC_SI_GENDER,
        USER_ACC_SI_AVATAR,

        USER_ACC_UNAME,
        USER_ACC_EMAIL,
        USER_ACC_PHONE,
        USER_ACC_GENDER,
        USER_ACC_BIRTHDAY,
        USER_ACC_SIGNATURE,
        USER_ACC_AVATAR,
        USER_ACC_SCODE,
        USER_ACC_ASSETS_JSON,

        SERVER_FLAGS,
        LAST_QUERY_STAT_TIME,
        LAST_QUERY_STAT_TIME_LONG,

        PARAMS_LAST_SYNC_TIMESTAMP,
        PARAMS_LAST_SYNC_TIMESTAMP_LONG,
        PARAMS_LAST_SYNC_VERSION,

        DISCOVERY_LAST_TIMESTAMP,
        DISCOVERY_LAST_TIMESTAMP_LONG,

        NOTIFICATION_WINDOW_ON,
        LAST_ASK_AD_PERMISSION_DEPOCH,
        LAST_ASK_SET_PERMISSION_DEPOCH,

        WELCOME_POLICY_DLG_SHOWN,
        PRIVACY_POLICY_TIMESTAMP,
        PRIVACY_POLICY_TIMESTAMP_LONG,
        SERVER_PRIVACY_TIMESTAMP,
        SERVER_PRIVACY_TIMESTAMP_LONG,

        /**
         * The key on disk is this exact spelling, so changing it would make getTodayMyBgUri miss
         * values already saved.
         */
        TOADY_MY_BG_URI,
        TODAY_MY_BG_CLIP,
        IN_TODAY_MODE,

        FAQ_CHECK_TIMESTAMP,
        FAQ_CHECK_TIMESTAMP_LONG,
        AUTH_WORK_CHECK_TIMESTAMP,
        AUTH_WORK_CHECK_TIMESTAMP_LONG,

        COPY_PICS,
        LAST_BACKUP_CODE,

        LAST_SHOW_QRCODE_DEPOCH,
        LAST_SHOW_QRCODE_DEPOCH_LONG,
        LAST_SHOW_SPLASH_TIME,
        LAST_SHOW_SPLASH_TIME_LONG,

        LAST_CHECKED_PROMOTION_ID,
        LAST_SHOW_PMT_DLG_DEPOCH,

        AD_DLG_DO_NOT_ASK,
        AD_DLG_SHOWN,
        STORAGE_PERMISSION_ASKED,
        LOCATION_PERMISSION_ASKED,

        STAT_CKIN_TIMESTAMP,
        ACCOUNT_CKIN_TIMESTAMP,
        ACCOUNT_LOGIN_TIMESTAMP,

        PMT_ID,
        PMT_PKG,
        PMT_NAME,
        PMT_LOGO,
        PMT_BRIEF,
        PMT_SCORE,
        PMT_PROMOTION,

        OPEN_AD_SHOW_TIMESTAMP,
        OPEN_AD_SHOW_TIMESTAMP_LONG,
        OPEN_AD_INTERVAL,
        POP_AD_SHOW_TIMESTAMP,
        POP_AD_SHOW_TIMESTAMP_LONG,
        POP_AD_INTERVAL,
        ACT_AD_SHOW_TIMESTAMP,
        ACT_AD_SHOW_TIMESTAMP_LONG,
        ACT_AD_INTERVAL,

        MEM_DLG_SHOW_TIMESTAMP,
        MEM_DLG_SHOW_TIMESTAMP_LONG,

        PAYING_ITEM_ID,
        MEMBER_PRICES_JSON,

        PASSWORD_VIBRATION_ON,

        NOTIFY_LIST_JSON,
        NOTIFY_LIST_VER,

        LAST_USED_DEPOCH,
        LAST_USED_DEPOCH_LONG,
        USED_DAYS,

        LAST_OPEN_AD_FETCH_TIMESTAMP,
        LAST_OPEN_AD_FETCH_TIMESTAMP_LONG,

        WIDGET_ITEM_PAIR_LIST_JSON,
        LAST_WIDGET_ENTER_RANDOM,

        IS_RECOMMENDED_ADS_ON,
        IS_ADS_PERMISSIONS_ASKED,

        LAST_KNOWN_VERSION,

        STORE_VERSION_NO,
        STORE_VERSION_TIME,
        STORE_VERSION_TIME_LONG,

        WEEK_START_DAY,

        LIGHTING_ON,
    }

    // Tone ids indexed by the tone value stored under TONE. TONE_NAME is parallel to this array:
    // index i names TONE_ID[i], so both arrays must keep the same length and order. Example:
    // stored tone 0 gives id 2 and name slib_tone_klik; tone 4 gives -1 and slib_system.
    private static final int[] TONE_ID = new int[] {
            2,
            0,
            1,
            3,
            -1
    };

    // String resource ids in the same order as TONE_ID. getToneName bounds-checks against
    // TONE_ID.length, so a shorter array here would throw ArrayIndexOutOfBoundsException.
    private static final int[] TONE_NAME = new int[] {
            R.string.slib_tone_klik,
            R.string.slib_tone_guru,
            R.string.slib_tone_ding,
            R.string.slib_tone_fresh,
            R.string.slib_system
    };


    // Set only by load and shared by every accessor. Until load runs it is null, so any getter or
    // setter called earlier throws NullPointerException.
    protected static SharedPreferences sSp = null;
    // Default for isNotificationWindowOn when no value is stored. Because it is a mutable static,
    // assigning it changes the result only where NOTIFICATION_WINDOW_ON was never saved, and only
    // for the current process.
    public static boolean sDefNotificationWindowOn = true;

    public static void load(Context context) {
        // Only the first call opens the file; later calls, even with another Context, keep the
        // same instance. The file is named after the package and opened with MODE_PRIVATE.
        if (sSp == null) sSp = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
    }

    //=== common SharedPreferences read/write/check =======================================
    private static void log(String s) {
        if (DEBUG) {
            Log.i(TAG, s);
        }
    }

    // Reads a number that moved from an int key to a long key. The long key is read with defV as
    // its default, and the int key is tried only when that result equals defV, so a value saved
    // under the old int key is still found. Example with defV 0: long missing and int 7 gives 7;
    // long 12 gives 12 without touching the int key. A long explicitly stored as defV cannot be
    // told apart from a missing one, so the int key is consulted then too.
    public static long readLong(String intKey, String longKey, int defV) {
        long r = defV;

        r = sSp.getLong(longKey, defV);
        if (r == defV) {
            // getInt throws ClassCastException when the key exists with another type. Catching it
            // leaves r at defV instead of failing the whole read.
            try {
                r = sSp.getInt(intKey, defV);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }

        return r;
    }

    // Enum overload used by the getters. It passes the constant names in the same int-then-long
    // order as the String version.
    private static long readLong(BASE_CFG key0, BASE_CFG key1, int defV) {
        return readLong(key0.toString(), key1.toString(), defV);
    }

    // Timestamp variant of readLong that uses STimestamp.NULL() as the empty marker. The long key
    // wins unless it is missing or holds NULL; only then is the int key consulted. Example: long
    // missing and int 1500 gives 1500; long missing and int absent gives NULL.
    public static long readTime(String intKey, String longKey) {
        long r = sSp.getLong(longKey, STimestamp.NULL());

        if (r == STimestamp.NULL()) {
            int v = 0;
            try {
                // Same type-mismatch guard as readLong. On an exception v stays 0, so the result
                // stays NULL.
                v = sSp.getInt(intKey, 0);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            // An int of 0 or below counts as no value, so a stored 0 yields NULL rather than 0.
            if (v > 0) r = v;
        }

        return r;
    }

    public static long readTime(BASE_CFG key0, BASE_CFG key1) {
        return readTime(key0.toString(), key1.toString());
    }

    //=== app status =====================================================================
    public static long getInitiateTime() {
        // Returns STimestamp.NULL() when neither key holds a time.
        return readTime(INITIATE_TIME, INITIATE_TIME_LONG);
    }
    public static void setInitiateTime(long value) {
        // Writes only the long key. An old INITIATE_TIME int is left in place but is read only
        // while the long value is NULL.
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(INITIATE_TIME_LONG.toString(), value);
        editor.apply();
    }

    //=== other config ===================================================================
    public static int getDeviceId() {
        // Int with default 0; there is no long companion key for this value.
        return sSp.getInt(DEVICE_ID.toString(), 0);
    }
    public static void setDeviceId(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(DEVICE_ID.toString(), value);
        editor.apply();
    }

    public static boolean needShowNotificationPermissionQuestion() {
        // Defaults to true, so the question counts as pending until false is stored.
        return sSp.getBoolean(SHOW_NOTIFICATION_PERMISSION_QUES.toString(), true);
    }
    public static void setShowNotificationPermissionQuestion(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(SHOW_NOTIFICATION_PERMISSION_QUES.toString(), value);
        editor.apply();
    }

    public static boolean needPasswordProtection() {
        return sSp.getBoolean(PASSWORD_PROTECTION.toString(), false);
    }
    public static String getPassword() {
        // Empty string when no password is saved; setPasswordProtection(false, true) also resets
        // it to this value.
        return sSp.getString(PASSWORD.toString(), "");
    }
    public static boolean isPasswordVibrationOn() {
        return sSp.getBoolean(PASSWORD_VIBRATION_ON.toString(), true);
    }
    public static void setPassword(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(PASSWORD.toString(), value);
        editor.apply();
    }
    // Writes the flag first. Then, only when turning protection off with isClearPassword set, it
    // stores an empty password through setPassword. The two writes use separate editors and apply
    // calls. Enabling protection never touches the stored password.
    public static void setPasswordProtection(boolean value, boolean isClearPassword) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(PASSWORD_PROTECTION.toString(), value);
        editor.apply();
        // Example: calling (false, false) turns protection off but keeps the old password, so a
        // later setPasswordProtection(true, …) brings it back into use without a new one being
        // set.
        if (!value && isClearPassword) setPassword("");
    }
    public static void setPasswordVibrationOn(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(PASSWORD_VIBRATION_ON.toString(), value);
        editor.apply();
    }

    public static boolean isForegroundNotifyEnabled() {
        return sSp.getBoolean(FOREGROUND_NOTIFY_ENABLE.toString(), false);
    }
    public static void setForegroundNotifyEnabled(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(FOREGROUND_NOTIFY_ENABLE.toString(), value);
        editor.apply();
    }

    public static int getSyncOption() {
        return sSp.getInt(SYNC_OPTION.toString(), 0);
    }
    public static void setSyncOption(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(SYNC_OPTION.toString(), value);
        editor.apply();
    }

    // Each PMT_* field is saved by its own setter and apply. Updating a whole promotion record
    // therefore takes several calls, and a reader between them can see some fields new and others
    // old.
    public static int getPmtId() {
        return sSp.getInt(PMT_ID.toString(), 0);
    }
    public static void setPmtId(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(PMT_ID.toString(), value);
        editor.apply();
    }

    public static String getPmtBrief() {
        return sSp.getString(PMT_BRIEF.toString(), "");
    }
    public static void setPmtBrief(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(PMT_BRIEF.toString(), value);
        editor.apply();
    }

    public static String getPmtLogo() {
        return sSp.getString(PMT_LOGO.toString(), "");
    }
    public static void setPmtLogo(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(PMT_LOGO.toString(), value);
        editor.apply();
    }

    public static String getPmtName() {
        return sSp.getString(PMT_NAME.toString(), "");
    }
    public static void setPmtName(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(PMT_NAME.toString(), value);
        editor.apply();
    }

    public static String getPmtPkg() {
        return sSp.getString(PMT_PKG.toString(), "");
    }
    public static void setPmtPkg(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(PMT_PKG.toString(), value);
        editor.apply();
    }

    public static String getPmtPromotion() {
        return sSp.getString(PMT_PROMOTION.toString(), "");
    }
    public static void setPmtPromotion(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(PMT_PROMOTION.toString(), value);
        editor.apply();
    }

    public static int getPmtScore() {
        return sSp.getInt(PMT_SCORE.toString(), 0);
    }
    public static void setPmtScore(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(PMT_SCORE.toString(), value);
        editor.apply();
    }

    public static int getFontSize() {
        return sSp.getInt(FONT_SIZE.toString(), FONT_SIZE_NORMAL);
    }
    public static void setFontSize(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(FONT_SIZE.toString(), value);
        editor.apply();
    }

    public static long getUserAccId() {
        // Returns 0 when no account id has been saved. The value is logged only when DEBUG is on.
        long id = sSp.getLong(USER_ACC_ID.toString(), 0);
        log("getUserAccId is " + id);
        return id;
    }
    public static void setUserAccId(long v) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(USER_ACC_ID.toString(), v);
        editor.apply();
    }

    public static String getUserAccToken() {
        return sSp.getString(USER_ACC_TOKEN.toString(), "");
    }
    public static void setUserAccToken(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_TOKEN.toString(), value);
        editor.apply();
    }

    public static String getUserAccSiType() {
        return sSp.getString(USER_ACC_SI_TYPE.toString(), "");
    }
    public static void setUserAccSiType(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_SI_TYPE.toString(), value);
        editor.apply();
    }

    public static String getUserAccSiId() {
        return sSp.getString(USER_ACC_SI_ID.toString(), "");
    }
    public static void setUserAccSiId(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_SI_ID.toString(), value);
        editor.apply();
    }

    public static String getUserAccSiToken() {
        return sSp.getString(USER_ACC_SI_TOKEN.toString(), "");
    }
    public static void setUserAccSiToken(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_SI_TOKEN.toString(), value);
        editor.apply();
    }

    public static String getUserAccSiName() {
        return sSp.getString(USER_ACC_SI_NAME.toString(), "");
    }
    public static void setUserAccSiName(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_SI_NAME.toString(), value);
        editor.apply();
    }

    public static int getUserAccSiGender() {
        return sSp.getInt(USER_ACC_SI_GENDER.toString(), 0);
    }
    public static void setUserAccSiGender(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(USER_ACC_SI_GENDER.toString(), value);
        editor.apply();
    }

    public static String getUserAccSiAvatar() {
        return sSp.getString(USER_ACC_SI_AVATAR.toString(), "");
    }
    public static void setUserAccSiAvatar(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_SI_AVATAR.toString(), value);
        editor.apply();
    }

    public static String getUserAccUname() {
        return sSp.getString(USER_ACC_UNAME.toString(), "");
    }
    public static void setUserAccUname(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_UNAME.toString(), value);
        editor.apply();
    }

    public static String getUserAccEmail() {
        return sSp.getString(USER_ACC_EMAIL.toString(), "");
    }
    public static void setUserAccEmail(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_EMAIL.toString(), value);
        editor.apply();
    }

    public static String getUserAccPhone() {
        return sSp.getString(USER_ACC_PHONE.toString(), "");
    }
    public static void setUserAccPhone(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_PHONE.toString(), value);
        editor.apply();
    }

    public static int getUserAccGender() {
        return sSp.getInt(USER_ACC_GENDER.toString(), 0);
    }
    public static void setUserAccGender(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(USER_ACC_GENDER.toString(), value);
        editor.apply();
    }

    public static int getUserAccBirthday() {
        return sSp.getInt(USER_ACC_BIRTHDAY.toString(), 0);
    }
    public static void setUserAccBirthday(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(USER_ACC_BIRTHDAY.toString(), value);
        editor.apply();
    }

    public static String getUserAccSignature() {
        return sSp.getString(USER_ACC_SIGNATURE.toString(), "");
    }
    public static void setUserAccSignature(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_SIGNATURE.toString(), value);
        editor.apply();
    }

    public static String getUserAccAvatar() {
        return sSp.getString(USER_ACC_AVATAR.toString(), "");
    }
    public static void setUserAccAvatar(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_AVATAR.toString(), value);
        editor.apply();
    }

    public static String getUserAccScode() {
        return sSp.getString(USER_ACC_SCODE.toString(), "");
    }
    public static void setUserAccScode(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_SCODE.toString(), value);
        editor.apply();
    }

    public static String getUserAccAssetsJson() {
        // Defaults to "[]" rather than "", so a caller parsing it as a JSON array gets an empty
        // array before anything is saved.
        return sSp.getString(USER_ACC_ASSETS_JSON.toString(), "[]");
    }
    public static void setUserAccAssetsJson(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(USER_ACC_ASSETS_JSON.toString(), value);
        editor.apply();
    }

    public static String getServerFlags() {
        return sSp.getString(SERVER_FLAGS.toString(), "");
    }
    public static void setServerFlags(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(SERVER_FLAGS.toString(), value);
        editor.apply();
    }

    public static long getLastQueryStatTime() {
        // Uses readTime, so an older int under LAST_QUERY_STAT_TIME is still returned while the
        // long key is unset.
        return readTime(LAST_QUERY_STAT_TIME, LAST_QUERY_STAT_TIME_LONG);
    }
    public static void setLastQueryStatTime(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(LAST_QUERY_STAT_TIME_LONG.toString(), value);
        editor.apply();
    }

    public static long getActAdShowTimestamp() {
        // Reads only the _LONG key with default 0. A value under the plain ACT_AD_SHOW_TIMESTAMP
        // key is ignored here, and "nothing stored" is 0 rather than STimestamp.NULL().
        return sSp.getLong(ACT_AD_SHOW_TIMESTAMP_LONG.toString(), 0);
    }
    public static void setActAdShowTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(ACT_AD_SHOW_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }
    public static int getActAdInterval() {
        return sSp.getInt(ACT_AD_INTERVAL.toString(), 0);
    }
    public static void setActAdInterval(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(ACT_AD_INTERVAL.toString(), value);
        editor.apply();
    }

    public static long getMemDlgShowTimestamp() {
        // readTime fallback applies: NULL when neither key is set, and the result is logged only
        // when DEBUG is on.
        long time = readTime(MEM_DLG_SHOW_TIMESTAMP, MEM_DLG_SHOW_TIMESTAMP_LONG);
        log("-> getMemDlgShowTimestamp is " + time);
        return time;
    }
    public static void setMemDlgShowTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(MEM_DLG_SHOW_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }

    public static int getPayingItemId() {
        return sSp.getInt(PAYING_ITEM_ID.toString(), 0);
    }
    public static void setPayingItemId(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(PAYING_ITEM_ID.toString(), value);
        editor.apply();
    }

    public static String getMemberPricesJson() {
        return sSp.getString(MEMBER_PRICES_JSON.toString(), "");
    }
    public static void setMemberPricesJson(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(MEMBER_PRICES_JSON.toString(), value);
        editor.apply();
    }

    public static long getParamsLastSyncTimestamp() {
        // Default is STimestamp.NULL(), not 0, and there is no int fallback.
        return sSp.getLong(PARAMS_LAST_SYNC_TIMESTAMP_LONG.toString(), STimestamp.NULL());
    }
    public static void clrParamsLastSyncTimestamp() {
        // Stores NULL instead of removing the key, so the getter returns NULL in both the cleared
        // and the never-set case.
        setParamsLastSyncTimestamp(STimestamp.NULL());
    }
    public static void setParamsLastSyncTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(PARAMS_LAST_SYNC_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }

    public static String getParamsLastSyncVersion() {
        return sSp.getString(PARAMS_LAST_SYNC_VERSION.toString(), "");
    }
    public static void setParamsLastSyncVersion(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(PARAMS_LAST_SYNC_VERSION.toString(), value);
        editor.apply();
    }

    public static long getDiscoveryLastTimestamp() {
        // readTime fallback: the older int key is used until a long value is written.
        return readTime(DISCOVERY_LAST_TIMESTAMP, DISCOVERY_LAST_TIMESTAMP_LONG);
    }
    public static void setDiscoveryLastTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(DISCOVERY_LAST_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }

    public static long getAuthWorkCheckTimestamp() {
        return readTime(AUTH_WORK_CHECK_TIMESTAMP, AUTH_WORK_CHECK_TIMESTAMP_LONG);
    }
    public static void setAuthWorkCheckTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(AUTH_WORK_CHECK_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }

    public static long getFaqCheckTimestamp() {
        return readTime(FAQ_CHECK_TIMESTAMP, FAQ_CHECK_TIMESTAMP_LONG);
    }
    public static void setFaqCheckTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(FAQ_CHECK_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }

    public static long getScoreCheckCount() {
        // A count, not a time, so it goes through readLong with default 0. Example: an int 3 saved
        // earlier and no long yields 3; after setScoreCheckCount(4) it yields 4.
        return readLong(SCORE_CHECK_COUNT, SCORE_CHECK_COUNT_LONG, 0);
    }
    public static void setScoreCheckCount(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(SCORE_CHECK_COUNT_LONG.toString(), value);
        editor.apply();
    }

    public static boolean isNotificationWindowOn() {
        // The default is read from sDefNotificationWindowOn at call time, not when the file is
        // loaded.
        return sSp.getBoolean(NOTIFICATION_WINDOW_ON.toString(), sDefNotificationWindowOn);
    }
    public static void setNotificationWindowOn(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(NOTIFICATION_WINDOW_ON.toString(), value);
        editor.apply();
    }

    public static int getLastAskAdPermissionsDepoch() {
        // These depoch values are plain ints with default 0. By contrast, getLastUsedDepoch and
        // getShowQrCodeDepoch use STimestamp.depNull() as their empty value.
        return sSp.getInt(LAST_ASK_AD_PERMISSION_DEPOCH.toString(), 0);
    }
    public static void setLastAskAdPermissionsDepoch(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(LAST_ASK_AD_PERMISSION_DEPOCH.toString(), value);
        editor.apply();
    }

    public static int getLastAskSetPermissionsDepoch() {
        return sSp.getInt(LAST_ASK_SET_PERMISSION_DEPOCH.toString(), 0);
    }
    public static void setLastAskSetPermissionsDepoch(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(LAST_ASK_SET_PERMISSION_DEPOCH.toString(), value);
        editor.apply();
    }

    public static boolean isWelcomePolicyDlgShown() {
        return sSp.getBoolean(WELCOME_POLICY_DLG_SHOWN.toString(), false);
    }
    public static void setWelcomePolicyDlgShown(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(WELCOME_POLICY_DLG_SHOWN.toString(), value);
        editor.apply();
    }

    public static long getPrivacyPolicyTimestamp() {
        // Long key only, default 0; getServerPrivacyTimestamp below follows the same rule, so the
        // two values compare directly.
        return sSp.getLong(PRIVACY_POLICY_TIMESTAMP_LONG.toString(), 0);
    }
    public static void setPrivacyPolicyTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(PRIVACY_POLICY_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }

    public static long getServerPrivacyTimestamp() {
        return sSp.getLong(SERVER_PRIVACY_TIMESTAMP_LONG.toString(), 0);
    }
    public static void setServerPrivacyTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(SERVER_PRIVACY_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }

    public static String getTodayMyBgUri() {
        return sSp.getString(TOADY_MY_BG_URI.toString(), "");
    }
    public static void setTodayMyBgUri(String v) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(TOADY_MY_BG_URI.toString(), v);
        editor.apply();
    }
    public static String getTodayMyBgClip() {
        return sSp.getString(TODAY_MY_BG_CLIP.toString(), "");
    }
    public static void setTodayMyBgClip(String v) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(TODAY_MY_BG_CLIP.toString(), v);
        editor.apply();
    }

    public static boolean isInTodayMode() {
        // Defaults to true until false is stored.
        return sSp.getBoolean(IN_TODAY_MODE.toString(), true);
    }
    public static void setInTodayMode(boolean v) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(IN_TODAY_MODE.toString(), v);
        editor.apply();
    }

    public static boolean needCopyPics() {
        // Defaults to true until setCopyPics(false) is stored.
        return sSp.getBoolean(COPY_PICS.toString(), true);
    }
    public static void setCopyPics(boolean v) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(COPY_PICS.toString(), v);
        editor.apply();
    }

    public static int getGuideStepId() {
        return sSp.getInt(GUIDE_STEP_ID.toString(), 0);
    }
    public static void setGuideStepId(int v) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(GUIDE_STEP_ID.toString(), v);
        editor.apply();
    }

    public static boolean isNotificationOn() {
        return sSp.getBoolean(NOTIFICATION_ON.toString(), true);
    }
    public static void setNotificationOn(boolean v) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(NOTIFICATION_ON.toString(), v);
        editor.apply();
    }

    public static int getNotifyWays() {
        return sSp.getInt(NOTIFY_WAYS.toString(), NOTIFY_VIB_SOUND);
    }
    public static void setNotifyWays(int v) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(NOTIFY_WAYS.toString(), v);
        editor.apply();
    }
    // Maps a stored tone index to its id. Any index out of range, including a negative one, falls
    // back to index 0, so getToneId(9) returns 2.
    public static int getToneId(int type) {
        if (type < 0 || type >= TONE_ID.length) type = 0;
        return TONE_ID[type];
    }
    // Returns the array object itself, so a caller writing into it changes what getToneId returns
    // for the rest of the process.
    public static int[] getToneIdArray() {
        return TONE_ID;
    }
    public static int getToneName(int type) {
        // Bounds are checked against TONE_ID.length, which works because TONE_NAME has the same
        // length. getToneName(-1) gives slib_tone_klik.
        if (type < 0 || type >= TONE_ID.length) type = 0;
        return TONE_NAME[type];
    }
    // Maps a notify-way code to its label resource. Any code outside 0..3 gets the vib-and-sound
    // label, the same as NOTIFY_VIB_SOUND.
    public static int getNotifyWayName(int nw) {
        switch (nw) {
            case NOTIFY_SILENCE: { return R.string.slib_notification_silence; }
            case NOTIFY_VIB: { return R.string.slib_notification_vib; }
            case NOTIFY_SOUND: { return R.string.slib_notification_sound; }
            case NOTIFY_VIB_SOUND: { return R.string.slib_notification_vib_and_sound; }
        }
        return R.string.slib_notification_vib_and_sound;
    }
    public static int getTone() {
        // Returns the stored index into TONE_ID and TONE_NAME, not a tone id; pass it to getToneId
        // to get the id.
        return sSp.getInt(TONE.toString(), 0);
    }
    public static void setTone(int v) {
        // Rejects indexes outside 0..4 before writing, so every value saved through this setter is
        // a valid array index.
        if (v<0 || v>=TONE_ID.length) throw  new IllegalArgumentException("Illegal tone value! (" + v + ")");
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(TONE.toString(), v);
        editor.apply();
    }

    public static int getLastUsedDepoch() {
        // Falls back to the int key only when the long equals depNull(). The (int) cast keeps the
        // low 32 bits of the stored long.
        int v = (int)readLong(LAST_USED_DEPOCH, LAST_USED_DEPOCH_LONG, STimestamp.depNull());
        log("LastUsedDepoch: " + v);
        return v;
    }
    public static void setLastUsedDepoch(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        // putLong widens the int, so the value comes back unchanged through the cast in
        // getLastUsedDepoch.
        editor.putLong(LAST_USED_DEPOCH_LONG.toString(), value);
        editor.apply();
    }
    public static int getUsedDays() {
        return sSp.getInt(USED_DAYS.toString(), 0);
    }
    public static void setUsedDays(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(USED_DAYS.toString(), value);
        editor.apply();
    }

    public static int getLastKnownVersion() {
        return sSp.getInt(LAST_KNOWN_VERSION.toString(), 0);
    }
    public static void setLastKnownVersion(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(LAST_KNOWN_VERSION.toString(), value);
        editor.apply();
    }

    public static String getLastBackupCode() {
        return sSp.getString(LAST_BACKUP_CODE.toString(), "");
    }
    public static void setLastBackupCode(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(LAST_BACKUP_CODE.toString(), value);
        editor.apply();
    }
    // Builds a 16-digit code from four 4-digit blocks. nextInt(8999) yields 0..8998 and adding
    // 1000 gives 1000..9998, so each block has exactly four digits and 9999 never occurs. Example:
    // draws 0, 8998, 234 and 5000 give "1000999812346000".
    public static String newBackupCode() {
        Random generator = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<4; ++i) {
            log("i " + i);
            sb.append(generator.nextInt(8999) + 1000);
        }
        String code = sb.toString();
        // Saved before returning, so getLastBackupCode matches the returned code from this point
        // on.
        setLastBackupCode(code);
        return code;
    }

    public static String getLastWidgetEnterRandom() {
        return sSp.getString(LAST_WIDGET_ENTER_RANDOM.toString(), "");
    }
    public static void setLastWidgetEnterRandom(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(LAST_WIDGET_ENTER_RANDOM.toString(), value);
        editor.apply();
    }

    public static String getWidgetItemPairListJson() {
        // Defaults to "[]" so a parser gets an empty array when nothing is saved.
        return sSp.getString(WIDGET_ITEM_PAIR_LIST_JSON.toString(), "[]");
    }
    public static void setWidgetItemPairListJson(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(WIDGET_ITEM_PAIR_LIST_JSON.toString(), value);
        editor.apply();
    }

    public static boolean isRecommendedAdsOn() {
        return sSp.getBoolean(IS_RECOMMENDED_ADS_ON.toString(), true);
    }
    public static void setRecommendedAdsOn(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(IS_RECOMMENDED_ADS_ON.toString(), value);
        editor.apply();
    }

    public static int getStoreVerNo() {
        return sSp.getInt(STORE_VERSION_NO.toString(), 0);
    }
    public static void setStoreVerNo(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(STORE_VERSION_NO.toString(), value);
        editor.apply();
    }
    public static long getStoreVerTime() {
        // Long key only with default 0; the plain STORE_VERSION_TIME key is not read.
        return sSp.getLong(STORE_VERSION_TIME_LONG.toString(), 0);
    }
    public static void setStoreVerTime(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(STORE_VERSION_TIME_LONG.toString(), value);
        editor.apply();
    }

    public static boolean isAdsPermissionsAsked() {
        return sSp.getBoolean(IS_ADS_PERMISSIONS_ASKED.toString(), false);
    }
    public static void setAdsPermissionsAsked(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(IS_ADS_PERMISSIONS_ASKED.toString(), value);
        editor.apply();
    }

    public static boolean isAlreadyScored() {
        return sSp.getBoolean(ALREADY_SCORED.toString(), false);
    }
    public static void setAlreadyScored(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(ALREADY_SCORED.toString(), value);
        editor.apply();
    }

    public static int getWeekStartDay() {
        return sSp.getInt(WEEK_START_DAY.toString(), 0);
    }
    public static void setWeekStartDay(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(WEEK_START_DAY.toString(), value);
        editor.apply();
    }

    public static boolean isLightingOn() {
        return sSp.getBoolean(LIGHTING_ON.toString(), false);
    }
    public static void setLightingOn(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(LIGHTING_ON.toString(), value);
        editor.apply();
    }

    public static boolean isStoragePermissionAsked() {
        return sSp.getBoolean(STORAGE_PERMISSION_ASKED.toString(), false);
    }
    // Takes no argument and always stores true; no method here sets the flag back to false.
    public static void setStoragePermissionAsked() {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(STORAGE_PERMISSION_ASKED.toString(), true);
        editor.apply();
    }

    public static boolean isLocationPermissionAsked() {
        return sSp.getBoolean(LOCATION_PERMISSION_ASKED.toString(), false);
    }
    // Same one-way rule as setStoragePermissionAsked: it can only record true.
    public static void setLocationPermissionAsked() {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(LOCATION_PERMISSION_ASKED.toString(), true);
        editor.apply();
    }

    public static long getLastShowSplashTime() {
        // readTime fallback: NULL when neither key holds a positive time.
        return readTime(LAST_SHOW_SPLASH_TIME, LAST_SHOW_SPLASH_TIME_LONG);
    }
    public static void setLastShowSplashTime(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(LAST_SHOW_SPLASH_TIME_LONG.toString(), value);
        editor.apply();
    }

    public static long getLastShowAdTime() {
        return readTime(LAST_SHOW_AD_TIME, LAST_SHOW_AD_TIME_LONG);
    }
    public static void setLastShowAdTime(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(LAST_SHOW_AD_TIME_LONG.toString(), value);
        editor.apply();
    }

    public static long getOpenAdShowTimestamp() {
        // Long key only, default 0, like the act and pop ad timestamps.
        return sSp.getLong(OPEN_AD_SHOW_TIMESTAMP_LONG.toString(), 0);
    }
    public static void setOpenAdShowTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(OPEN_AD_SHOW_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }
    public static int getOpenAdInterval() {
        return sSp.getInt(OPEN_AD_INTERVAL.toString(), 0);
    }
    public static void setOpenAdInterval(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(OPEN_AD_INTERVAL.toString(), value);
        editor.apply();
    }

    public static long getPopAdShowTimestamp() {
        return sSp.getLong(POP_AD_SHOW_TIMESTAMP_LONG.toString(), 0);
    }
    public static void setPopAdShowTimestamp(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(POP_AD_SHOW_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }
    public static int getPopAdInterval() {
        return sSp.getInt(POP_AD_INTERVAL.toString(), 0);
    }
    public static void setPopAdInterval(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(POP_AD_INTERVAL.toString(), value);
        editor.apply();
    }

    public static long getLastOpenAdFetchTime() {
        // readTime fallback to LAST_OPEN_AD_FETCH_TIMESTAMP while the long key is unset.
        return readTime(LAST_OPEN_AD_FETCH_TIMESTAMP, LAST_OPEN_AD_FETCH_TIMESTAMP_LONG);
    }
    public static void setLastOpenAdFetchTime(long value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(LAST_OPEN_AD_FETCH_TIMESTAMP_LONG.toString(), value);
        editor.apply();
    }

    public static int getLastCheckedPromotionId() {
        return sSp.getInt(LAST_CHECKED_PROMOTION_ID.toString(), 0);
    }
    public static void setLastCheckedPromotionId(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(LAST_CHECKED_PROMOTION_ID.toString(), value);
        editor.apply();
    }

    public static int getLastShowPmtDlgDepoch() {
        return sSp.getInt(LAST_SHOW_PMT_DLG_DEPOCH.toString(), 0);
    }
    public static void setLastShowPmtDlgDepoch(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(LAST_SHOW_PMT_DLG_DEPOCH.toString(), value);
        editor.apply();
    }

    public static int getShowQrCodeDepoch() {
        // Same scheme as getLastUsedDepoch: long first, int only when the long equals depNull(),
        // then cast to int.
        int v = (int)readLong(LAST_SHOW_QRCODE_DEPOCH, LAST_SHOW_QRCODE_DEPOCH_LONG, STimestamp.depNull());
        log("getShowQrCodeDepoch is " + v);
        return v;
    }
    public static void setShowQrCodeDepoch(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(LAST_SHOW_QRCODE_DEPOCH_LONG.toString(), value);
        editor.apply();
    }

    public static boolean adDlgDoNotAsk() {
        return sSp.getBoolean(AD_DLG_DO_NOT_ASK.toString(), false);
    }
    public static void setAdDlgDoNotAsk(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(AD_DLG_DO_NOT_ASK.toString(), value);
        editor.apply();
    }

    public static boolean adDlgShown() {
        return sSp.getBoolean(AD_DLG_SHOWN.toString(), false);
    }
    public static void setAdDlgShown(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(AD_DLG_SHOWN.toString(), value);
        editor.apply();
    }

    // Serves the stored JSON only when its format version is 1. Any other version, including 0
    // when no version was ever written, makes it return "[]" and ignore the stored list. The next
    // setNotifyListJson records version 1 again.
    public static String getNotifyListJson() {
        int ver = sSp.getInt(NOTIFY_LIST_VER.toString(), 0);

        if (ver != 1) {
            log("Notify List version " + ver + " -> " + 1);

            return "[]";
        }

        // With version 1 present but no JSON stored, the result is still "[]".
        String json = sSp.getString(NOTIFY_LIST_JSON.toString(), "[]");
        log("Notify List json: " + json);
        return json;
    }
    public static void setNotifyListJson(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(NOTIFY_LIST_JSON.toString(), value);
        // The version goes into the same editor as the JSON, so both keys change in a single apply
        // rather than one at a time.
        editor.putInt(NOTIFY_LIST_VER.toString(), 1);
        editor.apply();
    }
}
