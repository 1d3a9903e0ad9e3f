/*
 * A DatePicker that thins the selection divider of every NumberPicker inside it when constructed.
 * It reports date changes through its own listener type, carrying this class, and accepts min and
 * max dates as yyyy-MM-dd strings. Divider styling uses setSelectionDividerHeight when
 * SBuild.isQ() is true and reflection on NumberPicker's private fields otherwise. Listener
 * attachment likewise depends on SBuild.isOreo(). Each constructor styles the dividers after super
 * has built the child views.
 */
package com.velsadex.slib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.utils.SScreen;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SDatePicker extends DatePicker {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDatePicker";

    public SDatePicker(Context context) {
        super(context);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDivider(this);
    }

    private static void log(String msg) {
    }

    /**
     * Walks the whole child tree depth-first, so pickers nested inside layouts are found; a layout
     * with no NumberPicker is left unchanged.
     */
    private static void setupDivider(@NonNull ViewGroup rootView) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View view = rootView.getChildAt(i);
            if (view instanceof NumberPicker) {
                setupNumberPickerDivider((NumberPicker) view);
            } else if (view instanceof ViewGroup){
                setupDivider((ViewGroup) view);
            }
        }
    }

    private static void setupNumberPickerDivider(NumberPicker np) {
        if (SBuild.isQ()) {
            np.setSelectionDividerHeight(SScreen.dp2Px(0.5f));
        } else {
            // Finds the private fields by name. If one is missing, the picker keeps its default,
            // and every failure is swallowed by the empty log.
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            boolean divider = false, dividerHeight = false;
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    divider = true;
                    pf.setAccessible(true);
                    try {
                        // A solid-color drawable replaces the divider image.
                        pf.set(np, new ColorDrawable(0xffe8e8e8));
                    } catch (IllegalArgumentException e) {
                        log("IllegalArgumentException: " + e.getMessage());
                    } catch (Resources.NotFoundException e) {
                        log("Resources.NotFoundException: " + e.getMessage());
                    } catch (IllegalAccessException e) {
                        log("IllegalAccessException: " + e.getMessage());
                    }
                }
                if (pf.getName().equals("mSelectionDividerHeight")) {
                    dividerHeight = true;
                    pf.setAccessible(true);
                    try {
                        pf.set(np, SScreen.dp2Px(1));
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                }
                // Stops scanning once both fields have been found.
                if (divider && dividerHeight) {
                    break;
                }
            }
        }
    }

    public interface OnDateChangedListener {
        void onDateChanged(SDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * A null listener still installs a wrapper, which then ignores every callback.
     */
    public void setOnDateChangedListener(@Nullable SDatePicker.OnDateChangedListener listener) {
        if (SBuild.isOreo()) {
            // The cast holds because the callback source is this picker.
            super.setOnDateChangedListener((datePicker, year, monthOfYear, dayOfMonth) -> {
                if (listener != null) {
                    listener.onDateChanged((SDatePicker) datePicker, year, monthOfYear, dayOfMonth);
                }
            });
        } else {
            // Attaches the listener through init, passing the current date so the displayed date
            // stays the same.
            super.init(getYear(), getMonth(), getDayOfMonth(), (datePicker, year, monthOfYear, dayOfMonth) -> {
                if (listener != null) {
                    listener.onDateChanged((SDatePicker) datePicker, year, monthOfYear, dayOfMonth);
                }
            });
        }
    }

    public void init(int year, int monthOfYear, int dayOfMonth, @Nullable SDatePicker.OnDateChangedListener listener) {
        super.init(year, monthOfYear, dayOfMonth, (datePicker, year1, month, day) -> {
            if (listener != null) {
                listener.onDateChanged((SDatePicker) datePicker, year1, month, day);
            }
        });
    }

    public void setMaxDate(String maxDate) {
        if (maxDate != null && !maxDate.isEmpty()) {
            // Parsed in the default time zone with SimpleDateFormat's lenient default, so an
            // out-of-range month such as 13 rolls into the next year instead of failing.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar c = Calendar.getInstance();
            long timestamp = STimestamp.NULL();
            try {
                Date date = df.parse(maxDate);
                if (date != null) {
                    c.setTime(date);
                    // The parsed date is already the start of that local day; it is kept in
                    // seconds here and turned back into milliseconds for the bound.
                    timestamp = c.getTimeInMillis() / 1000;
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            // Null, empty or unparseable input leaves the current bound unchanged.
            if (!STimestamp.ISNULL(timestamp)) {
                // Calls DatePicker's long overload, which takes milliseconds.
                setMaxDate(timestamp * 1000);
            }
        }
    }

    public void setMinDate(String minDate) {
        if (minDate != null && !minDate.isEmpty()) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar c = Calendar.getInstance();
            long timestamp = STimestamp.NULL();
            try {
                Date date = df.parse(minDate);
                if (date != null) {
                    c.setTime(date);
                    // Whole seconds, computed exactly as in setMaxDate.
                    timestamp = c.getTimeInMillis() / 1000;
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            if (!STimestamp.ISNULL(timestamp)) {
                setMinDate(timestamp * 1000);
            }
        }
    }
}
