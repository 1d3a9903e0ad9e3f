/*
 * Base fragment built from a layout id that defers update calls until its view is set up.
 * onViewCreated runs init() and then init(Context), marks setup finished, and replays any update
 * that safeUpdate deferred. onResume always calls update, and onStart calls the start hook.
 * onDestroyView clears the flag, so safeUpdate defers again until the next view exists.
 */
package com.velsadex.slib.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velsadex.slib.activity.SActivityBase;

public abstract class SFragment extends Fragment {
    private static final String TAG = "SFragment";
    private static final boolean DEBUG = false;

    private boolean mInitFinished = false;
    private boolean mUpdatePending;

    public SFragment(int layoutId) {
        super(layoutId);
    }

    /**
     * Returns null while the fragment has no view.
     */
    public <T extends View> T findViewById(int id) {
        View view = getView();
        if (view != null) {
            return view.findViewById(id);
        }
        return null;
    }

    public void finish() {
        // The host must be an SActivityBase or this cast throws; with no host, nothing happens.
        SActivityBase activity = (SActivityBase) getHost();
        if (activity != null) {
            activity.finish();
        }
    }

    public abstract void init();

    public void init(Context context) {
    }

    public boolean needToSuspendUpdate() {
        return !mInitFinished;
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroyView() {
        mInitFinished = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
    }

    public void onRelease() {
        log("onRelease");
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        update();
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
        start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        init();
        init(view.getContext());
        mInitFinished = true;

        if (mUpdatePending) {
            mUpdatePending = false;
            update();
        }
    }

    /**
     * A request made before setup only sets mUpdatePending, and onViewCreated runs it once.
     */
    public void safeUpdate() {
        if (needToSuspendUpdate()) {
            mUpdatePending = true;
        } else {
            mUpdatePending = false;
            update();
        }
    }

    public void start() {
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent != null) {
            // A null intent or a missing host makes this a no-op.
            SActivityBase activity = (SActivityBase) getHost();
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }

    public abstract void update();

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
