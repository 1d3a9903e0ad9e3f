/*
 * Shows a promotion dialog for an app with its name, brief, a title and badge chosen by the
 * promotion kind, a logo loaded by Glide, and a score image. showDialog gives the base class a
 * listener that creates the dialog and copies the values and handler into it. setupViews wires the
 * close and OK buttons and fills the views from those fields. mDismissed keeps a dismissal started
 * by either button from being reported a second time as a cancel in onDismiss.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SStoreScore;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SPromotionDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPromotionDlg";

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_promotion;
    }

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    private String mName;
    private String mLogo;
    private String mBrief;
    private int mScore;
    private String mPromotion;

    public interface EventHandler {
        void onOk();
        void onCancel();
    }
    private EventHandler mEventHandler;

    /**
     * Set when a button closes the dialog, so onDismiss does not send a second callback.
     */
    private boolean mDismissed;

    @Override
    protected void setupViews(@NonNull Dialog dialog) {
        // Reset on every setup, so a reused instance again treats a dismissal that no button
        // started as a cancel.
        mDismissed = false;
        dialog.findViewById(R.id.slib_dlg_pmt_sib_close).setOnClickListener(view -> {
            if (mEventHandler != null) {
                mEventHandler.onCancel();
            }
            // Set before dismiss so that onDismiss skips its cancel callback after onCancel has
            // already been sent here.
            mDismissed = true;
            dismiss();
        });
        dialog.findViewById(R.id.slib_dlg_pmt_stb_ok).setOnClickListener(view -> {
            if (mEventHandler != null) {
                mEventHandler.onOk();
            }
            // Without this flag, onDismiss would follow onOk with an onCancel.
            mDismissed = true;
            dismiss();
        });
        // Outside touches do not close the dialog. Any other dismissal that no button started
        // reaches onDismiss and reports onCancel.
        dialog.setCanceledOnTouchOutside(false);

        updateInfo(dialog);
    }

    @Override
    public void onDismiss(SDialogBase dialogBase) {
        super.onDismiss(dialogBase);
        // Only a dismissal with mDismissed still false becomes onCancel.
        if (mDismissed) {
            return;
        }

        if (mEventHandler != null) {
            mEventHandler.onCancel();
        }
    }

    private void updateInfo(Dialog dialog) {
        ((TextView) dialog.findViewById(R.id.slib_dlg_pmt_tv_name)).setText(mName);
        ((TextView) dialog.findViewById(R.id.slib_dlg_pmt_tv_brief)).setText(mBrief);

        TextView tvTitle = dialog.findViewById(R.id.slib_dlg_pmt_tv_title);
        // A null kind is treated as new for the title. Any other value, even one with no badge,
        // gets the general title.
        if (mPromotion == null || mPromotion.equals("new")) {
            tvTitle.setText(dialog.getContext().getString(R.string.slib_promotion_new));
        } else {
            tvTitle.setText(dialog.getContext().getString(R.string.slib_promotion_title));
        }

        ImageView ivPmt = dialog.findViewById(R.id.slib_dlg_pmt_iv_pmt);
        // 0 means no badge. A null kind or a kind other than hot, new or sale leaves it at 0, and
        // the badge is hidden as INVISIBLE, so it still takes up its space.
        int imgId = 0;
        if (mPromotion != null) {
            switch (mPromotion) {
                case "hot":
                    imgId = R.drawable.img_pmt_hot;
                    break;
                case "new":
                    imgId = R.drawable.img_pmt_new;
                    break;
                case "sale":
                    imgId = R.drawable.img_pmt_sale;
                    break;
            }
        }
        if (imgId == 0) {
            ivPmt.setVisibility(View.INVISIBLE);
        } else {
            ivPmt.setVisibility(View.VISIBLE);
            ivPmt.setImageResource(imgId);
        }

        // A null or empty logo skips loading, and the logo view keeps whatever the layout gave it.
        if (mLogo != null && !mLogo.isEmpty()) {
            ImageView ivLogo = dialog.findViewById(R.id.slib_dlg_pmt_iv_logo);
            String path = SAppInfo.getResUrl(dialog.getContext(), mLogo);
            // The full address is the returned path followed by the logo name.
            String url = path + mLogo;
            RequestOptions requestOptions = new RequestOptions();
            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            // RoundedCorners takes a radius in pixels, so 10 dp is converted first.
            transformations.add(new RoundedCorners(SScreen.dp2Px(10)));
            requestOptions = requestOptions.transform(new MultiTransformation<>(transformations));
            // An exception thrown while starting the Glide request is logged, and the dialog still
            // shows.
            try {
                Glide
                        .with(dialog.getContext())
                        .load(url)
                        .apply(requestOptions)
                        .into(ivLogo);
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }
        }

        ImageView ivScore = dialog.findViewById(R.id.slib_dlg_pmt_iv_score);
        SStoreScore.show(ivScore, mScore);
    }

    /**
     * Stores the values that updateInfo reads while setupViews runs.
     */
    private void setInfo(String name, String logo, String brief, int score, String promotion) {
        mName = name;
        mLogo = logo;
        mBrief = brief;
        mScore = score;
        mPromotion = promotion;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Gives the base showDialog a listener that creates the dialog, copies these arguments and the
     * handler into it in onShowDialog, and returns TAG from tag().
     */
    public static void showDialog(SActivityBase activity, String name, String logo, String brief, int score, String promotion, EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SPromotionDlg newInstance() {
                return new SPromotionDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                // The cast relies on newInstance having created an SPromotionDlg.
                SPromotionDlg promotionDlg = (SPromotionDlg) dialog;
                promotionDlg.setInfo(name, logo, brief, score, promotion);
                promotionDlg.setEventHandler(eventHandler);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
