/*
 * Callbacks invoked on database creation and version upgrade, given the query object.
 */
package com.velsadex.slib.db;

public interface SOnDbEventHandler {
    void onCreate(SDbQuery dbQuery);
    void onUpgrade(SDbQuery dbQuery, int oldVersion, int newVersion);
}
