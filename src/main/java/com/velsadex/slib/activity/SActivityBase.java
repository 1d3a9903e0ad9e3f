/*
 * Base activity for the app's screens: it sets up shared services in onCreate, runs each resume
 * through splash, password and notification-permission checks, and starts other activities in a
 * way that marks them as in-app starts. A random token created once per class load is put in the
 * EXTRA_START_ACTIVITY_FROM extra; when an activity finds it in its intent on resume, it treats
 * the return as in-app navigation and skips the splash and password checks. mPauseFromInsider
 * works the same way on the pause side, so the password cover is only shown when the pause was not
 * caused by this activity. onCreate must run before startActivityForResult, since it registers the
 * single result launcher that sends results to the stored callback.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SAccApi;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SBuzApi;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SMainCb;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.core.SRes;
import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SDataController;
import com.velsadex.slib.platform.SFont;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.platform.SQAnalyse;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.platform.SResizableFontManager;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SScreen;

import java.util.UUID;

public abstract class SActivityBase extends AppCompatActivity {
    static final boolean DEBUG = true;
    private static final String TAG = "SActivityBase";

    /**
     * Result codes passed to setResult and delivered to SResultCallback;
     * RESULT_CODE_SPX_PASSWORD_CANCEL is caught in onActivityResult and never reaches the
     * callback.
     */
    public static final int RESULT_CODE_OK = 1;
    public static final int RESULT_CODE_CANCEL = 2;
    public static final int RESULT_CODE_CLOSE = 3;
    public static final int RESULT_CODE_ADDED = 4;
    public static final int RESULT_CODE_UPDATED = 5;
    public static final int RESULT_CODE_DELETED = 6;
    public static final int RESULT_CODE_CONFIRMED = 9;
    public static final int RESULT_CODE_SPX_PASSWORD_CANCEL = 30000;

    protected static final int RESULT_CODE_USER_DEF_START__ = 100;

    public static final int REQUEST_CODE_PERMISSION_UNFORCED = 9999;
    public static final int REQUEST_CODE_PERMISSION = 9998;
    public static final int REQUEST_CODE_WIDGET = 10401;

    /**
     * Boolean extra; when true, onResume skips the splash check because a launch screen has just
     * been shown.
     */
    static final String EXTRA_LAUNCH_SCREEN_DISPLAYED = "EXTRA_LUNCH_SCREEN_DISPLAYED";
    public static final String EXTRA_START_ACTIVITY_FROM = "EXTRA_START_ACTIVITY_FROM";
    public final static String START_BY_NOTIFICATION_CLICK = "START_BY_NOTIFICATION_CLICK";
    public static final String EXTRA_START_ACTIVITY_WAY = "EXTRA_START_ACTIVITY_WAY";
    public static final String EXTRA_RESUME_ACTIVITY_FROM = "EXTRA_RESUME_ACTIVITY_FROM";

    /**
     * Regenerated whenever the class is loaded, so an intent tagged by an earlier process or built
     * by another app will not match it and does not count as an in-app start.
     */
    private static final String START_FROM_INSIDER_TOKEN = UUID.randomUUID().toString();

    /**
     * Behaviour switches read by the lifecycle methods below; subclasses set them before the base
     * method that reads them, e.g. fullscreen and keepScreenOn before setContentView, and
     * isMainActivity before onResume.
     */
    protected boolean isMainActivity = false;
    /**
     * Static, so it is shared by every instance; it is only invoked for the main activity, from
     * setContentView and onDestroy.
     */
    protected static SMainCb sMainCb = null;
    protected static boolean sLightTheme = false;
    protected boolean fullscreen = false;
    protected boolean keepScreenOn = false;
    protected boolean disableBackKey = false;
    protected static boolean sInDarkMode = false;
    protected boolean allowSysFontScale = false;
    /**
     * Set when onResume hands control to another screen (splash, password, notification check) and
     * stops early; it is also set for SSplashActivity. Subclasses read it through resumeFinished()
     * to skip their own resume work.
     */
    protected boolean isOnResumeFinished = false;
    protected boolean needNotificationPermission = false;
    protected boolean supportNotifySounds = false;
    /**
     * Reset to false in onCreate, so a subclass must set it after calling super.onCreate for the
     * account check to run after check-in.
     */
    protected boolean needAccActivity = false;
    protected int autoQueryStatInterval = -1;
    /**
     * View id of a cover layout shown in onPause and hidden in onResume; 0 turns the cover off.
     */
    protected int passwordProtectLayResId = 0;
    protected int adNotifyBarResId = 0;
    protected boolean containInterstitialAds = false;

    boolean isPasswordActivity = false;
    protected SRedDotManager rdm = new SRedDotManager(this);
    public SHttpApi httpApi;

    /**
     * True only while the current intent carried the in-app token; onResume clears it and
     * parseIntentExtra sets it again.
     */
    private boolean mStartFromInsider = false;
    /**
     * Set whenever this activity starts another activity or finishes, so the following onPause
     * does not show the password cover.
     */
    private boolean mPauseFromInsider = false;

    /**
     * There is only one slot, so a second startActivityForResult made before the first result
     * arrives replaces the earlier callback.
     */
    private SResultCallback mResultCallback;
    private ActivityResultLauncher<Intent> mLauncher;

    private boolean mLaunchScreenJustDisplayed = false;

    private final Runnable runnableRecreate = () -> {
        log("recreate");
        recreate();
    };

    private static void log(String s) {
        Log.i(TAG, s);
    }

    /**
     * A password cancel is passed up the chain: this activity returns the same code and finishes,
     * so each caller that started the next one through startActivityForResult unwinds in turn.
     */
    private void onActivityResult(int resultCode, Intent data) {
        if (resultCode == RESULT_CODE_SPX_PASSWORD_CANCEL) {
            if (DEBUG) log("RESULT_CODE_SPX_PASSWORD_CANCEL");
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
            finish();
            return;
        }
        if (mResultCallback != null)
            mResultCallback.onActivityResult(resultCode, data);
    }

    public static void overrideCloseTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity == null)
            return;
        // When SBuild reports Upside Down Cake, the direction-specific overrideActivityTransition
        // is used; otherwise overridePendingTransition, which applies to the next transition.
        if (SBuild.isUpsideDownCake()) {
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, enterAnim, exitAnim);
        } else {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    public static void overrideOpenTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity == null)
            return;
        if (SBuild.isUpsideDownCake()) {
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, enterAnim, exitAnim);
        } else {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**
     * Only sets mStartFromInsider to true and never back to false, so it relies on onResume
     * clearing the flag first.
     */
    private void parseIntentExtra() {
        mLaunchScreenJustDisplayed = false;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String startFrom = b.getString(EXTRA_START_ACTIVITY_FROM, "");
            if (startFrom.equals(START_FROM_INSIDER_TOKEN)) {
                mStartFromInsider = true;
            }
            if (DEBUG) log("pack " + startFrom);
            mLaunchScreenJustDisplayed = b.getBoolean(EXTRA_LAUNCH_SCREEN_DISPLAYED, false);
        }
        // The token is removed after it is read, so a later resume counts as in-app only if
        // treatNextPopOutAsInternal or tagInAppStart puts it back.
        getIntent().removeExtra(EXTRA_START_ACTIVITY_FROM);
        Log.i(TAG, "[xxqq] removeExtra");
        if (DEBUG) log("mStartFromInsider " + mStartFromInsider);
    }

    /**
     * A mode of 0 skips that step; the two steps are independent.
     */
    public static void setupSystemBars(SActivityBase a, int fixCutoutMode, int fakeNavBarMode) {
        if (a != null) {
            if (fixCutoutMode != 0) {
                SScreen.supportFixForCutout(a, fixCutoutMode);
            }
            if (fakeNavBarMode != 0) {
                SScreen.setupFakeNavigationBar(a, fakeNavBarMode);
            }
        }
    }

    /**
     * Returns true once the splash screen has been started; if the splash later closes with
     * RESULT_CODE_CLOSE, this activity finishes too.
     */
    private boolean splashCheck() {
        if (SAdController.getInstance().toShowSplash(this)) {
            SSplashActivity.start(this, (resultCode, data) -> {
                if (resultCode == RESULT_CODE_CLOSE) {
                    finish();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    private void tryQueryStat() {
        long current = STimestamp.getCurEpoch();
        long statTime = SConfigsBase.getLastQueryStatTime();
        Log.i(TAG, "[SYS] QueryStat epoch " + current);
        Log.i(TAG, "[SYS] QueryStat last " + statTime);
        long interval = 120;
        // Throttles check-ins to one per 120 (in getCurEpoch units), allowing a stored time up to
        // 10 ahead of now. E.g. last=1000, now=1050: 1000<=1060 and 1050<1120, so it returns;
        // now=1130 goes ahead. If the stored time is far ahead (last=2000, now=1000), 2000<=1010
        // fails and the check-in runs.
        if (statTime <= current + 10 && current < (statTime + interval)) {
            return;
        }
        // The ad permission request is only made once the stat check-in has called back.
        SCoreApi.getInstance().statCheckIn(() -> SAdController.getInstance().askPermission(this));
        Log.i(TAG, "[SYS] Start accountCheckIn...");
        SAccApi.getInstance().checkIn(result -> {
            Log.i(TAG, "[SYS] Account check-in finished: " + result);
            // This runs in the check-in callback, which can come after the activity has already
            // paused.
            if (needAccActivity) {
                accountCheck();
            }
        });
        // The time is saved right away, before the callbacks finish, so the second call made by
        // setContentView and then onResume falls inside the interval and is skipped.
        SConfigsBase.setLastQueryStatTime(current);
    }

    /**
     * Finishes the activity when no account is signed in; returns true in that case so the caller
     * can stop.
     */
    public boolean accountCheck() {
        SUsrAcc acc = SUsrAcc.current();
        if (acc.isEmpty()) {
            finish();
            return true;
        }
        return false;
    }

    public int adNotifyBarResId() {
        return adNotifyBarResId;
    }

    public void addResizableFontItem(int ResId, int smallLevel, int largeLevel, int levelGap, int block, int type) {
        SResizableFontManager.getInstance().addItem(ResId, smallLevel, largeLevel, levelGap, block, type);
    }

    @Override
    public void finish() {
        // An interstitial ad is shown before closing when the subclass has turned this on;
        // finishNow closes without it.
        if (containInterstitialAds) {
            SAdController.getInstance().toShow();
        }
        if (DEBUG) log("BASE finish " + getClass());
        // Stops onPause from showing the password cover while the activity closes.
        mPauseFromInsider = true;
        super.finish();
    }

    public void finishNow() {
        if (DEBUG) log("BASE finish " + getClass());
        mPauseFromInsider = true;
        super.finish();
    }

    public boolean interstitialAdReady() {
        return SAdController.getInstance().ready(this);
    }

    public boolean isMainActivity() {
        return isMainActivity;
    }

    /**
     * Forwards to the protected hook, which does nothing unless a subclass overrides it.
     */
    public void onAccParamsUpd(String oldParams) {
        onAccParamsUpdated(oldParams);
    }

    protected void onAccParamsUpdated(String oldParams) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on every create; see the note on the field.
        needAccActivity = false;

        // Screen and config state are loaded before the services that read them; the same URL
        // prefix is passed to the HTTP client and all three API singletons.
        SScreen.load(this);
        SConfigsBase.load(this);

        SDataController.major().enable(this);
        SUsrAcc.init(SAppInfo.getPackageName(this));

        SNotifyController.getInstance().load();

        SHttpApi.init();
        String urlPre = SAppInfo.getApiUrlPrefix(this);
        httpApi = new SHttpApi(urlPre);
        SCoreApi.getInstance().enable(urlPre, this);
        SAccApi.getInstance().enable(urlPre, this);
        SBuzApi.getInstance().enable(urlPre, this);

        // AndroidX requires the launcher to be registered before the activity is STARTED, which is
        // why it is done here and not when the first result is requested.
        mLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    SActivityBase.this.onActivityResult(result.getResultCode(), result.getData());
                }
        );

        // Read here so the flag is valid before the first resume; parseIntentExtra reads it again
        // on each onResume.
        mLaunchScreenJustDisplayed = false;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mLaunchScreenJustDisplayed = b.getBoolean(EXTRA_LAUNCH_SCREEN_DISPLAYED, false);
        }
    }

    @Override
    protected void onDestroy() {
        if (DEBUG) log("BASE onDestroy " + getClass());
        SQAnalyse.getInstance(this).onDestroy();
        if (supportNotifySounds) {
            SNotifySounds.getInstance().release();
        }
        // Null only if onCreate did not get as far as registering it.
        if (mLauncher != null)
            mLauncher.unregister();
        if (isMainActivity) {
            SAdController.getInstance().onDestroy(this);
        }
        if (isMainActivity && sMainCb != null) {
            sMainCb.onDestroy(this);
        }
        SImageManager.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disableBackKey consumes Back outright; otherwise the ad controller gets the first chance
        // to consume it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey) return true;
            if (SAdController.getInstance().onBackPressed(this)) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (DEBUG) log("BASE onPause");
        // The cover is shown only when the pause was not caused by this activity starting another
        // one or finishing, and only if password protection is on.
        if (!mPauseFromInsider) {
            if (passwordProtectLayResId != 0 && SConfigsBase.needPasswordProtection()) {
                View lay = findViewById(passwordProtectLayResId);
                if (lay != null)
                    lay.setVisibility(View.VISIBLE);
            }
        }

        if (isMainActivity) {
            SAdController.getInstance().onPause(this);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // The splash activity skips all checks and only marks resume as finished, so it cannot
        // start itself again.
        if (this instanceof SSplashActivity) {
            super.onResume();
            isOnResumeFinished = true;
            return;
        }

        if (DEBUG) log("BASE onResume");
        tryQueryStat();
        SCoreApi.getInstance().doTest();

        // Activities that implement SIgnoreResumeCheck skip both the ad pre-resume step and
        // resumeCheck.
        if (!(this instanceof SIgnoreResumeCheck)) {
            SAdController.getInstance().beforeResume(this);
        }

        super.onResume();
        if (passwordProtectLayResId != 0) {
            View lay = findViewById(passwordProtectLayResId);
            if (lay != null)
                lay.setVisibility(View.INVISIBLE);
        }

        // All three flags are reset before parseIntentExtra so they describe only this resume;
        // mPauseFromInsider is set again by the next startActivity or finish.
        mStartFromInsider = false;
        mPauseFromInsider = false;
        isOnResumeFinished = false;

        parseIntentExtra();
        updateResizableFonts();

        rdm.onResume();

        // The splash is only considered for the main activity on an outside start when no launch
        // screen was just shown; the assignment stores splashCheck's result so resumeFinished()
        // reports the hand-off.
        if (isMainActivity && !mStartFromInsider && !mLaunchScreenJustDisplayed) {
            if (DEBUG) log("0. check splash");
            if (isOnResumeFinished = splashCheck()) {
                return;
            }
        }

        if (!(this instanceof SIgnoreResumeCheck)) {
            resumeCheck();
            // resumeCheck sets the flag when it has started the password screen or the
            // notification check.
            if (isOnResumeFinished) {
                return;
            }
        }
        if (DEBUG) log("BASE onResume End");
    }

    @Override
    protected void onStart() {
        if (DEBUG) log("BASE onStart");
        super.onStart();
        SQAnalyse.getInstance(this).onStart();
        if (supportNotifySounds) {
            SNotifySounds.getInstance().load(this);
        }

        // Counts distinct days of use: with last=19000 and today=19001 the count goes up by one
        // and 19001 is stored; a second start on the same day, or a clock set back, leaves it
        // unchanged.
        int depoch = STimestamp.getDepoch();
        long lastUsedDepoch = SConfigsBase.getLastUsedDepoch();
        Log.i(TAG, "[SYS] getLastUsedDepoch: " + lastUsedDepoch + " (today " + depoch + ")");
        if (depoch > lastUsedDepoch) {
            SConfigsBase.setLastUsedDepoch(depoch);
            SConfigsBase.setUsedDays(SConfigsBase.getUsedDays() + 1);
        }
        Log.i(TAG, "[SYS] getUsedDays: " + SConfigsBase.getUsedDays());

        SImageManager.getInstance().onStart(this);
    }

    public void onVersionUpgraded(int oldVer, int newVer) {
        Log.i(TAG, "[SYS] Version Upgraded " + oldVer + " to " + newVer);
    }

    public void resumeCheck() {
        if (DEBUG) log("resumeCheck...");
        // The password is asked only on an outside start and only when protection is on and a
        // password is set.
        if (!mStartFromInsider) {
            //password validation
            if (SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
                if (DEBUG) log("1. SPasswordActivity");
                SPasswordActivity.startCheckPassword(this, null);
                isOnResumeFinished = true;
                return;
            }
        }
        if (DEBUG) log("-1. finished");

        // For the main activity, a true result from SNotification.check ends the check chain here;
        // otherwise it goes on to the scoring dialog, payment and ad resume steps.
        if (isMainActivity && needNotificationPermission) {
            if (DEBUG) log("2. needNotificationPermission");
            if (isOnResumeFinished = SNotification.check(this)) {
                return;
            }
        }
        if (DEBUG) log("-2. finished");

        if (isMainActivity) {
            SAskScoringDlg.check(this);
            SPayController.getInstance().onResume(this);
            SAdController.getInstance().onResume(this);
        }
    }

    public boolean resumeFinished() {
        return isOnResumeFinished;
    }

    @Override
    public void setContentView(int layoutResID) {
        if (DEBUG) log("setContentView");

        tryQueryStat();

        // Window flags are applied before super.setContentView installs the layout.
        if (fullscreen) {
            SScreen.setFullscreen(this);
        }
        if (keepScreenOn) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        long initiateTime = SConfigsBase.getInitiateTime();
        // The first call ever stores the current time as the install time; later calls only log
        // it.
        if (STimestamp.ISNULL(initiateTime)) {
            Log.i(TAG, "[SYS] FIRST TIME init.");

            SConfigsBase.setInitiateTime(STimestamp.getCurEpoch());
        } else {
            Log.i(TAG, "[SYS] initiate time is " + initiateTime);
        }

        super.setContentView(layoutResID);
        SRes.getInstance().checkIn(this);

        // The status bar gets dark icons when the light theme is on or the primary dark colour is
        // pure white.
        if (sLightTheme) {
            SScreen.setStatusBarLightTheme(this, true);
        } else {
            if (ContextCompat.getColor(this, R.color.colorPrimaryDark) == Color.WHITE) {
                SScreen.setStatusBarLightTheme(this, true);
            }
        }

        if (isMainActivity && sMainCb != null) {
            sMainCb.onCreate(this);
        }

        // The new build number is stored before the hook runs, so onVersionUpgraded fires only
        // once per build change.
        int oldVer = SConfigsBase.getLastKnownVersion();
        int newVer = SAppInfo.getBuildNumber(this);
        if (oldVer != newVer) {
            SConfigsBase.setLastKnownVersion(newVer);
            onVersionUpgraded(oldVer, newVer);
        }
    }

    public void showInterstitialAd() {
        SAdController.getInstance().show(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // A null intent is ignored without starting anything.
        if (intent != null) {
            mPauseFromInsider = true;
            if (DEBUG) log("startActivity");
            tagInAppStart(intent);
            super.startActivity(intent);
            // Tags this activity's own intent, so that on return onResume sees an in-app start and
            // skips the splash and password checks.
            treatNextPopOutAsInternal();
        }
    }

    /**
     * Tags the outgoing intent, when it resolves to this app, so the started SActivityBase sees an
     * in-app start and skips the splash and password checks; other apps never get the token.
     */
    private void tagInAppStart(Intent intent) {
        // resolveActivity returns null when nothing handles the intent, in which case no token is
        // added.
        ComponentName target = intent.resolveActivity(getPackageManager());
        if (target != null && getPackageName().equals(target.getPackageName()))
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, START_FROM_INSIDER_TOKEN);
    }

    public void startActivityForResult(Intent intent, SResultCallback resultCallback) {
        startActivityForResult(intent, resultCallback, null);
    }

    public boolean startFromInsider() {
        return mStartFromInsider;
    }

    /**
     * Public so that code starting an activity some other way can also mark the next resume of
     * this activity as in-app.
     */
    public void treatNextPopOutAsInternal() {
        Log.i(TAG, "[xxqq] treatNextPopOutAsInternal");
        getIntent().putExtra(EXTRA_START_ACTIVITY_FROM, START_FROM_INSIDER_TOKEN);
    }

    public void updateResizableFonts() {
        // Applies the current global font level to every registered resizable item; it runs on
        // every onResume.
        int level = SFont.getLevel();
        SResizableFontManager.getInstance().update(this, level);
    }

    public void addResizableFontItem(int ResId) {
        SResizableFontManager.getInstance().addItem(ResId);
    }

    public void startActivityForResult(Intent intent, SResultCallback resultCallback, ActivityOptionsCompat options) {
        if (intent == null)
            return;

        // Launch requests made while closing, or before STARTED, are dropped with only a log line,
        // and no callback is stored or called.
        if (isFinishing() || isDestroyed()) {
            log("Attempted to launch activity, but host is finishing or destroyed. Skipping. Intent: " + intent);
            return;
        }

        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            log("Attempted to launch activity, but host is not in STARTED state. Current state: " + getLifecycle().getCurrentState() + ". Skipping. Intent: " + intent);
            return;
        }

        mPauseFromInsider = true;
        tagInAppStart(intent);
        // The callback is stored before launch; onActivityResult reads it when the result arrives.
        mResultCallback = resultCallback;
        if (options == null) {
            mLauncher.launch(intent);
        } else {
            mLauncher.launch(intent, options);
        }

        // Same as in startActivity: the return to this activity counts as in-app.
        treatNextPopOutAsInternal();

        if (DEBUG) log("startActivityForResult => " + getApplicationInfo().packageName);
    }

    public void overrideCloseTransition(int enterAnim, int exitAnim) {
        SActivityBase.overrideCloseTransition(this, enterAnim, exitAnim);
    }

    public void overrideOpenTransition(int enterAnim, int exitAnim) {
        SActivityBase.overrideOpenTransition(this, enterAnim, exitAnim);
    }
}
