/*
 * Record type that Gson can serialize, holding a raw name, a display name and an image id. The
 * no-argument constructor sets empty strings and 0. decode returns a new instance and leaves this
 * one unchanged.
 */
package com.velsadex.qcountdays;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.platform.SRecord;

class RecordType extends SRecord {
    private final static String TAG = "RecordType";
    private final static boolean DEBUG = false;

    String rawName;
    String name;
    int imageId;

    RecordType() {
        rawName = "";
        name = "";
        imageId = 0;
    }

    /**
     * The third argument, named type, is stored as imageId.
     */
    RecordType(String rName, String name, int type) {
        rawName = rName;
        this.name = name;
        imageId = type;
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public RecordType decode(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, RecordType.class);
    }

    @Override
    public String encode() {
        Gson gson = new Gson();
        // Gson also writes fields declared in SRecord, along with the three fields here.
        return gson.toJson(this);
    }

    private static void log(String info) {
        if (DEBUG) Log.d(TAG, info);
    }
}
