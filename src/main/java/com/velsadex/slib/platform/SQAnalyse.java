/*
 * Sends a device report to the backend when onStart and onDestroy are called. Each report builds a
 * DeviceInfo, serializes it to JSON with Gson, and encrypts it with SEncryption keyed by mQcode
 * from SAppInfo. It then posts it with the group, the package, and, when signed in, the account id
 * and token. After each send a cooldown flag suppresses further reports for two minutes. The
 * response field res is decrypted with the same key and, if it parses as an integer, stored as the
 * device ID through SConfigsBase, so later reports carry it.
 */
package com.velsadex.slib.platform;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

@SuppressWarnings("unused")
public class SQAnalyse {
    private static final String TAG = SQAnalyse.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(final String log) { if (DEBUG) Log.d(TAG, log); }

    /**
     * 1000 * 60 * 2 = 120000 ms, or two minutes.
     */
    private static final int COOL_DOWN_TIMEOUT = 1000 * 60 * 2;

    /**
     * Field names become the JSON keys that Gson writes. The constructor fills the device-wide
     * fields, and sendReport adds channel, build number, version and type.
     */
    public static class DeviceInfo {
        int devid;
        String model;
        String os;
        String osdetail;
        int osver;
        String lang;
        String channel;
        int bn;
        String ver;
        String type;
        String log;

        private DeviceInfo() {
            devid = SConfigsBase.getDeviceId();
            model = SAppInfo.getBrandId();
            os = "android";
            osver = SBuild.num();
            osdetail = "Android" + SBuild.num();
            lang = SAppInfo.getLang();
        }

        /**
         * Ignores this instance and returns a new object parsed from str.
         */
        public DeviceInfo decode(final String str) {
            Gson gson = new Gson();
            return gson.fromJson(str, DeviceInfo.class);
        }

        public String encode() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    private static SQAnalyse sInstance = null;

    private final SHttpApi mHttpApi;
    private final String mQcode;
    private final String mGid;
    private final String mPkg;
    private final String mChannel;
    private final int mBn;
    private final String mVer;
    private boolean mCoolingDown;

    /**
     * The first activity passed in fixes all configuration; activities passed in later calls are
     * ignored.
     */
    public static SQAnalyse getInstance(final SActivityBase activity) {
        if (sInstance == null) sInstance = new SQAnalyse(activity);
        return sInstance;
    }

    private SQAnalyse(final SActivityBase activity) {
        final String url = SAppInfo.getApiUrlPrefix(activity);
        mHttpApi = new SHttpApi(url);
        mQcode = SAppInfo.getQcode(activity);
        mGid = SAppInfo.getGroupId(activity);
        mPkg = activity.getApplicationInfo().packageName;
        mChannel = SAppInfo.getChannel(activity);
        mBn = SAppInfo.getBuildNumber(activity);
        mVer = SAppInfo.getVer(activity);
        mCoolingDown = false;
    }

    private void coolDownTimeOut() {
        mCoolingDown = false;
    }

    private void sendReport(final String type) {
        // The flag is set before the request, so even a failed post blocks the next report for two
        // minutes. For example, onStart followed by onDestroy within that window sends only the
        // onStart report.
        if (mCoolingDown) return;
        mCoolingDown = true;
        SHandler handler = new SHandler();
        handler.postDelayed(this::coolDownTimeOut, COOL_DOWN_TIMEOUT);
        HashMap<String, String> params = new HashMap<>();
        // Account credentials are attached only when the current account is not empty.
        if (!SUsrAcc.current().isEmpty()) {
            params.put("id", "" + SUsrAcc.current().id);
            params.put("token", SUsrAcc.current().token);
        }
        params.put("gid", mGid);
        params.put("pkg", mPkg);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.channel = mChannel;
        deviceInfo.bn = mBn;
        deviceInfo.ver = mVer;
        deviceInfo.type = type;
        String str = deviceInfo.encode();
        log("str: " + str);
        String report = SEncryption.encryptBase64(str, mQcode);
        log("report: " + report);
        if (report != null) log("report: " + report.length());
        params.put("report", report);
        params.put("cip", "g");
        mHttpApi.post("qanalyse/rpt", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiQanalyseRpt.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                if (resp instanceof ApiQanalyseRpt) {
                    ApiQanalyseRpt rpt = (ApiQanalyseRpt) resp;
                    // Plaintext that is not an integer is logged and ignored, leaving the stored
                    // device ID unchanged.
                    if (rpt.body.res != null) {
                        log("onDone res " + rpt.body.res);
                        String dev = SEncryption.decryptBase64(rpt.body.res, mQcode);
                        if (dev != null) {
                            log("onDone dev " + dev);
                            try {
                                int id = Integer.parseInt(dev);
                                log("onDone id " + id);
                                SConfigsBase.setDeviceId(id);
                            } catch (Exception e) {
                                log("Exception: " + e);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
            }
        });
    }

    public void onDestroy() {
        sendReport("onDestroy");
    }

    public void onStart() {
        sendReport("onStart");
    }

    /**
     * Gson parse target for the report response; body.res carries the encrypted device ID.
     */
    public static class ApiQanalyseRpt extends SHttpApi.Resp {
        _rptRes body;

        private ApiQanalyseRpt() {}

        public static class _rptRes {
            String res;
        }
    }
}
