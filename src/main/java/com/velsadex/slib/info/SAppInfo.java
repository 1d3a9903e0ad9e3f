/*
 * Answers questions about the running app and device: manifest meta-data, version and label, a UI
 * language code and its numeric id, brand and channel codes, and server URLs. Most methods read
 * one meta-data key through getMetaData or getMetaNumber, which turn any lookup failure into "" or
 * 0, so callers get defaults instead of exceptions. Hosts and email depend on the GROUP_ID number
 * and on whether CHANNEL is "Play". The storage-permission flag is the only mutable state and
 * changes only through updateStoragePermission.
 */
package com.velsadex.slib.info;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SPermissions;

import java.util.Locale;

public class SAppInfo {
    /**
     * getLangId returns this for "ru-ru"; its other ids are plain literals.
     */
    public static final int LANG_ID_RUSSIAN = 6;
    private static final boolean DEBUG = false;
    private static final String TAG = "SAppInfo";
    /**
     * System property with a server base URL (e.g. "http://127.0.0.1:8090/") that replaces the API
     * and resource hosts; without it the group's own hosts are used.
     */
    public static final String SERVER_PROPERTY = "slib.server";

    /**
     * Starts false and changes only in updateStoragePermission, so it holds the result of the last
     * check, not the live permission state.
     */
    private static boolean sHasStoragePermission = false;

    public static String getApiUrlPrefix(Context context) {
        // The property value is used as-is, so it must end with a slash for "api/" to form a path.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null) return server + "api/";
        String apiUrlPrefix = "https://" + sub(context) + ".site-one.example/api/";
        switch (getMetaNumber(context, "slightfun.GROUP_ID")) {
        case 2:
            apiUrlPrefix = "https://" + sub(context) + ".site-two.example/api/";
            break;

        case 3:
            apiUrlPrefix = "https://" + sub(context) + ".site-three.example/api/";
            break;

        default:
            break;
        }
        return apiUrlPrefix;
    }

    public static String getAppIcp(Context context) {
        return getMetaData(context, "slightfun.APPICP");
    }

    public static String getAppSecret(Context context) {
        return getMetaData(context, "slightfun.APP_SECRET");
    }

    public static String getBrandId() {
        // Matching ignores case, so a mixed-case spelling of a listed brand still matches; brands
        // not listed fall back to "unknown", as a null or empty brand does.
        String brandStr = Build.BRAND;
        if ((brandStr == null) || brandStr.isEmpty()) {
            return "unknown";
        } else if (brandStr.equalsIgnoreCase("HUAWEI")) {
            return "hw";
        } else if (brandStr.equalsIgnoreCase("XIAOMI")) {
            return "xm";
        } else if (brandStr.equalsIgnoreCase("VIVO")) {
            return "vv";
        } else if (brandStr.equalsIgnoreCase("OPPO")) {
            return "op";
        } else if (brandStr.equalsIgnoreCase("ONEPLUS")) {
            return "1+";
        } else {
            return "unknown";
        }
    }

