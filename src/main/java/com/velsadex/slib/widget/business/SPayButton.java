/*
 * Shows a pay button with an optional logo, a "pay now" label, a payment unit and a price amount,
 * and fits the amount text into the button's width. Setup waits until the view has a nonzero
 * width: init runs setupViews right away if the width is already known, and otherwise a
 * layout-change listener runs it on the first layout with width above 0. setupViews shows or hides
 * the logo based on the SPayController logo resource, then calls update, which setItem also calls.
 * When the item uses a price string, update shrinks the amount text step by step until everything
 * fits, and narrows the label if even the smallest size does not fit.
 */
package com.velsadex.slib.widget.business;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.utils.SScreen;

public class SPayButton extends LinearLayout {
    private static final String TAG = "SPayButton";
    private static final boolean DEBUG = false;

    private static final int MARGIN_W_DP = 7;
    private static final int LOGO_WIDTH_DP = 33;
    private static final int LABEL_AMOUNT_GAP_DP = 2;

    private static final int AMOUNT_TEXT_SIZE_DP_MAX = 24;
    private static final int AMOUNT_TEXT_SIZE_DP_MIN = 17;
    private static final int AMOUNT_TEXT_PADDING_DP = 1;

    /**
     * True until setupViews has run with a nonzero width, so the layout listener does the logo
     * setup only once.
     */
    private boolean mLayoutPending;

    /**
     * Null clears the unit and amount texts on update.
     */
    private SShopItem mCurItem;

    public SPayButton(Context context) {
        this(context, null, 0);
    }

    public SPayButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public SPayButton(Context context, AttributeSet attrs, int defStyle, int res) {
        super(context, attrs, defStyle, res);

        init();
    }

    private void init() {
        // Inflating into this view lets the findViewById calls below find the layout's children.
        View.inflate(getContext(), R.layout.slib_lay_pay_button, this);

        // During construction the width is usually 0, so setup is normally left to the layout
        // listener.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else
            mLayoutPending = true;

        // The listener stays registered, but once the flag is cleared it does nothing.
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
        ImageView iv = findViewById(R.id.slib_bpb_iv_pay_logo);
        // A resource id of 0 means no logo; update uses the same test to decide whether the logo's
        // width counts.
        int id = SPayController.getInstance().payLogoRes();
        if (id == 0)
            iv.setVisibility(GONE);
        else {
            iv.setImageResource(id);
            iv.setVisibility(VISIBLE);
        }

        // Running update here refits the amount against the real width, even if setItem already
        // ran it before the first layout.
        update();
    }

    private void update() {
        TextView lab = findViewById(R.id.slib_bpb_tv_pay_now);
        TextView unit = findViewById(R.id.slib_bpb_tv_pay_unit);
        TextView tv = findViewById(R.id.slib_bpb_tv_pay_amount);

        // This early return leaves the visibilities and text sizes from any earlier pass
        // unchanged.
        if (mCurItem == null) {
            unit.setText("");
            tv.setText("");
            return;
        }

        String amt = mCurItem.getPriceAmountString(false);
        tv.setText(amt);

        if (mCurItem.isUsePriceString()) {
            unit.setVisibility(GONE);
            String txt = getContext().getString(R.string.slib_pay_pay_now);
            float textLabWidth = lab.getPaint().measureText(txt);
            // The logo reserves 33 dp only when a logo resource exists.
            float logoWidth = SPayController.getInstance().payLogoRes() == 0? 0 : SScreen.dpToPx(LOGO_WIDTH_DP);
            Paint paint = tv.getPaint();
            float marginPx = SScreen.dpToPx(MARGIN_W_DP);
            float gapPx = SScreen.dpToPx(LABEL_AMOUNT_GAP_DP);
            // Each side of the amount gets 2 dp of padding.
            float paddingPx = SScreen.dpToPx(2);
            int totalWidth = getWidth();
            int expectWidth;
            boolean textLabWrap = false;
            // Tries sizes from 24 down to 17 dp and stops at the first one where two margins,
            // logo, label, gap and padded amount fit. Example at density 1 with width 300, label
            // 80 and logo present: the fixed parts take 129 px. An amount of 180 px at 24 dp needs
            // 313 px in total, which is too wide; at 22 dp it measures 165, needs 298 px, and the
            // loop stops there.
            for (int ts = AMOUNT_TEXT_SIZE_DP_MAX; ts >= AMOUNT_TEXT_SIZE_DP_MIN; ts--) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
                expectWidth = (int) (0.5f + paddingPx * 2 + paint.measureText(amt));
                if (totalWidth >= (int) (0.5f + (marginPx * 2 + logoWidth + textLabWidth + gapPx + expectWidth))) {
                    break;
                }
                // Set only when even 17 dp does not fit; the loop then ends with the text size
                // left at 17 dp.
                if (ts == AMOUNT_TEXT_SIZE_DP_MIN)
                    textLabWrap = true;
            }

            ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
            // Re-measured at the chosen text size, so this equals the last expectWidth.
            layoutParams.width = (int) (0.5f + paddingPx * 2 + paint.measureText(amt));
            tv.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams layoutParamsLab = lab.getLayoutParams();
            // When wrapping, the label gets only the space left after margins, logo, gap and
            // amount, so it breaks into lines; otherwise it gets exactly its single-line width.
            if (textLabWrap)
                layoutParamsLab.width = (int) (0.5f + (totalWidth - marginPx * 2 - logoWidth - gapPx - layoutParams.width));
            else
                layoutParamsLab.width = (int) (0.5f + textLabWidth);
            lab.setLayoutParams(layoutParamsLab);
        } else {
            // This branch changes neither the amount's text size nor any widths.
            unit.setVisibility(VISIBLE);
            unit.setText(SPayController.getInstance().paymentUnit());
        }
    }

    /**
     * Stores the item and refreshes at once; it may be called before or after the first layout.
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
