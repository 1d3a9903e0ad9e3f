/*
 * Shows a question over an owner group as a dimmed full-size layer holding a centred rounded card,
 * and reports how it was dismissed. open() builds the views on first use and adds them to the
 * owner. It fills them from its own arguments plus the button texts and styles stored by
 * setupButtons(), so setupButtons() must run before open() for any button to show. Both buttons
 * and close() end in closeWith(), which removes and drops every view before calling the listener,
 * so each open() after a close builds fresh views. Button settings and the listener outlive a
 * close and apply to later opens.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

/**
 * Modal prompt with an optional icon, a title, a message and up to two buttons, laid over the owner
 * group: the whole activity window, or a dialog body. Its views are built in code.
 *
 * The close listener gets 1 for the first button, 2 for the second and 0 for close().
 */
public class SPromptWindow {
    private static final String TAG = "SPromptWindow";
    private static final boolean DEBUG = false;

    private static final int RESULT_CLOSED = 0;
    private static final int RESULT_BUTTON_1 = 1;
    private static final int RESULT_BUTTON_2 = 2;

    private static final int MASK_COLOR = 0x80000000;
    private static final int BODY_COLOR = 0xffffffff;

    private final Context mContext;
    private final ViewGroup mOwner;

    /**
     * Non-null exactly while the layer is in the owner; isShowing() and closeWith() rely on this,
     * and the other view fields follow it.
     */
    private RelativeLayout mLayWindow;
    private ImageView mIvIcon;
    private TextView mTvTitle;
    private TextView mTvMsg;
    private STextButton mStbButton1;
    private STextButton mStbButton2;

    /**
     * Kept across closes, so a reopened prompt shows the same buttons until setupButtons() is
     * called again.
     */
    private String mText1;
    private int mStyle1;
    private String mText2;
    private int mStyle2;

    private SOnWindowClosed mOnWindowClosed;

    /**
     * Covers the whole window of the host activity.
     */
    public SPromptWindow(SActivityBase host) {
        mContext = host;
        // The decor view is the root of the window, so the layer covers the content and any title
        // or action bar too.
        mOwner = (ViewGroup) host.getWindow().getDecorView();
    }

    /**
     * Covers the given group only, e.g. the body of a dialog; the group should be a FrameLayout
     * or a RelativeLayout so that the prompt lies over its content.
     */
    public SPromptWindow(ViewGroup owner) {
        mContext = owner.getContext();
        mOwner = owner;
    }

    /**
     * A null or empty text hides that button. A style of 0 draws the label in the accent color,
     * any other style in the secondary text color.
     */
    public void setupButtons(String text1, int style1, String text2, int style2) {
        mText1 = text1;
        mStyle1 = style1;
        mText2 = text2;
        mStyle2 = style2;
    }

    /**
     * Replaces the previous listener, so one window can be reused for several questions.
     */
    public void setOnWindowClosed(SOnWindowClosed listener) {
        mOnWindowClosed = listener;
    }

