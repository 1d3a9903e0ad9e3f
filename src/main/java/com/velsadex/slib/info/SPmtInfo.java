/*
 * Holds seven fields that map one-to-one onto SConfigsBase getters and setters. load and save move
 * every field in one direction. copy returns a separate object with the same values, sharing the
 * same string references.
 */
package com.velsadex.slib.info;

import android.util.Log;

public class SPmtInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPmtInfo";

    public int id;
    public String pkg;
    public String name;
    public String logo;
    public String brief;
    public int score;
    public String promotion;

    public void clear() {
        id = 0;
        // Strings are reset to "" rather than null, and with id 0 a cleared object reports
        // isEmpty.
        pkg = "";
        name = "";
        logo = "";
        brief = "";
        score = 0;
        promotion = "";
    }

    public SPmtInfo copy() {
        SPmtInfo output = new SPmtInfo();
        output.id = id;
        output.pkg = pkg;
        output.name = name;
        output.logo = logo;
        output.brief = brief;
        output.score = score;
        output.promotion = promotion;
        return output;
    }

    public boolean isEmpty() {
        // Empty when id is not positive or pkg is null or empty; the other fields are not checked.
        return (id <= 0) || (pkg == null) || pkg.isEmpty();
    }

    public void load() {
        id = SConfigsBase.getPmtId();
        pkg = SConfigsBase.getPmtPkg();
        name = SConfigsBase.getPmtName();
        logo = SConfigsBase.getPmtLogo();
        brief = SConfigsBase.getPmtBrief();
        score = SConfigsBase.getPmtScore();
        promotion = SConfigsBase.getPmtPromotion();
    }

    public void save() {
        SConfigsBase.setPmtId(id);
        SConfigsBase.setPmtPkg(pkg);
        SConfigsBase.setPmtName(name);
        SConfigsBase.setPmtLogo(logo);
        SConfigsBase.setPmtBrief(brief);
        SConfigsBase.setPmtScore(score);
        SConfigsBase.setPmtPromotion(promotion);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, System.currentTimeMillis() + ": " + msg);
        }
    }
}
