/*
 * Splash screen that waits briefly for an open ad before finishing. onCreate starts ad
 * initialisation, fetches an ad when init succeeds, and picks a slogan image by language code.
 * onResume records the show time and starts a runnable that ticks every 50 ms on an SHandler. Each
 * tick counts down, starts the fetch if init succeeded later, and once an ad is available either
 * shows it, closing when it ends, or closes directly when ads permissions were not asked. onPause
 * stops the ticks and resets the counters; close() acts once and may go through a password check
 * before finishing.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

public class SSplashActivity extends SActivityBase {
    private static final String TAG = SSplashActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Close delay in ticks. It is loaded into mCloseTick only when an open ad is available, a path
     * that stops the polling; a timeout with mCloseTick still 0 closes on the next tick.
     */
    private static final int CLOSE_COUNTDOWN_TIME = 6;
    /**
     * Tick length in milliseconds; the countdown fields count these ticks.
     */
    private static final int TIME_TICK = 50;
    /**
     * Default wait of 40 ticks of 50 ms, that is 2 seconds.
     */
    private static final int MAX_COUNTDOWN_TIME = 40;
    private static final int MAX_DISABLE_TIME = 10;
    /**
     * Static, so a new value affects instances created afterward and each onPause reset, not a
     * countdown already under way.
     */
    private static int maxCountDownTime = MAX_COUNTDOWN_TIME;

    private FrameLayout mAdContainer;

    private SHandler mHandler;
    private int mCountdownTick = maxCountDownTime;
    private int mCloseTick;
    private int mDisableTick = MAX_DISABLE_TIME;
    private boolean mFetchStarted = false;
    private boolean mClosed = false;

    /**
     * Takes seconds and converts them to ticks; for example, 3 gives 3 * 1000 / 50 = 60 ticks.
     */
    public static void setMaxCountDownTime(int value) {
        maxCountDownTime = value * 1000 / TIME_TICK;
    }

    /**
     * Runs once per tick. While the countdown lasts it polls for an ad and returns without
     * reposting once one is available; after the countdown ends, the close branch ends the loop.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCountdownTick > 0) {
                mCountdownTick--;
                if (mDisableTick > 0) {
                    mDisableTick--;
                }
                // Starts the fetch from the tick loop when init reports success but mFetchStarted
                // is still false.
                if (!mFetchStarted) {
                    SAdController sAd = SAdController.getInstance();
                    if (sAd.initSuccess()) {
                        mFetchStarted = true;
                        SAdController.getInstance().fetchOpenAd(SSplashActivity.this);
                    }
                }
                if (SAdController.getInstance().openAdAvailable()) {
                    mCloseTick = CLOSE_COUNTDOWN_TIME;
                    if (SConfigsBase.isAdsPermissionsAsked()) {
                        // The ad's completion callback closes the splash; returning here stops
                        // polling while the ad is up.
                        SAdController.getInstance().showOpenAd(SSplashActivity.this, mAdContainer, () -> close());
                        return;
                    } else {
                        // Without the ads-permission flag the ad is not shown and the splash
                        // closes straight away.
                        close();
                        return;
                    }
                }
            } else {
                mCloseTick--;
                if (mCloseTick <= 0) {
                    close();
                    return;
                }
            }
            mHandler.postDelayed(mRunnable, TIME_TICK);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullscreen = true;
        disableBackKey = true;

        mFetchStarted = false;
        SAdController sAd = SAdController.getInstance();
        // The tick loop also checks initSuccess and starts the fetch itself if mFetchStarted is
        // still false.
        sAd.init(this, success -> {
            if (success) {
                mFetchStarted = true;
                SAdController.getInstance().fetchOpenAd(this);
            }
        });

        setContentView(R.layout.slib_activity_splash);

        mAdContainer = findViewById(R.id.slib_spa_lay_ad_container);

        findViewById(R.id.slib_spa_lay_body).setOnClickListener(v -> {
            // Consumes clicks on the splash body.
        });

        ImageView ivAdSlogan = findViewById(R.id.slib_spa_iv_ad_slogan);
        String lang = SAppInfo.getLang();
        log("LANG: " + lang);
        // pt-br and pt-pt share one image; any code not listed here uses the default slogan.
        switch (lang) {
            case "pt-br":
            case "pt-pt":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_pt);
                break;
            case "ar":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_ar);
                break;
            case "de-de":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_de);
                break;
            case "es-es":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_es);
                break;
            case "fr-fr":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_fr);
                break;
            case "in-id":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_id);
                break;
            case "it-it":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_it);
                break;
            case "ja-jp":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_ja);
                break;
            case "ko-kr":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_ko);
                break;
            case "ms-my":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_ms);
                break;
            case "nl-nl":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_nl);
                break;
            case "ru-ru":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_ru);
                break;
            case "th-th":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_th);
                break;
            case "tl-ph":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_tl);
                break;
            case "zh-cn":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_cn);
                break;
            case "zh-tw":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_tw);
                break;
            default:
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.begin();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on every pause so the fade applies when the splash finishes.
        this.overrideCloseTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        // Stops the loop and resets the countdowns so a later onResume starts a full wait;
        // mFetchStarted, mCloseTick and mClosed are left as they are.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTick = maxCountDownTime;
            mDisableTick = MAX_DISABLE_TIME;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Releases the ad held by the container before the activity is torn down.
        SAdController.getInstance().openAdOnRelease(mAdContainer);
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        disableBackKey = false;
    }

    private void begin() {
        // Every resume records the time the splash was shown.
        SConfigsBase.setLastShowSplashTime(STimestamp.getCurEpoch());
        if (mHandler == null) {
            mHandler = new SHandler();
        }
        // The first tick runs after 10 ms rather than a full tick.
        mHandler.postDelayed(mRunnable, 10);
    }

    public void close() {
        // Both the ad callback and the tick loop call close; only the first call acts.
        if (mClosed) {
            return;
        }
        mClosed = true;
        // With protection on and a non-empty password, finishing waits until the password screen
        // returns, whatever its result.
        if (SConfigsBase.needPasswordProtection()) {
            String password = SConfigsBase.getPassword();
            if (!password.isEmpty()) {
                SPasswordActivity.startCheckPassword(SSplashActivity.this, (resultCode, data) -> finish());
                return;
            }
        }
        finish();
    }

    /**
     * A null owner starts nothing; the callback receives the splash's result.
     */
    public static void start(SActivityBase owner, SResultCallback callback) {
        if (owner != null) {
            Intent intent = new Intent(owner, SSplashActivity.class);
            owner.startActivityForResult(intent, callback);
        }
    }

    private static void log(String msg) {
    }
}
