/*
 * An edit text that can take the focus with the caret after its text and ask for the soft keyboard
 * from an activity or dialog window. It can also cap its length with an input filter, and it
 * offers a static way to hide the keyboard for any view. open() sets the window's soft input mode
 * and also asks the input method service directly, the latter after a post so that the focus
 * change has taken effect.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit box that can take the focus and bring up the soft keyboard by itself.
 */
public class STextEditor extends AppCompatEditText {
    private static final String TAG = "STextEditor";
    private static final boolean DEBUG = false;

    public STextEditor(Context context) {
        this(context, null);
    }

    public STextEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public STextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void open(Activity activity) {
        open(activity.getWindow());
    }

    public void open(Dialog dialog) {
        open(dialog.getWindow());
    }

    /**
     * Focuses the editor with the cursor after the text and shows the keyboard; the window is asked
     * too, since a window that has no focus yet ignores the direct request.
     */
    private void open(Window window) {
        log("open");
        requestFocus();
        Editable text = getText();
        setSelection(text == null ? 0 : text.length());

        if (window != null) {
            // setSoftInputMode replaces the whole mode, so the adjust bits (resize or pan) are
            // kept and only the state part is set to visible.
            int adjust = window.getAttributes().softInputMode
                    & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | adjust);
        }

        // Posted so the request runs after the current message, once this view holds the focus.
        post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(STextEditor.this, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * A length of 0 or less removes the limit.
     */
    public void setMaxLength(int maxLength) {
        if (maxLength > 0) {
            // This replaces every other filter on the view; with 10, the box keeps at most 10
            // characters.
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        } else {
            setFilters(new InputFilter[0]);
        }
    }

    public static void closeSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Works for any view in the window, since only its window token is used.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
