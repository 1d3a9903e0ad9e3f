/*
 * Gallery browsing screen: a photo grid (SMediaLibView) with a folder list that slides down from
 * above the grid when the title is tapped. On each resume the media library is loaded again, and
 * the folder rows are rebuilt with an all-pictures entry first. Picking a folder changes the
 * grid's contents. Tapping a photo publishes it through the activity's MediaInfoViewModel and asks
 * SGalleryActivity to open the review overlay. The activity supplies grid size, selection limit
 * and preselected items, and gets the grid view back for selection and confirm.
 */
package com.velsadex.slib.activity.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.widget.STextView;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.util.ArrayList;
import java.util.List;

public class SGalleryListFragment extends Fragment {
    private static final String TAG = "SGalleryListFragment";
    private static final boolean DEBUG = false;

    /**
     * Lets the layout listener hide the folder list only on the first layout with a real width,
     * once its height is known.
     */
    private boolean mLayoutPending = true;
    private boolean mFolderShown = false;
    private SListView mFolderList;
    private List<SListViewItem> mFolderItemList;
    /**
     * Position in mFolderItemList of the selected row, which matches that row's index field.
     */
    private int mCurFolderIndex = 0;
    private SMediaLibView mMediaLibView;
    private STextView mStvTitle;
    private SGalleryActivity.MediaInfoViewModel mViewModel;
    private AnimatorSet mAnimatorSet;

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * The callback replaces the placeholder list. Folders with no media are skipped, and index
     * only advances for added rows, so positions stay equal to indexes. For example, folders A(3),
     * B(0) and C(2) give All(5, cover from A), A at index 1, and C at index 2. Selection always
     * resets to the all-pictures row.
     */
    private void load(SGalleryActivity activity) {
        mMediaLibView.initLoader(activity, "", 1, library -> {
            log("onLoadFinished");
            if (library.mediaFolderList != null) {
                log("onLoadFinished mediaFolderList " + library.mediaFolderList.size());

                mFolderItemList = new ArrayList<>();
                mFolderItemList.add(new SGalleryFolderItem(0, "", getString(R.string.slib_aga_all_pic), 0, null));
                int index = 1;
                Uri coverUri = null;
                int totalPicNum = 0;
                for (SMediaFolderInfo folderInfo : library.mediaFolderList) {
                    if (!folderInfo.mediaList.isEmpty()) {
                        if (coverUri == null) {
                            coverUri = folderInfo.mediaList.get(0).uri;
                        }
                        totalPicNum += folderInfo.mediaList.size();
                        mFolderItemList.add(new SGalleryFolderItem(index++, folderInfo.path, folderInfo.getName(), folderInfo.mediaList.size(), folderInfo.mediaList.get(0).uri));
                    }
                }
                mCurFolderIndex = 0;
                SGalleryFolderItem folderItem = (SGalleryFolderItem) mFolderItemList.get(mCurFolderIndex);
                folderItem.selected = true;
                folderItem.num = totalPicNum;
                folderItem.uri = coverUri;
                mStvTitle.setText(folderItem.name);
                setupEventHandler();
                mFolderList.setItemList(mFolderItemList);
            }
        });
        // Loading with null fills the grid; this runs on every resume, so any folder chosen
        // earlier is dropped.
        mMediaLibView.refreshTo(null);
    }

    private void setupEventHandler() {
        for (SListViewItem listViewItem : mFolderItemList) {
            SGalleryFolderItem item = (SGalleryFolderItem)listViewItem;
            // Selecting a new row clears and redraws the old one before marking and redrawing the
            // new one, then reloads the grid for that folder. A tap on the row already selected
            // only closes the panel.
            item.setEventHandler(((SGalleryFolderItem clickedItem) -> {
                if (!clickedItem.selected) {
                    SGalleryFolderItem folderItem = (SGalleryFolderItem) mFolderItemList.get(mCurFolderIndex);
                    folderItem.selected = false;
                    mFolderList.notifyDataChanged(mCurFolderIndex);
                    clickedItem.selected = true;
                    mCurFolderIndex = clickedItem.index;
                    mFolderList.notifyDataChanged(mCurFolderIndex);
                    mStvTitle.setText(clickedItem.name);
                    mMediaLibView.refreshTo(clickedItem.path);
                }
                if (mFolderShown) {
                    setFolderShown(false);
                }
            }));
        }
    }

    /**
     * Hidden means translated up by the list's own height. For example, with a height of 400 the
     * panel animates from -400 to 0 to show and from 0 to -400 to hide. Hiding skips the animation
     * when the panel is already fully up, and grid scrolling is disabled while the panel is open.
     */
    private void setFolderShown(boolean showed) {
        mFolderShown = showed;
        if (mFolderShown) {
            mMediaLibView.setScrollEnabled(false);
            mStvTitle.setDrawables(0, R.drawable.img_pullup);
            folderAnim(0 - mFolderList.getHeight(), 0);
        } else {
            mMediaLibView.setScrollEnabled(true);
            mStvTitle.setDrawables(0, R.drawable.img_pulldown);
            if (mFolderList.getTranslationY() > 0 - mFolderList.getHeight()) {
                folderAnim(0, 0 - mFolderList.getHeight());
            }
        }
    }

