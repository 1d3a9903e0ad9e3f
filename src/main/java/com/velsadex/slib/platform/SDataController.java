/*
 * Sets up the library's local database schema and runs account and local-image queries against it
 * through the query() helper inherited from SDCBase. A single lazily created instance is reached
 * through major(), and enable() calls initDb() once before starting the account controller and the
 * image manager. Each query method passes two lambdas to query(): the first works on the query
 * object and returns a value, and the second gets a result code plus data, checks that data as the
 * returned type and hands it to the caller's callback. The account methods are fixed to the
 * accounts table and the image methods to the local image table.
 */
package com.velsadex.slib.platform;

import android.content.Context;

import com.velsadex.slib.account.SAccDc;
import com.velsadex.slib.core.SDataTask;
import com.velsadex.slib.db.SDbQuery;

import java.util.HashMap;
import java.util.List;

public class SDataController extends SDCBase {
    private static final String TAG = SDataController.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Created on the first call to major() and then kept; the constructor is private, so major()
     * is the only place that makes one.
     */
    private static SDataController sInstance = null;

    private static final String SLIB_TBL_USERS = "slib_accounts";
    private static final String SLIB_TBL_TODAY = "slib_tdy_items";
    static final String SLIB_TBL_LOCALIMG = "slib_localimg";

    /**
     * Schema handed to SDCBase through getDbInfo(). It holds the database name, version 8, the
     * current column lists of the three tables and no indexes. It also holds a nested array of
     * seven table groups: some repeat a whole table definition with an extra "!" argument, and
     * others add single columns such as bday and updated_at. Changing a column list above means
     * checking the copies in the nested array, which repeat the same text.
     */
    private final DbInfo DB_INFO = new DbInfo(
            "com.velsadex.slib",
            8,
            new TableEntry[]{
                    new TableEntry(SLIB_TBL_TODAY,
                            "id INTEGER PRIMARY KEY NOT NULL" +
                            ", depoch INTEGER NOT NULL DEFAULT 0" +
                            ", uri_bg varchar(255) NOT NULL" +
                            ", uri_clip varchar(255) NOT NULL" +
                            ", motto text NOT NULL" +
                            ", bg_color varchar(18) NULL" +
                            ", font_color varchar(18) NULL" +
                            ", font_size_dp int(8) NOT NULL" +
                            ", mask_color varchar(18) NULL" +
                            ", like_num INTEGER NOT NULL" +
                            ", liked boolean NOT NULL" +
                            ", created_at BIGINT NULL" +
                            ",updated_at BIGINT NULL"
                    ),
                    new TableEntry(SLIB_TBL_USERS,
                            "id BIGINT PRIMARY KEY NOT NULL" +
                            ", token varchar(128) NULL" +
                            ", sign_in_type varchar(3) NULL" +
                            ", siid varchar(128) NULL" +
                            ", sitoken varchar(128) NULL" +
                            ", uname varchar(100) NULL" +
                            ", email varchar(255) NULL" +
                            ", phone varchar(32) NULL" +
                            ", gender INTEGER NULL" +
                            ", birthday BIGINT NULL" +
                            ", bday BIGINT NULL" +
                            ", signature varchar(255) NULL" +
                            ", avatar TEXT NULL" +
                            ", scode varchar(32) NULL" +
                            ", assets TEXT NULL" +
                            ", login_at BIGINT NULL" +
                            ", last_sync BIGINT NULL"),
                    new TableEntry(SLIB_TBL_LOCALIMG,
                            "pub varchar(255) PRIMARY KEY NOT NULL" +
                            ", loc varchar(30) NOT NULL" +
                            ", updated_at BIGINT NULL"),
            },
            new IndexEntry[]{
            },
            new TableEntry[][]{
                    new TableEntry[]{
                            new TableEntry(SLIB_TBL_LOCALIMG,
                                    "pub varchar(255) PRIMARY KEY NOT NULL" +
                                            ", loc varchar(30) NOT NULL", "!"),
                    },
                    new TableEntry[]{
                    },
                    new TableEntry[]{
                    },
                    new TableEntry[]{
                            new TableEntry(SLIB_TBL_TODAY,
                                    "id INTEGER PRIMARY KEY NOT NULL" +
                                            ", depoch INTEGER NOT NULL DEFAULT 0" +
                                            ", uri_bg varchar(255) NOT NULL" +
                                            ", uri_clip varchar(255) NOT NULL" +
                                            ", motto text NOT NULL" +
                                            ", bg_color varchar(18) NULL" +
                                            ", font_color varchar(18) NULL" +
                                            ", font_size_dp int(8) NOT NULL" +
                                            ", mask_color varchar(18) NULL" +
                                            ", like_num INTEGER NOT NULL" +
                                            ", liked boolean NOT NULL" +
                                            ", created_at BIGINT NULL" +
                                            ",updated_at BIGINT NULL", "!"),
                    },
                    new TableEntry[]{
                            new TableEntry(SLIB_TBL_USERS,
                                    "id BIGINT PRIMARY KEY NOT NULL" +
                                            ", token varchar(128) NULL" +
                                            ", sign_in_type varchar(3) NULL" +
                                            ", siid varchar(128) NULL" +
                                            ", sitoken varchar(128) NULL" +
                                            ", uname varchar(100) NULL" +
                                            ", email varchar(255) NULL" +
                                            ", phone varchar(32) NULL" +
                                            ", gender INTEGER NULL" +
                                            ", birthday BIGINT NULL" +
                                            ", signature varchar(255) NULL" +
                                            ", avatar TEXT NULL" +
                                            ", scode varchar(32) NULL" +
                                            ", assets TEXT NULL" +
                                            ", login_at BIGINT NULL" +
                                            ", last_sync BIGINT NULL", "!")
                    },
                    new TableEntry[]{
                            new TableEntry(SLIB_TBL_USERS,
                                    "bday BIGINT NULL"),
                    },
                    new TableEntry[]{
                            new TableEntry(SLIB_TBL_LOCALIMG,
                                    "updated_at BIGINT NULL"),
                    },
            }, new IndexEntry[][]{
    }
    );

