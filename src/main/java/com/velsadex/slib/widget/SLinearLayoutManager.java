/*
 * A LinearLayoutManager for RecyclerView that differs from the library class only in how a failing
 * child layout pass is handled.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = "SLinearLayoutManager";
    static final boolean DEBUG = false;

    public SLinearLayoutManager(Context context) {
        super(context);
    }

    public SLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An IndexOutOfBoundsException thrown by the normal layout pass is caught and handed to
        // log instead of propagating. Any other exception still propagates.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            log("IndexOutOfBoundsException: " + e.getMessage());
        }
    }

    private static void log(String msg) {
    }
}
