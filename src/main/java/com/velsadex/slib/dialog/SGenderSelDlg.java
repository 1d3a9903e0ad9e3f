/*
 * Shows a dialog of three tappable options that highlights the one matching a current value and
 * reports the one tapped. The static showDialog gives SDialogBase a listener that builds the
 * instance and, in onShowDialog, stores the starting value and callback. setupViews resolves the
 * highlight colour, and update paints the backgrounds and binds the clicks.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SGenderSelDlg extends SDialogBase {
    public interface EventHandler {
        void onSelected(int type);
    }

    private static final String TAG = "SGenderSelDlg";
    private static final boolean DEBUG = false;

    /**
     * Order matters: the view at index i stands for value i + 1, so the values offered are 1 to 3.
     */
    private static final int[] TYPE_TV_ID = {R.id.slib_dlg_gs_tv_0,
                                            R.id.slib_dlg_gs_tv_1,
                                            R.id.slib_dlg_gs_tv_2};

    private static final int COLOR_BG_NORMAL = 0x00000000;
    private int mColorMaskHightlight;

    /**
     * Values 1 to 3 mark an option; the default 0 leaves every option unhighlighted.
     */
    private int mGender = 0;
    private EventHandler mEventHandler;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    private void setGender(int type) {mGender = type;}
    private void setEventHandler(EventHandler handler) {mEventHandler = handler;}

    public static void showDialog(SActivityBase activity, int currentGender, EventHandler handler) {
        SDialogBase.showDialog(activity, new SDialogBase.OnShowDialogListener() {
            @Override
            public String tag() {
                return SGenderSelDlg.TAG;
            }

            @Override
            public SGenderSelDlg newInstance() {
                return new SGenderSelDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                SGenderSelDlg theDlg = (SGenderSelDlg)dlg;
                theDlg.setGender(currentGender);
                theDlg.setEventHandler(handler);
            }
        });
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_gender_sel;
    }

    @Override
    public void setupViews(Dialog dlg) {
        mColorMaskHightlight = ContextCompat.getColor(dlg.getContext(), R.color.colorCtrlAccentMask);
    }

    @Override
    public void update(Dialog dlg) {
        for (int i = 0; i < TYPE_TV_ID.length; i++) {
            View v = dlg.findViewById(TYPE_TV_ID[i]);
            // With three ids, i runs from 0 to 2, which gives values 1, 2 and 3; for example, an
            // mGender of 2 highlights only the second view.
            final int type = (i + 1) <= TYPE_TV_ID.length ? i + 1 : 0;
            if (type == mGender) {
                v.setBackgroundColor(mColorMaskHightlight);
            } else {
                v.setBackgroundColor(COLOR_BG_NORMAL);
            }
            // Listeners are rebound on each update. A tap stores and repaints the new value before
            // notifying the handler, then closes the dialog.
            v.setOnClickListener(view -> {
                mGender = type;
                update(dlg);
                if (mEventHandler != null) mEventHandler.onSelected(mGender);
                dismiss();
            });
        }
    }
}
