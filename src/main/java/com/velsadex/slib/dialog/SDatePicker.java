/*
 * Wraps the platform DatePickerDialog in a dialog fragment. It takes the current, minimum and
 * maximum dates as yyyy-MM-dd strings and passes the picked date on to a listener. showDialog
 * stores the strings before the fragment is shown. onCreateDialog parses them, raises the start
 * date to the minimum when needed, and applies the bounds to the picker. The strings survive
 * recreation through the saved-state bundle, but the listener does not. After recreation, the
 * activity becomes the listener if it implements the interface.
 */
package com.velsadex.slib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SDatePicker extends SDialogBase implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = "SDatePicker";
    private static final boolean DEBUG = false;
    private static final String KEY_CUR_DATE = "cur_date";
    private static final String KEY_MIN_DATE = "min_date";
    private static final String KEY_MAX_DATE = "max_date";
    private void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public interface OnDateSetListener {
        /**
         * month is passed through from the platform picker, which counts January as 0.
         */
        void onDateSet(int year, int month, int dayOfMonth);
    }

    private OnDateSetListener mOnDateSetListener;
    private String mCurDate;
    private String mMinDate;
    private String mMaxDate;

    private void setDate(String curDate, String minDate, String maxDate) {
        // A null current date is stored as an empty string. Null bounds stay null; parsing them
        // fails, so that bound is left unset.
        if (curDate == null) curDate = "";
        mCurDate = curDate;
        mMinDate = minDate;
        mMaxDate = maxDate;
    }

    private void setOnDateSetListener(OnDateSetListener listener) {
        mOnDateSetListener = listener;
    }

    public static void showDialog(AppCompatActivity activity, String curDate, String minDate, String maxDate, OnDateSetListener listener) {
        SDatePicker dp = new SDatePicker();
        dp.setDate(curDate, minDate, maxDate);
        dp.setOnDateSetListener(listener);
        dp.show(activity.getSupportFragmentManager(), TAG);
    }

    public SDatePicker() {
        super();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurDate = savedInstanceState.getString(KEY_CUR_DATE, mCurDate);
            mMinDate = savedInstanceState.getString(KEY_MIN_DATE, mMinDate);
            mMaxDate = savedInstanceState.getString(KEY_MAX_DATE, mMaxDate);
            if (mOnDateSetListener == null && getActivity() instanceof OnDateSetListener) {
                mOnDateSetListener = (OnDateSetListener) getActivity();
            }
        }
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cCurDate = Calendar.getInstance();
        Date d;
        try {
            // Any date that cannot be parsed falls back to the current time.
            d = fmt.parse(mCurDate);
        } catch (Exception e) {
            d = new Date();
        }
        cCurDate.setTime(d);

        // A bound stays 0, meaning unset, when parsing fails, and 0 also skips setting it on the
        // picker.
        long minDate = 0;
        Calendar cMinDate = Calendar.getInstance();
        try {
            d = fmt.parse(mMinDate);
            cMinDate.setTime(d);
            minDate = cMinDate.getTimeInMillis();
        } catch (Exception e) {
        }
        // Moves the start up to the minimum when it is on or before it. For example, an unparsable
        // current date (today) with a later minimum opens at the minimum.
        if (minDate > 0 && !cCurDate.after(cMinDate)) {
            cCurDate = (Calendar) cMinDate.clone();
        }

        long maxDate = 0;
        try {
            d = fmt.parse(mMaxDate);
            // Reuses the minimum's Calendar to convert the maximum; the minimum's millis have
            // already been read.
            cMinDate.setTime(d);
            maxDate = cMinDate.getTimeInMillis();
        } catch (Exception e) {
        }

        int iYear = cCurDate.get(Calendar.YEAR);      //当前年
        int iMonth = cCurDate.get(Calendar.MONTH);    //当前月
        int iDay = cCurDate.get(Calendar.DAY_OF_MONTH);
        FragmentActivity activity = requireActivity();
        if (activity == null) throw new IllegalArgumentException("获取不到Context，无法创建对话框！");

        // This fragment receives the picked date through onDateSet.
        DatePickerDialog dlg = new DatePickerDialog(activity, this, iYear, iMonth, iDay);
        DatePicker dp = dlg.getDatePicker();
        if (minDate > 0) dp.setMinDate(minDate);
        if (maxDate > 0) dp.setMaxDate(maxDate);
        return dlg;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the three strings so that onCreateDialog can restore them after recreation.
        outState.putString(KEY_CUR_DATE, mCurDate);
        outState.putString(KEY_MIN_DATE, mMinDate);
        outState.putString(KEY_MAX_DATE, mMaxDate);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        if (mOnDateSetListener != null) mOnDateSetListener.onDateSet(year, month, dayOfMonth);
    }
}
