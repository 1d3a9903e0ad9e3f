/*
 * Lets the user crop a chosen gallery image and save the crop as a PNG. Media info comes from the
 * activity-scoped view model observed in onStart. Each delivery, and each onResume, runs update,
 * which decodes the image from its content URI and loads it into the clip frame using the
 * activity's clip shape, aspect and r. setupViews leaves the confirm and cancel buttons hidden,
 * update shows them, and a tap on the clip frame toggles them. Confirm writes the cropped bitmap
 * to a private image path and passes that path to the activity only when the save succeeds.
 */
package com.velsadex.slib.activity.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.widget.SClipFrame;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SSidePanelInterface;

import java.io.InputStream;

public class SGalleryClipFragment extends Fragment {

    private SImageButton mSibConfirm;
    private SImageButton mSibCancel;
    private SClipFrame mScfClip;

    private SMediaInfo mMediaInfo;
    private boolean mConfirmButtonHid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.slib_fragment_gallery_clip, container, false);
        setupViews(v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onStart() {
        super.onStart();
        SGalleryActivity.MediaInfoViewModel viewModel = new ViewModelProvider(requireActivity())
                .get(SGalleryActivity.MediaInfoViewModel.class);
        // Observers are removed before adding so that repeated onStart calls on the same view
        // lifecycle do not stack observers, which would run update more than once per change.
        viewModel.getMediaInfoData().removeObservers(getViewLifecycleOwner());
        viewModel.getMediaInfoData().observe(getViewLifecycleOwner(), mediaInfo -> {
            mMediaInfo = mediaInfo;
            update();
        });
    }

    private void update() {
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        // onResume can run before the view model has delivered media info, so update does nothing
        // until both the activity and the media info exist.
        if (activity == null || mMediaInfo == null) {
            return;
        }

        int shape = activity.getClipShape();
        float w = activity.getClipW();
        float h = activity.getClipH();
        float r = activity.getClipR();

        try {
            Uri uri = mMediaInfo.uri;
            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // The frame receives the aspect as height over width, so a 4 by 3 clip passes 0.75.
            mScfClip.setup(bitmap, shape, h / w, r);
        } catch (Exception e) {
            // A failure while opening or decoding is only logged, and the note and buttons below
            // are still updated.
            log("Exception: " + e);
        }

        String note = activity.getClipNote();
        if (note != null) {
            // The note view is looked up in the activity's view hierarchy, not in this fragment's
            // view.
            TextView tvNote = activity.findViewById(R.id.tv_note);
            tvNote.setText(note);
        }

        mConfirmButtonHid = false;
        mSibConfirm .show();
        mSibCancel.show();
    }

    private static final String TAG = "SGalleryClipFragment";
    private static final boolean DEBUG = false;
    private static void log(String msg) {}

    private void setupViews(View v) {
        SGalleryActivity activity;
        // Without an attached activity, no view field is assigned and no listener is set.
        if ((activity = (SGalleryActivity) getActivity()) == null) {
            return;
        }

        mSibConfirm  = v.findViewById(R.id.sib_confirm);
        mSibConfirm.setOnClickListener(view -> {
            if (mMediaInfo == null) {
                return;
            }

            // The file name is the media name plus the activity's clip suffix plus ".png"; the
            // path goes to confirm only when saveImageFile reports success.
            Bitmap bitmap = mScfClip.getBitmap();
            String fileName = mMediaInfo.name;
            log("fileName " + fileName);
            fileName += activity.getClipSuffix() + ".png";
            String filePath = SFileManager.getPrivateImagePath(activity, fileName);
            log("filePath " + filePath);
            boolean res = SFileManager.saveImageFile(filePath, bitmap, 90, true);
            log("saveImageFile res " + res);
            if (!res) {
                return;
            }

            activity.confirm(filePath);
        });

        mSibCancel = v.findViewById(R.id.sib_cancel);
        mSibCancel.setOnClickListener(view -> activity.startFragment(SGalleryReviewFragment.class));

        v.findViewById(R.id.sib_rotate).setOnClickListener(view -> {
            if (mScfClip != null) {
                mScfClip.rotate(90);
            }
        });

        mScfClip = v.findViewById(R.id.scf_img_clip);
        // mConfirmButtonHid decides the direction of the toggle. When hiding, confirm slides
        // toward END and cancel toward START.
        mScfClip.setOnClickListener(view -> {
            if (mConfirmButtonHid) {
                mConfirmButtonHid = false;
                mSibConfirm.show();
                mSibCancel.show();
            } else {
                mConfirmButtonHid = true;
                mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
                mSibCancel.hide(SSidePanelInterface.HideDirection.START);
            }
        });

        // The buttons start hidden so they appear only after update has loaded an image.
        mConfirmButtonHid = true;
        mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
        mSibCancel.hide(SSidePanelInterface.HideDirection.START);
    }
}
