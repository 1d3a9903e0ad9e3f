/*
 * Builds a dialog fragment whose Dialog comes from a layout and style supplied by a subclass. It
 * positions the window and routes back key, resume, dismiss and activity-result events into
 * overridable hooks. showDialog reuses the fragment registered under the listener's tag, or asks
 * the listener for a new one, lets the listener configure it, then adds it unless it is already
 * added or the activity is finishing. onCreateDialog registers the result launcher, inflates the
 * layout and calls setupViews. It fires readyToShow once, after the first layout pass with a
 * nonzero width. Margins stored through setMargins during setupViews are reapplied by the
 * bottom-anchoring step that follows it.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.android.SBuild;

public abstract class SDialogBase extends AppCompatDialogFragment {
    private static final String TAG = "SDialogBase";
    private static final boolean DEBUG = false;

    /**
     * Supplies the fragment tag, a factory for a fresh instance, and a hook that configures the
     * dialog, whether reused or new, just before it is shown.
     */
    public static interface OnShowDialogListener {
        void onShowDialog(SDialogBase dialog);
        String tag();
        SDialogBase newInstance();
    }

    /**
     * Values returned by windowAt: AT_BOTTOM makes onCreateDialog size the window to the screen
     * width minus margins and pin it to the bottom, while AT_ANYWHERE leaves the window params as
     * the style sets them.
     */
    protected static final int AT_ANYWHERE = 0;
    protected static final int AT_BOTTOM = 1;

    /**
     * Set when the layout is installed and cleared by the first qualifying layout pass, so
     * readyToShow runs once per created dialog even though the layout listener stays attached.
     */
    private boolean mLayoutPending = false;
    private int mMarginStart;
    private int mMarginEnd;
    /**
     * A value of -1 means no vertical margin; the height is only fixed when both top and bottom
     * are zero or more.
     */
    private int mMarginTop = -1;
    private int mMarginBottom = -1;

    /**
     * Reads the current window bounds when SBuild.isR() holds and otherwise falls back to the
     * display size; callers subtract pixel margins from the result directly.
     */
    private Point getWindowSize(FragmentActivity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Point size = new Point();
        if (SBuild.isR()) {
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            size.x = bounds.width();
            size.y = bounds.height();
        } else {
            windowManager.getDefaultDisplay().getSize(size);
        }
        return size;
    }

    /**
     * Registered anew in each onCreateDialog and unregistered in onDismiss; startActivityForResult
     * launches through it.
     */
    private ActivityResultLauncher<Intent> mLauncher;
    /**
     * Holds the callback of the latest startActivityForResult call; each launch replaces it, so
     * only the last caller receives the result.
     */
    private SResultCallback mResultCallback;
    private void onActivityResult(int resultCode, Intent data) {
        if (mResultCallback != null)
            mResultCallback.onActivityResult(resultCode, data);
    }

    /**
     * Only a fragment under the tag that is an SDialogBase is reused; anything else under that tag
     * is ignored and a new instance is made. commitAllowingStateLoss lets the add go through even
     * after the activity has saved its state.
     */
    public static void showDialog(AppCompatActivity activity, OnShowDialogListener listener) {
        String tag = listener.tag();
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        SDialogBase dialog = (fragment instanceof SDialogBase) ? ((SDialogBase) fragment) : null;
        if (dialog == null) {
            dialog = listener.newInstance();
        }

        // Runs even for a dialog that is already added, so the listener can refresh an existing
        // dialog's settings.
        listener.onShowDialog(dialog);
        if (!activity.isFinishing() && !dialog.isAdded()) {
            fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Theme passed to the Dialog built in onCreateDialog; subclasses override it to change the
     * look.
     */
    public int styleResId() {
        return R.style.BottomDialog;
    }

    protected int layoutResId() {
        return 0;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        log("onCreateDialog");

        // A fresh launcher is tied to each created dialog and released in onDismiss; results come
        // back through onActivityResult to mResultCallback.
        mLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    log("onActivityResult");
                    onActivityResult(result.getResultCode(), result.getData());
                });

        // When no layout is inflated, setupViews and the readyToShow listener are both skipped.
        View layout = null;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            layout = inflater.inflate(layoutResId(), null);
        }
        Dialog dialog = new Dialog(getActivity(), styleResId());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        // Only the back key reaches onBackPressed; returning true consumes it and keeps the dialog
        // open, while false lets the default cancel proceed.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return onBackPressed();
            }
            return false;
        });
        if (layout != null) {
            dialog.setContentView(layout);
            setupViews(dialog);
            mLayoutPending = true;
            layout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // The width check skips layout passes that come before the view is measured, such
                // as a first pass at width 0.
                if (mLayoutPending && v.getWidth() > 0) {
                    mLayoutPending = false;
                    log("readyToShow");
                    readyToShow(dialog);
                }
            });
        }

        // Runs after setupViews, so margins it stored are used here; for example, a
        // 1080-pixel-wide window with start 24 and end 24 gives a width of 1032.
        if (activity != null && windowAt() == AT_BOTTOM) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                Point wnd = getWindowSize(activity);
                params.width = wnd.x - mMarginStart - mMarginEnd;
                if (mMarginTop >= 0 && mMarginBottom >= 0)
                    params.height = wnd.y - mMarginTop - mMarginBottom;
                params.gravity = Gravity.BOTTOM;
                window.setAttributes(params);
            }
        }
        return dialog;
    }

    protected void setupViews(Dialog dialog) {
    }

    public void readyToShow(Dialog dialog) {
    }

    /**
     * The default of false lets the back key dismiss the dialog as usual.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The default of AT_BOTTOM anchors every subclass to the bottom unless it overrides this.
     */
    protected int windowAt() {
        return AT_BOTTOM;
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // update runs on every resume while the dialog exists, so subclasses can refresh their
        // views after returning from another activity.
        Dialog dialog = getDialog();
        if (dialog != null) update(dialog);
    }

    public void update(Dialog dialog) {
    }

    /**
     * Stores the margins for onCreateDialog and applies them at once when attached. A negative
     * start or end counts as 0 for the width here, while a negative top or bottom leaves the
     * stored value unchanged and skips the height change. Example: a 1080x1920 window with margins
     * 16, 100, 16, -1 gives a width of 1048 and keeps the current height.
     */
    public final void setMargins(Dialog dialog, int start, int top, int end, int bottom) {
        mMarginStart = start;
        mMarginEnd = end;
        if (top >= 0) mMarginTop = top;
        if (bottom >= 0) mMarginBottom = bottom;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                Point wnd = getWindowSize(activity);

                if (start < 0) start = 0;
                if (end < 0) end = 0;
                params.width = wnd.x - start - end;

                if (top >= 0 && bottom >= 0) {
                    params.height = wnd.y - top - bottom;
                }

                window.setAttributes(params);
            }
        }
    }

    /**
     * When full is set the height becomes MATCH_PARENT, otherwise WRAP_CONTENT.
     */
    public final void setWindowHeightToMax(Dialog dialog, boolean full) {
        // Does nothing while detached from an activity, and leaves the stored margins untouched.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                if (full)
                    params.height = WindowManager.LayoutParams.MATCH_PARENT;
                else
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
            }
        }
    }

    /**
     * Applies equal margins on both sides and, unlike setWindowWidth, stores them.
     */
    public final void setWindowSize(Dialog dialog, int hMargin, int vMargin) {
        setMargins(dialog, hMargin, vMargin, hMargin, vMargin);
    }

    public final void setWindowWidth(Dialog dialog, int hMargin) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                Point wnd = getWindowSize(activity);

                // A negative margin, or one that would make the width negative, falls back to 0,
                // giving the full width. Example: width 1080 with hMargin 600 fails the check
                // (1080 < 1200), so the width is 1080; with hMargin 40 it is 1000.
                if (hMargin < 0 || wnd.x < 2 * hMargin) {
                    hMargin = 0;
                }
                params.width = wnd.x - 2 * hMargin;

                window.setAttributes(params);
            }
        }
    }

    /**
     * Final, so subclasses hook in through onDismiss(SDialogBase), which runs last, after the
     * launcher is unregistered and the framework dismiss handling has finished.
     */
    @Override
    public final void onDismiss(@NonNull DialogInterface dialog) {
        log("onDismiss");
        if (mLauncher != null) mLauncher.unregister();
        super.onDismiss(dialog);
        onDismiss(this);
    }

    public void onDismiss(SDialogBase dialog) {
    }

    @Override
    public void startActivity(Intent intent) {
        Context context = getContext();
        String pkg = (context != null) ? context.getApplicationInfo().packageName : "";
        if (intent != null && !pkg.isEmpty()) {
            intent.putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, pkg);
            super.startActivity(intent);
        }
    }

    /**
     * Unlike startActivity, this launches even when the package name is empty and stores that
     * empty value as the extra.
     */
    public void startActivityForResult(Intent intent, SResultCallback callback) {
        Context context = getContext();
        String pkg = (context != null) ? context.getApplicationInfo().packageName : "";
        if (intent != null) {
            intent.putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, pkg);
            mResultCallback = callback;
            mLauncher.launch(intent);
            // Tags the host activity's intent with the same extra when the host is an
            // SActivityBase; other hosts are left untouched.
            SActivityBase activity = (getActivity() instanceof SActivityBase)
                    ? (SActivityBase) getActivity() : null;
            if (activity != null)
                activity.getIntent().putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, pkg);
        }
    }

    /**
     * Logs only when DEBUG is true; with DEBUG false every call does nothing.
     */
    private static void log(String log) {
        if (DEBUG) Log.e(TAG, log);
    }
}
