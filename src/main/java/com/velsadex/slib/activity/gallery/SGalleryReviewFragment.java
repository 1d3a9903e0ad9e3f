/*
 * Shows one media item from the activity-scoped view model as an image preview with confirm and
 * cancel buttons. onStart gets the shared MediaInfoViewModel and observes it. Each emitted
 * SMediaInfo is stored, and update() reloads the image with Glide and shows the buttons; onResume
 * also calls update(). Confirm asks the hosting SGalleryActivity to select its current item and
 * close this fragment. Cancel clears the shared media info, sets the activity's position to -1 and
 * closes the fragment. Tapping the image slides both buttons off toward opposite edges, or brings
 * them back.
 */
package com.velsadex.slib.activity.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SSidePanelInterface;

public class SGalleryReviewFragment extends Fragment {
    private static final String TAG = "SGalleryReviewFragment";
    private static final boolean DEBUG = false;

    private SGalleryActivity.MediaInfoViewModel mViewModel;
    private SMediaInfo mMediaInfo;


    private ImageView mIvPhoto;
    private SImageButton mSibConfirm, mSibCancel;
    private boolean mConfirmButtonHid;

    /**
     * Returns before finding any view if the fragment has no activity, which leaves the view
     * fields null for the later update() and click handlers.
     */
    private void setupViews(View v) {
        final SGalleryActivity activity = (SGalleryActivity) getActivity();

        if (activity == null) {
            return;
        }

        mSibConfirm = v.findViewById(R.id.sib_confirm);
        mSibConfirm.setOnClickListener(view -> {
            activity.selectCurItem();
            activity.finishCurFragment();
        });

        mSibCancel = v.findViewById(R.id.sib_cancel);
        mSibCancel.setOnClickListener(view -> {
            // Clearing the shared value and setting the position to -1 leaves the activity with no
            // current item before the fragment closes.
            mViewModel.setMediaInfo(null);
            activity.setCurPos(-1);
            activity.finishCurFragment();
        });

        mIvPhoto = v.findViewById(R.id.iv_img_preview);
        mIvPhoto.setOnClickListener(view -> {
            // mConfirmButtonHid records the current state, so each tap flips it: confirm slides
            // toward the end edge and cancel toward the start edge.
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

        // The buttons start hidden; update() shows them on every refresh.
        mConfirmButtonHid = true;
        mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
        mSibCancel.hide(SSidePanelInterface.HideDirection.START);
    }

    private void update() {
        final SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Without received media info, Glide is given a null uri.
        Uri uri = null;
        if (mMediaInfo != null) {
            uri = mMediaInfo.uri;
        }
        log("uri: " + uri);

        Glide.with(activity)
                .load(uri)
                .centerCrop()
                .placeholder(R.drawable.xml_gal_preview_bg)
                .into(mIvPhoto);

        // Resetting the flag to shown keeps the toggle in step with the buttons, so the next tap
        // on the image hides them.
        mConfirmButtonHid = false;
        mSibConfirm.show();
        mSibCancel.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slib_fragment_gallery_review, container, false);
        setupViews(view);
        return view;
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
        // The view model is scoped to the activity, so it holds the same data the gallery activity
        // sets. Removing observers for this owner before observing again keeps repeated onStart
        // calls from stacking several observers that would each run update().
        mViewModel = new ViewModelProvider(requireActivity()).get(SGalleryActivity.MediaInfoViewModel.class);
        mViewModel.getMediaInfoData().removeObservers(getViewLifecycleOwner());
        mViewModel.getMediaInfoData().observe(getViewLifecycleOwner(), mediaInfo -> {
            mMediaInfo = mediaInfo;
            update();
        });
    }

    /**
     * Writes only when DEBUG is true, and logs a null message as the text "null".
     */
    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s == null ? "null" : s);
        }
    }
}
