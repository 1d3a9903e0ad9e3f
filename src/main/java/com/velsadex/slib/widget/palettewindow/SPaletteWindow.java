package com.velsadex.slib.widget.palettewindow;

import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.SColorBar;
import com.velsadex.slib.widget.SOnWindowClosed;

/**
 * Float popup window, which include a palette for changing colors.
 */
public class SPaletteWindow {
    private static final String TAG = "SPaletteWindow";
    private static final boolean DEBUG = false;

    private final View mOwner;
    /**
     * Shared with the caller and changed in place when Replace is pressed.
     */
    private final int[] mColorSet;

    private boolean mOpened;
    private int mSrcColor;

    private PopupWindow mPopupWindow;
    private RelativeLayout mLayWindow;
    private SColorBar mColorBar;
    private SOnWindowClosed mOnWindowClosed;

    /**
     * Constructor
     * @param owner View of a page or dialog, in which this palette is inflated.
     * @param colorSet Color array, which contains colors to set up the palette; the selected color
     *                 will be modified
     */
    public SPaletteWindow(View owner, int[] colorSet) {
        mOwner = owner;
        mColorSet = colorSet;
        mOpened = false;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private void setupDestColor() {
        RelativeLayout layDest = mLayWindow.findViewById(R.id.slib_pw_lay_color_d);
        GradientDrawable bg = (GradientDrawable) ContextCompat.getDrawable(layDest.getContext(),
                R.drawable.xml_pw_dest_color_bg);
        if (bg != null) {
            bg.setColor(mColorBar.getColor());
        }
        layDest.setBackground(bg);
        // Shows the colour as six hex digits; the alpha byte is masked off.
        String color = String.format("#%06X", 0xFFFFFF & mColorBar.getColor());
        TextView tvDest = mLayWindow.findViewById(R.id.slib_pw_tv_color_d);
        tvDest.setText(color);
    }

    private void setupSrcColor(int color) {
        RelativeLayout laySrc = mLayWindow.findViewById(R.id.slib_pw_lay_color_s);
        GradientDrawable bg = (GradientDrawable) ContextCompat.getDrawable(laySrc.getContext(),
                R.drawable.xml_pw_src_color_bg);
        if (bg != null) {
            bg.setColor(color);
        }
        laySrc.setBackground(bg);
        String strColor = String.format("#%06X", 0xFFFFFF & color);
        TextView tvSrc = mLayWindow.findViewById(R.id.slib_pw_tv_color_s);
        tvSrc.setText(strColor);
    }

    public void close() {
        if (mOpened) {
            mOpened = false;
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
            if (mOnWindowClosed != null) {
                // Called only when the window was open, so repeated close() calls notify once.
                mOnWindowClosed.onClosed(0);
            }
        }
    }

    /**
     * Get current color set (which contains the colors).
     * @return Color set (which contains the colors)
     */
    public int[] getColorSet() {
        return mColorSet;
    }

    /**
     * Open the float window.
     */
    public void open() {
        // Opening while already open does nothing, so only one popup exists at a time.
        if (mOwner == null || mColorSet == null || mOpened) {
            return;
        }

        mLayWindow = (RelativeLayout) View.inflate(mOwner.getContext(),
                R.layout.slib_lay_palette_window, null);
        mPopupWindow = new PopupWindow(mLayWindow, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setOnDismissListener(this::close);
        // The popup is shown before the layout is wired, and focusable, so the back key dismisses
        // it and the dismiss listener runs close().
        mPopupWindow.showAtLocation(mOwner, Gravity.BOTTOM, 0, 0);
        mOpened = true;

        mLayWindow.findViewById(R.id.slib_pw_sib_close).setOnClickListener(v -> close());
        mLayWindow.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                close();
                return true;
            }
            return false;
        });

        mColorBar = mLayWindow.findViewById(R.id.slib_pw_scb_color_bar);
        mColorBar.setColors(mColorSet);
        // The colour bar starts on the last colour in the set.
        mColorBar.setColIndex(mColorSet.length - 1);
        mColorBar.setOnColorChangedListener(color -> setupDestColor());

        SPaletteView pv = mLayWindow.findViewById(R.id.slib_pw_spv_palette);
        pv.setOnColorChangedListener(color -> {
            mSrcColor = color;
            setupSrcColor(color);
        });

        setupDestColor();
        mSrcColor = pv.getColor();
        setupSrcColor(mSrcColor);

        mLayWindow.findViewById(R.id.slib_pw_sib_replace).setOnClickListener(v -> {
            // Writes the picked colour into the caller's array at the bar's current index, then
            // refreshes the bar and the preview from it.
            mColorSet[mColorBar.getIndex()] = mSrcColor;
            mColorBar.setColors(mColorSet);
            setupDestColor();
        });
    }

    /**
     * Set window closed listener (triggered when the window is closed)
     */
    public void setOnWindowClosed(SOnWindowClosed onWindowClosed) {
        mOnWindowClosed = onWindowClosed;
    }
}
