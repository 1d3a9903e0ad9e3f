/*
 * Bubble that shows the current account's VIP membership: a fixed title, the validity period text
 * and a logo. Each time it is about to show, it rebinds a click that forwards to the optional
 * EventHandler and refreshes its content from SUsrAcc.current(), so it always reflects the latest
 * account. Every show is shifted right by 30 dp from the requested position.
 */
package com.velsadex.slib.account;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;
import com.velsadex.slib.widget.SImageView;

public class SMemberInfoBubble extends SBubbleBase {
    private static final boolean DEBUG = false;

    private static final String TAG = "SMemberInfoBubble";

    public interface EventHandler {
        void onClick();
    }

    /**
     * Horizontal offset in dp added to every show position.
     */
    private static final int GAP_X_IN_DP = 30;

    private EventHandler mEventHandler;

    public SMemberInfoBubble(Context context) {
        this(context, null);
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

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getItemLayout() {
        return R.layout.slib_lay_member_info_bubble;
    }

    @Override
    public BodyParams getBodyParams() {
        // Fixed body size of 210 by 80 dp, converted to pixels for the current screen.
        BodyParams bp = new BodyParams();
        bp.width = SScreen.dp2Px(210);
        bp.height = SScreen.dp2Px(80);
        return bp;
    }

    @Override
    public void goingToShow() {
        bodyInit();
        bodyUpdate();
    }

    @Override
    public void goingToHide() {
    }

    private void bodyInit() {
        setOnClickListener(view -> {
            if (mEventHandler != null)
                mEventHandler.onClick();
        });
    }

    private void bodyUpdate() {
        TextView tv_name = findViewById(R.id.slib_mib_tv_name);
        tv_name.setText(getContext().getString(R.string.slib_pay_vip_member));

        TextView tv_time = findViewById(R.id.slib_mib_tv_time);
        tv_time.setText(SUsrAcc.current().getVipValidityPeriodStr(getContext()));

        int logoRc;
        boolean isGrey = false;
        SImageView siv_logo = findViewById(R.id.slib_mib_siv_logo);
        // Donor status is checked first, so a donor gets the donate logo in colour even if their
        // VIP time has expired. An expired non-donor gets the VIP logo in greyscale, and an active
        // VIP gets the VIP logo in colour.
        if (SUsrAcc.current().isDonor()) {
            logoRc = R.drawable.img_pay_donate_logo;
        } else if (SUsrAcc.current().vipExpired()) {
            isGrey = true;
            logoRc = R.drawable.img_pay_vip_logo;
        } else {
            logoRc = R.drawable.img_pay_vip_logo;
        }
        siv_logo.setImageResource(logoRc);
        siv_logo.setGrayscaleMode(isGrey);
    }

    /**
     * May be set before or after showing, because the click listener reads the field at tap time;
     * while it is null, taps do nothing.
     */
    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void show(View parentView) {
        show(parentView, 0, 0);
    }

    /**
     * Every show call, including show(parentView), passes through here; for example, a
     * translationX of 0 becomes dpToPx(30) pixels.
     */
    @Override
    public void show(View parentView, float translationX, float translationY) {
        super.show(parentView, translationX + SScreen.dpToPx(GAP_X_IN_DP), translationY);
    }

    private static void log(String m) {
        if (DEBUG) {
            Log.d(TAG, m);
        }
    }
}
