/*
 * Builds SQL text from chained calls and hands it to an SQLite helper, which returns rows as lists
 * of column-to-string maps. SDbQuery picks the engine, creates the helper and forwards schema
 * operations to it. table() yields a Query that collects conditions, a join, a sort, a limit and
 * an offset, then turns them into SELECT, INSERT, UPDATE or DELETE statements. Each statement a
 * Query builds goes either through the outer private query, which returns rows, or through raw,
 * which returns a result string. Values go inside single-quoted literals with embedded quotes
 * doubled, while table, column and operator text is inserted as given. A Query keeps its state
 * between calls, so clear or reset is needed before reusing it for an unrelated statement.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns at most one helper at a time and checks the engine type and the helper before each
 * forwarded call, so a missing helper turns every operation into a no-op or an error result.
 */
public class SDbQuery {
    private static final String TAG = SDbQuery.class.getSimpleName();

    /**
     * With this constant false, log() discards every message passed to it.
     */
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Engine names that engine() accepts, compared against the lowercased argument; there is one
     * entry.
     */
    private final String[] SUPPORTED_DB = new String[]{
            "sqlite"
    };

    private final Context mContext;
    private final String mDbName;
    private final int mVersion;
    private final SOnDbEventHandler mOnDbEventHandler;
    /**
     * Stays null until engine() matches a supported name; when it is null, schema calls do
     * nothing, the private query returns null and raw returns ERROR_DB_NOT_READY.
     */
    private SDbSQLiteHelper mSDbSQLiteHelper;
    /**
     * Defaults to sqlite and changes only on a successful engine() match, so a rejected name from
     * the constructor leaves this value set while no helper exists.
     */
    private String mDbType = "sqlite";

    /**
     * Returned by raw when there is no helper, and by the Query write methods when the table name
     * or the data to write is missing or empty.
     */
    public static final String ERROR_DB_NOT_READY = "Database is not ready yet.";

    /**
     * Uses sqlite as the engine name, which engine() matches, so this form always creates a
     * helper.
     */
    public SDbQuery(Context context, String dbName, int version, SOnDbEventHandler handler) {
        this(context, dbName, version, handler, "sqlite");
    }

    /**
     * The fields are stored before engine() runs because it reads the context, name, version and
     * handler to build the helper; calling it first would pass nulls and a zero version.
     */
    public SDbQuery(Context context, String dbName, int version, SOnDbEventHandler handler, String engine) {
        mContext = context;
        mDbName = dbName;
        mVersion = version;
        mOnDbEventHandler = handler;

        // determine engine
        engine(engine);
    }

    /**
     * One condition as column, operator and value. Column text "(" or ")" marks a group boundary,
     * an empty operator makes the column a raw condition emitted as is, and a null column makes
     * the operator text be emitted verbatim.
     */
    public static class WhereClause {
        String column, op, val;
        public WhereClause(String c, String o, String v) {
            column = c;
            op = o;
            val = v;
        }
        /**
         * The two-argument form fills in "=" as the operator.
         */
        public WhereClause(String c, String v) {
            column = c;
            op = "=";
            val = v;
        }
    }

    /**
     * When rendered, direction is compared only with lowercase desc, so the default ASC and any
     * other text, including DESC, produce ascending order.
     */
    public static class OrderClause {
        String column, direction;
        public OrderClause(String c, String d) {
            column = c;
            direction = d;
        }
        public OrderClause(String c) {
            column = c;
            direction = "ASC";
        }
    }

