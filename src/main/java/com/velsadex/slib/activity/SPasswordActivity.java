/*
 * Shows a numeric keypad with six dots that checks, creates or confirms the password, taking its
 * mode from an intent extra set by the static start methods. Taps go to inputDigit, which grows or
 * trims mInput and animates one dot. The check button runs check, which compares mInput with
 * mTargetInput and then either finishes with a result or launches the next step. Setting a
 * password chains up to three instances: a check of the current password
 * (REQUEST_CHECK_BEFORE_SET), a create screen, and a repeat screen whose matching entry makes the
 * create screen save the password. The animation methods share mAnimatorSet, mHandler and
 * mErrorAnimPlaying, and onPause clears the first two.
 */
package com.velsadex.slib.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SFindLocalPwdActivity;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.android.SVibrate;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SImageSwitcher;

import java.util.ArrayList;
import java.util.List;

public class SPasswordActivity extends SActivityBase implements SIgnoreResumeCheck, SAdController.SNoAds {

    /**
     * Mode codes carried in EXTRA_PASSWORD_REQUEST. parseIntentExtra maps each one to a title and
     * a target, and any unknown value gets the same title and target as REQUEST_CHECK_PASSWORD.
     */
    private static final int REQUEST_CHECK_PASSWORD = 10010;
    private static final int REQUEST_CHECK_BEFORE_SET = 10011;
    private static final int REQUEST_SET_PASSWORD = 10012;
    private static final int REQUEST_REPEAT_PASSWORD = 10013;

    private static final boolean DEBUG = false;
    private static final String TAG = "SPasswordActivity";

    private static final String EXTRA_PASSWORD_REQUEST = "EXTRA_PASSWORD_REQUEST";
    private static final String EXTRA_PASSWORD_INPUT = "EXTRA_PASSWORD_INPUT";
    /**
     * When true, a successful REQUEST_CHECK_BEFORE_SET finishes with OK instead of going on to
     * create a new password.
     */
    private static final String EXTRA_PASSWORD_ONLY_CHECK = "EXTRA_PASSWORD_ONLY_CHECK";

    private int mRequest;
    private String mTitle = "";
    /**
     * Digits typed so far, at most SConfigsBase.PASSWORD_LEN_MAX long; its length is the number of
     * filled dots.
     */
    private String mInput = "";
    /**
     * The value mInput must equal before check accepts it. Empty means any entry passes, which is
     * also what happens when no password is saved.
     */
    private String mTargetInput = "";
    private boolean mOnlyCheck = false;

    /**
     * Dot views filled left to right: digit number n lights entry n-1. PASSWORD_LEN_MAX must
     * therefore not exceed the six ids here, or playEnterAnim indexes past the array.
     */
    private static final int DOT_V_ID[] = new int[]{
            R.id.slib_pwa_dot_1,
            R.id.slib_pwa_dot_2,
            R.id.slib_pwa_dot_3,
            R.id.slib_pwa_dot_4,
            R.id.slib_pwa_dot_5,
            R.id.slib_pwa_dot_6,
    };