    private void setupViews(View view) {
        SGalleryActivity activity = (SGalleryActivity)getActivity();
        if (activity == null) {
            return;
        }

        mLayoutPending = true;

        RelativeLayout layRoot = view.findViewById(R.id.slib_fragment_gallery_list);
        // Before the first real layout, getHeight() is 0, so the translation set in
        // setFolderShown(false) would not move the list offscreen; this sets it again once the
        // size is known.
        layRoot.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && v.getWidth() > 0) {
                mLayoutPending = false;

                mFolderShown = false;
                mFolderList.setTranslationY(0 - mFolderList.getHeight());
            }
        });

        RelativeLayout relTitle = view.findViewById(R.id.lay_title);
        relTitle.setOnClickListener(v -> setFolderShown(false));
        // Keeps the title bar drawn above the folder list as it slides in underneath.
        relTitle.bringToFront();

        View sibBack = view.findViewById(R.id.sib_back);
        sibBack.setOnClickListener(v -> activity.finish());
        View sibDone = view.findViewById(R.id.sib_done);
        sibDone.setOnClickListener(v -> activity.confirm());
        // The done button only appears when more than one item may be chosen; in single mode,
        // tapping a photo and selecting it in the review confirms directly.
        if (activity.getSelMax() > SGalleryActivity.SELECTION_SINGLE) {
            sibDone.setVisibility(View.VISIBLE);
        } else {
            sibDone.setVisibility(View.GONE);
        }

        mStvTitle = view.findViewById(R.id.stv_title);
        mStvTitle.setOnClickListener(v -> setFolderShown(!mFolderShown));

        mFolderList = view.findViewById(R.id.slv_folder);

        setupPhotoList(view, activity);
        setupFolderList();

        setFolderShown(false);
    }

    private void setupPhotoList(View view, SGalleryActivity activity) {
        mMediaLibView = view.findViewById(R.id.smv_photo);
        // Hands the grid to the activity before setup, so its selectCurItem and confirm act on
        // this grid.
        activity.setMediaLibView(mMediaLibView);
        int gridNum = activity.getGridNum();
        String[] selectedArr = activity.getSelectedArr();
        int selMax = activity.getSelMax();
        mMediaLibView.setup(gridNum, selMax, true);
        ArrayList<Uri> selectUriList = new ArrayList<>();
        if (selectedArr != null) {
            // Each preselected string from the intent is parsed into a Uri so the grid can mark
            // those items as selected.
            for (String path : selectedArr) {
                Uri uri = Uri.parse(path);
                if (uri != null) {
                    selectUriList.add(uri);
                }
            }
        }
        mMediaLibView.setSelectedItems(selectUriList);
        mMediaLibView.setOnTouchListener((v, event) -> {
            // Returns false so the grid still receives the touch; a finger lift anywhere on it
            // just closes the folder panel.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setFolderShown(false);
            }
            return false;
        });
        mMediaLibView.setOnBlankClickListener(v -> setFolderShown(false));
        mMediaLibView.setOnClickListener((item, position) -> {
            // While the panel is open, a tap only closes it. Otherwise the item goes to the shared
            // view model, which the activity observes, and its position is recorded for
            // selectCurItem.
            if (mFolderShown) {
                setFolderShown(false);
            } else {
                if (item != null) {
                    mViewModel.setMediaInfo(item);
                    activity.setCurPos(position);
                    activity.startFragment(SGalleryReviewFragment.class);
                }
            }
        });
    }

    /**
     * Cancels any running slide before starting the new one, so rapid title taps don't leave two
     * animators fighting over translationY. The overshoot makes the panel bounce slightly past its
     * target.
     */
    private void folderAnim(float fromY, float toY) {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        mAnimatorSet = new AnimatorSet();
        ArrayList<Animator> animList = new ArrayList<>();
        ObjectAnimator transAnim = new ObjectAnimator();
        transAnim.setTarget(mFolderList);
        transAnim.setPropertyName("translationY");
        transAnim.setFloatValues(fromY, toY);
        animList.add(transAnim);
        mAnimatorSet.setInterpolator(new OvershootInterpolator(1.8f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    /**
     * Shows a single selected all-pictures row with no cover or count until load() delivers the
     * folders.
     */
    private void setupFolderList() {
        mFolderItemList = new ArrayList<>();
        mFolderItemList.add(new SGalleryFolderItem(0, "", getString(R.string.slib_aga_all_pic), 0, null));
        SGalleryFolderItem folderItem = (SGalleryFolderItem) mFolderItemList.get(mCurFolderIndex);
        folderItem.selected = true;
        setupEventHandler();
        mFolderList.init(mFolderItemList, SGalleryFolderItem.getLayoutResMap());
        mFolderList.setOnBlankClickListener((v) -> {
            if (mFolderShown) {
                setFolderShown(false);
            }
        });
    }

    private void update(SGalleryActivity activity) {
        log("update");
        load(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("onCreateView");
        View view = inflater.inflate(R.layout.slib_fragment_gallery_list, container, false);
        setupViews(view);
        return view;
    }

    public void onPause() {
        super.onPause();
        log("onPause");
        // Stops a slide that is still running; a later resume rebuilds the list through load().
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    public void onResume() {
        super.onResume();
        log("onResume");
        SGalleryActivity activity = (SGalleryActivity)getActivity();
        if (activity != null) {
            update(activity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched from the activity's store, so it is the same instance SGalleryActivity observes.
        // It is assigned here in onStart, before any photo tap can reach the click listener that
        // uses it.
        mViewModel = new ViewModelProvider(requireActivity()).get(SGalleryActivity.MediaInfoViewModel.class);
    }
}
