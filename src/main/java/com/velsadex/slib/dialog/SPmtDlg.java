/*
 * Shows a modal promotion for another app and reports how the user left it. The static showDialog
 * passes the promotion info and a callback to a new instance. setupViews fills in the text, badge,
 * rounded logo (loaded with Glide) and score, wires the close and ok buttons, and starts a
 * repeating timer. The back key and touches outside the dialog cannot close it. mDismissed records
 * that a button has already called the callback, so onDismiss calls it only for other ways of
 * closing.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SPmtInfo;
import com.velsadex.slib.platform.SStoreScore;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SPmtDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPmtDlg";

    private static final int MAX_DISABLE_TIME    = 0;
    /**
     * The full countdown is 55 ticks of 100 ms, so the runnable reposts itself for about 5.5
     * seconds.
     */
    private static final int MAX_COUNTDOWN_TIME  = 55; // ticks of TIME_TICK
    private static final int TIME_TICK           = 100; // millisecond

    /**
     * disablePmt is true only when the ok button opened the store page; every other exit passes
     * false.
     */
    public interface EventHandler {
        void onDismiss(boolean disablePmt);
    }

    private int mCountdownTime = MAX_COUNTDOWN_TIME;
    private SHandler mHandler;

    private TextView mTvCount;
    /**
     * Set to true by a button just before dismiss(), so that onDismiss knows the callback has
     * already fired; setupViews resets it to false.
     */
    private boolean mDismissed;
    private SPmtInfo mPmt;
    private EventHandler mEventHandler;

    private void setInfo(SPmtInfo info) {
        // Stores the result of info.copy() rather than the caller's object; a null info throws a
        // NullPointerException here.
        mPmt = info.copy();
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * The listener supplies the fragment tag, builds a fresh SPmtDlg and then gives it the info
     * and callback captured from this call.
     */
    public static void showDialog(final SActivityBase activity, final SPmtInfo info, final EventHandler eventHandler) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SPmtDlg newInstance() {
                return new SPmtDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SPmtDlg dlg = (SPmtDlg)dialog;
                dlg.setInfo(info);
                dlg.setEventHandler(eventHandler);
            }
        });
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    public boolean onBackPressed() {
        return true;//to disable the back button
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_promotion;
    }

    /**
     * Resets the count on every call, so each setupViews restarts the countdown from 55; an
     * existing handler is reused instead of being replaced.
     */
    private void startCount(Dialog dialog) {
        mCountdownTime = MAX_COUNTDOWN_TIME;
        mTvCount = dialog.findViewById(R.id.slib_dlg_pmt_tv_count);
        updateCount();
        if (mHandler == null)
            mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, TIME_TICK);
    }

    /**
     * Each run lowers the count by one and reposts itself only while the count is positive:
     * starting from 55, the 55th run reaches 0 and stops the chain.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mCountdownTime--;
            updateCount();
            if (mCountdownTime > 0)
                mHandler.postDelayed(mRunnable, TIME_TICK);
        }
    };

    private void updateCount() {
        if (mTvCount == null)
            return;

        // Whatever the count is, this only hides the count view; the number is never written into
        // it.
        mTvCount.setVisibility(View.GONE);
    }

    private void updateInfo(Dialog dialog) {
        // With no promotion the body is hidden and the dialog closes at once, without the buttons
        // having set mDismissed.
        if (mPmt == null) {
            dialog.findViewById(R.id.slib_dlg_pmt_lay_body).setVisibility(View.INVISIBLE);
            dismiss();
            return;
        }

        TextView tv = dialog.findViewById(R.id.slib_dlg_pmt_tv_name);
        tv.setText(mPmt.name);

        tv = dialog.findViewById(R.id.slib_dlg_pmt_tv_brief);
        tv.setText(mPmt.brief);

        tv = dialog.findViewById(R.id.slib_dlg_pmt_tv_title);
        // A null promotion type or "new" gives the "new" title; any other value, including an
        // unknown one, gives the general title.
        if (mPmt.promotion == null || mPmt.promotion.equals("new"))
            tv.setText(dialog.getContext().getString(R.string.slib_promotion_new));
        else
            tv.setText(dialog.getContext().getString(R.string.slib_promotion_title));

        ImageView ivPmt = dialog.findViewById(R.id.slib_dlg_pmt_iv_pmt);
        int imgId = 0;
        // The null check is needed because a switch on a null String throws; any unmatched value
        // leaves imgId at 0.
        if (mPmt.promotion != null) {
            switch (mPmt.promotion) {
                case "new":
                    imgId = R.drawable.img_pmt_new;
                    break;
                case "sale":
                    imgId = R.drawable.img_pmt_sale;
                    break;
                case "hot":
                    imgId = R.drawable.img_pmt_hot;
                    break;
            }
        }
        // INVISIBLE rather than GONE keeps the badge's space in the layout when there is no
        // matching image.
        if (imgId == 0)
            ivPmt.setVisibility(View.INVISIBLE);
        else {
            ivPmt.setVisibility(View.VISIBLE);
            ivPmt.setImageResource(imgId);
        }

        if (mPmt.logo != null && !mPmt.logo.isEmpty()) {
            ImageView ivLogo = dialog.findViewById(R.id.slib_dlg_pmt_iv_logo);
            // The full URL is the resource prefix returned for this logo followed by the logo name
            // itself.
            String img = SAppInfo.getResUrl(dialog.getContext(), mPmt.logo) + mPmt.logo;

            RequestOptions requestOptions = new RequestOptions();
            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            // 10 dp is converted to pixels for the current screen before being used as the corner
            // radius.
            transformations.add(new RoundedCorners(SScreen.dp2Px(10)));
            MultiTransformation multi = new MultiTransformation(transformations);
            requestOptions = requestOptions.transform(multi);

            // A failed Glide call is only passed to log(), which prints nothing while DEBUG is
            // false; the logo view keeps its layout default.
            try {
                Glide.with(dialog.getContext())
                        .load(img)
                        .apply(requestOptions)
                        .into(ivLogo);
            } catch (Exception e) {
                log("Glide Exception: " + e);
            }
        }

        SStoreScore.show(dialog.findViewById(R.id.slib_dlg_pmt_iv_score), mPmt.score);
    }

    @Override
    public void setupViews(Dialog dialog) {
        mDismissed = false;

        // For one distribution channel combined with the zh-cn language, the tag line is replaced
        // with a fixed string.
        if (SAppInfo.getChannel(getContext()).equals("Huawei") && SAppInfo.getLang().equals("zh-cn")) {
            TextView tvMsg = dialog.findViewById(R.id.slib_dlg_pmt_tv_tag);
            tvMsg.setText("\u901a\u7528\u63a8\u5e7f\u5e7f\u544a\uff0c\u5e76\u975e\u5b9a\u5236\u5316\u4e2a\u6027\u5e7f\u544a");
        }

        // The callback is called before mDismissed is set and dismiss() runs, so onDismiss sees
        // the flag and does not report a second time.
        dialog.findViewById(R.id.slib_dlg_pmt_sib_close).setOnClickListener((v) -> {
            if (mEventHandler != null)
                mEventHandler.onDismiss(false);
            mDismissed = true;
            dismiss();
        });
        dialog.findViewById(R.id.slib_dlg_pmt_stb_ok).setOnClickListener((v) -> {
            if (mPmt == null) {
                dialog.findViewById(R.id.slib_dlg_pmt_lay_body).setVisibility(View.INVISIBLE);
                dismiss();
                return;
            }
            // Without an attached activity the click does nothing: no store visit, no callback,
            // and the dialog stays open.
            SActivityBase activity = (SActivityBase)getActivity();
            if (activity == null)
                return;
            SNet.visitMarketDetail(activity, mPmt.pkg);

            if (mEventHandler != null)
                mEventHandler.onDismiss(true);
            mDismissed = true;
            dismiss();
        });
        dialog.setCanceledOnTouchOutside(false);

        // updateInfo may already have called dismiss() for a missing promotion; the countdown
        // below is still started in that case.
        updateInfo(dialog);

        startCount(dialog);
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        // Reached when the dialog closed without either button, such as through updateInfo's early
        // dismiss; it reports false, removes the pending tick, drops the handler and restores the
        // full count.
        if (!mDismissed) {
            if (mEventHandler != null)
                mEventHandler.onDismiss(false);
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
                mCountdownTime = MAX_COUNTDOWN_TIME;
            }
        }
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
