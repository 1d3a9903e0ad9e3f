/*
 * A two-sided switch bound to the stored copy-pics setting, where side B stands for on and side A
 * for off. Turning the switch opens a confirmation prompt. The prompt's close callback stores the
 * choice, informs the EventHandler and then calls update, which sets the side from the stored
 * setting. A prompt closed without command 1 therefore returns the switch to the side that matches
 * the unchanged setting. setup must supply a host first, and a single SPromptWindow is created
 * lazily and reused for every prompt.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

public final class SCopyPicsSwitcher extends SImageSwitcher {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCopyPicsSwitcher";

    /**
     * Host callbacks: onSwitchChanged runs after the setting is stored, and onDoCopyPicsRequired
     * runs when the follow-up start-copy prompt closes with command 1.
     */
    public interface EventHandler {
        void onDoCopyPicsRequired();
        void onSwitchChanged(boolean checked);
    }

    private SActivityBase mHost;
    private EventHandler mEventHandler;

    private SPromptWindow mPromptWindow;

    public SCopyPicsSwitcher(Context context) {
        this(context, null, 0);
    }

    public SCopyPicsSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCopyPicsSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private static void log(String msg) {
    }

    private void init() {
        // Leaving side A means the user asked to turn copying on.
        setOnSideChangedListener(isSideA -> toggleCopyPics(!isSideA));
    }

    /**
     * Returns true when it closed an open prompt, which tells the caller the back press is
     * consumed.
     */
    public boolean onBackPressed() {
        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            mPromptWindow.close();
            return true;
        }
        return false;
    }

    public void setup(SActivityBase host, EventHandler callbacks) {
        mHost = host;
        mEventHandler = callbacks;
    }

    public void update() {
        if (SConfigsBase.needCopyPics()) {
            setToSideB();
        } else {
            setToSideA();
        }
    }

    private void toggleCopyPics(boolean on) {
        // Without a host no prompt opens, and the stored setting stays unchanged.
        if (mHost != null) {
            if (on) {
                askEnableCopyPics();
            } else {
                askDisableCopyPics();
            }
        }
    }

    private void askEnableCopyPics() {
        if (mPromptWindow == null) {
            mPromptWindow = new SPromptWindow(mHost);
        }
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0,
                mHost.getString(R.string.slib_cancel), 1);
        // Each prompt replaces the close listener of the shared window, so only the most recently
        // opened prompt's handler runs.
        mPromptWindow.setOnWindowClosed(cmd -> {
            // Command 1 is the first button, the one labelled OK; only that command changes the
            // setting.
            if (cmd == 1) {
                SConfigsBase.setCopyPics(true);
                if (mEventHandler != null) {
                    mEventHandler.onSwitchChanged(true);
                }
                // Reopens the same window from inside its own close callback, installing the
                // start-copy handler before update runs.
                askStartCopyPics();
            }
            update();
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_copy_pic),
                mHost.getString(R.string.slib_copy_pic_hint));
    }

    private void askDisableCopyPics() {
        if (mPromptWindow == null) {
            mPromptWindow = new SPromptWindow(mHost);
        }
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0,
                mHost.getString(R.string.slib_cancel), 1);
        mPromptWindow.setOnWindowClosed(cmd -> {
            // Only command 1 stores the off state; any other command lets update put the switch
            // back on side B.
            if (cmd == 1) {
                SConfigsBase.setCopyPics(false);
                if (mEventHandler != null) {
                    mEventHandler.onSwitchChanged(false);
                }
            }
            update();
        });

        mPromptWindow.open(0, mHost.getString(R.string.slib_copy_pic_close),
                mHost.getString(R.string.slib_copy_pic_close_hint));
    }

    private void askStartCopyPics() {
        if (mPromptWindow == null) {
            mPromptWindow = new SPromptWindow(mHost);
        }
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0,
                mHost.getString(R.string.slib_cancel), 1);
        mPromptWindow.setOnWindowClosed(cmd -> {
            // This prompt leaves the stored setting alone, and command 1 only asks the handler to
            // start copying.
            if (cmd == 1 && mEventHandler != null) {
                mEventHandler.onDoCopyPicsRequired();
            }
        });

        // Opened with a title only and no hint text.
        mPromptWindow.open(0, mHost.getString(R.string.slib_ask_start_copy_pic), null);
    }
}