    public static int getBuildNumber(Activity activity) {
        PackageInfo packageInfo = getPkgInfo(activity);
        if (packageInfo == null) {
            return 0;
        }
        // When SBuild.isPie() holds, the long version code is read and cast to int, which keeps
        // only its low 32 bits; without package info the result is 0.
        return SBuild.isPie() ? (int)packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    public static String getChannel(Context context) {
        return getMetaData(context, "CHANNEL");
    }

    public static String getEmail(Context context) {
        String email = "group1@mail.example";
        // Uses the same group switch as the URL builders, so a missing or unknown GROUP_ID gives
        // the group-1 address.
        switch (getMetaNumber(context, "slightfun.GROUP_ID")) {
            case 2:
                email = "group2@mail.example";
                break;
            case 3:
                email = "group3@mail.example";
                break;
            default:
                break;
        }
        return email;
    }

    public static String getGroupId(Context context) {
        int groupId = getMetaNumber(context, "slightfun.GROUP_ID");
        // A missing key reads as 0 and negatives are mapped too, so the result is never below "1".
        if (groupId <= 0) {
            groupId = 1;
        }
        return "" + groupId;
    }

    public static String getLang() {
        // Locale.toString gives forms such as "en_US" or "zh_CN_#Hans"; an empty default locale
        // fails the length check and gets "en-us".
        String lang = Locale.getDefault().toString();
        int len = lang.length();
        if (len < 2) {
            return "en-us";
        }

        // The two-letter language prefix decides most cases regardless of country, so "pt_BR"
        // gives "pt-pt"; Chinese and "fil" locales reach the longer checks below.
        switch (lang.substring(0, 2)) {
            case "en":
                return "en-us";
            case "ja":
                return "ja-jp";
            case "in":
                return "in-id";
            case "pt":
                return "pt-pt";
            case "ru":
                return "ru-ru";
            case "ar":
                return "ar";
            case "th":
                return "th-th";
            case "ko":
                return "ko-kr";
            case "es":
                return "es-es";
            case "fr":
                return "fr-fr";
            case "nl":
                return "nl-nl";
            case "ms":
                return "ms-my";
            case "de":
                return "de-de";
            case "it":
                return "it-it";
            case "tl":
                return "tl-ph";
            default:
                break;
        }

        if (len >= 5) {
            // "zh_CN_#Hans" has the prefix "zh_CN" and gets "zh-cn" here, while "zh_SG" matches
            // nothing and ends at the log line with "en-us".
            switch (lang.substring(0, 5)) {
                case "fil_P":
                    return "tl-ph";
                case "zh_CN":
                    return "zh-cn";
                case "zh_HK":
                case "zh_TW":
                    return "zh-tw";
                default:
                    break;
            }
        }

        switch (lang) {
            case "zh_CN_#Hans":
                return "zh-cn";
            case "zh_TW_#Hant":
            case "zh_HK_#Hant":
                return "zh-tw";
            default:
                break;
        }

        Log.i(TAG, "[SYS] UNKNOWN LANGUAGE! " + lang);
        // Unmatched locales fall back to English after an info-level log, which DEBUG does not
        // gate.
        return "en-us";
    }

    public static int getLangId() {
        return getLangId(null);
    }

    public static int getLangId(String langStr) {
        // A null argument stands for the current locale and is resolved through getLang.
        if (langStr == null) {
            langStr = SAppInfo.getLang();
        }
        // The ids follow neither alphabetical nor code order, for example "th-th" is 12 and
        // "ko-kr" is 11, and any unknown string maps to 0 just like "en-us".
        switch (langStr) {
            case "zh-cn":
                return 1;
            case "zh-tw":
                return 2;
            case "ja-jp":
                return 3;
            case "in-id":
                return 4;
            case "pt-pt":
                return 5;
            case "ru-ru":
                return LANG_ID_RUSSIAN;
            case "ar":
                return 7;
            case "th-th":
                return 12;
            case "ko-kr":
                return 11;
            case "es-es":
                return 10;
            case "fr-fr":
                return 9;
            case "nl-nl":
                return 15;
            case "ms-my":
                return 13;
            case "de-de":
                return 8;
            case "it-it":
                return 16;
            case "tl-ph":
                return 14;
            case "en-us":
            default:
                return 0;
        }
    }

    public static String getMetaData(Context context, String key) {
        // A null context or an empty key gives "" without touching the package manager.
        if ((context == null) || (key == null) || key.isEmpty()) {
            return "";
        }
        
        String metaData = null;
        try {
            // When SBuild.isTiramisu() holds, the flags-object overload of getApplicationInfo is
            // used; otherwise the int-flag form is used.
            ApplicationInfo appInfo = SBuild.isTiramisu() ?
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA))
                    : context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data the bundle is null and the exception is caught,
            // giving ""; a missing key gives null, which becomes "" below.
            metaData = appInfo.metaData.getString(key);
        } catch (Exception e) {
            log(e.getMessage());
            return "";
        }
        if (metaData == null) {
            metaData = "";
        }
        return metaData;
    }

    public static int getMetaNumber(Context context, String key) {
        if ((context == null) || (key == null) || key.isEmpty()) {
            return 0;
        }

        int metaNumber;
        try {
            ApplicationInfo appInfo = SBuild.isTiramisu() ?
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA))
                    : context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for a missing key or a value stored under another type, so 0
            // means either "absent" or a real zero.
            metaNumber = appInfo.metaData.getInt(key);
        } catch (Exception e) {
            log(e.getMessage());
            return 0;
        }
        return metaNumber;
    }

    public static String getName(Activity activity) {
        try {
            // Any exception is caught and gives "", including one raised by a null activity.
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = SBuild.isTiramisu() ?
                    packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.ApplicationInfoFlags.of(0L)) :
                    packageManager.getApplicationInfo(activity.getPackageName(), 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            log(e.getMessage());
            return "";
        }
    }

    public static String getPackageName(Activity activity) {
        PackageInfo packageInfo = getPkgInfo(activity);
        if (packageInfo != null) {
            return packageInfo.packageName;
        }
        return "";
    }

    /**
     * Only NameNotFoundException is caught here; other exceptions reach the callers
     * getBuildNumber, getPackageName and getVer.
     */
    private static PackageInfo getPkgInfo(Activity activity) {
        try {
            return SBuild.isTiramisu() ? activity.getPackageManager().getPackageInfo(
                    activity.getApplication().getPackageName(), PackageManager.PackageInfoFlags.of(0))
                    : activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
            return null;
        }
    }

    public static String getPlatform(Context context) {
        // Channel "Global" splits by brand code: "xm" gives "M", "vv" gives "V", and any other
        // gives "O". An empty or unknown channel gives "*".
        switch (getChannel(context)) {
            case "Huawei":
                return "H";
            case "Global":
                String brandId = getBrandId();
                if (brandId.equals("xm")) {
                    return "M";
                } else if (brandId.equals("vv")) {
                    return "V";
                }
                return "O";
            case "Play":
                return "P";
            default:
                break;
        }
        return "*";
    }

    public static String getQcode(Context context) {
        return getMetaData(context, "qanalyse.QCODE");
    }

    public static String getResUrl(Context context, String url) {
        // A url that starts with "http" is already absolute, so no prefix is returned; a null or
        // relative url gets the server base.
        if ((url != null) && (url.indexOf("http") == 0)) {
            return "";
        } else {
            String server = System.getProperty(SERVER_PROPERTY);
            // Returned without "api/" appended, unlike in getApiUrlPrefix.
            if (server != null) return server;
            String resUrl = "https://" + sub(context) + ".site-one.example/";
            switch (getMetaNumber(context, "slightfun.GROUP_ID")) {
                case 2:
                    resUrl = "https://" + sub(context) + ".site-two.example/";
                    break;

                case 3:
                    resUrl = "https://" + sub(context) + ".site-three.example/";
                    break;

                default:
                    break;
            }
            return resUrl;
        }
    }

    public static String getSpecialReq(Context context) {
        return getMetaData(context, "slightfun.SPECIAL_REQ");
    }

    public static String getVer(Activity activity) {
        PackageInfo packageInfo = getPkgInfo(activity);
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return "";
    }

    public static boolean hasStoragePermission() {
        return sHasStoragePermission;
    }

    public static boolean isMajorName(Context context) {
        // Any value other than exactly "alias" counts as the major name, including a missing key.
        return !getMetaData(context, "slightfun.NAME_MAJOR_OR_ALIAS").equals("alias");
    }

    public static boolean paymentDisallowed(Context context) {
        // Play builds are never blocked. On other channels payment is disallowed only when WXPAY
        // is "no", so a missing key allows it.
        if (getChannel(context).equals("Play")) {
            return false;
        }
        return (getMetaData(context, "slightfun.WXPAY").equals("no"));
    }

    private static String sub(Context context) {
        // Gives the subdomain used by both URL builders: "usc" for Play builds and "www"
        // otherwise.
        if (getChannel(context).equals("Play")) {
            return "usc";
        }
        return "www";
    }

    public static void updateStoragePermission(SActivityBase activityBase) {
        // A null activity leaves the cached flag unchanged.
        if (activityBase == null) {
            return;
        }
        sHasStoragePermission = SPermissions.hasStoragePermission(activityBase);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, System.currentTimeMillis() + ": " + msg);
        }
    }
}
