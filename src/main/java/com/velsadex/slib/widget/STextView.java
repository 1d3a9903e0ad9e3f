/*
 * A TextView that adds three helpers: it sets start and end drawables from resource ids, switches
 * bold on or off by deriving a typeface from the current one, and offers a static underline toggle
 * that works on any TextView. The one- and two-argument constructors both end in the
 * three-argument one, with textViewStyle as the default style attribute.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Title text with optional drawables before and after it.
 */
public class STextView extends AppCompatTextView {
    private static final String TAG = "STextView";
    private static final boolean DEBUG = false;

    public STextView(Context context) {
        // Passes null attributes, so the view uses only the default style chain below.
        this(context, null);
    }

    public STextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public STextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Puts the drawables at the start and the end of the text; 0 leaves that side empty.
     */
    public void setDrawables(int startResId, int endResId) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(startResId, 0, endResId, 0);
    }

    public void setBold(boolean bold) {
        // The style passed to Typeface.create replaces the current style but keeps the family, so
        // NORMAL drops italic as well as bold.
        setTypeface(Typeface.create(getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * Works on any TextView; only the underline flag of its paint is changed.
     */
    public static void setUnderline(TextView textView, boolean underline) {
        if (underline) {
            // OR sets only the underline bit, so other paint flags such as anti-aliasing are kept.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            // AND with the inverted mask clears only the underline bit; clearing an unset flag
            // changes nothing.
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }
}
