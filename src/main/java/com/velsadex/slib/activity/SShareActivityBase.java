/*
 * Base screen for sharing a rendered view as an image. onCreate sets up the frame, wires the back
 * and share buttons, and inflates getLayoutRes() into the main area. onStart calls update(), and
 * its callback sizes the main area, body and background through setupViews; if the frame has no
 * height yet, it waits for a layout pass. onResume fills the info text through updateInfo. share()
 * lets the subclass hide views, captures the body as a bitmap, restores the views, then saves the
 * image and offers a send chooser with the returned URI.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.utils.SScreen;

public abstract class SShareActivityBase extends SActivityBase {
    private static final String TAG = SShareActivityBase.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Height in dp reserved below the main area; setupViews converts it to pixels and subtracts it
     * from the frame height.
     */
    private static final int BOTTOM_HEIGHT_DP = 60;

    /**
     * True while onStart waits for the frame to get a non-zero height; the layout-change listener
     * acts only while it is true and clears it before calling setupViews.
     */
    private boolean mLayoutPending = false;

    public interface UpdateInfoCallback {
        void doUpdate(String info);
    }

    public interface UpdateCallback {
        void updateDone();
    }

    protected abstract void hideBeforeShare();
    protected abstract void showAfterShare();

    /**
     * Preferred main-area height in pixels; zero or less (the default) makes setupViews use the
     * area's current measured height instead.
     */
    public int mainAreaHeight() {
        return 0;
    }

    /**
     * Hook called at the end of setupViews, after the background view has been given the main
     * height.
     */
    public void updateBg(ImageView bg) {
    }

    /**
     * Hook for supplying the info text; the default never invokes the callback, so onResume sets
     * no text.
     */
    protected void updateInfo(UpdateInfoCallback callback) {
    }

    /**
     * Hook for preparation before sizing; setupViews runs only from the updateDone callback, so an
     * override must call it. The default calls it immediately.
     */
    protected void update(UpdateCallback callback) {
        if (callback != null) {
            callback.updateDone();
        }
    }

    /**
     * Gives the main area, body and background one height. Example: if the frame is 1000 px, the
     * main area is 600 px and 60 dp converts to 180 px, then 780 < 1000, so the main height
     * becomes 820 and fills the frame.
     */
    private void setupViews() {
        View body = findViewById(R.id.slib_sha_lay_body);
        View frame = findViewById(R.id.slib_sha_lay_frame);
        LinearLayout mainArea = findViewById(R.id.slib_sha_lay_main);
        ImageView bg = findViewById(R.id.slib_sha_iv_bg);

        int frameHeight = frame.getHeight();
        int bottomHeight = SScreen.dp2Px(BOTTOM_HEIGHT_DP);
        int mainHeight = this.mainAreaHeight();
        if (mainHeight <= 0) {
            mainHeight = mainArea.getHeight();
        }

        ViewGroup.LayoutParams lp = mainArea.getLayoutParams();
        // A main area taller than the frame minus the bottom keeps its height; only a shorter one
        // is stretched.
        int wholeHeight = mainHeight + bottomHeight;
        if (wholeHeight < frameHeight) {
            mainHeight = frameHeight - bottomHeight;
        }
        lp.height = mainHeight;
        mainArea.setLayoutParams(lp);

        lp = body.getLayoutParams();
        lp.height = mainHeight;
        body.setLayoutParams(lp);

        lp = bg.getLayoutParams();
        lp.height = mainHeight;
        bg.setLayoutParams(lp);

        this.updateBg(bg);
    }

    public int getLayoutRes() {
        return R.layout.slib_include_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        this.setContentView(R.layout.slib_activity_share);

        findViewById(R.id.slib_sha_sib_back).setOnClickListener(v -> finish());

        findViewById(R.id.slib_sha_stb_share).setOnClickListener(v -> {
            this.share();
        });

        LinearLayout mainArea = findViewById(R.id.slib_sha_lay_main);
        // Subclass content goes into the main area, whose height setupViews sets later.
        View.inflate(this, getLayoutRes(), mainArea);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null info leaves the TextView unchanged.
        this.updateInfo(info -> {
            if (info != null) {
                TextView tvInfo = findViewById(R.id.slib_sha_tv_info);
                tvInfo.setText(info);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        this.update(() -> {
            View frame = findViewById(R.id.slib_sha_lay_frame);
            // Before the first layout pass the frame height is 0, so sizing is deferred to a
            // layout-change listener.
            if (frame.getHeight() > 0) {
                mLayoutPending = false;
                this.setupViews();
            } else {
                mLayoutPending = true;
                // The listener stays registered; mLayoutPending keeps it idle once sizing has been
                // done.
                frame.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
                    if (mLayoutPending) {
                        if (frame.getHeight() > 0) {
                            mLayoutPending = false;
                            this.setupViews();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on every pause so the slide-out applies when the screen finishes.
        this.overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_right);
    }

    public static void startActivityForResult(SActivityBase owner, Intent intent) {
        if (owner != null && intent != null) {
            // Starts with no result callback; a null owner or intent starts nothing.
            owner.startActivityForResult(intent, null);
        }
    }

    public void share() {
        // The hide and show calls wrap the capture, so whatever the subclass hides is left out of
        // the image and comes back right after.
        this.hideBeforeShare();
        Bitmap bitmap = SShare.saveShareViewAsBitmap(this, findViewById(R.id.slib_sha_lay_body));
        this.showAfterShare();

        // The chooser opens only when saving yields a URI; a null URI ends the share without
        // feedback.
        SImageManager.getInstance().saveShareImage(this, bitmap, uri -> {
            if (uri != null) {
                Intent iShare = new Intent();
                iShare.setAction(Intent.ACTION_SEND);
                iShare.putExtra(Intent.EXTRA_STREAM, uri);
                iShare.setType("image/*");
                startActivity(Intent.createChooser(iShare, getString(R.string.slib_share_image_title)));
            }
        });
    }

    private static void log(String msg) {
    }
}