    /**
     * Forwards only when the engine is sqlite and a helper exists; otherwise nothing happens and
     * nothing is reported. The other schema methods below follow the same pattern.
     */
    public void addTableColumn(@NonNull String table, @NonNull String columnDef) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.addTableColumn(table, columnDef);
        }
    }

    public void alterTableColumn(@NonNull String table, @NonNull String columnDef) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.alterTableColumn(table, columnDef);
        }
    }

    public void createIndex(@NonNull String index, @NonNull String table, @NonNull String column) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.createIndex(index, table, column);
        }
    }

    public void createTable(@NonNull String table, @NonNull String columns) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.createTable(table, columns);
        }
    }

    public void dropTable(@NonNull String table) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.dropTable(table);
        }
    }

    public void dropTableColumn(@NonNull String table, @NonNull String column) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.dropTableColumn(table, column);
        }
    }

    /**
     * Can be called again after construction; each successful match replaces the current helper
     * with a new one.
     */
    public void engine(@NonNull String engine) {
        boolean done = false;
        for (String s : SUPPORTED_DB) {
            // Only the argument is lowercased, so SQLite or SQLITE also match the lowercase entry.
            if (engine.toLowerCase().equals(s)) {
                done = true;
                mDbType = s;
                break;
            }
        }

        // A match builds a helper from the stored settings; an unknown name only logs a warning
        // and keeps the previous type and helper.
        if (done) {
            mSDbSQLiteHelper = new SDbSQLiteHelper(mContext, this,
                    mDbName, mVersion, mOnDbEventHandler);
        } else {
            Log.w(TAG, "DO NOT SUPPORT DB " + engine);
        }
    }

    public void initialData(@NonNull String table, @NonNull String columns, @NonNull String extra) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.initialData(table, columns, extra);
        }
    }

    /**
     * Returns null rather than an empty list when there is no helper; every Query caller checks
     * for null before reading rows.
     */
    private List<HashMap<String, String>> query(@NonNull String sql) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) return mSDbSQLiteHelper.query(sql);
        }
        return null;
    }

    /**
     * Executes SQL code directly.
     *
     * @param sql The SQL code to be executed.
     * @return The result of the execution, or an error message if the database is not ready.
     */
    public String raw(@NonNull String sql) {
        // Any other result comes from the helper's exec; insertIgnore for a single row treats an
        // empty string as success.
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) return mSDbSQLiteHelper.exec(sql);
        }
        return ERROR_DB_NOT_READY;
    }

    public void renameTable(@NonNull String oldName, @NonNull String newName) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.renameTable(oldName, newName);
        }
    }

    public void renameTableColumn(@NonNull String table, @NonNull String oldName,
                                  @NonNull String newName) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.renameTableColumn(table, oldName, newName);
        }
    }

    public void renameTableColumn(@NonNull String oldName, @NonNull String newName) {
        if (mDbType.equals("sqlite")) {
            if (mSDbSQLiteHelper != null) mSDbSQLiteHelper.renameTableColumn(oldName, newName);
        }
    }

    /**
     * Each call makes a fresh Query with no conditions; the Query keeps this object to run its SQL
     * through.
     */
    public Query table(@NonNull String tableName) {
        return new Query(this, tableName);
    }

    /**
     * Collects the parts of one statement across chained calls. The state persists after a
     * statement runs, except the distinct flag, so chaining more conditions onto a used Query adds
     * to the old ones.
     */
    public static class Query {
        private final SDbQuery mDb;
        private final String mTable;
        /**
         * Outer entries are OR'ed together, the clauses inside one entry are AND'ed, and
         * single-entry lists holding "(" or ")" mark groups; parenthesis calls also add empty
         * lists, which are skipped when rendering.
         */
        private final List<List<WhereClause>> mWhereList = new ArrayList<>();
        private String mLeftJoin;
        /**
         * Zero leaves LIMIT or OFFSET out of the SQL; only values above zero are emitted.
         */
        private int mOffset, mLimit;
        private String mSort;
        /**
         * Consumed by the next SELECT or aggregate, which resets it to false.
         */
        private boolean mDistinct;

        public Query(SDbQuery db, @NonNull String table) {
            mDb = db;
            mTable = table;
            mLeftJoin = "";
            mWhereList.clear();
            mOffset = 0;
            mLimit = 0;
            mSort = "";
            mDistinct = false;
        }

        /**
         * Runs after each statement but only writes a debug log.
         */
        private void finish() {
            log("finished.");
        }

        /**
         * Retrieves all the WHERE conditions to a string.
         *
         * @return WHERE clause conditions as a string.
         */
        private String getConditionClause() {
            // For where("a","=","1").where("b","=","2").orWhere("c","=","3") the lists are
            // [[a,b],[c]], giving " WHERE (a = '1' AND b = '2') OR c = '3'".
            StringBuilder wheres = new StringBuilder();

            if (!mWhereList.isEmpty()) {
                // no OR is needed at the start or right after an opening parenthesis
                boolean startOfGroup = true;
                // With groups, where a, parenthesisOpen(), where b, orWhere c, parenthesisClose()
                // gives [[a],[(],[b],[c],[)],[]], traced as " WHERE a = '1' AND (b = '2' OR c =
                // '3')".
                for (int i = 0; i < mWhereList.size(); i++) {
                    List<WhereClause> whereClauseList = mWhereList.get(i);
                    if (whereClauseList.isEmpty()) {
                        continue;
                    }
                    // check for the start and end of a condition group
                    WhereClause whereClause = whereClauseList.get(0);
                    // An opening marker writes its joining operator only if text already precedes
                    // it, defaulting to AND and storing that default back into the clause. It then
                    // sets startOfGroup so the first list inside gets no leading OR.
                    if (whereClause.column.equals("(")) {
                        startOfGroup = true;
                        if ((whereClause.op == null) || whereClause.op.isEmpty()) {
                            whereClause.op = "AND";
                        }
                        if (wheres.length() > 0) {
                            wheres.append(" ").append(whereClause.op).append(" ");
                        }
                        wheres.append("(");
                        continue;
                    } else if (whereClause.column.equals(")")) {
                        startOfGroup = false;
                        wheres.append(")");
                        continue;
                    }
                    // each list of WhereClause is OR'ed with the previous one
                    if (!startOfGroup) {
                        wheres.append(" OR ");
                    }
                    // Lists with more than one clause are wrapped in parentheses so their ANDs
                    // bind tighter than the OR between lists.
                    if (whereClauseList.size() > 1) {
                        wheres.append("(");
                    }
                    boolean flag = true;
                    for (int j = 0; j < whereClauseList.size(); j++) {
                        // List<WhereClause> as AND'ed in one group
                        whereClause = whereClauseList.get(j);
                        // A null column appends the operator text alone and sets the flag, so no
                        // AND is written before the clause that follows it.
                        if (whereClause.column == null) {
                            wheres.append(whereClause.op);
                            flag = true;
                        } else {
                            if (!flag) {
                                wheres.append(" AND ");
                            }
                            String clause = whereClause.column;
                            // An empty operator skips the operator and value, which is how raw
                            // conditions from where(condition) and whereIn are emitted unchanged.
                            if (!whereClause.op.isEmpty()) {
                                clause += " " + whereClause.op + " ";
                                // A null or empty value is written as NULL, so where("a","=","")
                                // renders as a = NULL.
                                if ((whereClause.val != null) && !whereClause.val.isEmpty()) {
                                    clause += "'" + whereClause.val.replace("'", "''") + "'";
                                } else {
                                    clause += "NULL";
                                }
                            }
                            wheres.append(clause);
                            flag = false;
                        }
                    }
                    if (whereClauseList.size() > 1) {
                        wheres.append(")");
                    }
                    startOfGroup = false;
                }
                wheres.insert(0, " WHERE ");
            }

            // check ORDER BY
            if (!mSort.isEmpty()) {
                wheres.append(mSort);
            }
            // check LIMIT
            if (mLimit > 0) {
                wheres.append(" LIMIT ").append(mLimit);
            }
            // check OFFSET
            if (mOffset > 0) {
                wheres.append(" OFFSET ").append(mOffset);
            }
            String s = wheres.toString();
            log("getConditionClause: " + s);
            return s;
        }

        /**
         * Returns an empty string without a unique column; with unique column id and update
         * columns [name, age] it returns " ON CONFLICT(id) DO UPDATE SET name = excluded.name,age
         * = excluded.age", and with no update columns it returns DO NOTHING.
         */
        private String getInsertConflictString(@Nullable String uniqueColumnName, @Nullable List<String> updateColumnNames) {
            if ((uniqueColumnName == null) || uniqueColumnName.isEmpty()) return "";

            String conflictString = " ON CONFLICT(" + uniqueColumnName + ") ";
            if ((updateColumnNames == null) || updateColumnNames.isEmpty()) {
                conflictString += "DO NOTHING";
            } else {
                conflictString += "DO UPDATE SET ";
                StringBuilder updates = new StringBuilder();
                for (String columnName : updateColumnNames) {
                    if (updates.length() > 0) {
                        updates.append(",");
                    }
                    updates.append(columnName);
                    updates.append(" = excluded.");
                    updates.append(columnName);
                }
                conflictString += updates.toString();
            }

            return conflictString;
        }

        /**
         * Returns null when there is no database or table. A null column list selects *, and a
         * given list is joined with commas, each name as written.
         */
        private List<HashMap<String, String>> query(@Nullable List<String> columns) {
            if ((mDb == null) || (mTable == null) || mTable.isEmpty()) return null;

            String queryColumns = "*";
            if (columns != null) {
                StringBuilder joined = new StringBuilder();
                for (String item : columns) {
                    if (joined.length() > 0) {
                        joined.append(",");
                    }
                    joined.append(item);
                }
                queryColumns = joined.toString();
            }

            String sql = mDistinct ? "SELECT DISTINCT " : "SELECT ";
            // Cleared here so DISTINCT applies to this one SELECT only.
            mDistinct = false;

            sql += queryColumns + " FROM " + mTable;
            if (!mLeftJoin.isEmpty()) {
                sql += mLeftJoin;
            }
            // table("t").where("a","=","1").limit(5).get() produces "SELECT * FROM t WHERE a = '1'
            // LIMIT 5;".
            sql = sql + getConditionClause() + ";";
            log(sql);

            List<HashMap<String, String>> items = mDb.query(sql);
            finish();

            return items;
        }

        /**
         * Keeps the join, sort and distinct flag; reset clears those as well.
         */
        public void clear() {
            mWhereList.clear();
            mLimit = 0;
            mOffset = 0;
        }

        /**
         * Returns 0 when there are no rows, the value is missing, or it does not parse as an int.
         */
        public int count(@NonNull String columnName) {
            List<String> columns = new ArrayList<>();
            String column = mDistinct ? "COUNT(DISTINCT " : "COUNT(";
            // The flag is cleared before query() runs, so DISTINCT goes inside COUNT( ) rather
            // than after SELECT.
            mDistinct = false;
            column = column + columnName + ")";
            columns.add(column);
            List<HashMap<String, String>> queryResults = query(columns);

            if ((queryResults != null) && !queryResults.isEmpty()) {
                HashMap<String, String> result = queryResults.get(0);
                if (result == null) return 0;
                try {
                    // The result is read under the same expression text that was selected, for
                    // example COUNT(id).
                    String s = result.get(column);
                    if (s != null) {
                        int c = Integer.parseInt(s);
                        log("count " + c);
                        return c;
                    }
                } catch (Exception ignored) {
                }
            }

            return 0;
        }

        /**
         * Runs delete and only logs its result string.
         */
        public void del() {
            String err = delete();
            log("err: " + err);
        }

        /**
         * Returns raw's result. With no conditions, the statement has no WHERE and covers every
         * row of the table.
         */
        public String delete() {
            if ((mDb == null) || (mTable == null) || mTable.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = "DELETE FROM " + mTable;
            sql = sql + getConditionClause() + ";";
            String err = mDb.raw(sql);
            finish();
            return err;
        }

        public Query distinct() {
            mDistinct = true;
            return this;
        }

        /**
         * limit(1) stays set on this Query after the call, so later statements on it also get
         * LIMIT 1 until clear or reset.
         */
        public HashMap<String, String> first(@Nullable List<String> queryColumns) {
            limit(1);
            List<HashMap<String, String>> queryResults = query(queryColumns);
            if ((queryResults != null) && !queryResults.isEmpty()) {
                return queryResults.get(0);
            }
            return null;
        }

        public HashMap<String, String> first() {
            return first(null);
        }

        public List<HashMap<String, String>> get(@Nullable List<String> columns) {
            return query(columns);
        }

        public List<HashMap<String, String>> get() {
            return get(null);
        }

        /**
         * Both ins forms discard the result, sending it only to the debug log.
         */
        public void ins(@NonNull List<HashMap<String, String>> items) {
            String err = insert(items);
            log("err: " + err);
        }

        public void ins(@NonNull HashMap<String, String> item) {
            String err = insert(item);
            log("err: " + err);
        }

        /**
         * Returns raw's result, while the single-row insert below returns the new row id on
         * success.
         */
        public String insert(@NonNull List<HashMap<String, String>> items) {
            return insertIgnore(items, null, null);
        }

        public String insert(@NonNull HashMap<String, String> item) {
            return insertIgnore(item, null, null);
        }

        /**
         * Builds one multi-row INSERT; rows [{a:1,b:2},{a:3}] give "INSERT INTO t (a,b) VALUES
         * ('1','2'),('3',NULL)", with a conflict clause appended when a unique column is given.
         */
        public String insertIgnore(@NonNull List<HashMap<String, String>> items, @Nullable String uniqueColumnName, @Nullable List<String> updateColumnNames) {
            if ((mDb == null) || (mTable == null)
                    || mTable.isEmpty() || (items == null) || items.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }

            StringBuilder sql = new StringBuilder("INSERT INTO ");
            sql.append(mTable);

            StringBuilder columns = new StringBuilder();
            StringBuilder values = new StringBuilder();
            // The first row's keys decide the column list and order for every row.
            for (Map.Entry<String, String> entry : items.get(0).entrySet()) {
                if (columns.length() > 0) {
                    columns.append(",");
                }
                columns.append(entry.getKey());
                if (values.length() > 0) {
                    values.append(",");
                }
                String v = entry.getValue();
                // A null value becomes a bare NULL; other values are quoted with single quotes
                // doubled, so O'Neil becomes 'O''Neil'.
                String val = (v == null) ? "NULL" : "'" + v.replace("'", "''") + "'";
                values.append(val);
            }

            sql.append(" (").append(columns);
            sql.append(") VALUES (").append(values).append(")");

            for (int i=1; i<items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                values = new StringBuilder();
                // Iterating the first row's keys keeps each later row in the same column order;
                // keys absent from a later row become NULL and extra keys are dropped.
                for (String key : items.get(0).keySet()) {
                    if (values.length() > 0) {
                        values.append(",");
                    }
                    String v = item.get(key);
                    String val = (v == null) ? "NULL" : "'" + v.replace("'", "''") + "'";
                    values.append(val);
                }
                sql.append(",(").append(values).append(")");
            }
            sql.append(getInsertConflictString(uniqueColumnName, updateColumnNames));
            sql.append(";");

            String err = mDb.raw(sql.toString());
            finish();
            return err;
        }

        /**
         * On success, returns the new rowid as text; on failure, returns the error from raw;
         * returns ERROR_DB_NOT_READY when the table or item is missing or empty.
         */
        public String insertIgnore(@NonNull HashMap<String, String> item, @Nullable String uniqueColumnName, @Nullable List<String> updateColumnNames) {
            if ((mDb == null) || (mTable == null)
                    || mTable.isEmpty() || (item == null) || item.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = "INSERT INTO " + mTable;
            StringBuilder columns = new StringBuilder();
            StringBuilder values = new StringBuilder();
            for (Map.Entry<String, String> entry : item.entrySet()) {
                if (columns.length() > 0) {
                    columns.append(",");
                }
                columns.append(entry.getKey());
                if (values.length() > 0) {
                    values.append(",");
                }
                String v = entry.getValue();
                String val = (v == null) ? "NULL" : "'" + v.replace("'", "''") + "'";
                values.append(val);
            }
            sql += " (" + columns;
            sql = sql + ") VALUES (" + values + ")";
            sql = sql + getInsertConflictString(uniqueColumnName, updateColumnNames);
            sql = sql + ";";
            // A failed insert returns its error, not the rowid of an earlier insert.
            String err = mDb.raw(sql);
            if (!err.isEmpty()) {
                finish();
                return err;
            }
            // Asks for the rowid of the insert just run through the same helper; the result map is
            // read under the expression text last_insert_rowid().
            sql = "SELECT last_insert_rowid();";
            List<HashMap<String, String>> queryResults = mDb.query(sql);
            String rowId = null;
            if ((queryResults != null) && !queryResults.isEmpty()) {
                HashMap<String, String> hashMap = queryResults.get(0);
                rowId = hashMap.get("last_insert_rowid()");
            }
            finish();
            // Stays null if the rowid query returned no rows.
            return rowId;
        }

        /**
         * Holds one join only, so a second call replaces the first rather than adding to it.
         */
        public Query leftJoin(@NonNull String table,
                              @NonNull String field1,
                              @NonNull String op,
                              @NonNull String field2) {
            mLeftJoin = " LEFT JOIN " + table + " ON "
                    + field1 + " " + op + " " + field2;
            return this;
        }

        public Query limit(int limit) {
            mLimit = limit;
            return this;
        }

        /**
         * Narrows the long result to int with a plain cast.
         */
        public int max(@NonNull String columnName, int defVal) {
            return (int) maxLong(columnName, defVal);
        }

        public int max(@NonNull String columnName) {
            return max(columnName, 0);
        }

        /**
         * Returns defVal when no row comes back, the value is missing, or it does not parse as a
         * long, such as a decimal maximum like 2.5.
         */
        public long maxLong(@NonNull String columnName, long defVal) {
            List<String> columns = new ArrayList<>();
            String column = mDistinct ? "MAX(DISTINCT " : "MAX(";
            // Cleared before query() so DISTINCT lands inside MAX( ) instead of after SELECT.
            mDistinct = false;
            column = column + columnName + ")";
            columns.add(column);
            List<HashMap<String, String>> queryResults = query(columns);

            if ((queryResults != null) && !queryResults.isEmpty()) {
                HashMap<String, String> result = queryResults.get(0);
                if (result == null) return defVal;
                try {
                    String s = result.get(column);
                    if (s != null) {
                        long v = Long.parseLong(s);
                        log("max " + v);
                        return v;
                    }
                } catch (Exception ignored) {
                }
            }

            return defVal;
        }

        /**
         * Narrows the long result to int with a plain cast.
         */
        public int min(@NonNull String columnName, int defVal) {
            return (int) minLong(columnName, defVal);
        }

        public int min(@NonNull String columnName) {
            return min(columnName, 0);
        }

        /**
         * Mirrors maxLong with MIN, including the defVal fallback and DISTINCT placement.
         */
        public long minLong(@NonNull String columnName, long defVal) {
            List<String> columns = new ArrayList<>();
            String column = mDistinct ? "MIN(DISTINCT " : "MIN(";
            mDistinct = false;
            column = column + columnName + ")";
            columns.add(column);
            List<HashMap<String, String>> queryResults = query(columns);

            if ((queryResults != null) && !queryResults.isEmpty()) {
                HashMap<String, String> result = queryResults.get(0);
                if (result == null) return defVal;
                try {
                    String s = result.get(column);
                    if (s != null) {
                        long v = Long.parseLong(s);
                        log("min " + v);
                        return v;
                    }
                } catch (Exception ignored) {
                }
            }

            return defVal;
        }

        public Query offset(int offset) {
            mOffset = offset;
            return this;
        }

        /**
         * Adds a set of WHERE conditions to OR with the rest clauses.
         *
         * @param clauses The set of WHERE conditions.
         * @return The query used for chain.
         */
        public Query orWhere(@NonNull List<WhereClause> clauses) {
            // Adds the list as a new outer entry, so it is OR'ed with what came before, and later
            // where() calls AND onto this list.
            mWhereList.add(clauses);
            return this;
        }

        /**
         * Adds a WHERE condition to OR with the rest clauses.
         *
         * @param field The field to be used for WHERE.
         * @param op    The operator to be used.
         * @param value The value.
         * @return The query used for chain.
         */
        public Query orWhere(@NonNull String field, @NonNull String op, @NonNull String value) {
            List<WhereClause> clauses = new ArrayList<>();
            clauses.add(new WhereClause(field, op, value));
            return orWhere(clauses);
        }

        /**
         * An empty field clears the sort. The field is wrapped in backticks, and only the exact
         * lowercase desc gives DESC.
         */
        public Query orderBy(@NonNull String field, @NonNull String direction) {
            mSort = "";
            if (!field.isEmpty()) {
                mSort = " ORDER BY `" + field + "` ";
                if (direction.equals("desc")) {
                    mSort = mSort + "DESC";
                } else {
                    mSort = mSort + "ASC";
                }
            }
            return this;
        }

        /**
         * Replaces any earlier sort; entries with empty columns are skipped, and each direction is
         * compared with lowercase desc.
         */
        public Query orderBy(@NonNull List<OrderClause> clauses) {
            if (clauses == null) return this;

            mSort = " ORDER BY ";
            StringBuilder builder = new StringBuilder();
            for (OrderClause clause : clauses) {
                if (!clause.column.isEmpty()) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append("`").append(clause.column).append("` ");
                    if (clause.direction.equals("desc")) {
                        builder.append("DESC");
                    } else {
                        builder.append("ASC");
                    }
                }
            }
            mSort = mSort + builder.toString();

            return this;
        }

        /**
         * The empty list added after the marker lets a following where() start a new AND list
         * instead of appending to the marker list.
         */
        public Query parenthesisClose() {
            List<WhereClause> whereClauses = new ArrayList<>();
            // use ")" as column indicating close grouping
            whereClauses.add(new WhereClause(")", null, null));
            mWhereList.add(whereClauses);
            // closed group, start a new clause list
            mWhereList.add(new ArrayList<>());
            return this;
        }

        public Query parenthesisOpen() {
            return parenthesisOpen("AND");
        }

        /**
         * The op joins this group to the conditions before it; a null or empty op becomes AND when
         * rendered.
         */
        public Query parenthesisOpen(String op) {
            List<WhereClause> whereClauses = new ArrayList<>();
            // use "(" as column indicating open grouping
            whereClauses.add(new WhereClause("(", op, null));
            mWhereList.add(whereClauses);
            // opened group, start a new clause list
            mWhereList.add(new ArrayList<>());
            return this;
        }

        /**
         * Restores every builder field to its constructor value, unlike clear.
         */
        public void reset() {
            mLeftJoin = "";
            mWhereList.clear();
            mOffset = 0;
            mLimit = 0;
            mSort = "";
            mDistinct = false;
        }

        /**
         * Narrows sumLong's result to int with a plain cast.
         */
        public int sum(@NonNull String columnName) {
            return (int) sumLong(columnName);
        }

        /**
         * Returns 0 on no rows, a missing value or one that does not parse as a long; DISTINCT
         * goes inside SUM( ) because the flag is cleared first.
         */
        public long sumLong(@NonNull String columnName) {
            List<String> columns = new ArrayList<>();
            String column = mDistinct ? "SUM(DISTINCT " : "SUM(";
            mDistinct = false;
            column = column + columnName + ")";
            columns.add(column);
            List<HashMap<String, String>> queryResults = query(columns);

            if ((queryResults != null) && !queryResults.isEmpty()) {
                HashMap<String, String> result = queryResults.get(0);
                if (result == null) return 0;
                try {
                    String s = result.get(column);
                    if (s != null) {
                        long v = Long.parseLong(s);
                        log("sum " + v);
                        return v;
                    }
                } catch (Exception ignored) {
                }
            }

            return 0;
        }

        /**
         * Builds SET a='1',b=NULL from the map, then appends the same condition text used by
         * SELECT. With no conditions, every row is updated.
         */
        public String update(@NonNull HashMap<String, String> item) {
            if ((mDb == null) || (mTable == null)
                    || mTable.isEmpty() || (item == null) || item.isEmpty()) {
                return ERROR_DB_NOT_READY;
            }
            String sql = "UPDATE " + mTable + " SET ";
            StringBuilder pairs = new StringBuilder();
            for (Map.Entry<String, String> entry : item.entrySet()) {
                if (pairs.length() > 0) {
                    pairs.append(",");
                }
                pairs.append(entry.getKey());
                pairs.append("=");
                String v = entry.getValue();
                String val = (v == null) ? "NULL" : "'" + v.replace("'", "''") + "'";
                pairs.append(val);
            }
            sql = sql + pairs;
            sql = sql + getConditionClause() + ";";
            String err = mDb.raw(sql);
            finish();
            return err;
        }

        /**
         * Selects only the named column through first(), so LIMIT 1 stays set afterwards; returns
         * null when no row comes back.
         */
        public String value(@NonNull String valueColumnName) {
            List<String> columns = new ArrayList<>();
            columns.add(valueColumnName);
            HashMap<String, String> hashMap = first(columns);
            if (hashMap != null) {
                return hashMap.get(valueColumnName);
            }
            return null;
        }

        /**
         * ANDs the clauses into the last outer list, creating the first list if none exists.
         */
        public Query where(@NonNull List<WhereClause> clauses) {
            if (mWhereList.isEmpty()) {
                mWhereList.add(new ArrayList<>());
            }
            int lastItemIndex = mWhereList.size() - 1;
            List<WhereClause> lastItem = mWhereList.get(lastItemIndex);
            lastItem.addAll(clauses);
            return this;
        }

        public Query where(@NonNull String field, @NonNull String op, @NonNull String value) {
            List<WhereClause> clauses = new ArrayList<>();
            clauses.add(new WhereClause(field, op, value));
            return where(clauses);
        }

        /**
         * Stores the text as a raw condition with an empty operator, emitted exactly as given.
         */
        public Query where(@NonNull String condition) {
            List<WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(new WhereClause(condition, "", ""));
            return where(whereClauses);
        }

        /**
         * Adds nothing when the field or value is empty, unlike where("a","=",""), which renders a
         * = NULL.
         */
        public Query whereEqual(@NonNull String field,
                                @NonNull String value) {
            if ((field == null) || field.isEmpty() || (value == null) || value.isEmpty()) return this;

            return where(field, "=", value);
        }

        /**
         * whereIn("id", ["1","2"]) adds the raw condition id IN ('1','2') to the current AND list;
         * an empty list leaves the query unchanged.
         */
        public Query whereIn(@NonNull String field,
                             @NonNull List<String> clause) {
            if ((clause == null) || clause.isEmpty()) return this;

            StringBuilder builder = new StringBuilder();
            for (String item : clause) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append("'").append(item.replace("'", "''")).append("'");
            }
            List<WhereClause> clauses = new ArrayList<>();
            clauses.add(new WhereClause(field + " IN (" + builder + ")", "", ""));

            return where(clauses);
        }

        /**
         * Adds nothing when the field or value is empty; otherwise it ANDs field != 'value' into
         * the current list.
         */
        public Query whereNotEqual(@NonNull String field,
                                @NonNull String value) {
            if ((field == null) || field.isEmpty() || (value == null) || value.isEmpty()) return this;

            return where(field, "!=", value);
        }
    }
}
