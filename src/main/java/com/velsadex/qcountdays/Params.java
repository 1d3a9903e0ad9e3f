/*
 * Singleton that holds the account parameters for sort method, count-from-one and the guide flag.
 * load and save first run the SAccParams base logic, then copy these three fields from or to
 * Configs. decode parses JSON with Gson and returns null when parsing throws.
 */
package com.velsadex.qcountdays;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.account.SAccParams;

class Params extends SAccParams {
    private static final String TAG = "Params";
    private static final boolean DEBUG = false;

    int sortMethod;
    boolean isCountFromOne;
    boolean isGuideOn;

    private static Params sInstance;
    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static Params current() {
        if (sInstance == null)
            sInstance = new Params();
        return sInstance;
    }

    private Params() {
    }

    @Override
    protected SAccParams decode(String json) {
        Params p = null;

        try {
            Gson gson = new Gson();
            // Gson builds a separate Params object here; sInstance is not changed, and on an
            // exception the log is written and null is returned.
            p = gson.fromJson(json, Params.class);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }

        return p;
    }

    @Override
    protected void load() {
        super.load();

        sortMethod = Configs.getSortMethod();
        isCountFromOne = Configs.isCountFromOne();
        isGuideOn = Configs.isGuideOn();
    }

    @Override
    protected void save() {
        super.save();

        Configs.setSortMethod(sortMethod);
        Configs.setCountFromOne(isCountFromOne);
        Configs.setGuideOn(isGuideOn);
    }

    private static void log(String info) {
        if (DEBUG) Log.d(TAG, info);
    }
}
