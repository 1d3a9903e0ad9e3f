/*
 * Displays a small bubble with the member's VIP name, validity period and a donor or VIP logo,
 * anchored near a view. show(SUserAcc, View) stores the account and shows it; goingToShow then
 * wires the click listener and fills the views from that account. The click handler is read at
 * click time, so setEventHandler may be called before or after showing.
 */
package com.velsadex.slib.login;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class SMemberInfoBubble extends SBubbleBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMemberInfoBubble";
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
    public interface EventHandler {
        void onClick();
    }

    private SUserAcc mUserAcc = null;
    private EventHandler mEventHandler = null;

    public SMemberInfoBubble(Context context) {
        this(context, null, 0);
    }

    public SMemberInfoBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMemberInfoBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SMemberInfoBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void bodyInit() {
        // Called on every show, this replaces the previous listener rather than adding another.
        setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onClick();
            }
        });
    }

    private void bodyUpdate() {
        // Without an account the views keep whatever text and image they last had.
        if (mUserAcc == null) {
            return;
        }
        ((TextView)findViewById(R.id.slib_mib_tv_name))
                .setText(mUserAcc.vipName(getContext()));
        ((TextView)findViewById(R.id.slib_mib_tv_time))
                .setText(mUserAcc.getVipValidityPeriodStr(getContext()));
        ((ImageView)findViewById(R.id.slib_mib_siv_logo)).setImageResource(
                mUserAcc.isDonor() ?
                        R.drawable.img_pay_donate_logo :
                        R.drawable.img_pay_vip_logo);
    }

    @Override
    public BodyParams getBodyParams() {
        BodyParams bp = new BodyParams();
        // Body is sized in dp, 210 by 80, converted to pixels for the current screen density.
        bp.width = SScreen.dp2Px(210);
        bp.height = SScreen.dp2Px(80);
        return bp;
    }

    @Override
    public int getItemLayout() {
        return R.layout.slib_lay_member_info_bubble;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void goingToHide() {

    }

    @Override
    public void goingToShow() {
        bodyInit();
        bodyUpdate();
    }

    private static final int GAP_X_IN_DP = 30;

    @Override
    public void show(View view, float offset_x, float offset_y) {
        // Every show shifts 30 dp to the right of the requested offset; show(SUserAcc, View)
        // passes 0, so the bubble lands 30 dp right of the anchor.
        super.show(view, offset_x + SScreen.dpToPx(GAP_X_IN_DP), offset_y);
    }

    /**
     * Sets the account before showing, so goingToShow's bodyUpdate sees the new data.
     */
    public void show(SUserAcc newUserAcc, View view) {
        mUserAcc = newUserAcc;
        show(view, 0, 0);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }
}
