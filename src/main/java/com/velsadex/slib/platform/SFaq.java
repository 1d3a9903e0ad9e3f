/*
 * Opens the bundled FAQ page in the in-app browser, choosing a translated copy by the app's
 * language code and saving when the FAQ was last opened.
 */
package com.velsadex.slib.platform;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

public class SFaq {
    private static final String TAG = SFaq.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static void startActivity(SActivityBase activity) {
        // A null activity does nothing: no page opens and the timestamp is not updated.
        if (activity == null) return;

        String lang = "";
        switch (SAppInfo.getLang()) {
            case "zh-cn":
                lang = "_cn";
                break;
            case "zh-tw":
                lang = "_tw";
                break;
            case "fr-fr":
                lang = "_fr";
                break;
            case "es-es":
                lang = "_es";
                break;
            case "pt-pt":
                lang = "_pt";
                break;
            case "de-de":
                lang = "_de";
                break;
            case "ru-ru":
                lang = "_ru";
                break;
            case "ja-jp":
                lang = "_ja";
                break;
            case "ko-kr":
                lang = "_ko";
                break;
            case "th-th":
                lang = "_th";
                break;
            case "id-id":
                lang = "_id";
                break;
            case "ms-my":
                lang = "_ms";
                break;
            case "tl-ph":
                lang = "_tl";
                break;
            case "ar":
                lang = "_ar";
                break;
        }

        String page = "file:///android_asset/web/faq" + lang + ".html";
        // The check timestamp is saved as the current epoch before the browser is started.
        SConfigsBase.setFaqCheckTimestamp(STimestamp.getCurEpoch());
        SBrowserActivity.startActivity(activity, activity.getString(R.string.slib_faq), page, "", "");
    }

    private static void log(String txt) {
    }
}