    /**
     * Set on the first enable() call, so later calls return at once without running initDb() again
     * or restarting the account and image components.
     */
    private boolean mEnabled = false;

    private SDataController() {
        super();
    }

    /**
     * Lazily creates the single instance on the first call; every later call returns that same
     * object.
     */
    public static SDataController major() {
        if (sInstance == null) sInstance = new SDataController();
        return sInstance;
    }

    private static void log(String str) {
    }

    @Override
    public DbInfo getDbInfo() {
        return DB_INFO;
    }

    @Override
    public void clearAll(String appRootPath) {
    }

    @Override
    public List<String> backupTables() {
        return null;
    }

    @Override
    public List<String> backup(String appRootPath, int from, int to) {
        return null;
    }

    @Override
    public void restore(String appRootPath, String[] files) {
    }

    public void enable(Context context) {
        if (mEnabled) return;

        mEnabled = true;
        // The database is set up first, before the account controller and the image manager are
        // started.
        initDb(context);
        SAccDc.major().enable();
        SImageManager.getInstance().load();
    }

    public interface AccQueryWorkCallback {
        void doQuery(SDbQuery.Query query);
    }

    public interface AccQueryCallback {
        void onDone(int result);
    }

    /**
     * Lets the caller run any statement on the accounts table. The work callback gets a query
     * already pointed at that table, and whatever it produces is discarded. The done callback
     * receives only the result code, and either callback may be null and is then skipped.
     */
    public void accQuery(AccQueryWorkCallback workCb, AccQueryCallback doneCb) {
        query(query -> {
            if (workCb != null) workCb.doQuery(query.table(SLIB_TBL_USERS));
            // Returning null means the done step gets no data, which this method ignores anyway.
            return null;
        }, (result, data) -> {
            if (doneCb != null) doneCb.onDone(result);
        });
    }

    public interface AccQueryMapWorkCallback {
        SDbQuery.Query prepareQuery(SDbQuery.Query query);
    }

    public interface AccQueryMapCallback {
        void onDone(int result, HashMap<String, String> map);
    }

    /**
     * Reads one account row as a column-to-value map. The work callback narrows a query already
     * set to the accounts table, and first() takes the first matching row.
     */
    public void accQueryMap(AccQueryMapWorkCallback workCb, AccQueryMapCallback doneCb) {
        query(query -> {
                    if (workCb != null) {
                        SDbQuery.Query tableQuery = workCb.prepareQuery(query.table(SLIB_TBL_USERS));
                        // A null from prepareQuery, or a null work callback, skips the read, so
                        // the done callback gets a null map.
                        return (tableQuery != null) ? tableQuery.first() : null;
                    } else return null;
                },
                (result, data) -> {
                    HashMap<String, String> map = null;
                    // The map is passed on only when the code is RC_OK and the data is a HashMap.
                    // Any other case, including first() yielding null, gives the caller a null map
                    // along with the code.
                    if (result == SDataTask.RC_OK && (data instanceof HashMap))
                        map = (HashMap<String, String>) data;

                    if (doneCb != null) doneCb.onDone(result, map);
                });
    }

    public interface QueryAllPubImgUrlsCallback {
        void onDone(HashMap<String, String> pubUrls);
    }

    /**
     * Builds a map from each stored public image URL (the pub column) to its local path (the loc
     * column), for the rows that pass the whereNotEqual filter.
     */
    public void queryAllPubImgUrls(QueryAllPubImgUrlsCallback cb) {
        query(query -> {
                    HashMap<String, String> map = new HashMap<>();

                    // A null query object yields an empty map rather than an error.
                    if (query != null) {
                        List<HashMap<String, String>> records = query.table(SLIB_TBL_LOCALIMG)
                                .whereNotEqual("pub", "loc").get();
                        if (records != null) {
                            for (HashMap<String, String> record : records) {
                                if (record == null) continue;

                                String url = mapGet(record, "pub");
                                String path = mapGet(record, "loc");

                                // Rows with an empty pub value are left out, so the empty string
                                // never becomes a key; a later row with the same pub replaces an
                                // earlier one.
                                if (!url.isEmpty()) map.put(url, path);
                            }
                        }
                    }
                    return map;
                },
                (result, callbackData) -> {
                    // The callback always receives a non-null map, which is empty when the code is
                    // not RC_OK or the data is not a HashMap.
                    HashMap<String, String> res = new HashMap<>();
                    if (result == SDataTask.RC_OK && (callbackData instanceof HashMap)) {
                        res = (HashMap<String, String>) callbackData;
                    }
                    if (cb != null) cb.onDone(res);
                });
    }

    /**
     * Deletes every row of the local image table. No done callback is passed, so the caller is not
     * told when this finishes or what result code it got.
     */
    public void clearAllPubImgUrls() {
        query(query -> {
            if (query != null) query.table(SLIB_TBL_LOCALIMG).delete();
            return null;
        }, null);
    }
}
