/*
 * Asks the server how many discovery articles are newer than the last seen timestamp and reports
 * that count to a caller's handler. The mark is stored in SConfigsBase and only moves forward
 * through setTimestamp, which SDiscoveryActivity calls after each page load. check posts group id,
 * package, language and that mark to "articles/check"; the reply is parsed as ApiArticleCheck and
 * its count forwarded, or -1 on error.
 */
package com.velsadex.slib.content;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

public class SDiscovery {
    private static final String TAG = "SDiscovery";
    private static final boolean DEBUG = false;

    private EventHandler mEventHandler;

    /**
     * Only advances the stored mark: an older or equal timestamp leaves it unchanged, so loading
     * older pages cannot move it back.
     */
    public static void setTimestamp(long timestamp) {
        if (timestamp > SConfigsBase.getDiscoveryLastTimestamp()) {
            SConfigsBase.setDiscoveryLastTimestamp(timestamp);
        }
    }

    public SDiscovery() {

    }

    /** check feature is support or not
     * @return true/false
     */
    public boolean support() {
        // Returns false unconditionally; check does not consult it.
        return false;
    }

    public void check(SActivityBase activity, EventHandler handler) {
        // The handler lives in a field, so a second check call replaces the handler that a
        // still-pending callback will notify.
        mEventHandler = handler;
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("lang", SAppInfo.getLang());
        // The stored mark is sent as a decimal string.
        params.put("last", "" + SConfigsBase.getDiscoveryLastTimestamp());
        String apiUrlPrefix = SAppInfo.getApiUrlPrefix(activity);
        SHttpApi httpApi = new SHttpApi(apiUrlPrefix);
        httpApi.post("articles/check", params, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A null response produces no callback at all, whereas onError reports -1.
                if (resp != null) {
                    // The cast matches getParseClass, which names ApiArticleCheck as the type the
                    // reply is parsed into.
                    ApiArticleCheck check = (ApiArticleCheck) resp;
                    if (mEventHandler != null) mEventHandler.onCheckFinished(check.count);
                }
            }

            @Override
            public void onError(int err, String str) {
                log("onError err " + err + " " + str);
                if (mEventHandler != null) mEventHandler.onCheckFinished(-1);
            }

            @Override
            public Class<?> getParseClass() {
                return ApiArticleCheck.class;
            }

        });
    }

    public interface EventHandler {
        void onCheckFinished(int count);
    }

    public static class ApiArticleCheck extends SHttpApi.Resp {
        /**
         * Number of new articles, passed unchanged to onCheckFinished.
         */
        int count;

        private ApiArticleCheck() {}
    }

    private static void log(String content) {
        if (DEBUG) Log.d(TAG, content);
    }
}
