/*
 * Sends form or multipart POST requests with OkHttp and hands each outcome to a Callback on a
 * chosen Looper thread. Every outcome is turned into a JSON string and posted to an
 * ApiRespHandler, including a missing file, a network failure or an empty body. The handler parses
 * it with Gson into the callback's class or into ApiResp, then calls onDone when code is 0 and
 * onError otherwise. TLS hostnames must appear in VALID_HOSTNAMES and also pass the platform's
 * default verifier, and getErrorMsgRes maps result codes to string resources.
 */
package com.velsadex.slib.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.velsadex.slib.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SHttpApi {
    private static final String TAG = "SHttpApi";
    private static final boolean DEBUG = false;

    /**
     * ERR_NETWORK_FAILURE, ERR_RESPONSE_PARSE_ERROR and ERR_FILE_NOT_EXIST are generated inside
     * this class when no usable server result exists.
     */
    public static final int ERR_NETWORK_FAILURE = -1;
    public static final int ERR_RESPONSE_PARSE_ERROR = -2;
    public static final int ERR_RESULT_ERROR = -3;
    public static final int ERR_FILE_NOT_EXIST = -4;

    // 100000 - 199999 公共错误
    public static final int ERR_UNKNOWN_ERROR = 100000; // 未知错误
    public static final int ERR_REQUEST_FORMAT_ERROR = 100001; // 请求格式有错
    public static final int ERR_REQUEST_PARAM_ERROR = 100002; // 请求参数有错
    public static final int ERR_DATA_DO_NOT_EXIST = 100003; // 数据不存在
    public static final int ERR_OPERATION_FAILED = 100004; // 操作失败
    public static final int ERR_UPLOAD_FAILED = 100005; // 上传失败
    public static final int ERR_DATA_ALREADY_EXIST = 100006; // 数据已存在
    public static final int ERR_ACCESS_DENIED = 100007; // 无权访问
    public static final int ERR_FILE_IS_INVALID = 100008; // 文件无效
    public static final int ERR_FILE_TOO_BIG = 100009; // 文件太大
    // 200000 - 299999 业务公共错误
    public static final int ERR_TRY_AGAIN_LATER = 200001; // 请稍后重试
    public static final int ERR_VERIFY_CODE_EXPIRED = 200002; // 验证码已过期
    public static final int ERR_WRONG_VERIFY_CODE = 200003; // 无效验证码

    public static final int ERR_ACCOUNT_ALREADY_EXISTS = 200004; // 账号已存在
    public static final int ERR_AUTH_FAILED = 200005; // 认证失败
    public static final int ERR_ACCOUNT_NOT_EXIST = 200006; // 账户不存在

    /**
     * Matched by exact, case-sensitive equality in validHostName; an HTTPS host not listed here is
     * rejected even when its certificate is valid.
     */
    private static final String[] VALID_HOSTNAMES = {
            "www.apphost-one.example",
            "cnc.apphost-one.example",
            "usc.apphost-one.example",
            "ss.apphost-one.example",
            "api.apphost-one.example",
            "www.apphost-two.example",
            "cnc.apphost-two.example",
            "usc.apphost-two.example",
            "www.apphost-three.example",
            "cnc.apphost-three.example",
            "usc.apphost-three.example",
    };

    /**
     * Gson fills code and error from the JSON keys of the same names; code 0 means success, and
     * any other value goes to onError with error, or "" when error is absent.
     */
    public abstract static class Resp {
        int code;
        String error;
    }

    /**
     * body is typed Object, so Gson fills it with generic maps, lists, strings, numbers or
     * booleans rather than a typed model; Gson can still create the class through its private
     * constructor.
     */
    public static class ApiResp extends Resp {
        public Object body;

        private ApiResp() {}
    }

    /**
     * getParseClass may return null to select ApiResp. A class that does not extend Resp makes the
     * cast fail, and that failure is reported as ERR_RESPONSE_PARSE_ERROR.
     */
    public interface Callback {
        public void onDone(Resp resp);
        public void onError(int err, String msg);
        public Class<?> getParseClass();
    }

    /**
     * Uses the main looper by default, or the looper given, so callbacks run on that thread rather
     * than on OkHttp's worker thread.
     */
    public static class ApiRespHandler extends Handler {
        SHttpApi.Callback mCallback;
        public ApiRespHandler(SHttpApi.Callback callback) {
            super(Looper.getMainLooper());
            mCallback = callback;
        }

        public ApiRespHandler(SHttpApi.Callback callback, Looper looper) {
            super(looper);
            mCallback = callback;
        }

        public void handleMessage(@NonNull Message msg) {
            String json = (String) msg.obj;
            log("json: " + json);
            // A null message object is dropped without calling the callback.
            if (json == null) {
                return;
            }

            Resp resp = null;
            Gson gson = new Gson();
            try {
                Class<?> classObject = null;
                if (mCallback != null) {
                    classObject = mCallback.getParseClass();
                }
                if (classObject == null) {
                    classObject = ApiResp.class;
                }
                resp = (Resp) gson.fromJson(json, classObject);
            } catch (Exception e) {
                log("Exception: " + e);
            }
            if (resp == null) {
                if (mCallback != null) {
                    mCallback.onError(ERR_RESPONSE_PARSE_ERROR, "");
                }
                return;
            }
            // A JSON reply without a code key leaves the int at 0, so it is treated as success.
            if (resp.code == 0) { //OK
                if (mCallback != null) {
                    mCallback.onDone(resp);
                }
            } else {
                if (mCallback != null) {
                    mCallback.onError(resp.code, resp.error != null ? resp.error : "");
                }
            }

        }
    }

    /**
     * Codes below 200000, including every negative local code, are turned into ERR_NETWORK_FAILURE
     * and so resolve to slib_err_default. Codes 200000 through 200006 get their own strings, so
     * 200005 gives slib_err_200005, and any other code gets the default.
     */
    public static int getErrorMsgRes(int err) {
        if (err < 200000) {
            err = ERR_NETWORK_FAILURE;
        }
        switch (err) {
            case 200000:
                return R.string.slib_err_200000;
            case ERR_ACCOUNT_NOT_EXIST:
                return R.string.slib_err_200006;
            case ERR_AUTH_FAILED:
                return R.string.slib_err_200005;
            case ERR_ACCOUNT_ALREADY_EXISTS:
                return R.string.slib_err_200004;
            case ERR_WRONG_VERIFY_CODE:
                return R.string.slib_err_200003;
            case ERR_VERIFY_CODE_EXPIRED:
                return R.string.slib_err_200002;
            case ERR_TRY_AGAIN_LATER:
                return R.string.slib_err_200001;

            case ERR_UNKNOWN_ERROR:
                return R.string.slib_err_100000;
            case ERR_REQUEST_FORMAT_ERROR:
                return R.string.slib_err_100001;
            case ERR_REQUEST_PARAM_ERROR:
                return R.string.slib_err_100002;
            case ERR_DATA_DO_NOT_EXIST:
                return R.string.slib_err_100003;
            case ERR_OPERATION_FAILED:
                return R.string.slib_err_100004;
            case ERR_UPLOAD_FAILED:
                return R.string.slib_err_100005;
            case ERR_DATA_ALREADY_EXIST:
                return R.string.slib_err_100006;
            case ERR_ACCESS_DENIED:
                return R.string.slib_err_100007;
            case ERR_FILE_IS_INVALID:
                return R.string.slib_err_100008;

            default:
                return R.string.slib_err_default;
        }
    }

    private static boolean validHostName(String hostname) {
        if (hostname == null) {
            return false;
        }

        for (String validHostname: VALID_HOSTNAMES) {
            if (hostname.equals(validHostname)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joined to each apiUri by plain concatenation, so one of the two must supply the separating
     * slash.
     */
    private final String mUrlBase;

    public SHttpApi(String urlBase) {
        mUrlBase = urlBase;
    }

    public void post(String apiUri, Map<String, String> params, Callback callback) {
        post(apiUri, params, null, null, callback);
    }

    public void post(String apiUri, Map<String, String> params, String filePath, Callback callback) {
        post(apiUri, params, filePath, null, callback);
    }

    /**
     * Only this overload takes a looper; the others pass null and get main-thread delivery. It
     * returns at once, and the result arrives later through the handler.
     */
    public void post(String apiUri, Map<String, String> params, String filePath, Looper looper, Callback callback) {
        ApiRespHandler handler;
        if (looper != null) {
            handler = new ApiRespHandler(callback, looper);
        } else {
            handler = new ApiRespHandler(callback);
        }

        RequestBody body;
        // A non-empty filePath switches to a multipart body; otherwise params are sent as a
        // URL-encoded form.
        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            // A missing file is reported as ERR_FILE_NOT_EXIST through the same handler path, so
            // the callback still fires asynchronously and no request is made.
            if (!file.exists()) {
                Message msg = handler.obtainMessage(0,
                        "{code:" + ERR_FILE_NOT_EXIST + ",error:\"File (" + filePath + ") NOT EXIST\"}");
                handler.sendMessage(msg);
                return;
            }

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with a null key or a null value are skipped silently, not sent as
                    // empty fields.
                    if (key != null && value != null) {
                        multipartBuilder.addFormDataPart(key, value);
                    }
                }
            }
            RequestBody requestFile = RequestBody.create(file, MediaType.parse("application/octet-stream"));
            // The file goes under the form field "file", with its own name and a generic binary
            // content type, after all the params.
            multipartBuilder.addFormDataPart("file", file.getName(), requestFile); // 添加文件
            body = multipartBuilder.setType(MultipartBody.FORM).build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null && value != null) {
                        builder.add(key, value);
                    }
                }
            }
            body = builder.build();
        }

        Request request = new Request.Builder()
                .url(mUrlBase + apiUri)
                .post(body)
                .build();

        // Builds a new client for each call, with a 10 s connect timeout and 30 s read and write
        // timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .hostnameVerifier((hostname, session) -> {
                    log("hostname: " + hostname);
                    // Both checks must pass: a listed host still needs a certificate matching it,
                    // and an unlisted host fails even with a matching certificate, which surfaces
                    // through onFailure.
                    return validHostName(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                })
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Connection, timeout and TLS failures, including a rejected hostname, arrive here
                // and become ERR_NETWORK_FAILURE, with the exception message as the error text.
                log("onFailure: " + e.getMessage());
                String jsonError = "{code:" + ERR_NETWORK_FAILURE + ",error:\"" + e.getMessage() + "\"}";
                Message msg = handler.obtainMessage(0, jsonError);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
                    throws IOException {
                String json;
                log(response.protocol() + " " + response.code() + " " + response.message());
                Headers headers = response.headers();
                for (int i = 0; i < headers.size(); i++) {
                    log(headers.name(i) + ":" + headers.value(i));
                }

                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // The body text is passed on whatever the HTTP status, so a non-2xx reply is
                    // judged only by the code field in its JSON.
                    json = responseBody.string();
                    log("onResponse: " + json);
                } else {
                    // A null body becomes ERR_UNKNOWN_ERROR, so the callback still receives
                    // onError.
                    json = "{code:" + ERR_UNKNOWN_ERROR + ",error:\"\"}";
                }

                Message msg = handler.obtainMessage(0, json);
                handler.sendMessage(msg);

                // string() has already read the whole body into json, so closing after the message
                // is posted loses nothing.
                if (responseBody != null) {
                    responseBody.close();
                }
                response.close();
            }
        });
    }

    public static void init() {
    }

    private static void log(String str) {
        if (DEBUG) {
            Log.i(TAG, "[SYS] " + str);
        }
    }
}
