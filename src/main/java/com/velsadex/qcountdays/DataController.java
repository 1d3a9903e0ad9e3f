/*
 * Stores day-count records and their categories in a local database, and keeps reminders, widgets
 * and an ongoing notification in step with them. One shared instance runs each read or write
 * through the inherited query helper. That helper runs a database lambda, then passes a status
 * code and the lambda's result to a second lambda, which forwards the data to the caller's
 * callback. The category list is loaded in memory during data preparation and shared by every
 * call; a record's type field is an index into it, translated to and from the stored raw name.
 * Record changes also rebuild that record's reminders and the single archive reminder in
 * SNotifyController, while widget and notification refreshes read the record last copied into
 * Configs.
 */
package com.velsadex.qcountdays;

import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.platform.SDCBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclass of SDCBase that supplies the schema through getDbInfo and the startup data fixes
 * through doPrepareData and getPrepareDataCount. The constructor is private, so callers reach the
 * instance through major or getInstance.
 */
class DataController extends SDCBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "DataController";

    static final int TYPE_NAME_MAX = 10;
    static final int TYPE_MAX = 10;

    private static final String TBL_RECORDS = "records";
    private static final String TBL_TYPES = "types";
    private static final String TBL_RECORD_SNS = "recordSns";
    /**
     * Full schema for the three tables, plus nested arrays that each group column entries for one
     * later schema step. Every column named in a step also appears in the full definition above. A
     * new column therefore has to be added in both places, so that a fresh install and an upgraded
     * one end with the same table.
     */
    private final DbInfo DB_INFO = new DbInfo("slf.qcoutdays", 4, new TableEntry[] {
            new TableEntry(TBL_RECORDS, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "usr_id int(11) NOT NULL DEFAULT 0, " +
                    "title varchar(40) NOT NULL, " +
                    "depoch int(11) NOT NULL, " +
                    "time int(11) NOT NULL, " +
                    "stopped_at BIGINT NULL," +

                    "at_top boolean NOT NULL, " +
                    "archived boolean NOT NULL, " +
                    "auto_archived boolean, " +
                    "archived_at INTEGER NOT NULL DEFAULT 0, " +
                    "arc_at BIGINT NULL," +

                    "notified boolean NOT NULL, " +
                    "notify_days INTEGER NOT NULL DEFAULT 0, " +

                    "method int(4) NOT NULL, " +
                    "pattern int(4) NULL DEFAULT 0, " +
                    "repeat int(4) NOT NULL, " +

                    "something varchar(240) NOT NULL, " +

                    "image varchar(200) NOT NULL, " +
                    "imgid int(8) NOT NULL, " +
                    "widget varchar(200) NULL, " +

                    "icon int(8) NOT NULL, " +
                    "type varchar(20) NOT NULL, " +
                    "count int(11) NOT NULL, " +
                    "flag varchar(3) NULL, " +
                    "cre_at BIGINT NULL," +
                    "upd_at BIGINT NULL," +
                    "created_at INTEGER NOT NULL," +
                    "updated_at INTEGER NOT NULL"),
            new TableEntry(TBL_TYPES, "name varchar(20) PRIMARY KEY NOT NULL, " +
                    "usr_id int(11) NOT NULL DEFAULT 0, " +
                    "imgid int(8) NOT NULL," +
                    "flag varchar(3) NULL, " +
                    "cre_at BIGINT NULL," +
                    "upd_at BIGINT NULL," +
                    "created_at INTEGER NOT NULL," +
                    "updated_at INTEGER NULL DEFAULT 0"),
            new TableEntry(TBL_RECORD_SNS, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "usr_id int(11) NOT NULL DEFAULT 0, " +
                    "rcd_id INTEGER NOT NULL," +
                    "sn INTEGER NOT NULL," +
                    "flag varchar(3) NULL, " +
                    "cre_at BIGINT NULL," +
                    "upd_at BIGINT NULL")
    },
            new IndexEntry[] {},
            new TableEntry[][] {
                    {
                            new TableEntry(TBL_RECORDS, "time int(11) NOT NULL DEFAULT 0"),
                            new TableEntry(TBL_RECORDS, "auto_archived boolean"),
                            new TableEntry(TBL_RECORDS, "archived_at INTEGER NOT NULL DEFAULT 0"),
                            new TableEntry(TBL_RECORDS, "notify_days INTEGER NOT NULL DEFAULT 0")
                    },
                    {
                            new TableEntry(TBL_RECORDS, "widget varchar(200) NULL")
                    },
                    {
                            new TableEntry(TBL_RECORDS, "stopped_at BIGINT NULL"),
                            new TableEntry(TBL_RECORDS, "arc_at BIGINT NULL"),
                            new TableEntry(TBL_RECORDS, "cre_at BIGINT NULL"),
                            new TableEntry(TBL_RECORDS, "upd_at BIGINT NULL"),
                            new TableEntry(TBL_TYPES, "cre_at BIGINT NULL"),
                            new TableEntry(TBL_TYPES, "upd_at BIGINT NULL"),
                            new TableEntry(TBL_RECORD_SNS, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                    "usr_id int(11) NOT NULL DEFAULT 0, " +
                                    "rcd_id INTEGER NOT NULL," +
                                    "sn INTEGER NOT NULL," +
                                    "flag varchar(3) NULL, " +
                                    "cre_at BIGINT NULL," +
                                    "upd_at BIGINT NULL", "!")
                    }
            },
            new IndexEntry[][] {});

    /**
     * Evaluate to 540 and 1260. Every reminder item built here passes them unchanged as c0 and c1.
     */
    private final static int NOTIFY_TIME_CLOCK = 9 * 60;
    private final static int NOTIFY_TIME_BEFORE = 21 * 60;

    /**
     * Parallel to INNER_TYPE_STRING_RES: entry i is the stored raw name whose display text is the
     * string resource at index i, so both arrays must keep the same length and order.
     */
    private static final String[] INNER_TYPES = new String[] {
            "__DEF", "__LIFE", "__STUDY", "__WORK", "__ANNIVERSARY"
    };
    private static final int[] INNER_TYPE_STRING_RES = new int[] {
            R.string.type_def, R.string.type_life, R.string.type_study, R.string.type_work,
            R.string.type_anniversary
    };

    /**
     * Created on the first major call and reused for the life of the process.
     */
    private static DataController sInstance = null;

    /**
     * In-memory copy of the types table, filled by loadAllRecordTypes and changed by the type add,
     * edit and delete paths. Record.type holds an index into this list, so reordering or removing
     * entries changes which category existing Record objects point at.
     */
    private final List<RecordType> mRecordTypeList = new ArrayList<>();

    /**
     * Maps each built-in raw type name to its localized display name. It is filled only when the
     * constructor receives a non-null context.
     */
    private final HashMap<String, String> mInnerTypeNames = new HashMap<>();

    /**
     * With a null context the database is not initialised and no localized names are stored.
     * Because major keeps the first instance it builds, later calls with a real context do not
     * repeat this setup.
     */
    private DataController(Context context) {
        super();
        log("new data controller");
        if (context != null) {
            initDb(context);
            for (int i = 0; i < INNER_TYPES.length; i++) {
                mInnerTypeNames.put(INNER_TYPES[i], context.getString(INNER_TYPE_STRING_RES[i]));
            }
        }
    }

    /**
     * Only the context of the very first call is used; every later call returns the same instance
     * whatever context it passes.
     */
    static DataController major(Context context) {
        if (sInstance == null) {
            sInstance = new DataController(context);
        }
        return sInstance;
    }

    static DataController getInstance(Context context) {
        return major(context);
    }

    @Override
    protected DbInfo getDbInfo() {
        return DB_INFO;
    }

    /**
     * Repairs stored timestamps and image paths, then loads categories, then builds reminders.
     * Categories must be in memory before any record is turned into a Record, because makeRecord
     * resolves the type through mRecordTypeList.
     */
    @Override
    protected void doPrepareData(SDbQuery db) {
        List<String> createdKeys = new ArrayList<>();
        createdKeys.add("created_at");
        createdKeys.add("updated_at");
        List<String> updatedKeys = new ArrayList<>();
        updatedKeys.add("cre_at");
        updatedKeys.add("upd_at");
        // Types are keyed by their name column, so the name is passed as the row key. The two
        // lists pair the INTEGER created_at/updated_at columns with the BIGINT cre_at/upd_at
        // columns by position.
        fixEpochData(db, TBL_TYPES, createdKeys, updatedKeys, "name");
        // The same lists are extended in place, so the records table gets a third pair,
        // archived_at with arc_at, on top of the two used for types.
        createdKeys.add("archived_at");
        updatedKeys.add("arc_at");
        fixEpochData(db, TBL_RECORDS, createdKeys, updatedKeys);
        fixImgData(db, TBL_RECORDS, "image");
        loadAllRecordTypes(db);
        loadNotifyItems(db);
    }

    /**
     * Mirrors doPrepareData step by step: it counts the rows each fix would touch, using only the
     * BIGINT column names. The type pass checks cre_at and upd_at, and the record pass adds
     * arc_at.
     */
    @Override
    protected int getPrepareDataCount(SDbQuery db) {
        int cnt = 0;
        List<String> updatedKeys = new ArrayList<>();
        updatedKeys.add("cre_at");
        updatedKeys.add("upd_at");
        cnt += getFixEpochDataCount(db, TBL_TYPES, updatedKeys, "name");
        updatedKeys.add("arc_at");
        cnt += getFixEpochDataCount(db, TBL_RECORDS, updatedKeys);
        cnt += getFixImgDataCount(db, TBL_RECORDS, "image");
        return cnt;
    }

    /**
     * Archived lists always show the newest date first, then the latest time. Ongoing lists put
     * the pinned record first and then follow the sort chosen in Configs.
     */
    private List<SDbQuery.OrderClause> getOrderList(boolean archived) {
        int sort = Configs.getSortMethod();
        List<SDbQuery.OrderClause> q = new ArrayList<>();
        if (archived) {
            q.add(new SDbQuery.OrderClause("depoch", "desc"));
            q.add(new SDbQuery.OrderClause("time", "desc"));
            return q;
        }
        // at_top is descending so the single pinned row, stored as true, comes before all others
        // under any sort choice.
        q.add(new SDbQuery.OrderClause("at_top", "desc"));
        switch (sort) {
            case SortType.SORT_BY_TITLE_ASC:
                q.add(new SDbQuery.OrderClause("title", "asc"));
                break;
            case SortType.SORT_BY_TITLE_DESC:
                q.add(new SDbQuery.OrderClause("title", "desc"));
                break;
            case SortType.SORT_BY_CREATE_TIME_ASC:
                q.add(new SDbQuery.OrderClause("cre_at", "asc"));
                break;
            case SortType.SORT_BY_CREATE_TIME_DESC:
                q.add(new SDbQuery.OrderClause("cre_at", "desc"));
                break;
            // Any unknown sort value falls back to the nearest date first, with time of day as a
            // tie-breaker, e.g. two records on the same depoch with times 30 and 600 come out 30
            // first.
            default:
                q.add(new SDbQuery.OrderClause("depoch", "asc"));
                q.add(new SDbQuery.OrderClause("time", "asc"));
                break;
        }
        return q;
    }

    interface QueryRecordListCallback {
        void onDone(List<Record> records);
    }
    /**
     * Loads one page of records for a list screen; the callback receives a list that may be empty
     * but is never null, including when the query fails.
     */
    void queryRecords(int typeIndex, boolean archived, int offset, int limit, @Nullable final QueryRecordListCallback callback) {
        query((db) -> {
            List<Record> records = new ArrayList<>();
            String rawType = "";
            // Index 0 and any out-of-range index mean no category filter. The filter also applies
            // only to ongoing lists, so archived lists always mix all categories.
            if ((typeIndex >= 1) && (typeIndex < mRecordTypeList.size())) {
                rawType = mRecordTypeList.get(typeIndex).rawName;
            }
            List<SDbQuery.OrderClause> orderList = getOrderList(archived);
            // Booleans are compared as their string form, matching how makeRecordItem writes them
            // with "" + boolean.
            SDbQuery.Query q = db.table(TBL_RECORDS).where("archived", "=", "" + archived);
            if (!archived && !rawType.isEmpty()) {
                q = q.where("type", "=", rawType);
            }
            q = q.orderBy(orderList);
            // queryTopRecord uses the same filters and order and returns the first row, so
            // shifting the offset by one keeps that row out of the list. For example, offset 0
            // with limit 20 on an ongoing list returns rows 2 to 21.
            if (offset >= 0) {
                // ongoing lists skip the first record
                q = q.offset(!archived ? offset + 1 : offset);
            }
            // A limit of zero or less leaves the query unbounded, returning every remaining row.
            if (limit > 0) {
                q = q.limit(limit);
            }
            List<HashMap<String, String>> items = q.get();
            if (items != null) {
                for (HashMap<String, String> item : items) {
                    Record record = makeRecord(item);
                    if (record != null) {
                        records.add(record);
                    }
                }
            }
            log("list size: " + records.size());
            return records;
        }, (int code, Object result) -> {
            List<Record> records = new ArrayList<>();
            if (code == 0) {
                if (result instanceof List) {
                    records = (List<Record>) result;
                }
            }

            if (callback != null) {
                callback.onDone(records);
            }
        });
    }

    /**
     * Turns a row map into a Record, or returns null for a null row. Empty or missing values rely
     * on the SDCBase map helpers for their defaults.
     */
    private Record makeRecord(HashMap<String, String> item) {
        if (item == null) {
            return null;
        }

        Record record = new Record();
        record.id = mapGetInt(item, "id");
        record.usrId = mapGetInt(item, "usr_id");
        record.title = mapGet(item, "title");
        record.depoch = mapGetDepoch(item, "depoch");
        record.time = mapGetInt(item, "time");
        record.atTop = mapGetBool(item, "at_top");
        record.method = mapGetInt(item, "method");
        record.pattern = mapGetInt(item, "pattern");
        record.repeat = mapGetInt(item, "repeat");
        record.something = mapGet(item, "something");
        record.archived = mapGetBool(item, "archived");
        record.autoArchived = mapGetBool(item, "auto_archived");
        record.archivedAt = mapGetTime(item, "arc_at");
        record.stoppedAt = mapGetTime(item, "stopped_at");
        record.notified = mapGetBool(item, "notified");
        record.notifyDays = mapGetInt(item, "notify_days");
        // The stored raw type name becomes a list index through getTypeIndex; names no longer in
        // the list map to index 0.
        record.type = getTypeIndex(mapGet(item, "type"));
        record.imageUri = mapGet(item, "image");
        record.imageId = mapGetInt(item, "imgid");
        record.icon = mapGetInt(item, "icon");
        record.count = mapGetInt(item, "count");
        record.flag = mapGet(item, "flag");
        record.createdAt = mapGetInt(item, "cre_at");
        record.updatedAt = mapGetInt(item, "upd_at");
        // Method values above 1 are folded into method 1 with pattern 1, e.g. a stored method 3
        // with pattern 0 is read back as method 1 and pattern 1.
        if (record.method > 1) {
            record.method = 1;
            record.pattern = 1;
        }
        return record;
    }

    interface QueryRecordCallback {
        void onDone(Record record);
    }
    /**
     * Returns the record with this id whether archived or not, or null when no row matches or the
     * query fails.
     */
    void queryRecord(int id, @Nullable final QueryRecordCallback callback) {
        query((db) -> {
            return makeRecord(db.table(TBL_RECORDS).where("id", "=", "" + id).first());
        }, (int code, Object result) -> {
            Record record = null;
            if (code == 0) {
                if (result instanceof Record) {
                    record = (Record) result;
                }
            }

            if (callback != null) {
                callback.onDone(record);
            }
        });
    }

    /**
     * Uses the same filters and ordering as queryRecords but returns only the first row, which is
     * the one queryRecords skips for ongoing lists.
     */
    void queryTopRecord(int typeIndex, boolean archived, @Nullable final QueryRecordCallback callback) {
        query((db) -> {
            String rawType = "";
            if ((typeIndex >= 1) && (typeIndex < mRecordTypeList.size())) {
                rawType = mRecordTypeList.get(typeIndex).rawName;
            }
            List<SDbQuery.OrderClause> orderList = getOrderList(archived);
            SDbQuery.Query q = db.table(TBL_RECORDS).where("archived", "=", "" + archived);
            if (!archived && !rawType.isEmpty()) {
                q = q.where("type", "=", rawType);
            }
            q = q.orderBy(orderList);
            return makeRecord(q.first());
        }, (int code, Object result) -> {
            Record record = null;
            if (code == 0) {
                if (result instanceof Record) {
                    record = (Record) result;
                }
            }

            if (callback != null) {
                callback.onDone(record);
            }
        });
    }

    interface ChkAvailableCallback {
        void onDone(int id0, int id1);
    }
    /**
     * Reports which of two ids can still be shown. The database step yields 1 when id1 is positive
     * and names an ongoing record. It yields 2 when id0 is positive and some ongoing record
     * exists, and 0 otherwise.
     */
    void chkRecordAvailable(int id0, int id1, final ChkAvailableCallback callback) {
        query((db) -> {
            int result = 0;
            if (id1 > 0 && recordAvailable(db, id1)) {
                result = 1;
            } else if (id0 > 0 && recordAvailable(db)) {
                result = 2;
            }
            return result;
        }, (int code, Object result) -> {
            int re = 0;
            if (code == 0) {
                if (result instanceof Integer) {
                    re = (int) result;
                }
            }

            // The result code keeps one id and zeroes the other: for id0 5 and id1 8 with record 8
            // ongoing, the callback gets (0, 8). A failed query or result 0 gives (0, 0).
            int n0 = id0;
            int n1 = id1;
            if (re == 1) {
                n0 = 0;
            } else if (re == 2) {
                n1 = 0;
            } else {
                n0 = n1 = 0;
            }

            if (callback != null) {
                callback.onDone(n0, n1);
            }
        });
    }

    /**
     * True when any ongoing record exists; value("id") returns the id of the first matching row,
     * or null or empty when none match.
     */
    private boolean recordAvailable(SDbQuery db) {
        if (db == null) {
            return false;
        }

        String id = db.table(TBL_RECORDS).where("archived", "=", "false").value("id");
        return (id != null) && (!id.isEmpty());
    }

    /**
     * True only when this exact id exists and is not archived, so an archived or deleted record
     * counts as unavailable.
     */
    private boolean recordAvailable(SDbQuery db, int id) {
        if (db == null) {
            return false;
        }

        String idStr = db.table(TBL_RECORDS)
                .where("id", "=", "" + id)
                .where("archived", "=", "false")
                .value("id");
        return (idStr != null) && (!idStr.isEmpty());
    }

    /**
     * Builds the full column map used for both insert and update, so every column is rewritten on
     * edit. The id is left out, so the table assigns it on insert and the where clause selects it
     * on update.
     */
    private HashMap<String, String> makeRecordItem(Record record) {
        HashMap<String, String> item = new HashMap<>();
        if (record == null) {
            return item;
        }

        item.put("usr_id", "" + record.usrId);
        item.put("title", record.title);
        item.put("depoch", "" + record.depoch);
        item.put("time", "" + record.time);
        item.put("at_top", "" + record.atTop);
        item.put("method", "" + record.method);
        item.put("pattern", "" + record.pattern);
        item.put("repeat", "" + record.repeat);
        item.put("something", record.something);
        item.put("archived", "" + record.archived);
        item.put("auto_archived", "" + record.autoArchived);
        item.put("arc_at", "" + record.archivedAt);
        // The INTEGER columns archived_at, created_at and updated_at are always written as 0; the
        // stored times live in arc_at, cre_at and upd_at.
        item.put("archived_at", "0");
        item.put("stopped_at", "" + record.stoppedAt);
        item.put("notified", "" + record.notified);
        item.put("notify_days", "" + record.notifyDays);
        // Converts the type index back to its raw name, so record.type must be a valid index into
        // mRecordTypeList when this runs.
        item.put("type", mRecordTypeList.get(record.type).rawName);
        item.put("image", record.imageUri);
        item.put("imgid", "" + record.imageId);
        item.put("icon", "" + record.icon);
        item.put("count", "" + record.count);
        item.put("flag", record.flag);
        item.put("cre_at", "" + record.createdAt);
        item.put("upd_at", "" + record.updatedAt);
        item.put("created_at", "0");
        item.put("updated_at", "0");
        return item;
    }

    /**
     * Runs the insert in the query helper and calls back once it finishes, whatever its result
     * code.
     */
    void addRecord(Record record, @Nullable final SDCBase.ActionCallback callback) {
        query((db) -> {
            doAddRecord(db, record);
            return null;
        }, (int code, Object result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Inserts the record, writes the new row id back into record.id, and refreshes reminders for
     * ongoing records. The archive and repeat-roll paths also call it, to store archived copies.
     */
    private void doAddRecord(SDbQuery db, Record record) {
        if (db == null || record == null) {
            return;
        }

        String id;
        // At most one record is pinned: adding a pinned record first clears the flag on every row.
        if (record.atTop) {
            HashMap<String, String> item = new HashMap<>();
            item.put("at_top", "false");
            db.table(TBL_RECORDS).where("at_top", "=", "true").update(item);
        }

        log("addRecord " + record.title);
        HashMap<String, String> item = makeRecordItem(record);
        id = db.table(TBL_RECORDS).insert(item);
        log("strId " + id);
        log(id);
        // If insert returns no usable id, the parse fails and record.id keeps its previous value.
        // The reminders below are then keyed from that value.
        try {
            record.id = Integer.parseInt(id);
            log("addRecord done: " + record.id);
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
        // Archived records get no reminders. When an ongoing one is saved, its four reminder items
        // and the archive reminder are recomputed against today.
        if (!record.archived) {
            int depoch = STimestamp.getDepoch();
            updateNotifyItem(record, depoch);
            updateArchivedNotify(db, depoch);
        }
    }

    /**
     * Rewrites every column of the row with this id from the Record. A null record returns at once
     * and the callback is never called.
     */
    void editRecord(Record record, @Nullable final SDCBase.ActionCallback callback) {
        if (record == null) {
            return;
        }

        query((db) -> {
            if (record.atTop) {
                HashMap<String, String> item = new HashMap<>();
                item.put("at_top", "false");
                db.table(TBL_RECORDS).where("at_top", "=", "true").update(item);
            }

            HashMap<String, String> item = makeRecordItem(record);
            db.table(TBL_RECORDS).where("id", "=", "" + record.id).update(item);
            if (!record.archived) {
                int depoch = STimestamp.getDepoch();
                updateNotifyItem(record, depoch);
                updateArchivedNotify(db, depoch);
            }
            return null;
        }, (int code, Object result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Removes the row and its four reminder items (ids record.id * 10 + 1 to + 4), then recomputes
     * the archive reminder against today.
     */
    void delRecord(Record record, @Nullable final SDCBase.ActionCallback callback) {
        if (record == null) {
            return;
        }

        query((db) -> {
            db.table(TBL_RECORDS).where("id", "=", "" + record.id).delete();
            // Reminder ids are derived from the record id: record 7 owns items 71 to 74, which is
            // why item 0 is free for the archive reminder.
            int id = record.id * 10;
            SNotifyController.getInstance().del(id + 1);
            SNotifyController.getInstance().del(id + 2);
            SNotifyController.getInstance().del(id + 3);
            SNotifyController.getInstance().del(id + 4);
            updateArchivedNotify(db, STimestamp.depNull());
            return null;
        }, (int code, Object result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Flips the archived state of the record; the Record object passed in is changed in place as
     * well as in the database.
     */
    void toggleArchive(Record record, @Nullable final SDCBase.ActionCallback callback) {
        if (record == null) {
            return;
        }

        query((db) -> {
            if (record.archived) {
                doUnarchive(db, record);
            } else {
                doArchive(db, record);
            }
            return null;
        }, (int code, Object result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Archives an ongoing record. A repeating countdown whose date has passed is rolled forward
     * rather than archived, and a dated copy is archived in its place. Already archived or null
     * records are ignored.
     */
    private void doArchive(SDbQuery db, Record record) {
        if (db == null || record == null || record.archived) {
            return;
        }

        int depoch = STimestamp.getDepoch();
        // Only repeating countdowns on or before today take the roll-forward path; all other
        // records fall through to a plain archive below.
        if ((record.method == Record.METHOD_COUNTDOWN) && (record.repeat != Record.REPEAT_NONE) && (record.depoch <= depoch)) {
            // For monthly or yearly repeats, d advances one month or one year per step until it
            // passes today. For example, a monthly record dated two months and three days ago ends
            // one month minus three days ahead.
            int d = record.depoch;
            while ((!STimestamp.isDepNull(d)) && (d <= depoch)) {
                switch (record.repeat) {
                    case Record.REPEAT_MONTHLY: // month
                        d = STimestamp.addDepochYearMonths(d, 0, 1);
                        break;
                    case Record.REPEAT_YEARLY: // year
                        d = STimestamp.addDepochYearMonths(d, 1, 0);
                        break;
                    default:
                        d = 0;
                        break;
                }
            }
            // The original row moves to the next date and stays ongoing. A copy with the old date
            // is then inserted as archived and unpinned. After doAddRecord, record.id refers to
            // that copy.
            if (!STimestamp.isDepNull(d)) {
                updateRecordDepoch(db, record.id, d);
                record.atTop = false;
                record.archived = true;
                doAddRecord(db, record);
                return;
            }
        }

        // Plain archive: the flag is set, the pin is cleared, and the record's four reminder items
        // are removed.
        record.archived = true;
        HashMap<String, String> item = new HashMap<>();
        item.put("archived", "" + record.archived);
        item.put("at_top", "false");
        db.table(TBL_RECORDS).where("id", "=", "" + record.id).update(item);
        int id = record.id * 10;
        SNotifyController.getInstance().del(id + 1);
        SNotifyController.getInstance().del(id + 2);
        SNotifyController.getInstance().del(id + 3);
        SNotifyController.getInstance().del(id + 4);
        updateArchivedNotify(db, STimestamp.depNull());
    }

    /**
     * Marks the record ongoing again and rebuilds its four reminders from record.depoch. The pin
     * state is left as stored.
     */
    private void doUnarchive(SDbQuery db, Record record) {
        if (db == null) {
            return;
        }

        record.archived = false;
        HashMap<String, String> item = new HashMap<>();
        item.put("archived", "false");
        db.table(TBL_RECORDS).where("id", "=", "" + record.id).update(item);
        int depoch = STimestamp.getDepoch();
        updateNotifyItem(record, depoch);
        updateArchivedNotify(db, depoch);
    }

    /**
     * Sets or clears the pin on one record. Pinning first clears every other pinned row, so at
     * most one stays pinned; unpinning touches only this record.
     */
    void bringToTop(Record record, boolean isAtTop, @Nullable final SDCBase.ActionCallback callback) {
        if (record == null) {
            return;
        }

        query((db) -> {
            if (isAtTop) {
                HashMap<String, String> item = new HashMap<>();
                item.put("at_top", "false");
                db.table(TBL_RECORDS).where("at_top", "=", "true").update(item);
            }

            HashMap<String, String> item = new HashMap<>();
            item.put("at_top", "" + isAtTop);
            db.table(TBL_RECORDS).where("id", "=", "" + record.id).update(item);
            return null;
        }, (int code, Object result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Increments the stored view count by one without a callback. A missing row gives a null
     * count, whose parse throws, so nothing is written.
     */
    void addViewCount(int id) {
        query((db) -> {
            String countStr = db.table(TBL_RECORDS).where("id", "=", "" + id).value("count");
            try {
                int count = Integer.parseInt(countStr);
                count++;
                HashMap<String, String> item = new HashMap<>();
                item.put("count", "" + count);
                db.table(TBL_RECORDS).where("id", "=", "" + id).update(item);
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
            return null;
        }, null);
    }

    /**
     * Lists ongoing method-0 records dated today or later, reading only the fields that
     * updateNotifyItem needs. Rows whose numbers fail to parse are skipped, not returned
     * half-filled.
     */
    private List<Record> getNotifyRecords(SDbQuery db, int currentDepoch) {
        List<Record> records = new ArrayList<>();
        if (db != null) {
            List<String> fields = new ArrayList<>();
            fields.add("id");
            fields.add("title");
            fields.add("depoch");
            fields.add("time");
            fields.add("repeat");
            List<HashMap<String, String>> result = db.table(TBL_RECORDS)
                    .where("method", "=", "0")
                    .where("archived", "=", "false")
                    .where("depoch", ">=", "" + currentDepoch)
                    .get(fields);
            if (result != null) {
                for (HashMap<String, String> item : result) {
                    try {
                        Record record = new Record();
                        record.id = Integer.parseInt(mapGet(item, "id"));
                        record.title = mapGet(item, "title");
                        record.depoch = Integer.parseInt(mapGet(item, "depoch"));
                        record.time = Integer.parseInt(mapGet(item, "time"));
                        record.repeat = Integer.parseInt(mapGet(item, "repeat"));
                        records.add(record);
                    } catch (Exception e) {
                        log("Exception:" + e.getMessage());
                    }
                }
            }
        }
        return records;
    }

    /**
     * Rolls every ongoing repeating countdown dated before depoch forward to its next date after
     * depoch. For each one it also stores an archived copy carrying the old date, as doArchive
     * does for a single record.
     */
    void launchRptRcdsChecking(int depoch, final SDCBase.ActionCallback callback) {
        query((db) -> {
            List<HashMap<String, String>> result = db.table(TBL_RECORDS)
                    .where("method", "=", "0")
                    .where("archived", "=", "false")
                    .where("repeat", ">", "0")
                    .where("depoch", "<", "" + depoch)
                    .get();
            if (result != null) {
                for (HashMap<String, String> item: result) {
                    Record record = makeRecord(item);
                    if (record != null) {
                        int d = record.depoch;
                        boolean invalid = false;
                        // Note the loop runs while d is on or before depoch, so the new date is
                        // strictly after it; a yearly record dated two years and a day before
                        // depoch advances three years.
                        while ((d <= depoch) && !invalid) {
                            switch (record.repeat) {
                                case Record.REPEAT_MONTHLY: // month
                                    d = STimestamp.addDepochYearMonths(d, 0, 1);
                                    break;
                                case Record.REPEAT_YEARLY: // year
                                    d = STimestamp.addDepochYearMonths(d, 1, 0);
                                    break;
                                default:
                                    invalid = true;
                                    break;
                            }
                        }
                        // Repeat values other than monthly or yearly set invalid and leave the
                        // record untouched, even though the query matched any repeat above 0.
                        if (!invalid) {
                            updateRecordDepoch(db, record.id, d);
                            record.atTop = false;
                            record.archived = true;
                            doAddRecord(db, record);
                        }
                    }
                }
            }
            return null;
        }, (int code, Object result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Updates only the depoch column of the row with this id.
     */
    private void updateRecordDepoch(SDbQuery db, int id, int depoch) {
        if (db == null) {
            return;
        }

        HashMap<String, String> item = new HashMap<>();
        item.put("depoch", "" + depoch);
        db.table(TBL_RECORDS).where("id", "=", "" + id).update(item);
    }

    /**
     * True when at least one ongoing method-0 record is dated before depoch. value returns null
     * only when no row matches, so its column content does not matter.
     */
    private boolean haveRecordsToBeArchived(SDbQuery db, int depoch) {
        if (db == null) {
            return false;
        }

        String archived = db.table(TBL_RECORDS)
                .where("method", "=", "0")
                .where("archived", "=", "false")
                .where("depoch", "<", "" + depoch)
                .value("archived");
        return archived != null;
    }

    /**
     * Returns the first ongoing record in the current list order, pinned one first, or null when
     * there is none.
     */
    private void getRecentOngoingRecord(@Nullable final QueryRecordCallback callback) {
        query((db) -> {
            List<SDbQuery.OrderClause> orderList = getOrderList(false);
            SDbQuery.Query q = db.table(TBL_RECORDS).where("archived", "=", "false");
            q = q.orderBy(orderList);
            return makeRecord(q.first());
        }, (int code, Object result) -> {
            Record record = null;
            if (code == 0) {
                if (result instanceof Record) {
                    record = (Record) result;
                }
            }

            if (callback != null) {
                callback.onDone(record);
            }
        });
    }

    /**
     * Delegates to the SDCBase helper with the records table.
     */
    void getWithYouDays(@Nullable final GetWithYouDaysCallback callback) {
        getWithYouDays(TBL_RECORDS, callback);
    }

    /**
     * Rebuilds mRecordTypeList from the types table. When the table is empty, the built-in types
     * are inserted first, in INNER_TYPES order. Display names of built-in types are then replaced
     * with localized text.
     */
    private void loadAllRecordTypes(SDbQuery db) {
        if (db == null) {
            return;
        }

        mRecordTypeList.clear();
        List<HashMap<String, String>> items = db.table(TBL_TYPES).get();
        if (items != null) {
            for (HashMap<String, String> item : items) {
                RecordType type = new RecordType();
                type.rawName = mapGet(item, "name");
                type.name = mapGet(item, "name");
                type.usrId = mapGetInt(item, "usr_id");
                type.imageId = mapGetInt(item, "imgid");
                type.flag = mapGet(item, "flag");
                type.createdAt = mapGetInt(item, "cre_at");
                type.updatedAt = mapGetInt(item, "upd_at");
                mRecordTypeList.add(type);
            }
        }

        // Seeding goes through doAddRecordType, which inserts each row and appends it to the list,
        // so after a first run the list holds the built-in types at indexes 0 to 4.
        if (mRecordTypeList.isEmpty()) {
            for (int i = 0; i < INNER_TYPES.length; i++) {
                doAddRecordType(db, new RecordType(INNER_TYPES[i], INNER_TYPES[i], i));
            }
        }

        // Types whose raw name is not a built-in key keep their stored name as display name.
        for (RecordType type: mRecordTypeList) {
            String name = mInnerTypeNames.get(type.rawName);
            if (name != null) {
                type.name = name;
            }
        }
    }

    List<RecordType> getRecordTypes() {
        return mRecordTypeList;
    }

    /**
     * Searches from index 1; index 0 is also the fallback. For example, with the seeded list,
     * "__WORK" gives 3 and an unknown name such as a deleted type gives 0.
     */
    private int getTypeIndex(String type) {
        int i;
        for (i = 1; i < mRecordTypeList.size(); i++) {
            if (mRecordTypeList.get(i).rawName.equals(type)) {
                break;
            }
        }
        if (i >= mRecordTypeList.size()) {
            i = 0;
        }
        return i;
    }

    boolean validTypeIndex(int index) {
        return ((index >= 0) && (index < mRecordTypeList.size()));
    }

    /**
     * Matches either the display or the raw name, so a localized built-in name counts as taken as
     * well as its internal key.
     */
    boolean typeNameExists(String name) {
        for (RecordType type: mRecordTypeList) {
            if (type.name.equals(name) || type.rawName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null only for an empty list; any out-of-range index is served as the entry at index
     * 0.
     */
    RecordType getRecordType(int i) {
        if (mRecordTypeList.size() <= 0) {
            return null;
        }
        if (i < 0 || i >= mRecordTypeList.size()) {
            i = 0;
        }
        return mRecordTypeList.get(i);
    }

    /**
     * Inserts the type only if no row with the same raw name exists, and appends it to the
     * in-memory list only in that case, so duplicates are dropped silently.
     */
    private void doAddRecordType(SDbQuery db, RecordType type) {
        if (db == null || type == null) {
            return;
        }

        // If only one of the two names is set, it is copied into the other, so a type created with
        // just a display name is stored under that name.
        if (!type.name.isEmpty() && type.rawName.isEmpty()) {
            type.rawName = type.name;
        }
        if (!type.rawName.isEmpty() && type.name.isEmpty()) {
            type.name = type.rawName;
        }
        String id = db.table(TBL_TYPES).where("name", "=", type.rawName).value("name");
        if (id == null) {
            HashMap<String, String> item = new HashMap<>();
            item.put("name", type.rawName);
            item.put("usr_id", "" + type.usrId);
            item.put("imgid", "" + type.imageId);
            item.put("flag", type.flag);
            item.put("cre_at", "" + type.createdAt);
            item.put("upd_at", "" + type.updatedAt);
            item.put("created_at", "0");
            item.put("updated_at", "0");
            db.table(TBL_TYPES).insert(item);
            mRecordTypeList.add(type);
        }
    }

    /**
     * Adds a category in the query helper. A null type returns at once and the callback is never
     * called.
     */
    void addRecordType(RecordType type, @Nullable final SDCBase.ActionCallback callback) {
        if (type == null) {
            return;
        }

        query((db) -> {
            doAddRecordType(db, type);
            return null;
        }, (int code, Object result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Renames a category in the table, in memory, and on every record that uses it. Nothing
     * changes when the old name is absent or the new name is already taken. The callback still
     * runs in both cases.
     */
    void editRecordType(String rawName, String newName, @Nullable final SDCBase.ActionCallback callback) {
        if (rawName == null || rawName.isEmpty() || newName == null || newName.isEmpty()) {
            return;
        }

        query((db) -> {
            String id = db.table(TBL_TYPES).where("name", "=", rawName).value("name");
            if (id == null) {
                return null;
            }
            HashMap<String, String> item = new HashMap<>();
            if (newName != null) {
                id = db.table(TBL_TYPES).where("name", "=", newName).value("name");
                if (id != null) {
                    return null;
                }
                item.put("name", newName);
            }
            db.table(TBL_TYPES).where("name", "=", rawName).update(item);
            // The in-memory entry takes the new name as both raw and display name, so a renamed
            // built-in type loses its localized display text.
            for (RecordType type : mRecordTypeList) {
                if (type.rawName.equals(rawName) && newName != null) {
                    type.rawName = newName;
                    type.name = newName;
                }
            }
            // Records store the raw name rather than an index, so they are re-pointed by rewriting
            // their type column from the old name to the new one.
            if (newName != null) {
                HashMap<String, String> item0 = new HashMap<>();
                item0.put("type", newName);
                db.table(TBL_RECORDS).where("type", "=", rawName).update(item0);
            }
            return null;
        }, (int code, Object result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Deletes a category and moves its records into the category at list index 1 before removing
     * the in-memory entry. A name missing from the table returns early without touching records.
     */
    void delRecordType(RecordType type, @Nullable final SDCBase.ActionCallback callback) {
        if (type == null) {
            return;
        }

        query((db) -> {
            String id;
            id = db.table(TBL_TYPES).where("name", "=", type.rawName).value("name");
            if (id != null) {
                db.table(TBL_TYPES).where("name", "=", type.rawName).delete();
            } else {
                return null;
            }
            HashMap<String, String> item = new HashMap<>();
            // The replacement is read by position, so which category absorbs the records depends
            // on the current list order.
            item.put("type", mRecordTypeList.get(1).rawName);
            db.table(TBL_RECORDS).where("type", "=", type.rawName).update(item);
            for (RecordType item0 : mRecordTypeList) {
                if (item0.rawName.equals(type.rawName)) {
                    mRecordTypeList.remove(item0);
                    break;
                }
            }
            return null;
        }, (int code, Object result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Like queryRecord but only returns ongoing records, so a widget bound to an archived or
     * deleted record receives null.
     */
    void queryWidgetRecord(int id, @Nullable final QueryRecordCallback callback) {
        query((db) -> {
            return makeRecord(db.table(TBL_RECORDS).where("id", "=", "" + id)
                    .where("archived", "=", "false").first());
        }, (int code, Object result) -> {
            Record record = null;
            if (code == 0) {
                if (result instanceof Record) {
                    record = (Record) result;
                }
            }

            if (callback != null) {
                callback.onDone(record);
            }
        });
    }

    /**
     * Returns up to the first three ongoing records in list order, pinned first. Unlike
     * queryRecords, no row is skipped.
     */
    void queryWidgetRecordList(@Nullable final QueryRecordListCallback callback) {
        query((db) -> {
            List<Record> records = new ArrayList<>();
            List<SDbQuery.OrderClause> orderList = getOrderList(false);
            SDbQuery.Query q = db.table(TBL_RECORDS).where("archived", "=", "false");
            List<HashMap<String, String>> items = q.orderBy(orderList).limit(3).get();
            if (items != null) {
                for (HashMap<String, String> item : items) {
                    Record record = makeRecord(item);
                    if (record != null) {
                        records.add(record);
                    }
                }
            }
            return records;
        }, (int code, Object result) -> {
            List<Record> records = new ArrayList<>();
            if (code == 0) {
                if (result instanceof List) {
                    records = (List<Record>) result;
                }
            }

            if (callback != null) {
                callback.onDone(records);
            }
        });
    }

    /**
     * Copies the current first ongoing record into the Configs widget-1 fields, which
     * getServiceNotification later reads. When no ongoing record exists, the previous values stay
     * in place.
     */
    static void updateWidgetInfo(Context context) {
        if (context == null) {
            return;
        }

        DataController.major(context).getRecentOngoingRecord((Record record) -> {
            if (record == null) {
                return;
            }
            log("updateWidgetInfo imageUri: " + record.imageUri);
            Configs.setWidget1Title(record.title);
            Configs.setWidget1Depoch(record.depoch);
            Configs.setWidget1Method(record.method);
            Configs.setWidget1Pattern(record.pattern);
            Configs.setWidget1ImageId(record.imageId);
            Configs.setWidget1ImageUri(record.imageUri);
        });
    }

    /**
     * Sends an update to the default widget target and then to each of the three item widget
     * providers with 0 as the target.
     */
    static void updateAllWidgets(Context context) {
        SWidgets.notifyUpdate(context);
        SWidgets.notifyUpdate(context, ItemBarWidgetProvider.ID, 0);
        SWidgets.notifyUpdate(context, ItemBlkWidgetProvider.ID, 0);
        SWidgets.notifyUpdate(context, ItemPicWidgetProvider.ID, 0);
    }

    /**
     * Same as updateAllWidgets but passes which to each item provider and skips the default
     * target.
     */
    static void updateWidget(Context context, int which) {
        SWidgets.notifyUpdate(context, ItemBarWidgetProvider.ID, which);
        SWidgets.notifyUpdate(context, ItemBlkWidgetProvider.ID, which);
        SWidgets.notifyUpdate(context, ItemPicWidgetProvider.ID, which);
    }

    static void updateWidgets(Context context) {
        updateAllWidgets(context);
    }

    /**
     * If the notify controller holds no items, all reminders are built from scratch. Otherwise
     * only the archive reminder is recomputed, and per-record items are left as stored.
     */
    private void loadNotifyItems(SDbQuery db) {
        if (db == null) {
            return;
        }

        Configs.setNotifyWays(3);
        if (SNotifyController.getInstance().isEmpty()) {
            makeNotifyItems(db);
        } else {
            updateArchivedNotify(db, STimestamp.depNull());
        }
    }

    /**
     * Builds four reminder items for each ongoing countdown dated today or later, then sets the
     * archive reminder, all against today's depoch.
     */
    private void makeNotifyItems(SDbQuery db) {
        if (db == null) {
            return;
        }

        int depoch = STimestamp.getDepoch();
        List<Record> records = getNotifyRecords(db, depoch);
        for (Record record: records) {
            updateNotifyItem(record, depoch);
        }
        updateArchivedNotify(db, depoch);
    }

    /**
     * Saves the reminder items for one record, repeating monthly or yearly to match the record and
     * otherwise firing once. Saving reuses the same ids, so calling this again replaces the
     * record's items instead of adding more.
     */
    private void updateNotifyItem(Record record, int depoch) {
        if (STimestamp.isDepNull(depoch)) {
            depoch = STimestamp.getDepoch();
        }
        int type = SNotifyController.TYPE_ONCE;
        if (record.repeat == Record.REPEAT_MONTHLY) {
            type = SNotifyController.TYPE_REPEAT_MONTHS;
        } else if (record.repeat == Record.REPEAT_YEARLY) {
            type = SNotifyController.TYPE_REPEAT_YEARS;
        }

        SNotifyController.Item item;

        // Item +1 fires on the record's date itself, marked with content "0".
        int id = record.id * 10 + 1;
        item = new SNotifyController.Item();
        item.id = id;
        item.type = type;
        item.v = 1;
        item.d = record.depoch;
        item.e = STimestamp.depNull();
        item.c0 = NOTIFY_TIME_CLOCK;
        item.c1 = NOTIFY_TIME_BEFORE;
        item.title = record.title;
        item.cont = "0";
        SNotifyController.getInstance().save(item);

        // Item +2 fires one day before the date, marked with content "1".
        id = record.id * 10 + 2;
        item = new SNotifyController.Item();
        item.id = id;
        item.type = type;
        item.v = 1;
        item.d = record.depoch - 1;
        item.e = STimestamp.depNull();
        item.c0 = NOTIFY_TIME_CLOCK;
        item.c1 = NOTIFY_TIME_BEFORE;
        item.title = record.title;
        item.cont = "1";
        SNotifyController.getInstance().save(item);

        // Item +3 fires seven days before, with the lead passed as the param "7".
        int days = 7;
        id = record.id * 10 + 3;
        item = new SNotifyController.Item();
        item.id = id;
        item.type = type;
        item.v = 1;
        item.d = record.depoch - days;
        item.e = STimestamp.depNull();
        item.c0 = NOTIFY_TIME_CLOCK;
        item.c1 = NOTIFY_TIME_BEFORE;
        item.title = record.title;
        item.param = "" + days;
        SNotifyController.getInstance().save(item);

        // Item +4 is a 30-day lead. Monthly repeats delete it, so one left by an earlier once-only
        // or yearly setting does not linger.
        id = record.id * 10 + 4;
        if (record.repeat == Record.REPEAT_MONTHLY) {
            SNotifyController.getInstance().del(id);
        } else {
            days = 30;
            item = new SNotifyController.Item();
            item.id = id;
            item.type = type;
            item.v = 1;
            item.d = record.depoch - days;
            item.e = STimestamp.depNull();
            item.c0 = NOTIFY_TIME_CLOCK;
            item.c1 = NOTIFY_TIME_BEFORE;
            item.title = record.title;
            item.param = "" + days;
            SNotifyController.getInstance().save(item);
        }
    }

    /**
     * Keeps the single weekly archive reminder, item id 0, in step with the data. It is saved when
     * some ongoing countdown is already past depoch (today when depoch is null) and deleted
     * otherwise.
     */
    private void updateArchivedNotify(SDbQuery db, int depoch) {
        if (db == null) {
            return;
        }

        if (STimestamp.isDepNull(depoch)) {
            depoch = STimestamp.getDepoch();
        }

        if (haveRecordsToBeArchived(db, depoch)) {
            SNotifyController.Item item0 = new SNotifyController.Item();
            item0.id = 0;
            item0.type = SNotifyController.TYPE_REPEAT_WEEKS;
            item0.v = STimestamp.setWeekdayFlag(0, 0, true);
            item0.d = depoch;
            item0.e = STimestamp.depNull();
            item0.c0 = NOTIFY_TIME_CLOCK;
            item0.c1 = NOTIFY_TIME_BEFORE;
            item0.cont = "a";
            SNotifyController.getInstance().save(item0);
        } else {
            SNotifyController.getInstance().del(0);
        }
    }

    /**
     * Hands the stored reminders to SNotifyController, with MainActivity as the class for the
     * notification's target.
     */
    static void checkForNotification(Context context) {
        SNotifyController.check(context, MainActivity.class);
    }

    /**
     * The ongoing notification of the notification window: the widget 1 record, shown in the bar
     * widget's layout at the notify window sizes.
     */
    Notification getServiceNotification(Context context) {
        // Uses the widget-1 values last saved by updateWidgetInfo, not a fresh query, so the
        // notification shows whatever record was copied there most recently.
        int depoch = Configs.getWidget1Depoch();
        Record.WidgetData wd = Record.makeWidgetData(Record.PLACE_NOTIFY_WINDOW, context, depoch,
                Configs.getWidget1Method(), Configs.getWidget1Pattern());
        String title = Configs.getWidget1Title();
        String date = Record.getDepochString(depoch, true);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_item_bar);
        views.setViewVisibility(R.id.wdg_sgi_lay_info, View.INVISIBLE);
        views.setViewVisibility(R.id.wdg_sgi_lay_unit, View.VISIBLE);
        views.setTextViewText(R.id.wdg_sgi_tv_title, title);
        views.setTextViewText(R.id.wdg_sgi_tv_date, date);
        Record.showDays(views, wd,
                R.id.wdg_sgi_tv_days1, R.id.wdg_sgi_tv_days2, R.id.wdg_sgi_tv_days3,
                R.id.wdg_sgi_tv_u1, R.id.wdg_sgi_tv_u2, R.id.wdg_sgi_tv_u3);

        SNotification notification = new SNotification(context, R.drawable.ic_notification,
                R.drawable.ic_notification);
        return notification.get(title, date, MainActivity.class, views, true);
    }

    /**
     * Re-posts the notification window while the service runs in the foreground, e.g. after a
     * date change moved the day count.
     */
    static void updateServiceNotification(Context context) {
        // Returns without posting when foreground notify is off. Otherwise it posts under the
        // fixed service id, which replaces the notification already shown under that id.
        if (!Configs.isForegroundNotifyEnabled()) {
            return;
        }
        NotificationManagerCompat.from(context).notify(SNotification.SERVICE_NOTIFICATION_ID,
                major(context).getServiceNotification(context));
    }

    /**
     * Opens the share sheet with the app's fixed share title and text from string resources.
     */
    static void share(Context context) {
        SShare share = new SShare(context);
        share.share(context.getString(R.string.share_title), context.getString(R.string.share_content));
    }

    private static void log(String message) {
    }
}
