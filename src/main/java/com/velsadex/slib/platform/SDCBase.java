/*
 * Gives a subclassed data controller its SQLite schema, its background queries and its record
 * helpers. The subclass describes tables and indexes in a DbInfo. initDb passes that DbInfo to
 * getDbQuery, which builds the SDbQuery and the create and upgrade handlers, and stores it in mDb.
 * Every query overload ends in the seven-argument query. That method wraps the caller's check,
 * work and done steps in one SDataTask, and the task reads mDb when it runs, so initDb has to come
 * first. The static mapGet* helpers turn the string maps returned for records into typed values
 * with defaults, and the fix* methods rewrite existing rows in place.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SDataTask;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.db.SOnDbEventHandler;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"unused"})
public abstract class SDCBase {
    // Turns log output on or off; while false, every log call in this class does nothing.
    private static final boolean DEBUG = false;
    private static final String TAG = "SDCBase";

    // Job id that prepareData hands to SDataTask.id.
    protected static final int JOB_ID_PREPARE = 9001;

    // Receives the task's result code and whatever the work step returned. getWithYouDays treats
    // SDataTask.RC_OK as success.
    public interface QueryCallback {
        void onDone(int rc, Object obj);
    }

    // Unit of work run on the controller's database when the task runs. Its return value reaches
    // QueryCallback as obj.
    public interface QueryTask {
        Object doQuery(SDbQuery db);
    }

    public interface CheckCallback {
        void onDone(boolean needBackup);
    }

    // Check step of a task that returns a count. prepareData uses getPrepareDataCount through this
    // interface.
    public interface CheckTask {
        int doQuery(SDbQuery db);
    }

    public interface ActionCallback {
        void onDone();
    }

    public interface GetWithYouDaysCallback {
        void onDone(int days);
    }

    // Supplies the seed values for one table. onCreate passes the result to initialData together
    // with the entry's columns.
    public interface TableData {
        String getTableData(String tableName);
    }

    // Logs at info level under TAG, and only when DEBUG is true.
    private static void log(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    // Schema description read only by getDbQuery: the create-time tables and indexes, plus
    // per-step upgrade arrays.
    public static class DbInfo {
        String name;
        int ver;
        TableEntry[] tables;
        IndexEntry[] indexes;
        /**
         * Slot i of updateTables and of updateIndexes is applied on upgrade whenever oldVer <= i +
         * 1, so slot 0 holds the changes needed by a version-1 database.
         */
        TableEntry[][] updateTables;
        IndexEntry[][] updateIndexes;

        public DbInfo(String name, int ver, TableEntry[] tables, IndexEntry[] indexes,
                      TableEntry[][] updateTables, IndexEntry[][] updateIndexes) {
            this.name = name;
            this.ver = ver;
            this.tables = tables;
            this.indexes = indexes;
            this.updateTables = updateTables;
            this.updateIndexes = updateIndexes;
        }
    }

    // One table operation. In onCreate, csv is handed to createTable. In onUpgrade, flag decides
    // whether csv goes to createTable, addTableColumn or renameTableColumn.
    public static class TableEntry {
        String name;
        String csv;
        String flag;
        String columns;
        TableData valuesFunc;

        public TableEntry(String name, String csv) {
            this.name = name;
            this.csv = csv;
            // The constructors without a flag default it to "+", which onUpgrade treats as adding
            // a column.
            this.flag = "+";
            this.columns = null;
            this.valuesFunc = null;
        }

        public TableEntry(String name, String csv, String columns, TableData valuesFunc) {
            this.name = name;
            this.csv = csv;
            this.flag = "+";
            this.columns = columns;
            this.valuesFunc = valuesFunc;
        }

        public TableEntry(String name, String csv, String flag) {
            this.name = name;
            this.csv = csv;
            this.flag = flag;
            this.columns = null;
            this.valuesFunc = null;
        }

        public TableEntry(String name, String csv, String flag, String columns, TableData valuesFunc) {
            this.name = name;
            this.csv = csv;
            this.flag = flag;
            this.columns = columns;
            this.valuesFunc = valuesFunc;
        }
    }

    // Index to create: name, the table it belongs to, and csv, which is passed to createIndex.
    public static class IndexEntry {
        String name;
        String table;
        String csv;

        public IndexEntry(String name, String table, String csv) {
            this.name = name;
            this.table = table;
            this.csv = csv;
        }
    }

    // Helpers
    public static String mapGet(HashMap<String, String> map, String key) {
        // Returns "" rather than null for a null map, a null key or a missing value, so every
        // typed getter below only needs to test isEmpty.
        if (map == null || key == null)
            return "";
        String val = map.get(key);
        return val == null ? "" : val;
    }

    public static boolean mapGetBool(HashMap<String, String> map, String key) {
        return mapGetBool(map, key, false);
    }

    // Boolean.parseBoolean returns true only for "true" in any case and false for any other text.
    // So a present value such as "yes" gives false, and defaultVal is returned only when the value
    // is missing or empty.
    public static boolean mapGetBool(HashMap<String, String> map, String key, boolean defaultVal) {
        String val = mapGet(map, key);
        if (!val.isEmpty()) {
            try {
                return Boolean.parseBoolean(val);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        return defaultVal;
    }

    public static int mapGetColor(HashMap<String, String> map, String key) {
        return mapGetColor(map, key, 0);
    }

    // Parses the value with SRecord.parseColor. A missing value, or one that makes the parser
    // throw, returns defaultVal.
    public static int mapGetColor(HashMap<String, String> map, String key, int defaultVal) {
        String val = mapGet(map, key);
        if (!val.isEmpty()) {
            try {
                return SRecord.parseColor(val);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        return defaultVal;
    }

    // Falls back to STimestamp.depNull() instead of a caller-chosen default when the value is
    // missing or not an integer.
    public static int mapGetDepoch(HashMap<String, String> map, String key) {
        String val = mapGet(map, key);
        if (!val.isEmpty()) {
            try {
                return Integer.parseInt(val);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        return STimestamp.depNull();
    }

    public static int mapGetInt(HashMap<String, String> map, String key) {
        return mapGetInt(map, key, 0);
    }

    // For example "12" gives 12, while "12.5", "abc" or a number beyond the int range makes
    // parseInt throw and yields defaultVal.
    public static int mapGetInt(HashMap<String, String> map, String key, int defaultVal) {
        String val = mapGet(map, key);
        if (!val.isEmpty()) {
            try {
                return Integer.parseInt(val);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        return defaultVal;
    }

    // Reads an image list stored either as a JSON string array or as plain comma-separated text. A
    // missing value gives an empty list, never null.
    public static List<String> mapGetImages(HashMap<String, String> map, String key) {
        List<String> imgs = new ArrayList<>();
        String val = mapGet(map, key);
        String[] vals = null;
        if (!val.isEmpty()) {
            // Any quote or bracket in the value is taken to mean JSON, so the value is parsed as a
            // String[] with Gson.
            if (val.contains("\"") || val.contains("[") || val.contains("]")) {
                Gson gson = new Gson();
                try {
                    vals = gson.fromJson(val, String[].class);
                } catch (Exception e) {
                    log("Exception: " + e);
                }
            } else {
                // Plain text is split on commas without trimming: "a,b" gives ["a", "b"], and "a,
                // b" gives ["a", " b"].
                vals = val.split(",");
            }
            // vals is still null here only when the JSON parse failed, so bad JSON produces an
            // empty list.
            if (vals != null)
                imgs.addAll(Arrays.asList(vals));
        }
        return imgs;
    }

    public static long mapGetLong(HashMap<String, String> map, String key) {
        return mapGetLong(map, key, 0);
    }

    // Same rules as mapGetInt, parsed as a long.
    public static long mapGetLong(HashMap<String, String> map, String key, long defaultVal) {
        String val = mapGet(map, key);
        if (!val.isEmpty()) {
            try {
                return Long.parseLong(val);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        return defaultVal;
    }

    // Returns STimestamp.NULL() when the value is missing or not a long, so callers test the
    // result with STimestamp.ISNULL.
    public static long mapGetTime(HashMap<String, String> map, String key) {
        String val = mapGet(map, key);
        long time = STimestamp.NULL();
        if (!val.isEmpty()) {
            try {
                time = Long.parseLong(val);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        return time;
    }

    // Reads a time value from key, and if that is null-valued, reads a count of seconds from
    // key4sec instead.
    public static long mapGetTime(HashMap<String, String> map, String key, String key4sec) {
        String val = mapGet(map, key);
        long time = STimestamp.NULL();
        if (!val.isEmpty()) {
            try {
                time = Long.parseLong(val);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        // Example: key empty and key4sec "120" returns 120. If key4sec is "0" or missing, the NULL
        // time is returned.
        if (STimestamp.ISNULL(time)) {
            int sec = mapGetInt(map, key4sec);
            if (sec > 0) {
                return sec;
            }
        }
        return time;
    }

    // Escapes a value so it holds no raw comma or newline. Carriage returns are dropped, and "a,b"
    // + newline + "c" becomes "a\Mb\Nc".
    public static String encodeVal(String val) {
        if (val != null) {
            val = val.replace("\r", "");
            // Backslashes are doubled before \M and \N are inserted. With the opposite order, the
            // backslashes of the new escapes would be doubled too, and decodeVal could no longer
            // tell them apart from literal text.
            val = val.replace("\\", "\\\\");
            val = val.replace(",", "\\M");
            val = val.replace("\n", "\\N");
        }
        return val;
    }

    // Reverses encodeVal, so a value written as "a\Mb\Nc" comes back as "a,b" + newline + "c". The
    // three-step trick in the existing comment relies on encoded text never holding a carriage
    // return.
    public static String decodeVal(String val) {
        if (val != null) {
            // an escaped backslash before M/N is parked as CR (stripped by encodeVal) and restored afterwards
            val = val.replace("\\\\M", "\r");
            val = val.replace("\\M", ",");
            val = val.replace("\r", "\\\\M");
            val = val.replace("\\\\N", "\r");
            val = val.replace("\\N", "\n");
            val = val.replace("\r", "\\\\N");
            val = val.replace("\\\\", "\\");
        }
        return val;
    }

    // Set only by initDb. It is read by locImgLoad and locImgUpdate, and by the check and work
    // lambdas at the moment they run, not when query is called.
    @SuppressWarnings("FieldCanBeLocal")
    private SDbQuery mDb;

    public SDCBase() {
    }

    // Subclasses return their schema here. Returning null makes initDb leave mDb null.
    protected abstract DbInfo getDbInfo();
    // Default check count for prepareData is 0. Subclasses override this method and doPrepareData
    // to do real preparation.
    protected int getPrepareDataCount(SDbQuery db) { return 0; }
    protected void doPrepareData(SDbQuery db) {}

    /**
     * Reads the local image table synchronously into a map from remote URL to local name.
     */
    public HashMap<String, String> locImgLoad() {
        // Later rows with the same "pub" overwrite earlier ones. An empty map comes back when mDb
        // is null or the table returns no list.
        HashMap<String, String> map = new HashMap<>();
        List<HashMap<String, String>> records = (mDb == null) ? null : mDb.table(SDataController.SLIB_TBL_LOCALIMG).get();
        if (records != null) {
            for (HashMap<String, String> record : records) {
                map.put(mapGet(record, "pub"), mapGet(record, "loc"));
            }
        }
        return map;
    }

    public void locImgUpdate(String remote, String loc) {
        // Does nothing before initDb has set mDb.
        if (mDb == null) return;
        HashMap<String, String> item = new HashMap<>();
        item.put("pub", remote);
        item.put("loc", loc);
        // Inserts the pair with "pub" passed as the key column and "loc" as the column listed for
        // update.
        mDb.table(SDataController.SLIB_TBL_LOCALIMG).insertIgnore(item, "pub", Arrays.asList("loc"));
    }
    // These four restore and backup methods do nothing by default, and the two list methods return
    // empty lists, until a subclass overrides them.
    public void restore(String backupPath, String[] existBkFiles) {}
    public void clearAll(String backupPath) {}
    public List<String> backupTables() { return new ArrayList<>(); }
    public List<String> backup(String path, int from, int to) { return new ArrayList<>(); }

    // Uses the column "cre_at" as the epoch field.
    public long getDbFirstEpoch(SDbQuery db, String tableName) {
        return getDbFirstEpoch(db, tableName, "cre_at");
    }

    public long getDbFirstEpoch(SDbQuery db, String tableName, String epcFieldName) {
        // Bad arguments return 0. Otherwise STimestamp.NULL() is passed to minLong as the
        // fallback, so "no value" can show up as either 0 or NULL depending on the path.
        if (db == null || tableName == null || tableName.isEmpty())
            return 0;
        return db.table(tableName)
                .minLong(epcFieldName, STimestamp.NULL());
    }

    public void getWithYouDays(String tableName, GetWithYouDaysCallback callback) {
        getWithYouDays(tableName, "cre_at", callback);
    }

    // Counts whole days from the first record's epoch, or from the configured initiate time if
    // that is later, up to now. The count is computed in a background query and handed to
    // callback.
    public void getWithYouDays(String tableName, String epcFieldName, GetWithYouDaysCallback callback) {
        query((db) -> {
            long epochFirst = getDbFirstEpoch(db, tableName, epcFieldName);
            long epochLimitFirst = SConfigsBase.getInitiateTime();
            // Clamps the start so it never comes before SConfigsBase.getInitiateTime().
            if (epochLimitFirst > epochFirst)
                epochFirst = epochLimitFirst;
            int days = 0;
            if (!STimestamp.ISNULL(epochFirst)) {
                // Integer division truncates, so a start 10 days and 5 hours ago gives 10. A start
                // in the future gives a negative t, and days stays 0.
                int t = (int) ((STimestamp.getCurEpoch() - epochFirst) / STimestamp.DAY_SECOND);
                if (t >= 0)
                    days = t;
            }
            return days;
        }, (rc, obj) -> {
            // Only a successful result (RC_OK) holding an Integer is used; anything else is
            // reported as 0 days.
            int days = rc == SDataTask.RC_OK && (obj instanceof Integer) ? (int) obj : 0;
            if (callback != null)
                callback.onDone(days);
        });
    }

    public long getDbLastEpoch(SDbQuery db, String tableName) {
        return getDbLastEpoch(db, tableName, "cre_at");
    }

    // Mirrors getDbFirstEpoch, using maxLong to find the latest epoch.
    public long getDbLastEpoch(SDbQuery db, String tableName, String epcFieldName) {
        if (db == null || tableName == null || tableName.isEmpty())
            return 0;
        return db.table(tableName)
                .maxLong(epcFieldName, STimestamp.NULL());
    }

    // Counts distinct values of fieldName that contain a "/", which are the rows fixImagesData
    // will rewrite.
    public int getFixImagesDataCount(SDbQuery db, String tableName, String fieldName) {
        if (db == null || tableName == null || tableName.isEmpty()
                || fieldName == null || fieldName.isEmpty())
            return 0;
        int count = db.table(tableName)
                .where(fieldName, "LIKE", "%/%")
                .distinct()
                .count(fieldName);
        log("getFixImagesDataCount " + count);
        // The distinct count is multiplied by 100, so 3 distinct values give 300.
        return count * 100;
    }

    public void fixImagesData(SDbQuery db, String tableName, String fieldName) {
        fixImagesData(db, tableName, "id", fieldName);
    }

    // For each row whose field contains "/", reads its image list, runs each entry through
    // SImageManager.check, and writes the list back to the row matched by idFieldName.
    public void fixImagesData(SDbQuery db, String tableName, String idFieldName, String fieldName) {
        if (db == null || tableName == null || tableName.isEmpty()
                || fieldName == null || fieldName.isEmpty())
            return;
        List<String> fields = new ArrayList<>();
        fields.add(idFieldName);
        fields.add(fieldName);
        List<HashMap<String, String>> recList =  db.table(tableName)
                .where(fieldName, "LIKE", "%/%")
                .get(fields);
        if (recList != null) {
            Gson gson = new Gson();
            for (HashMap<String, String> rec : recList) {
            }
            for (HashMap<String, String> rec : recList) {
                String id = mapGet(rec, idFieldName);
                List<String> pathIds = mapGetImages(rec, fieldName);
                if (!id.isEmpty() && !pathIds.isEmpty()) {
                    String[] imgs = new String[pathIds.size()];
                    for (int i = 0; i < pathIds.size(); i++) {
                        String img = pathIds.get(i);
                        // An entry that check turns into null or "" is stored as
                        // SImageManager.IMG_NOT_EXIST. This keeps the list the same length as the
                        // input.
                        img = SImageManager.getInstance().check(img);
                        if (img == null || img.isEmpty())
                            img = SImageManager.IMG_NOT_EXIST;
                        imgs[i] = img;
                    }
                    // The list is always written back as a JSON array, so a comma-separated value
                    // is converted to JSON here.
                    String val = gson.toJson(imgs);
                    HashMap<String, String> fieldVals = new HashMap<>();
                    fieldVals.put(fieldName, val);
                    db.table(tableName).where(idFieldName, "=", id).update(fieldVals);
                }
            }
        }
    }

    public int getFixImgDataCount(SDbQuery db, String tableName, String fieldName) {
        return getFixImagesDataCount(db, tableName, fieldName);
    }

    public void fixImgData(SDbQuery db, String tableName, String fieldName) {
        fixImgData(db, tableName, "id", fieldName);
    }

    // Single-image form of fixImagesData: the whole field value is one path, checked and written
    // back as plain text.
    public void fixImgData(SDbQuery db, String tableName, String idFieldName, String fieldName) {
        if (db == null || tableName == null || tableName.isEmpty()
                || fieldName == null || fieldName.isEmpty())
            return;
        List<String> fields = new ArrayList<>();
        fields.add(idFieldName);
        fields.add(fieldName);
        List<HashMap<String, String>> recList =  db.table(tableName)
                .where(fieldName, "LIKE", "%/%")
                .get(fields);
        if (recList != null) {
            for (HashMap<String, String> rec : recList) {
                String id = mapGet(rec, idFieldName);
                String img = mapGet(rec, fieldName);
                if (!id.isEmpty() && !img.isEmpty()) {
                    img = SImageManager.getInstance().check(img);
                    if (img == null || img.isEmpty())
                        img = SImageManager.IMG_NOT_EXIST;
                    HashMap<String, String> fieldVals = new HashMap<>();
                    fieldVals.put(fieldName, img);
                    db.table(tableName).where(idFieldName, "=", id).update(fieldVals);
                }
            }
        }
    }

    public int getFixEpochDataCount(SDbQuery db, String tableName, List<String> fields4null) {
        return getFixEpochDataCount(db, tableName, fields4null, "id");
    }

    // The conditions are joined with orWhere, so a row is counted if any listed field IS NULL. An
    // empty list adds no condition at all.
    public int getFixEpochDataCount(SDbQuery db, String tableName, List<String> fields4null,
                                    String idFieldName) {
        if (db == null) {
            return 0;
        }
        SDbQuery.Query query = db.table(tableName);
        for (String field : fields4null) {
            query = query.orWhere(field, "IS", null);
        }
        int count = query.count(idFieldName);

        log("getFixEpochDataCount " + count);
        return count;
    }

    public void fixEpochData(SDbQuery db, String tableName, List<String> fields4int,
                             List<String> fields4epoch) {
        fixEpochData(db, tableName, fields4int, fields4epoch, "id");
    }

    // For rows where any epoch field is NULL, fills each missing epoch from the integer field at
    // the same list position.
    public void fixEpochData(SDbQuery db, String tableName, List<String> fields4int,
                             List<String> fields4epoch, String idFieldName) {
        if (db == null) {
            return;
        }
        List<String> fields = new ArrayList<>();
        fields.add(idFieldName);
        fields.addAll(fields4int);
        fields.addAll(fields4epoch);

        SDbQuery.Query query = db.table(tableName);
        for (String field : fields4epoch) {
            query = query.orWhere(field, "IS", null);
        }
        List<HashMap<String, String>> recList = query.get(fields);
        if (recList != null) {
            for (HashMap<String, String> rec : recList) {
                String id = SDCBase.mapGet(rec, idFieldName);
                if (!id.isEmpty()) {
                    List<Integer> int_vals = new ArrayList<>();
                    List<Long> long_vals = new ArrayList<>();
                    for (int i = 0; i < fields4int.size(); i ++)
                        int_vals.add(SDCBase.mapGetInt(rec, fields4int.get(i)));
                    for (int i = 0; i < fields4epoch.size(); i ++)
                        long_vals.add(SDCBase.mapGetTime(rec, fields4epoch.get(i)));

                    HashMap<String, String> fieldVals = new HashMap<>();
                    for (int i = 0; i < fields4epoch.size(); i ++) {
                        String field = fields4epoch.get(i);
                        // Fields pair by index. With fields4int ["sec_a"] and fields4epoch ["a",
                        // "b"], a missing "a" takes sec_a, and a missing "b" has no partner and
                        // stays as it is.
                        if (STimestamp.ISNULL(long_vals.get(i))) {
                            if (i < int_vals.size()) {
                                int val = int_vals.get(i);
                                // A positive integer is written as the epoch. Zero or a missing
                                // integer writes STimestamp.NULL() instead.
                                fieldVals.put(field, val > 0 ? "" + val : "" + STimestamp.NULL());
                            }
                        }
                    }
                    // Rows where nothing changed are not updated.
                    if (!fieldVals.isEmpty()) {
                        db.table(tableName).where(idFieldName, "=", id).update(fieldVals);
                    }
                }
            }
        }
    }

    // A null context, or a null DbInfo from getDbInfo, leaves mDb unset, and later tasks then pass
    // null to their QueryTask and CheckTask.
    public void initDb(Context context) {
        if (context == null)
            return;
        DbInfo dbInfo = getDbInfo();

        if (dbInfo != null) {
            mDb = getDbQuery(context, dbInfo);
        }
    }

    // Runs the subclass preparation as job JOB_ID_PREPARE, with getPrepareDataCount as the check
    // and doPrepareData as the work. callback receives null as its obj.
    public void prepareData(SActivityBase host, QueryCallback callback) {
        query(host, JOB_ID_PREPARE, "",
                this::getPrepareDataCount,
                (db) -> {
                    doPrepareData(db);
                    return null;
                },
                callback,
                "prepareData");
    }

    public void query(QueryTask work, QueryCallback done) {
        query(null, 0, "", null, work, done, null);
    }

    public void query(String name, QueryTask work, QueryCallback done) {
        query(null, 0, "", null, work, done, name);
    }

    public void query(SActivityBase host, String msg, CheckTask check, QueryTask work, QueryCallback done) {
        query(host, 0, msg, check, work, done, null);
    }

    public void query(SActivityBase host, int id, String msg, CheckTask check, QueryTask work,
                      QueryCallback done) {
        query(host, id, msg, check, work, done, null);
    }

    // Builds an SDataTask that has only the steps that were given. feature only records which
    // steps were set, for the log.
    public void query(SActivityBase host,
                      int id, String msg, CheckTask check, QueryTask work, QueryCallback done, String name) {
        // SDataTask.db() is one builder shared by every controller and thread: the job is built
        // and started under one lock, so concurrent queries do not mix their half-built jobs.
        synchronized (SDCBase.class) {
            SDataTask task = SDataTask.db().id(id).msg(msg);
            String feature = "";
            if (check != null) {
                task = task.check(() -> {
                    if (name != null)
                        log("[tsk] --> " + name + " checking...");
                    // mDb is read here, when the check runs, so a task queued before initDb still
                    // sees the database if initDb finishes before the task runs.
                    int need = check.doQuery(mDb);
                    if (name != null)
                        log("[tsk] --> " + name + " check done. count: " + need);
                    return need;
                });
                feature += " [check]";
            }
            if (work != null) {
                feature += " [work]";
                task = task.work(() -> {
                    log("[tsk] --> WORK IN " + work);
                    if (name != null)
                        log("[tsk] --> " + name + " working...");
                    Object o = work.doQuery(mDb);
                    if (name != null)
                        log("[tsk] --> " + name + " work done.");
                    return o;
                });
            }
            if (done != null) {
                feature += " [done]";
                // The first argument passed to done is the task's result code.
                task = task.done((rc, result) -> {
                    done.onDone(rc, result);
                });
            }
            if (name != null)
                log("[tsk] --> " + name + " START " + feature + (host != null ? " [host]" : ""));
            // The overloads without a host pass null here, and the two short forms also pass id 0
            // and an empty msg.
            task.start(name, host);
        }
    }

    // Builds the SDbQuery for dbInfo.name and dbInfo.ver. Its handler creates the whole schema on
    // first open and applies the upgrade slots when the version rises.
    private SDbQuery getDbQuery(Context context, DbInfo dbInfo) {
        SOnDbEventHandler handler = new SOnDbEventHandler() {
            // Creates every non-null table, seeds it with data when it has columns and its
            // valuesFunc returns text, and then creates the create-time indexes.
            @Override
            public void onCreate(SDbQuery db) {
                Log.i("[DB]", dbInfo.name + " onCreate " + dbInfo.ver);
                if (dbInfo.tables != null) {
                    for (TableEntry te : dbInfo.tables) {
                        if (te != null) {
                            db.createTable(te.name, te.csv);
                            // Seeding is skipped when columns or valuesFunc is missing, or when
                            // valuesFunc returns null or "".
                            if (te.columns != null && !te.columns.isEmpty()) {
                                if (te.valuesFunc != null) {
                                    String s_values = te.valuesFunc.getTableData(te.name);
                                    if (s_values != null && !s_values.isEmpty())
                                        db.initialData(te.name, te.columns, s_values);
                                }
                            }
                        }
                    }
                }
                if (dbInfo.indexes != null) {
                    for (IndexEntry ie : dbInfo.indexes)
                        if (ie != null)
                            db.createIndex(ie.name, ie.table, ie.csv);
                }
            }

            // newVer is only logged. Every slot from position oldVer - 1 onward is applied,
            // whatever the target version.
            @Override
            public void onUpgrade(SDbQuery db, int oldVer, int newVer) {
                //noinspection SpellCheckingInspection
                Log.i("[DB]", dbInfo.name + " onUpgrade " + oldVer + " => " + newVer);
                if (dbInfo.updateTables != null) {
                    log("dbInfo.updateTables " + dbInfo.updateTables.length);
                    for (int i = 0; i < dbInfo.updateTables.length; i ++) {
                        TableEntry[] tables = dbInfo.updateTables[i];
                        if (tables != null) {
                            log("dbInfo.updateTables [" + i + "] " + tables.length);
                            // Example: oldVer 2 with three slots skips slot 0 (which needs oldVer
                            // <= 1) and applies slots 1 and 2, in array order.
                            if (oldVer <= i + 1) {
                                log("dbInfo.updateTables IN [" + i + "] " + oldVer);
                                for (TableEntry ue : tables) {
                                    if (ue != null) {
                                        // "!" creates a table and "+" adds a column. Any other
                                        // flag renames a column, with csv handed to
                                        // renameTableColumn.
                                        if (ue.flag.equals("!")) {
                                            db.createTable(ue.name, ue.csv);
                                        } else if (ue.flag.equals("+")) {
                                            db.addTableColumn(ue.name, ue.csv);
                                        } else {
                                            db.renameTableColumn(ue.name, ue.csv);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (dbInfo.updateIndexes != null) {
                    for (int i = 0; i < dbInfo.updateIndexes.length; i ++) {
                        IndexEntry[] indexes = dbInfo.updateIndexes[i];
                        if (indexes != null) {
                            // Index slots follow the same oldVer <= i + 1 rule and run after all
                            // table slots.
                            if (oldVer <= i + 1) {
                                for (IndexEntry ie : indexes)
                                    if (ie != null)
                                        db.createIndex(ie.name, ie.table, ie.csv);
                            }
                        }
                    }
                }
            }
        };

        return new SDbQuery(context, dbInfo.name, dbInfo.ver, handler);
    }
}
