/*
 * Lets the user pick a gallery image, crop it to a rectangle, rounded rectangle or circle in an
 * SClipFrame, and get back the saved crop's file path. startActivityForResult packs the shape,
 * width, height, radius and note into the intent, and parseIntentExtra reads them back with
 * defaults. onCreate registers onLocImgSaved with prepareGallery, and the first onResume opens the
 * gallery. When the picked image is saved, onLocImgSaved points mUri at the temp file, and update
 * redraws the clip frame and slides the info pad in or out. selOk saves the cropped bitmap,
 * deletes the temp source and returns the path under EXTRA_RESULT_CLIP; every other exit returns
 * RESULT_CODE_CANCEL.
 */
package com.velsadex.slib.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.widget.SClipFrame;

import java.io.File;
import java.io.InputStream;

public class SImageClipActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SImageClipActivity";

    private static final String EXTRA_CLIP_SHAPE = "EXTRA_CLIP_SHAPE";
    private static final String EXTRA_CLIP_W = "EXTRA_CLIP_W";
    private static final String EXTRA_CLIP_H = "EXTRA_CLIP_H";
    private static final String EXTRA_CLIP_R = "EXTRA_CLIP_R";
    private static final String EXTRA_CLIP_NOTE = "EXTRA_CLIP_NOTE";

    /**
     * Temp name for the copy of the picked image, which selOk deletes after a successful save.
     */
    private static final String TEMP_SRC_FILE_NAME = "clip_src";

    public static final String EXTRA_RESULT_CLIP = "EXTRA_RESULT_CLIP";

    /**
     * Used for width, height and radius when an extra is missing or not positive.
     */
    public static final float DEF_CLIP_SIZE = 256f;

    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;

    private boolean mFirstEnter = true;

    private float mClipW, mClipH, mClipR;
    private int mClipShape = SHAPE_CIRCLE;
    private String mClipNote = "";
    /**
     * Starts as true, so the first hide call runs its animation while the first show call returns
     * at once.
     */
    private boolean mInfoPadShowing = true;

    private Uri mUri;
    /**
     * Written by the save task and read by the finishing callback that follows it.
     */
    private int mSaveRes;

    private SClipFrame mScfClip;

    /**
     * Shared by showInfoPad and hideInfoPad, so starting either one cancels whichever is still
     * running.
     */
    private ObjectAnimator mAnim;

    private void cancel() {
        setResult(RESULT_CODE_CANCEL);
        finish();
    }

    private void hideInfoPad() {
        if (!mInfoPadShowing) {
            return;
        }
        final View vInfoPad = findViewById(R.id.slib_ica_lay_info_pad);
        final int h = vInfoPad.getHeight();
        // Height is 0 before layout, so the call is reposted until the pad has been measured and
        // there is a real distance to slide.
        if (h <= 0) {
            vInfoPad.post(this::hideInfoPad);
            return;
        }
        if (mAnim != null && mAnim.isRunning()) {
            mAnim.cancel();
        }
        // Slides the pad down by its own height, moving it fully off its resting place.
        mAnim = ObjectAnimator.ofFloat(vInfoPad, "translationY", 0f, h);
        mAnim.setDuration(300);
        mAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                log("hideInfoPad onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                vInfoPad.setVisibility(View.GONE);
                mInfoPadShowing = false;
                mAnim = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel, jumps straight to the hidden end state so the flag and the view stay
                // in agreement.
                vInfoPad.setTranslationY(h);
                vInfoPad.setVisibility(View.GONE);
                mInfoPadShowing = false;
                mAnim = null;
            }
        });
        mAnim.start();

    }

    private void onLocImgSaved(String fileName) {
        SImageManager smi = SImageManager.getInstance();
        mUri = smi.getLocTempUri(fileName);
        update();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mClipShape = bundle.getInt(EXTRA_CLIP_SHAPE, SHAPE_CIRCLE);
            mClipW = bundle.getFloat(EXTRA_CLIP_W, DEF_CLIP_SIZE);
            mClipH = bundle.getFloat(EXTRA_CLIP_H, DEF_CLIP_SIZE);
            mClipR = bundle.getFloat(EXTRA_CLIP_R, DEF_CLIP_SIZE);
            mClipNote = bundle.getString(EXTRA_CLIP_NOTE, "");

            // Non-positive sizes fall back to the default; for example, a width of 0 becomes 256.
            if (mClipW <= 0f) {
                mClipW = DEF_CLIP_SIZE;
            }
            if (mClipH <= 0f) {
                mClipH = DEF_CLIP_SIZE;
            }
            if (mClipR <= 0f) {
                mClipR = DEF_CLIP_SIZE;
            }
        }
    }

    private void selOk() {
        final String srcFilePath = SImageManager.getInstance().getLocTempFilePath(TEMP_SRC_FILE_NAME);
        // The name carries elapsedRealtime, so each confirm writes a new file instead of
        // overwriting an earlier clip.
        String fileName = "clip" + SystemClock.elapsedRealtime();
        final String filePath = SImageManager.getInstance().getLocTempFilePath(fileName);
        SImageManager.getInstance().startSaveTask(this, () -> {
            int res = SFileManager.saveImageFile(
                    filePath, mScfClip.getBitmap(),
                    90, true
            );
            log("saveImageFile res " + res);
            mSaveRes = res;
            // A result of 0 counts as success, and only then is the temp source deleted.
            if (res == 0) {
                File srcFile = new File(srcFilePath);
                if (srcFile.isFile() && srcFile.exists()) {
                    try {
                        log("Delete clip_src Result: " + srcFile.delete());
                    } catch (Exception e) {
                        log("Exception: " + e);
                    }
                }
            }
        }, () -> {
            // The clip path goes back only when the clip saved; on failure the result stays 2.
            if (mSaveRes == 0) {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESULT_CLIP, filePath);
                setResult(RESULT_CODE_OK, data);
            }
            finish();
        });
    }

    private void showInfoPad() {
        if (mInfoPadShowing) {
            return;
        }
        final View vInfoPad = findViewById(R.id.slib_ica_lay_info_pad);
        final int h = vInfoPad.getHeight();
        if (h <= 0) {
            vInfoPad.post(this::showInfoPad);
            return;
        }
        if (mAnim != null && mAnim.isRunning()) {
            mAnim.cancel();
        }
        // Made visible before animating, because a finished or cancelled hide sets the pad to
        // GONE.
        vInfoPad.setVisibility(View.VISIBLE);
        mAnim = ObjectAnimator.ofFloat(vInfoPad, "translationY", h, 0);
        mAnim.setDuration(300);
        mAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The flag is set as soon as the slide starts, so a second showInfoPad during the
                // animation returns early.
                mInfoPadShowing = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnim = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                vInfoPad.setTranslationY(0);
                mInfoPadShowing = true;
                mAnim = null;
            }
        });
        mAnim.start();

    }

    public static void startActivityForResult(
            Object o, int shape, float w, float h, float r, String note,
            SResultCallback callback) {
        boolean isActivity = o instanceof SActivityBase;
        // Callers that are neither an SActivityBase nor an SDialogBase get no launch and no
        // callback.
        if (!isActivity && !(o instanceof SDialogBase)) {
            return;
        }
        Context context;
        if (isActivity) {
            context = (SActivityBase) o;
        } else {
            context = ((SDialogBase) o).getContext();
        }

        Intent intent = new Intent(context, SImageClipActivity.class);
        intent.putExtra(EXTRA_CLIP_W, w);
        intent.putExtra(EXTRA_CLIP_H, h);
        intent.putExtra(EXTRA_CLIP_R, r);
        // Unknown shape codes become SHAPE_CIRCLE; for example, 5 becomes 2.
        if (shape != SHAPE_RECT &&
                shape != SHAPE_ROUND_RECT &&
                shape != SHAPE_CIRCLE) {
            shape = SHAPE_CIRCLE;
        }
        intent.putExtra(EXTRA_CLIP_SHAPE, shape);
        // A null note is left out, and parseIntentExtra then uses an empty string.
        if (note != null) {
            intent.putExtra(EXTRA_CLIP_NOTE, note);
        }
        if (isActivity) {
            ((SActivityBase) o).startActivityForResult(intent, callback);
        } else {
            ((SDialogBase) o).startActivityForResult(intent, callback);
        }
    }

    private void update() {
        updateClipFrame();
        updateInfoPad();
    }

    private void updateClipFrame() {
        Bitmap b = null;
        // b stays null when there is no URI yet or decoding fails, and it is still passed to
        // setup.
        if (mUri != null) {
            try {
                InputStream is = getContentResolver().openInputStream(mUri);
                b = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        // The aspect ratio is passed as height over width; for example, a 256 wide by 128 high
        // clip gives 0.5.
        mScfClip.setup(b, mClipShape, mClipH / mClipW, mClipR);
        if (mClipNote != null) {
            TextView tv = findViewById(R.id.slib_ica_tv_note);
            tv.setText(mClipNote);
        }
    }

    private void updateInfoPad() {
        View v = findViewById(R.id.slib_ica_tv_note);
        // When the clip frame is not ready, the note and the info pad are hidden; otherwise both
        // are shown.
        if (mScfClip.notReady()) {
            v.setVisibility(View.GONE);
            hideInfoPad();
        } else {
            v.setVisibility(View.VISIBLE);
            showInfoPad();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_ica_lay_password_protect;

        overrideOpenTransition(
                R.anim.anim_activity_fade_in,
                R.anim.anim_activity_fade_out
        );
        setContentView(R.layout.slib_activity_image_clip);
        parseIntentExtra();
        // Registered in onCreate, before onResume first opens the gallery, so the picked image
        // reaches onLocImgSaved.
        SImageManager.getInstance().prepareGallery(
                this, false, TEMP_SRC_FILE_NAME, this::onLocImgSaved
        );

        mScfClip = findViewById(R.id.slib_ica_scf_clip);

        // The empty listener makes the pad clickable, so taps on it are consumed there instead of
        // passing to the views underneath.
        findViewById(R.id.slib_ica_lay_info_pad).setOnClickListener((View v)->{});
        findViewById(R.id.slib_ica_sib_back).setOnClickListener((View v)->cancel());
        findViewById(R.id.slib_ica_lay_gallery).setOnClickListener(
                (View v) -> SImageManager.getInstance().goGallery(this)
        );
        // Each tap rotates the clip by 90 degrees.
        findViewById(R.id.slib_ica_sib_rotate).setOnClickListener((View v)->mScfClip.rotate(90));
        findViewById(R.id.slib_ica_lay_sel_ok).setOnClickListener((View v)->selOk());

        // The default result is cancel, so any exit other than a successful selOk reports cancel.
        setResult(RESULT_CODE_CANCEL);

        mFirstEnter = true;
    }

    @Override
    public void onDestroy() {
        // Cancelling fires the listener's cancel branch, which jumps the pad to its end state
        // before the activity is torn down.
        if (mAnim != null && mAnim.isRunning()) {
            mAnim.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(
                R.anim.anim_activity_fade_in,
                R.anim.anim_activity_fade_out
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        if (!isOnResumeFinished) {
            // The first resume opens the gallery; later resumes, such as returning from the
            // gallery, refresh the clip frame and the info pad.
            if (mFirstEnter) {
                mFirstEnter = false;
                SImageManager.getInstance().goGallery(this);
            } else {
                update();
            }
        }
    }

    private static void log(String content) {
        if (DEBUG) {
            Log.d(TAG, content);
        }
    }
}
