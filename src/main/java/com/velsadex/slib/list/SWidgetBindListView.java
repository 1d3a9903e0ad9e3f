/*
 * Forwards each item-view update from the base list to a callback given along with the default
 * item type, so callers can fill item layouts without subclassing.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SWidgetBindListView extends SListView {
    private static final String TAG = "SWidgetBindListView";
    private static final boolean DEBUG = false;

    public interface OnLayoutCallback {
        void onUpdate(View view, Item item, String focusedSwitchId);
    }

    private OnLayoutCallback mLayoutCallback;

    public SWidgetBindListView(Context context) {
        this(context, null);
    }

    public SWidgetBindListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SWidgetBindListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void itemViewOnUpdate(View view, Item item, String focusedSwitchId) {
        if (mLayoutCallback != null) {
            mLayoutCallback.onUpdate(view, item, focusedSwitchId);
        }
    }

    /**
     * Replaces any earlier callback; with null, updates are ignored because itemViewOnUpdate
     * checks for it.
     */
    public void setDefaultItemType(int type, OnLayoutCallback callback) {
        setDefaultItemType(type);
        mLayoutCallback = callback;
    }

    private static void log(String msg) {}
}
