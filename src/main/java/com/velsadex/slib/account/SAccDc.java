/*
 * Keeps the locally stored user account: SAccDc holds one cached copy of the last signed-in
 * account and mirrors it to a database table through SDataController. enable seeds the cache from
 * the newest row that has a token. load hands out the cached copy and then refreshes it from the
 * database, save updates the cache at once and then inserts or updates the row by id, and delete
 * removes a row. Rows are turned back into SUsrAcc objects by makeUsrAcc.
 */
package com.velsadex.slib.account;

import android.util.Log;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.platform.SDCBase;
import com.velsadex.slib.platform.SDataController;

import java.util.ArrayList;
import java.util.HashMap;

public class SAccDc {
    private static final String TAG = "SAccDc";
    private final static boolean DEBUG = false;
    private static SAccDc sInstance = null;

    /**
     * Cache of the last signed-in account; save and delete change it before their queries run, and
     * load refreshes it from the table.
     */
    private final SUsrAcc mLastLoginUser = new SUsrAcc();

    private SAccDc() {}

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static SAccDc major() {
        if (sInstance == null) {
            sInstance = new SAccDc();
        }
        return sInstance;
    }

    /**
     * A null map clears usrAcc; any exception while reading, such as an unparsable number, also
     * clears the whole account rather than leaving it half filled.
     */
    private void makeUsrAcc(HashMap<String, String> map, SUsrAcc usrAcc) {
        if (usrAcc == null) return;

        if (map == null) {
            usrAcc.clear();
            return;
        }

        try {
            usrAcc.id = SDCBase.mapGetLong(map, "id");
            usrAcc.token = SDCBase.mapGet(map, "token");
            usrAcc.type = SDCBase.mapGet(map, "sign_in_type");
            usrAcc.siid = SDCBase.mapGet(map, "siid");
            usrAcc.sitoken = SDCBase.mapGet(map, "sitoken");
            usrAcc.uname = SDCBase.mapGet(map, "uname");
            usrAcc.email = SDCBase.mapGet(map, "email");
            usrAcc.phone = SDCBase.mapGet(map, "phone");
            usrAcc.gender = SDCBase.mapGetInt(map, "gender");
            long bday = 0;
            // Birthday comes from the "bday" column written by save; when that is empty the
            // "birthday" column is tried, where zero or a negative value counts as unset. E.g.
            // bday "" and birthday "0" give STimestamp.NULL(), which is then stored as
            // STimestamp.depNull().
            String bdayStr = SDCBase.mapGet(map, "bday");
            if (bdayStr.isEmpty()) {
                String birthdayStr = SDCBase.mapGet(map, "birthday");
                if (birthdayStr.isEmpty()) {
                    bday = STimestamp.NULL();
                } else {
                    bday = Long.parseLong(birthdayStr);
                    if (bday <= 0) {
                        bday = STimestamp.NULL();
                    }
                }
            } else {
                bday = Long.parseLong(bdayStr);
            }
            if (STimestamp.ISNULL(bday)) {
                usrAcc.birthday = STimestamp.depNull();
            } else {
                usrAcc.birthday = (int) bday;
            }
            usrAcc.signature = SDCBase.mapGet(map, "signature");
            usrAcc.avatar = SDCBase.mapGet(map, "avatar");
            usrAcc.scode = SDCBase.mapGet (map, "scode");
            usrAcc.assets = SUsrAcc.parseAssets(SDCBase.mapGet (map, "assets"));
            usrAcc.loginAt = SDCBase.mapGetTime(map, "login_at");
            usrAcc.lastSync = SDCBase.mapGetTime(map, "last_sync");
        } catch (Exception e) {
            usrAcc.clear();
            Log.e(TAG, "[DB] UserAcc Exception: " + e.getMessage());
        }
    }

    /**
     * Reads only the id column of the first row with this id and checks that the id read back
     * matches; a null query counts as not found.
     */
    private boolean exists(SDbQuery.Query query, long id) {
        if (query == null) return false;

        ArrayList<String> selection = new ArrayList<>();
        selection.add("id");
        HashMap<String, String> result = query.where("id", "=", "" + id).first(selection);
        return (result != null && SDCBase.mapGetLong(result, "id") == id);
    }

    public void enable() {
        SUsrAcc.handleConfigUserInfo();
        load(mLastLoginUser);
    }

    public void load(SUsrAcc usrAcc) {
        if (usrAcc == null) return;

        // The caller gets the cached account at once; if the query succeeds it is overwritten
        // again in the callback with the refreshed values.
        usrAcc.copy(mLastLoginUser);

        SDataController.major().accQueryMap(query -> {
            if (query == null) return null;
            // Only rows with a token and a login time after STimestamp.NULL() qualify, newest
            // login first.
            return query.where("token", "NOT", null).where("login_at", ">", "" + STimestamp.NULL()).orderBy("login_at", "desc");
        }, (code, result) -> {
            // On a non-zero code both the cache and usrAcc keep the values they already had.
            if (code != 0) return;
            makeUsrAcc(result, mLastLoginUser);
            usrAcc.copy(mLastLoginUser);
        });
    }

    public void save(SUsrAcc usrAcc, SDCBase.ActionCallback outerCb) {
        if (usrAcc == null) return;

        // A snapshot is taken so the values written are those at call time, even if the caller
        // changes usrAcc before the query runs; the cache takes them immediately, before the
        // write.
        SUsrAcc usrAccCopy = new SUsrAcc();
        usrAccCopy.copy(usrAcc);
        mLastLoginUser.copy(usrAccCopy);

        SDataController.major().accQuery(query -> {
            if (query == null) return;

            HashMap<String, String> values = new HashMap<>();
            values.put("token", usrAccCopy.token);
            values.put("sign_in_type", usrAccCopy.type);
            values.put("siid", usrAccCopy.siid);
            values.put("sitoken", usrAccCopy.sitoken);
            values.put("uname", usrAccCopy.uname);
            values.put("email", usrAccCopy.email);
            values.put("phone", usrAccCopy.phone);
            values.put("gender", "" + usrAccCopy.gender);
            values.put("bday", "" + usrAccCopy.birthday);
            values.put("signature", usrAccCopy.signature);
            values.put("avatar", usrAccCopy.avatar);
            values.put("scode", usrAccCopy.scode);
            values.put("assets", usrAccCopy.getAssetJson());
            values.put("login_at", "" + usrAccCopy.loginAt);
            values.put("last_sync", "" + usrAccCopy.lastSync);

            boolean exists = exists(query, usrAccCopy.id);
            // Clears the condition exists added, so the update or insert below starts from a fresh
            // query.
            query.reset();
            if (exists) {
                query.where("id", "=", "" + usrAccCopy.id).update(values);
            } else {
                // The id is added only for an insert; an update matches on it and leaves it as is.
                values.put("id", "" + usrAccCopy.id);
                query.insert(values);
            }
        }, code -> {
            // outerCb runs whatever code the query ends with, so it signals completion, not
            // success.
            if (outerCb != null) {
                outerCb.onDone();
            }
        });
    }

    public void delete(long id) {
        // The cache is cleared at once when it holds this account; the row deletion runs with no
        // completion callback.
        if (mLastLoginUser.id == id) {
            mLastLoginUser.clear();
        }

        SDataController.major().accQuery(query -> {
            if (query == null) return;
            query.where("id", "=", "" + id).delete();
        }, null);
    }
}
