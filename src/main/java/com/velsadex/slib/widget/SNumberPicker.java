/*
 * Extends the platform NumberPicker to restyle it. The selection divider gets a set height, plus a
 * colour where reflection is used, and fading edges are forced to full strength. Every EditText
 * child added to the picker gets black text of size 15. Each constructor styles the divider once
 * the superclass is built, and all three addView overloads pass each new child through updateView.
 * setOnValueChangeListener adapts the platform callback to one typed for this class.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.utils.SScreen;

import java.lang.reflect.Field;

public class SNumberPicker extends NumberPicker {
    private static final String TAG = "SNumberPicker";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public SNumberPicker(Context context) {
        super(context);
        setupDivider(this);
    }

    public SNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDivider(this);
    }

    public SNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupDivider(this);
    }

    public SNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDivider(this);
    }

    @Override
    public float getTopFadingEdgeStrength() {
        // Full strength at both ends, regardless of scroll position.
        return 1f;
    }

    @Override
    public float getBottomFadingEdgeStrength() {
        return 1f;
    }

    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }

    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }

    // Before Android Q the divider fields are private, so they are set by reflection
    private static void setupDivider(NumberPicker picker) {
        if (!SBuild.isQ()) {
            // Scans the declared fields once and stops when both named fields have been seen. A
            // flag is set even if its assignment threw, so a failure is only logged, and only when
            // DEBUG is on.
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            boolean color_set = false;
            boolean height_set = false;
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        pf.set(picker, new ColorDrawable(0xFFE8E8E8));
                    } catch (IllegalArgumentException e) {
                        log("IllegalArgumentException: " + e.getMessage());
                    } catch (Resources.NotFoundException e) {
                        log("Resources.NotFoundException: " + e.getMessage());
                    } catch (IllegalAccessException e) {
                        log("IllegalAccessException: " + e.getMessage());
                    }
                    color_set = true;
                }
                if (pf.getName().equals("mSelectionDividerHeight")) {
                    pf.setAccessible(true);
                    try {
                        // Height is one dp in pixels, boxed as an Integer for the int field.
                        pf.set(picker, SScreen.dp2Px(1));
                    } catch (Exception e) {
                        log("Exception: " + e);
                    }
                    height_set = true;
                }

                if (color_set && height_set) {
                    break;
                }
            }
        } else {
            // When SBuild.isQ() is true the public setter is used, with half a dp in pixels.
            picker.setSelectionDividerHeight(SScreen.dp2Px(0.5f));
        }
    }

    public interface OnValueChangeListener {
        void onValueChange(SNumberPicker picker, int oldVal, int newVal);
    }

    public void setOnValueChangeListener(SNumberPicker.OnValueChangeListener listener) {
        // Wraps the listener so it receives this picker typed as SNumberPicker; a null listener
        // yields a wrapper that does nothing.
        super.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (listener != null) {
                listener.onValueChange((SNumberPicker) picker, oldVal, newVal);
            }
        });
    }

    public void updateView(View view) {
        // Only EditText children are restyled; setTextSize with no unit uses scaled pixels, so 15
        // means 15 sp.
        if (view instanceof EditText) {
            ((EditText) view).setTextColor(0xFF000000);
            ((EditText) view).setTextSize(15);
        }
    }
}
