/*
 * Lets the user pick an hour and a minute in a modal dialog. showDialog passes the starting hour,
 * minute and listener to a new instance. setupViews fills two number pickers with zero-padded
 * labels and copies each change into mHour or mMin. The ok button reports the last values and
 * closes the dialog; closing it any other way reports nothing.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.widget.NumberPicker;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SNumberPicker;

public class STimePickerDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "STimePickerDlg";

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int min);
    }

    /**
     * These start from the values given to showDialog and are not range-checked here; the pickers
     * below use 0 to 23 and 0 to 59.
     */
    private int mHour = 0;  // 0 ~ 23
    private int mMin = 0;   // 0 ~ 59
    private OnTimeSetListener mOnTimeSetListener;

    private void setHour(int hour) {
        mHour = hour;
    }

    private void setMin(int min) {
        mMin = min;
    }

    private void setOnTimeSetListener(OnTimeSetListener listener) {
        mOnTimeSetListener = listener;
    }

    public static void showDialog(final SActivityBase activity,
                                  final int hour,
                                  final int min,
                                  final OnTimeSetListener listener) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public STimePickerDlg newInstance() {
                return new STimePickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                STimePickerDlg dlg = (STimePickerDlg)dialog;
                dlg.setHour(hour);
                dlg.setMin(min);
                dlg.setOnTimeSetListener(listener);
            }
        });
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_time_picker_temp;
    }

    @Override
    public void setupViews(Dialog dialog) {
        String[] values;

        values = new String[24];
        // Builds labels "00" to "09" and then "10" to "23"; because the minimum value is 0, each
        // array index equals the hour it labels.
        for (int i=0; i<24; i++) {
            if (i < 10)
                values[i] = "0" + i;
            else
                values[i] = "" + i;
        }
        SNumberPicker snpHour = dialog.findViewById(R.id.slib_dlg_tp_snp_hour);
        snpHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Clearing the labels first means the range changes below are not checked against a label
        // array set earlier.
        snpHour.setDisplayedValues(null);
        snpHour.setMinValue(0);
        snpHour.setMaxValue(23);
        snpHour.setDisplayedValues(values);
        snpHour.setValue(mHour);
        // Keeps mHour in step with the wheel, so the ok button reports the last value shown
        // without reading the picker again.
        snpHour.setOnValueChangeListener((picker, oldVal, newVal) -> {
            mHour = newVal;
        });

        // Same padding for minutes, for example 5 becomes "05" and 42 stays "42".
        values = new String[60];
        for (int i=0; i<60; i++) {
            if (i < 10)
                values[i] = "0" + i;
            else
                values[i] = "" + i;
        }
        SNumberPicker snpMin = dialog.findViewById(R.id.slib_dlg_tp_snp_min);
        snpMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        snpMin.setDisplayedValues(null);
        snpMin.setMinValue(0);
        snpMin.setMaxValue(59);
        snpMin.setDisplayedValues(values);
        snpMin.setValue(mMin);
        snpMin.setOnValueChangeListener((picker, oldVal, newVal) -> {
            mMin = newVal;
        });

        // Only this button calls the listener; it passes the tracked values and then dismisses.
        dialog.findViewById(R.id.slib_dlg_tp_stb_ok).setOnClickListener((v) -> {
            if (mOnTimeSetListener != null)
                mOnTimeSetListener.onTimeSet(mHour, mMin);
            dismiss();
        });
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
