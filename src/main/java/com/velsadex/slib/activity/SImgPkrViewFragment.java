/*
 * Shows one image file full-size in a fragment that is the target of a shared-element transition,
 * matched to the source view through the name built by getTransitionName. onCreate postpones the
 * enter transition, and it is released on the image view's next pre-draw or when Glide fails.
 * rotateImage turns the view a quarter turn, then resets its rotation and reloads the image
 * through Glide, so the new drawable replaces the rotated view.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.ChangeBounds;
import androidx.transition.ChangeImageTransform;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.velsadex.slib.R;
import com.velsadex.slib.platform.SImageManager;

public class SImgPkrViewFragment extends Fragment {
    @SuppressWarnings("all")
    private static final String TAG = "SImgPkrViewFragment";

    @SuppressWarnings("all")
    private static final boolean DEBUG = false;

    @SuppressWarnings("all")
    private static void log(String str) {
    }

    private static final String ARG_IMG_FILE = "ipvf_img_file";

    private String mImgFile;

    /**
     * Joins the string resource and the file name with an underscore, so the same file always
     * yields the same name. For resource value R and file a.jpg the result is R_a.jpg. The source
     * view must use this with the same file for the two views to pair.
     */
    public static String getTransitionName(Context context, String imgFile) {
        String transName = context.getString(R.string.s_transition_img_pkr_view) + "_" + imgFile;
        log("transName: " + transName);
        return transName;
    }

    /**
     * The file name travels in the arguments bundle rather than a field, so it is restored when
     * the system recreates the fragment.
     */
    public static SImgPkrViewFragment newInstance(String imgFile) {
        SImgPkrViewFragment fragment = new SImgPkrViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMG_FILE, imgFile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mImgFile stays null and is passed on as null to the Uri lookup and
        // the transition name.
        if (getArguments() != null) {
            mImgFile = getArguments().getString(ARG_IMG_FILE);
        }

        // One set serves both enter and return, so bounds, view transform and image matrix animate
        // over 350 ms in both directions.
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition(new ChangeBounds());
        transitionSet.addTransition(new ChangeTransform());
        transitionSet.addTransition(new ChangeImageTransform());
        transitionSet.setDuration(350);

        setSharedElementEnterTransition(transitionSet);
        setSharedElementReturnTransition(transitionSet);

        // The enter transition is held until startPostponedEnterTransition is called, either from
        // the pre-draw listener or from Glide's failure callback.
        postponeEnterTransition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.slib_fragment_img_pkr_view, container, false);
        ImageView iv = root.findViewById(R.id.slib_ipvf_iv_img);

        log("onCreateView " + mImgFile);

        ViewCompat.setTransitionName(iv, getTransitionName(iv.getContext(), mImgFile));

        root.findViewById(R.id.slib_ipvf_iv_exit).setOnClickListener(view -> finish());

        return root;
    }

    /**
     * Returns -1 when the body has no size yet, the view has no drawable, or the drawable has no
     * intrinsic size. Otherwise it returns the larger container-to-box ratio of the rotated
     * bounding box. Example: a 400x200 image at 90 degrees maps to a 200x400 box; in a 1080x1920
     * body this gives max(5.4, 4.8) = 5.4.
     */
    private float calcTargetScale(View body, ImageView imageView, float rotation) {
        if (body.getWidth() == 0 || body.getHeight() == 0) {
            return -1f;
        }

        Drawable drawable = imageView.getDrawable();
        if (drawable == null ||
                drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return -1f;
        }

        float containerW = body.getWidth();
        float containerH = body.getHeight();

        float imageW = drawable.getIntrinsicWidth();
        float imageH = drawable.getIntrinsicHeight();

        // 模拟图片经过 rotation 旋转之后的真实包围盒尺寸
        RectF bounds = new RectF(0, 0, imageW, imageH);
        Matrix matrix = new Matrix();
        // 以图片中心为基准点旋转
        matrix.setRotate(rotation, imageW / 2f, imageH / 2f);
        matrix.mapRect(bounds);

        float rotatedW = bounds.width();
        float rotatedH = bounds.height();

        if (rotatedW <= 0 || rotatedH <= 0) return -1f;

        // 取长宽缩放比例中的较大值，使旋转后的图片铺满容器
        return Math.max(containerW / rotatedW, containerH / rotatedH);
    }

    private void loadFullImageWithGlide(ImageView iv) {
        Uri uri = SImageManager.getInstance().getUri(mImgFile);
        // uri is looked up before the null check on iv; an unknown file gives no Uri, and the
        // load is skipped.
        if (iv == null || uri == null) {
            return;
        }

        RequestOptions requestOptions = new RequestOptions();
        // The signature becomes part of Glide's cache key for this Uri, so a changed key from
        // SImageManager forces a fresh decode instead of a cached bitmap.
        String imageSignature = SImageManager.getInstance().getSignatureKey(uri);
        ObjectKey signatureKey = new ObjectKey(imageSignature);
        requestOptions = requestOptions.signature(signatureKey);

        Glide.with(this)
                .load(uri)
                .apply(requestOptions)
                .dontAnimate()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                        startPostponedEnterTransition();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                        scheduleStartPostponedTransition(iv);
                        return false;
                    }
                })
                .into(iv);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView iv = view.findViewById(R.id.slib_ipvf_iv_img);

        loadFullImageWithGlide(iv);

        // Scheduled right after the load starts, so the transition can begin on the first frame
        // even before Glide delivers; whichever trigger fires first releases it.
        scheduleStartPostponedTransition(iv);

        iv.setOnClickListener(v -> finish());
    }

    private void scheduleStartPostponedTransition(final View sharedElement) {
        // The listener removes itself before starting the transition so it fires only once per
        // scheduling. Returning true lets that frame draw.
        sharedElement.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();
                        return true;
                    }
                });
    }

    /**
     * Rotates 90 degrees past the current rotation over 300 ms. It does nothing before the view
     * exists, or when calcTargetScale reports -1 because the body is not laid out or there is no
     * drawable.
     */
    public void rotateImage() {
        View root = getView();
        if (root == null) return;

        View body = root.findViewById(R.id.slib_ipvf_lay_body);
        ImageView iv = root.findViewById(R.id.slib_ipvf_iv_img);

        float currentRotation = iv.getRotation();
        float targetRotation = currentRotation + 90f;

        float targetScale = calcTargetScale(body, iv, targetRotation);

        if (targetScale <= 0f) return;

        ViewCompat.animate(iv)
                .rotation(targetRotation)
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    // The rotation is reset to 0 before reloading, so the reloaded drawable is
                    // shown unrotated on the view.
                    iv.setRotation(0f);

                    loadFullImageWithGlide(iv);
                })
                .start();
    }

    @SuppressWarnings("all")
    private void finish() {
        // Closes by popping the parent fragment manager's back stack, not by finishing the
        // activity.
        getParentFragmentManager().popBackStack();
    }
}
