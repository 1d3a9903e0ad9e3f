/*
 * Provides a RelativeLayout that acts as a side panel by forwarding show, hide and the
 * effect-callback setter to an SSidePanelInterface.Helper built around this view. The constructors
 * only chain to the superclass and add no setup of their own.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

public class SPanel extends RelativeLayout implements SSidePanelInterface {
    private static final String TAG = "SPanel";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Each panel owns one helper bound to itself, and all panel behaviour is delegated to it.
     */
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    public SPanel(Context context) {
        this(context, null);
    }

    public SPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

    }

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }

    @Override
    public void show() {
        helper.show();
    }

    @Override
    public void hide(HideDirection direction) {
        // The direction is passed through unchanged.
        helper.hide(direction);
    }
}