    /**
     * True from the moment a mismatch is shown until its animation ends. inputDigit ignores taps
     * during that time, so the reset to an empty entry cannot wipe new digits.
     */
    private boolean mErrorAnimPlaying = false;
    /**
     * The one running or pending dot animation. Each play method cancels it first, and each end
     * listener sets it back to null.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Non-null only while the delayed start of the error animation is pending, so onPause knows
     * whether mRunnable must be removed.
     */
    private SHandler mHandler;
    // Starts the prepared error animation after a short delay
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAnimatorSet != null) {
                mAnimatorSet.start();
                // The callback has already fired, so onPause has nothing left to remove.
                mHandler = null;
            }
        }
    };

    /**
     * Handles the check button. A wrong entry gets a long buzz and the error animation. Otherwise
     * it acts by mode: check and repeat finish with OK, check-before-set either finishes or opens
     * the create screen, and create opens the repeat screen.
     */
    private void check() {
        // An empty entry is ignored when there is a target to match or a new password is being
        // created; otherwise it is allowed through so the flow can go on.
        if (mInput.isEmpty() && (!mTargetInput.isEmpty() || mRequest == REQUEST_SET_PASSWORD))
            return;

        if (SConfigsBase.isPasswordVibrationOn())
            SVibrate.vibrate(this, 50);
        // Compared only when a target exists. In create mode the target is empty, so any non-empty
        // entry passes here.
        if (!mTargetInput.isEmpty() && !mInput.equals(mTargetInput)) {
            if (SConfigsBase.isPasswordVibrationOn())
                SVibrate.vibrate(this, 200);
            playErrorAnim();
            return;
        }

        switch (mRequest) {
            case REQUEST_CHECK_BEFORE_SET:
                if (mOnlyCheck) {
                    setResult(RESULT_CODE_OK);
                    finish();
                } else
                    goSetPassword(SPasswordActivity.this, (result, data) -> {
                        setResult(result);
                        finish();
                    });
                break;
            case REQUEST_CHECK_PASSWORD:
            case REQUEST_REPEAT_PASSWORD:
                setResult(RESULT_CODE_OK);
                finish();
                break;
            case REQUEST_SET_PASSWORD:
                // The first entry becomes the value the repeat screen must match.
                goRepeatPassword(SPasswordActivity.this, mInput);
                break;
        }
    }

    /**
     * Opens a repeat screen whose target is the first entry. On OK it saves the create screen's
     * mInput, which the repeat screen has just matched, and finishes the create screen with OK.
     * Any other result leaves the create screen open for another try.
     */
    private static void goRepeatPassword(final SPasswordActivity activity, String target) {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, SPasswordActivity.class);
        intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_REPEAT_PASSWORD);
        intent.putExtra(EXTRA_PASSWORD_INPUT, target);
        activity.startActivityForResult(intent, (result, data) -> {
            if (result == RESULT_CODE_OK) {
                SConfigsBase.setPassword(activity.mInput);
                activity.setResult(RESULT_CODE_OK);
                activity.finish();
            }
        });
    }

    /**
     * Starts directly in create mode, without checking the current password. A null activity
     * returns without ever calling rc.
     */
    public static void goSetPassword(SActivityBase activity, SResultCallback rc) {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, SPasswordActivity.class);
        intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_SET_PASSWORD);
        activity.startActivityForResult(intent, rc);
    }

    /**
     * Handles a keypad tap, where -1 means delete. Example: with mInput "123", -1 gives "12" and
     * shrinks the third dot, while 4 gives "1234" and grows the fourth dot. Delete on an empty
     * entry, a value outside 0 to 9, or an entry already at PASSWORD_LEN_MAX does nothing beyond
     * the short buzz.
     */
    private void inputDigit(int digit) {
        if (mErrorAnimPlaying)
            return;

        if (SConfigsBase.isPasswordVibrationOn())
            SVibrate.vibrate(this, 50);

        if (digit < 0 && !mInput.isEmpty()) {
            mInput = mInput.substring(0, mInput.length() - 1);
            playExitAnim();
            return;
        }

        if (digit < 0 || digit > 9 || mInput.length() >= SConfigsBase.PASSWORD_LEN_MAX)
            return;

        mInput += String.valueOf(digit);
        playEnterAnim();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("PASS onCreate");
        super.onCreate(savedInstanceState);
        isPasswordActivity = true;
        SScreen.setTranslucentStatusBar(this);
        overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_password);
        // Sets mRequest, mTitle and mTargetInput, which onResume and the back handler read.
        parseIntentExtra();
        findViewById(R.id.slib_pwa_sib_back).setOnClickListener(v -> {
            // Leaving check mode gives the caller its own cancel code; every other mode reports a
            // plain close.
            if (mRequest == REQUEST_CHECK_PASSWORD)
                setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
            else
                setResult(RESULT_CODE_CLOSE);
            finish();
        });
        findViewById(R.id.slib_pwa_sib_check).setOnClickListener(v -> {
            check();
        });
        findViewById(R.id.slib_pwa_stb_0).setOnClickListener(v -> {
            inputDigit(0);
        });
        findViewById(R.id.slib_pwa_stb_1).setOnClickListener(v -> {
            inputDigit(1);
        });
        findViewById(R.id.slib_pwa_stb_2).setOnClickListener(v -> {
            inputDigit(2);
        });
        findViewById(R.id.slib_pwa_stb_3).setOnClickListener(v -> {
            inputDigit(3);
        });
        findViewById(R.id.slib_pwa_stb_4).setOnClickListener(v -> {
            inputDigit(4);
        });
        findViewById(R.id.slib_pwa_stb_5).setOnClickListener(v -> {
            inputDigit(5);
        });
        findViewById(R.id.slib_pwa_stb_6).setOnClickListener(v -> {
            inputDigit(6);
        });
        findViewById(R.id.slib_pwa_stb_7).setOnClickListener(v -> {
            inputDigit(7);
        });
        findViewById(R.id.slib_pwa_stb_8).setOnClickListener(v -> {
            inputDigit(8);
        });
        findViewById(R.id.slib_pwa_stb_9).setOnClickListener(v -> {
            inputDigit(9);
        });
        findViewById(R.id.slib_pwa_stb_del).setOnClickListener(v -> {
            inputDigit(-1);
        });
        final SImageSwitcher sis = findViewById(R.id.slib_pwa_sis_vib);
        sis.setOnSideChangedListener(side -> {
            // Side B means vibration on, so the saved flag is the inverse of side; a short buzz
            // confirms it was turned on.
            SConfigsBase.setPasswordVibrationOn(!side);
            if (!side)
                SVibrate.vibrate(SPasswordActivity.this, 50);
        });
    }

    /**
     * Stops any dot animation and any pending error start, so neither runs against a paused
     * screen. onResume then clears mErrorAnimPlaying and redraws the dots from mInput.
     */
    @Override
    public void onPause() {
        log("PASS onPause");
        super.onPause();
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onResume() {
        log("PASS onResume");
        super.onResume();
        setupSystemBars(this, R.id.slib_pwa_lay_status_bar, 0);
        final View forget = findViewById(R.id.slib_pwa_stb_forget);
        // The forgot-password link shows only in check mode, and only when the current account is
        // set and has an email.
        if (mRequest == REQUEST_CHECK_PASSWORD) {
            if (!SUsrAcc.current().isEmpty() && !SUsrAcc.current().noEmail())
                forget.setVisibility(View.VISIBLE);
            else
                forget.setVisibility(View.GONE);
            // Preset result so leaving by the system back key reports the same code as the
            // on-screen back button.
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
        } else {
            forget.setVisibility(View.GONE);
            setResult(RESULT_CODE_CLOSE);
        }
        forget.setOnClickListener(v -> SFindLocalPwdActivity.startActivityForResult(SPasswordActivity.this));
        log(mTargetInput);
        // With no saved password, check mode passes at once, and check-before-set goes straight to
        // check(), which proceeds with the empty entry.
        if (mTargetInput.isEmpty()) {
            if (mRequest == REQUEST_CHECK_PASSWORD) {
                setResult(RESULT_CODE_OK);
                finish();
            } else if (mRequest == REQUEST_CHECK_BEFORE_SET)
                check();
        }

        final TextView tvTitle = findViewById(R.id.slib_pwa_tv_title);
        tvTitle.setText(mTitle);
        // Reset here because onPause may have removed a pending error animation whose end listener
        // would otherwise have cleared the flag.
        mErrorAnimPlaying = false;
        updateDots();
        final SImageSwitcher sisVib = findViewById(R.id.slib_pwa_sis_vib);
        // Side B means vibration on, matching the listener set in onCreate.
        if (SConfigsBase.isPasswordVibrationOn())
            sisVib.setToSideB();
        else
            sisVib.setToSideA();
    }

    /**
     * Reads the mode and the only-check flag. Repeat mode takes its target from
     * EXTRA_PASSWORD_INPUT, and the check modes take the saved password. With no extras, mRequest
     * stays 0 and mTargetInput stays empty.
     */
    private void parseIntentExtra() {
        final Bundle b = getIntent().getExtras();
        if (b != null) {
            mRequest = b.getInt(EXTRA_PASSWORD_REQUEST, 0);
            mOnlyCheck = b.getBoolean(EXTRA_PASSWORD_ONLY_CHECK, false);
            switch (mRequest) {
                case REQUEST_CHECK_PASSWORD:
                default:
                    mTitle = getString(R.string.slib_input_password);
                    mTargetInput = SConfigsBase.getPassword();
                    break;
                case REQUEST_CHECK_BEFORE_SET:
                    mTitle = getString(R.string.slib_input_password);
                    mTargetInput = SConfigsBase.getPassword();
                    break;
                case REQUEST_SET_PASSWORD:
                    mTitle = getString(R.string.slib_create_password);
                    mTargetInput = "";
                    break;
                case REQUEST_REPEAT_PASSWORD:
                    mTitle = getString(R.string.slib_repeat_password);
                    mTargetInput = b.getString(EXTRA_PASSWORD_INPUT, "");
                    break;
            }
        }
    }

    /**
     * Grows the newest dot from a tenth of its size to full size over 150 ms. It is called right
     * after a digit is appended, so that dot's index is mInput.length() - 1.
     */
    private void playEnterAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        final View vTarget = findViewById(DOT_V_ID[mInput.length() - 1]);
        vTarget.setBackgroundResource(R.drawable.xml_dot8_w);
        vTarget.setVisibility(View.VISIBLE);
        mAnimatorSet = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(vTarget);
        objectAnimator.setPropertyName("scaleX");
        objectAnimator.setFloatValues(0.1f, 1.0f);
        animatorList.add(objectAnimator);
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(vTarget);
        objectAnimator.setPropertyName("scaleY");
        objectAnimator.setFloatValues(0.1f, 1.0f);
        animatorList.add(objectAnimator);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    /**
     * Turns each entered dot into a ring that shrinks over 150 ms and hides the other dots. When
     * it ends, mInput is cleared and the dots are redrawn. The set is built here but started by
     * mRunnable 300 ms later, so the rings show at full size briefly first.
     */
    private void playErrorAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        mErrorAnimPlaying = true;
        mAnimatorSet = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();
        for (int i = 0; i < DOT_V_ID.length; i++) {
            final View vTarget = findViewById(DOT_V_ID[i]);
            if (i < mInput.length()) {
                vTarget.setBackgroundResource(R.drawable.xml_circle8_w);
                vTarget.setVisibility(View.VISIBLE);
                ObjectAnimator objectAnimator = new ObjectAnimator();
                objectAnimator.setTarget(vTarget);
                objectAnimator.setPropertyName("scaleX");
                objectAnimator.setFloatValues(1.0f, 0.1f);
                animatorList.add(objectAnimator);
                objectAnimator = new ObjectAnimator();
                objectAnimator.setTarget(vTarget);
                objectAnimator.setPropertyName("scaleY");
                objectAnimator.setFloatValues(1.0f, 0.1f);
                animatorList.add(objectAnimator);
            } else
                vTarget.setVisibility(View.INVISIBLE);
        }
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                mErrorAnimPlaying = false;
                mInput = "";
                updateDots();
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, 300);
    }

    /**
     * Called just after the last digit is removed, so mInput.length() is now the removed dot's
     * index: deleting from "123" leaves "12", giving index 2, the third dot. The dot shrinks over
     * 150 ms and is hidden when the animation ends.
     */
    private void playExitAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        final View vTarget = findViewById(DOT_V_ID[mInput.length()]);
        vTarget.setVisibility(View.VISIBLE);
        mAnimatorSet = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(vTarget);
        objectAnimator.setPropertyName("scaleX");
        objectAnimator.setFloatValues(1.0f, 0.1f);
        animatorList.add(objectAnimator);
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(vTarget);
        objectAnimator.setPropertyName("scaleY");
        objectAnimator.setFloatValues(1.0f, 0.1f);
        animatorList.add(objectAnimator);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                vTarget.setVisibility(View.INVISIBLE);
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    /**
     * Opens check mode after removing EXTRA_START_ACTIVITY_FROM from the caller's own intent. A
     * null activity returns without calling rc.
     */
    public static void startCheckPassword(final SActivityBase activity, SResultCallback rc) {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, SPasswordActivity.class);
        intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_PASSWORD);
        activity.getIntent().removeExtra(EXTRA_START_ACTIVITY_FROM);
        activity.startActivityForResult(intent, rc);
    }

    /**
     * Verifies the current password only, and rc receives OK on a match. Only an SActivityBase or
     * SDialogBase sender is accepted; any other sender returns without calling rc.
     */
    public static void startSetCheckPassword(final Object sender, SResultCallback rc) {
        boolean isActivity = sender instanceof SActivityBase;
        if (!isActivity && !(sender instanceof SDialogBase))
            return;

        if (isActivity) {
            SActivityBase activity = (SActivityBase) sender;
            Intent intent = new Intent(activity, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, true);
            activity.startActivityForResult(intent, rc);
        } else {
            SDialogBase dialog = (SDialogBase) sender;
            Context context = dialog.getContext();
            Intent intent = new Intent(context, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, true);
            dialog.startActivityForResult(intent, rc);
        }
    }

    /**
     * Verifies the current password and then runs create and repeat; the check screen passes the
     * create screen's result on to rc. It accepts the same senders as startSetCheckPassword.
     */
    public static void startSetPassword(final Object sender, SResultCallback rc) {
        boolean isActivity = sender instanceof SActivityBase;
        if (!isActivity && !(sender instanceof SDialogBase))
            return;

        if (isActivity) {
            SActivityBase activity = (SActivityBase) sender;
            Intent intent = new Intent(activity, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, false);
            activity.startActivityForResult(intent, rc);
        } else {
            SDialogBase dialog = (SDialogBase) sender;
            Context context = dialog.getContext();
            Intent intent = new Intent(context, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, false);
            dialog.startActivityForResult(intent, rc);
        }
    }

    /**
     * Draws the first mInput.length() dots filled and hides the rest, with no animation. It is
     * used on resume and after the error reset.
     */
    private void updateDots() {
        for (int i = 0; i < DOT_V_ID.length; i++) {
            final View vTarget = findViewById(DOT_V_ID[i]);
            if (i < mInput.length()) {
                vTarget.setBackgroundResource(R.drawable.xml_dot8_w);
                vTarget.setVisibility(View.VISIBLE);
            } else
                vTarget.setVisibility(View.INVISIBLE);
        }
    }

    private static void log(String log) {
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
