/*
 * Base for guide pages, which pass their layout to SFragment and must provide name(). It adds
 * empty hooks for title and top-button clicks, plus onPageScroll, which only logs when DEBUG is
 * set. Subclasses override whichever hooks they need.
 */
package com.velsadex.slib.activity.tab;

import android.util.Log;

import androidx.annotation.LayoutRes;

import com.velsadex.slib.core.SFragment;

public abstract class SPageFragmentBase extends SFragment {
    private static final String TAG = "SPageFragmentBase";
    private static final boolean DEBUG = false;

    public abstract String name();

    public SPageFragmentBase(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    public void onTitleBtnClick() {
    }

    public void onTopBtnClick() {
    }

    public void onTopBtnLeftClick() {
    }

    public void onPageScroll(float offset) {
        log("onPageScroll: " + offset);
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s == null ? "null" : s);
        }
    }
}
