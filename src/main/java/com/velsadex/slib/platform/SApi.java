/*
 * Turns a path and a params object into one form POST through SHttpApi, then maps the decoded
 * reply to the two callbacks. The group id and package name are read once in the constructor, so
 * every request from one SApi carries the same gid and pkg. ipost adds the signed-in identity to
 * the params before post serialises them; spost sends them as given.
 */
package com.velsadex.slib.platform;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

/**
 * JSON client of the app server on top of SHttpApi. Every request is a form POST of the group id,
 * the package name and the request object as JSON in the field "data"; the reply is
 * {code, error, body}. Code 0 gives the body's JSON to DoneCallback, any other code goes to
 * FailCallback, both on the main thread.
 */
public class SApi {
    private static final String TAG = "SApi";
    private static final boolean DEBUG = false;

    public interface DoneCallback {
        void onDone(String json);
    }

    public interface FailCallback {
        void onFail(int code, String msg);
    }

    /**
     * Request object; its fields, those of the runtime subclass included, become the JSON keys.
     */
    public static class PostParams {
        public PostParams() {
        }

        public String toJson() {
            // Gson serialises the fields of the runtime class and leaves out null fields by
            // default, so unset fields do not appear in the JSON.
            return new Gson().toJson(this);
        }
    }

    /**
     * Request object sent with the signed-in identity; ipost fills id and token when a user is
     * signed in and leaves them out otherwise.
     */
    public static class IPostParams extends PostParams {
        /**
         * A boxed Long, so a signed-out request omits id instead of sending 0.
         */
        Long id;
        String token;

        public IPostParams() {
        }
    }

    /**
     * Parse class of the reply: the body stays a JSON tree so it is handed on exactly as sent.
     */
    private static class BodyResp extends SHttpApi.Resp {
        JsonElement body;

        private BodyResp() {
        }
    }

    private final SHttpApi mHttpApi;
    private final String mGid;
    private final String mPkg;

    public SApi(SActivityBase activity, String domain) {
        mHttpApi = new SHttpApi(domain);
        mGid = SAppInfo.getGroupId(activity);
        mPkg = activity.getApplicationContext().getPackageName();
    }

    /**
     * Post without the user's identity, for requests made before a user is signed in.
     */
    public void spost(String path, PostParams params, DoneCallback done, FailCallback fail) {
        post(path, params, null, done, fail);
    }

    public void ipost(String path, IPostParams params, DoneCallback done, FailCallback fail) {
        ipost(path, params, null, done, fail);
    }

    /**
     * With a file path the request goes as multipart, the file in the part "file".
     */
    public void ipost(String path, IPostParams params, String filePath, DoneCallback done, FailCallback fail) {
        SUsrAcc acc = SUsrAcc.current();
        // This writes into the caller's object. A params object reused after sign-out therefore
        // still carries the earlier id and token.
        if (!acc.isEmpty()) {
            params.id = acc.id;
            params.token = acc.token;
        }
        post(path, params, filePath, done, fail);
    }

    private void post(String path, PostParams params, String filePath, DoneCallback done, FailCallback fail) {
        // For example, core/ckn with StatParams sends the form fields gid, pkg and data, where
        // data is the params JSON such as {"chn":…,"lang":…,"ver":12}.
        HashMap<String, String> form = new HashMap<>();
        form.put("gid", mGid);
        form.put("pkg", mPkg);
        form.put("data", params.toJson());
        log(path + " " + form.get("data"));
        mHttpApi.post(path, form, filePath, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                // The cast holds because getParseClass below tells SHttpApi to parse into
                // BodyResp. A missing body becomes the text null, which Gson on the caller's side
                // decodes back to null.
                JsonElement body = ((BodyResp) resp).body;
                String json = (body != null) ? body.toString() : "null";
                log(path + " done: " + json);
                if (done != null) {
                    done.onDone(json);
                }
            }

            @Override
            public void onError(int err, String msg) {
                log(path + " error: " + err + " " + msg);
                if (fail != null) {
                    fail.onFail(err, msg);
                }
            }

            @Override
            public Class<?> getParseClass() {
                return BodyResp.class;
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
