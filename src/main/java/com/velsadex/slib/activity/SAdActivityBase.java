/*
 * Base screen for a full-screen ad. It asks the subclass to load an ad for a unit ID read from the
 * manifest, then runs a one-second SHandler tick. The ad is shown through showAd when the user
 * taps the body after the first tick, or when the countdown runs out. The tick starts in onResume
 * and stops in onPause, onDestroy and showAd. Subclasses implement loadAd, may override
 * getMetaAdUnitId and showAd, and call close to leave.
 */
package com.velsadex.slib.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SProbability;

public abstract class SAdActivityBase extends SActivityBase {
    private static final boolean DEBUG = true;
    private static final String TAG = "SAdActivityBase";

    public static final String EXTRA_PATTERN_ID = "EXTRA_PATTERN_ID";

    /**
     * Both values count one-second ticks: the ad is forced after 6 ticks, and body taps are
     * ignored until 1 tick has passed.
     */
    private static final int DEF_COUNTDOWN_TIME = 6;
    private static final int DEF_DISABLE_TIME = 1;

    protected FrameLayout frmContainer;
    protected ViewGroup layContainer;
    protected TextView vSkip;

    protected abstract void loadAd(String unitId);
    private int mCountdownTime = DEF_COUNTDOWN_TIME;
    private int mDisableTime = DEF_DISABLE_TIME;
    private boolean mClosed = false;
    private SHandler mHandler;

    private static void log(String msg) {
        if(DEBUG) Log.i(TAG, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullscreen = true;
        disableBackKey = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_ad);

        layContainer = findViewById(R.id.slib_aad_lay_ad_container);
        frmContainer = findViewById(R.id.slib_aad_frm_ad_container);

        // Depending on SProbability.hit(55), one of two skip views is kept and the other is
        // hidden. The kept one starts invisible and disabled.
        if (SProbability.hit(55)) {
            vSkip = findViewById(R.id.slib_aad_stb_skip1);
            findViewById(R.id.slib_aad_stb_skip2).setVisibility(View.GONE);
        } else {
            vSkip = findViewById(R.id.slib_aad_stb_skip2);
            findViewById(R.id.slib_aad_stb_skip1).setVisibility(View.GONE);
        }
        vSkip.setVisibility(View.INVISIBLE);
        vSkip.setEnabled(false);
        loadAd(getUnitId(getMetaAdUnitId()));
        findViewById(R.id.slib_aad_lay_body).setOnClickListener(v -> {
            // mDisableTime reaches 0 on the first tick, so a tap within about one second of
            // onResume does nothing.
            if (mDisableTime <= 0) showAd();
        });

        int resId = R.drawable.img_ad_slogan;
        String specifiedLang = SAppInfo.getLang();
        log("LANG: " + specifiedLang);

        ImageView ivImg = findViewById(R.id.slib_aad_iv_ad_slogan);
        // Maps the SAppInfo language tag to a localized slogan image. Any tag not listed keeps the
        // default img_ad_slogan.
        switch (specifiedLang) {
            case "de-de":
                resId = R.drawable.img_ad_slogan_de;
                break;

            case "zh-cn":
                resId = R.drawable.img_ad_slogan_cn;
                break;

            case "zh-tw":
                resId = R.drawable.img_ad_slogan_tw;
                break;

            case "ko-kr":
                resId = R.drawable.img_ad_slogan_ko;
                break;

            case "ja-jp":
                resId = R.drawable.img_ad_slogan_jp;
                break;

            case "es-es":
                resId = R.drawable.img_ad_slogan_es;
                break;

            case "fr-fr":
                resId = R.drawable.img_ad_slogan_fr;
                break;

            case "ru-ru":
                resId = R.drawable.img_ad_slogan_ru;
                break;

            case "tl-ph":
                resId = R.drawable.img_ad_slogan_tl;
                break;

            case "th-th":
                resId = R.drawable.img_ad_slogan_th;
                break;

            case "ar":
                resId = R.drawable.img_ad_slogan_ar;
                break;

            case "ms-my":
                resId = R.drawable.img_ad_slogan_ms;
                break;

            case "in-id":
                resId = R.drawable.img_ad_slogan_id;
                break;

            case "pt-br":
            case "pt-pt":
                resId = R.drawable.img_ad_slogan_pt;
                break;
        }
        ivImg.setImageResource(resId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips restarting the countdown when the inherited isOnResumeFinished flag is set.
        if (isOnResumeFinished) return;
        begin();
    }

    @Override
    protected void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);

        // Stopping the tick and restoring both counters means a return to this screen starts a
        // full countdown again. The reset happens only while a countdown is pending.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTime = DEF_COUNTDOWN_TIME;
            mDisableTime = DEF_DISABLE_TIME;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        disableBackKey = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void begin() {
        if (mHandler == null) mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Starting from 6 and 1, the first tick, one second after begin, leaves 5 and 0, which enables
     * taps. The sixth tick brings the countdown to 0 and calls showAd instead of reposting.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mCountdownTime--;
            if (mDisableTime > 0) mDisableTime--;
            if (mCountdownTime <= 0) {
                showAd();
            } else {
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };

    /**
     * Cancels the countdown so the timer cannot fire again after a tap, and clears mClosed so
     * close works afterwards. Overrides that skip super leave the timer running.
     */
    protected void showAd() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        mClosed = false;
    }

    /**
     * mClosed turns repeated calls into no-ops until showAd clears it. With password protection on
     * and a non-empty password, finish waits for the password screen's callback, whatever result
     * it reports.
     */
    protected void close() {
        if (mClosed) return;
        mClosed = true;

        if (SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            SPasswordActivity.startCheckPassword(this, (resultCode, data) -> finish());
        } else {
            finish();
        }
    }

    /**
     * Reads the named string from the app's manifest meta-data. The value must be at least two
     * characters long, and a leading T is stripped, so Tabc yields abc. A null or empty name, a
     * short or missing value, or a failed lookup gives an empty string.
     */
    private String getUnitId(String metaName) {
        if (metaName != null && !metaName.isEmpty()) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String value = ai.metaData.getString(metaName);
                if (value != null && value.length() > 1) {
                    if (value.indexOf("T") == 0) value = value.substring(1);
                    log("unitId: " + "***");
                    return value;
                }
            } catch (PackageManager.NameNotFoundException e) {
                log(e.getMessage());
            }
        }
        return "";
    }

    /**
     * The default null makes getUnitId return an empty string.
     */
    protected String getMetaAdUnitId() {
        return null;
    }
}
