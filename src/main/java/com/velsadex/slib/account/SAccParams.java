/*
 * Holds user settings that are synced with the account server; subclasses add fields and supply
 * decode. onUpdated takes the server's copy. A record that decodes is saved locally only if its
 * timestamp is newer than the last sync. An empty or undecodable reply instead records the app
 * version and uploads the local settings. upload reloads the local values, stamps the current time
 * and sends the whole object serialized with Gson.
 */
package com.velsadex.slib.account;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

public abstract class SAccParams {
    private static final String TAG = "SAccParams";
    private static final boolean DEBUG = false;

    public boolean isNotificationOn;
    public String version;
    public long timestamp;

    protected void load() {
        isNotificationOn = SConfigsBase.isNotificationOn();
    }

    protected void save() {
        SConfigsBase.setNotificationOn(isNotificationOn);
        SConfigsBase.setParamsLastSyncVersion(version);
        SConfigsBase.setParamsLastSyncTimestamp(timestamp);
    }

    protected abstract SAccParams decode(String jsonStr);

    private void doSave() {
        // An equal or older timestamp leaves the local settings unchanged.
        if (timestamp > SConfigsBase.getParamsLastSyncTimestamp())
            save();
    }

    private void setVersion(SActivityBase activity) {
        SConfigsBase.setParamsLastSyncVersion(SAppInfo.getVer(activity));
    }

    public void onUpdated(SActivityBase activity, String jsonStr) {
        boolean serverHasNoRecord = jsonStr == null || jsonStr.isEmpty();
        if (!serverHasNoRecord) {
            SAccParams params = decode(jsonStr);
            if (params != null) {
                params.doSave();
                return;
            }
        }

        setVersion(activity);
        upload();
    }

    public boolean isEmpty() {
        return STimestamp.ISNULL(timestamp);
    }

    public void upload() {
        // Skipped when no user is signed in.
        if (SUsrAcc.current().isEmpty())
            return;

        load();
        timestamp = STimestamp.getCurEpoch();
        // The sync timestamp is recorded before the request, so it advances even if the upload
        // fails.
        SConfigsBase.setParamsLastSyncTimestamp(timestamp);
        String jsonStr = new Gson().toJson(this);
        SAccApi.getInstance().setParams(jsonStr, () -> {
            log("params upload done.");
        }, (code, err) -> {
            log("params upload err " + code + " " + err);
        });
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
