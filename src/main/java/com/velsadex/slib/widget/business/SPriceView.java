/*
 * Shows a shop item's price as an amount text followed by an optional payment unit. As in the pay
 * button, setup is deferred: init, or a layout listener once the width is above 0, calls
 * setupViews, while setItem calls update directly. update works out the amount and the unit. With
 * no unit, it shrinks the amount from 22 to 16 dp until it fits within 5 dp side margins. With a
 * unit, it uses the full 22 dp size and sets the amount's width to its measured text.
 */
package com.velsadex.slib.widget.business;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.utils.SScreen;

public class SPriceView extends LinearLayout {
    private static final String TAG = "SPriceView";
    private static final boolean DEBUG = false;

    private static final int MARGIN_W_DP = 5;

    private static final int AMOUNT_TEXT_SIZE_DP_MAX = 22;
    private static final int AMOUNT_TEXT_SIZE_DP_MIN = 16;

    /**
     * True until setupViews has run with a nonzero width; the listener checks it so setup happens
     * once.
     */
    private boolean mLayoutPending;

    private SShopItem mCurItem;

    public SPriceView(Context context) {
        this(context, null, 0);
    }

    public SPriceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public SPriceView(Context context, AttributeSet attrs, int defStyle, int res) {
        super(context, attrs, defStyle, res);

        init();
    }

    private void init() {
        // Inflating into this view lets update find the amount and unit texts.
        View.inflate(getContext(), R.layout.slib_lay_price_view, this);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else
            mLayoutPending = true;

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        update();
    }

    private void update() {
        TextView tvAmount = findViewById(R.id.slib_bpv_tv_amount);
        TextView tvUnit = findViewById(R.id.slib_bpv_tv_unit);

        String amt = "";
        String unit = "";
        boolean usePriceString = false;
        // A null or empty item gives an empty amount and no unit, so the unit view is hidden.
        if (mCurItem != null && !mCurItem.isEmpty()) {
            amt = mCurItem.getPriceAmountString(false);
            usePriceString = mCurItem.isUsePriceString();
        }
        log("amt -> " + amt);
        tvAmount.setText(amt);

        // Only items not in price-string mode, and with a nonempty amount, get the controller's
        // payment unit.
        if (!usePriceString && amt != null && !amt.isEmpty())
            unit = SPayController.getInstance().paymentUnit();
        log("unt -> " + unit);

        Paint paint = tvAmount.getPaint();

        if (unit == null || unit.isEmpty()) {
            tvUnit.setVisibility(GONE);

            float marginPx = SScreen.dpToPx(MARGIN_W_DP);
            int totalWidth = getWidth();
            int expectWidth = 0;
            // Example at density 1 with width 200: the margins take 10 px. An amount of 195 px at
            // 22 dp needs 205 px and does not fit; at 21 dp about 186 px needs 196 px, so the loop
            // stops. If nothing fits, the loop ends at 16 dp with that size's width.
            for (int ts = AMOUNT_TEXT_SIZE_DP_MAX; ts >= AMOUNT_TEXT_SIZE_DP_MIN; ts--) {
                tvAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
                expectWidth = (int) (0.5f + paint.measureText(amt));
                if (totalWidth >= (int) (0.5f + marginPx * 2 + expectWidth)) {
                    break;
                }
            }

            ViewGroup.LayoutParams layoutParams = tvAmount.getLayoutParams();
            // The width covers only the measured text; the margins are not added.
            layoutParams.width = expectWidth;
            tvAmount.setLayoutParams(layoutParams);
        } else {
            tvUnit.setVisibility(VISIBLE);
            tvUnit.setText(unit);

            // The text size is reset to 22 dp before the width is measured, so a smaller size left
            // by an earlier fitting pass does not narrow the amount.
            tvAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AMOUNT_TEXT_SIZE_DP_MAX);

            ViewGroup.LayoutParams layoutParams = tvAmount.getLayoutParams();
            // Measured after the reset to 22 dp, so the width matches the text size in use.
            layoutParams.width = (int) (0.5f + paint.measureText(amt));
            tvAmount.setLayoutParams(layoutParams);
        }
    }

    /**
     * Stores the item and refreshes right away, even before the first layout.
     */
    public void setItem(SShopItem item) {
        mCurItem = item;
        update();
    }

    /**
     * Prints nothing while DEBUG is false.
     */
    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, " " + msg);
    }
}
