/*
 * Keeps a switcher in step with the stored password-protection setting. A side change calls
 * toggleProtection(), which starts the set or check flow of SPasswordActivity from the host given
 * to setHost(). The result callback stores the new setting and notifies the handler only on result
 * 1, and in every case it then calls update() so the switch shows what is stored. Call update()
 * when the view is first shown so that it starts on the right side.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.info.SConfigsBase;

/**
 * Two-sided switch for password protection: side B means protection is on, side A means off.
 * Each change goes through the password screen and is stored only when that screen reports 1.
 */
public final class SPwdProtSwitcher extends SImageSwitcher {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPwdProtSwitcher";

    public interface EventHandler {
        void onChanged();
    }

    private SActivityBase mHost;
    private EventHandler mEventHandler;

    public SPwdProtSwitcher(Context context) {
        this(context, null, 0);
    }

    public SPwdProtSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPwdProtSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private void init() {
        // A side change only starts the password screen; the stored setting changes only when that
        // screen succeeds.
        setOnSideChangedListener(isSideA -> toggleProtection(!isSideA));
    }

    /**
     * The switch opens no window of its own, so there is never anything here to close.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void setHost(SActivityBase host, EventHandler onChanged) {
        mHost = host;
        // The handler may be null; onChanged() then does nothing.
        mEventHandler = onChanged;
    }

    /**
     * Moves the switch to match the stored setting; after a failed or cancelled password screen
     * this flips the switch back.
     */
    public void update() {
        if (SConfigsBase.needPasswordProtection()) {
            setToSideB();
        } else {
            setToSideA();
        }
    }

    private void toggleProtection(boolean on) {
        log("toggleProtection " + on);
        // Before setHost() there is no host to start the password screen from, so side changes
        // have no effect on the setting.
        if (mHost == null) {
            return;
        }

        if (on) {
            // Set flow: a new password is entered and repeated, then saved by SPasswordActivity.
            SPasswordActivity.goSetPassword(mHost, (result, data) -> {
                if (result == 1) {
                    // The setting is stored first, so the handler reads the new value.
                    SConfigsBase.setPasswordProtection(true, false);
                    onChanged();
                }
                // Runs whatever the result, so the switch always ends on the stored setting.
                update();
            });
        } else {
            // Check flow: the current password must be entered before protection goes off.
            SPasswordActivity.startSetCheckPassword(mHost, (result, data) -> {
                if (result == 1) {
                    SConfigsBase.setPasswordProtection(false, true);
                    onChanged();
                }
                update();
            });
        }
    }

    private void onChanged() {
        // Reached only after a successful password screen, never for a side change that was rolled
        // back.
        if (mEventHandler != null) {
            mEventHandler.onChanged();
        }
    }
}