    /**
     * An icon of 0 and a null or empty title or message hide that view. Opening an open window
     * only updates it; the close listener is never called from here.
     */
    public void open(int icon, String title, String msg) {
        log("open " + title);
        if (mLayWindow == null) {
            createWindow();
            // MATCH_PARENT makes the mask fill the owner so it catches every tap over it.
            mOwner.addView(mLayWindow, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (icon != 0) {
            mIvIcon.setImageResource(icon);
            mIvIcon.setVisibility(View.VISIBLE);
        } else {
            mIvIcon.setVisibility(View.GONE);
        }
        setupText(mTvTitle, title);
        setupText(mTvMsg, msg);
        setupButton(mStbButton1, mText1, mStyle1);
        setupButton(mStbButton2, mText2, mStyle2);

        mLayWindow.setVisibility(View.VISIBLE);
        // Moves the layer to the end of the owner's children so it draws above views added after
        // it, also when open() only updates a prompt that is already showing.
        mLayWindow.bringToFront();
    }

    public boolean isShowing() {
        return mLayWindow != null;
    }

    /**
     * Closes an open window and reports 0; does nothing when the window is not showing.
     */
    public void close() {
        closeWith(RESULT_CLOSED);
    }

    /**
     * The window is removed before the listener runs, so the listener may open it again with a
     * new question.
     */
    private void closeWith(int result) {
        // This also makes close() on a closed prompt do nothing, so the listener runs at most once
        // per opening.
        if (mLayWindow == null) {
            return;
        }
        log("close " + result);

        mLayWindow.setVisibility(View.GONE);
        mOwner.removeView(mLayWindow);
        // Clearing the view fields makes isShowing() false and makes the next open() build a new
        // window.
        mLayWindow = null;
        mIvIcon = null;
        mTvTitle = null;
        mTvMsg = null;
        mStbButton1 = null;
        mStbButton2 = null;

        if (mOnWindowClosed != null) {
            mOnWindowClosed.onClosed(result);
        }
    }

    private void createWindow() {
        // The card gets 24 dp of padding on top and at the sides, and 8 dp at the bottom below the
        // 48 dp buttons.
        int pad = SScreen.dp2Px(24);

        mLayWindow = new RelativeLayout(mContext);
        mLayWindow.setBackgroundColor(MASK_COLOR);
        // Empty click listener consumes taps so views beneath the prompt cannot be clicked.
        mLayWindow.setOnClickListener(v -> {
            //do nothing
        });

        LinearLayout layBody = new LinearLayout(mContext);
        layBody.setOrientation(LinearLayout.VERTICAL);
        layBody.setGravity(Gravity.CENTER_HORIZONTAL);
        layBody.setPadding(pad, pad, pad, SScreen.dp2Px(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BODY_COLOR);
        bg.setCornerRadius(SScreen.dp2Px(12));
        layBody.setBackground(bg);
        // A clickable card consumes taps on its own padding and text, so they do not reach the
        // mask's listener.
        layBody.setClickable(true);
        RelativeLayout.LayoutParams lpBody = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBody.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The card is full width minus 40 dp on each side: in a 360 dp wide owner it is 280 dp
        // wide, centred both ways.
        lpBody.leftMargin = lpBody.rightMargin = SScreen.dp2Px(40);
        mLayWindow.addView(layBody, lpBody);

        mIvIcon = new ImageView(mContext);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(SScreen.dp2Px(48), SScreen.dp2Px(48));
        lpIcon.bottomMargin = SScreen.dp2Px(12);
        layBody.addView(mIvIcon, lpIcon);

        mTvTitle = new TextView(mContext);
        mTvTitle.setGravity(Gravity.CENTER);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorMajorText));
        layBody.addView(mTvTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTvMsg = new TextView(mContext);
        mTvMsg.setGravity(Gravity.CENTER);
        mTvMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTvMsg.setTextColor(ContextCompat.getColor(mContext, R.color.colorSubText));
        LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMsg.topMargin = SScreen.dp2Px(8);
        layBody.addView(mTvMsg, lpMsg);

        LinearLayout layButtons = new LinearLayout(mContext);
        layButtons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpButtons = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpButtons.topMargin = SScreen.dp2Px(16);
        layBody.addView(layButtons, lpButtons);

        // Button 1 is added first, so it sits at the start of the row.
        mStbButton1 = createButton(layButtons, RESULT_BUTTON_1);
        mStbButton2 = createButton(layButtons, RESULT_BUTTON_2);
    }

    private STextButton createButton(LinearLayout layButtons, int result) {
        STextButton stb = new STextButton(mContext);
        stb.setGravity(Gravity.CENTER);
        stb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Each button closes with its own result, captured when the button is created.
        stb.setOnClickListener(v -> closeWith(result));
        // Width 0 with weight 1 splits the row evenly between the visible buttons; a GONE button
        // takes no share, so a single button spans the whole row.
        layButtons.addView(stb, new LinearLayout.LayoutParams(0, SScreen.dp2Px(48), 1f));
        return stb;
    }

    private static void setupText(TextView tv, String text) {
        // Hidden rather than emptied, so a missing title or message leaves no blank gap in the
        // card.
        if (text == null || text.isEmpty()) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        }
    }

    private void setupButton(STextButton stb, String text, int style) {
        if (text == null || text.isEmpty()) {
            stb.setVisibility(View.GONE);
            return;
        }
        stb.setText(text);
        stb.setTextColor(ContextCompat.getColor(mContext,
                style == 0 ? R.color.colorAccent : R.color.colorSubText));
        stb.setVisibility(View.VISIBLE);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
