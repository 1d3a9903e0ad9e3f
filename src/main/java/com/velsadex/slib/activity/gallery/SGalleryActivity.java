/*
 * Hosts a media picker: it reads selection limits, grid size and preselected items from the
 * launching intent, shows SGalleryListFragment once storage permission is granted, and overlays
 * SGalleryReviewFragment for a single item. The list fragment hands over its SMediaLibView and
 * pushes the tapped item through the shared MediaInfoViewModel, which this activity observes into
 * mCurMediaInfo. Fragment changes all go through startFragment, which defers them onto the
 * handler. confirm() turns either the current item or the media view's selection into a list of
 * URI strings returned as the result.
 */
package com.velsadex.slib.activity.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.android.SSysMenu;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.util.ArrayList;
import java.util.List;

public class SGalleryActivity extends SActivityBase {
    private static final String TAG = "SGalleryActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_SELECTION_MAX = "EXTRA_SELECTION_MAX";
    public static final int SELECTION_SINGLE = 1;
    private static final String EXTRA_CUR_SELECTED_ARRAY = "EXTRA_CUR_SELECTED_ARRAY";
    private static final String EXTRA_GRID_NUM = "EXTRA_GRID_NUM";
    public static final String EXTRA_RESULT_PATH_LIST = "EXTRA_RESULT_PATH_LIST";
    public static final int GRID_MIN    = 1;
    public static final int GRID_DEFAULT= 4;
    public static final int GRID_MAX    = 6;

    private boolean mListFragmentStarted = false;
    /**
     * Only the overlay fragment from runnableReview is tracked here; the list fragment is never
     * stored, so a null value means no overlay is showing.
     */
    private Fragment mCurFragment;
    private SMediaLibView mMediaLibView;
    private SMediaInfo mCurMediaInfo;

    private int mSelMax = SELECTION_SINGLE;
    private String[] mSelectedArr = new String[0];
    private int mGridNum = GRID_DEFAULT;
    private int mCurPos = -1;

    /**
     * Sets mListFragmentStarted inside the deferred task rather than in onResume, so the flag
     * reflects a list transaction that has actually been committed.
     */
    private final Runnable runnableList = () -> {
        mListFragmentStarted = true;
        SGalleryListFragment fragment = new SGalleryListFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss is used because the task runs after a delay and may fire after
        // the activity has saved its state, when a plain commit would throw.
        transaction.replace(R.id.slib_aga_list_container, fragment).commitAllowingStateLoss();
    };

    private final Runnable runnableReview = () -> {
        mCurFragment = new SGalleryReviewFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_zoom_exit);
        transaction.replace(R.id.slib_aga_frame_container, mCurFragment).commitAllowingStateLoss();
    };

    /**
     * Reached for any class other than the two fragment classes, including null; it removes the
     * overlay and clears mCurFragment, so Back then falls through to the default handling.
     */
    private final Runnable runnableEmpty = new Runnable() {
        @Override
        public void run() {
            if (mCurFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_zoom_exit);
                transaction.remove(mCurFragment).commitAllowingStateLoss();
                mCurFragment = null;
            }
        }
    };

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * Scoped to the activity, so the list fragment and this activity get the same instance and
     * share the last tapped item.
     */
    public static class MediaInfoViewModel extends ViewModel {
        private final MutableLiveData<SMediaInfo> mInfoItem = new MutableLiveData<>();

        public LiveData<SMediaInfo> getMediaInfoData() {
            return mInfoItem;
        }

        public void setMediaInfo(SMediaInfo info) {
            mInfoItem.setValue(info);
        }
    }

    public void setMediaLibView(SMediaLibView libView) {
        mMediaLibView = libView;
    }

    /**
     * Runs on each resume that passes the permission check. Missing extras keep the defaults: one
     * selection, four columns, and an empty array parsed from "[]". A JSON string such as
     * ["x","y"] becomes a two-element array.
     */
    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mSelMax = bundle.getInt(EXTRA_SELECTION_MAX, SELECTION_SINGLE);
            String dataStr = bundle.getString(EXTRA_CUR_SELECTED_ARRAY, "[]");
            Gson gson = new Gson();
            mSelectedArr = gson.fromJson(dataStr, String[].class);
            mGridNum = bundle.getInt(EXTRA_GRID_NUM, GRID_DEFAULT);
        }
    }

    /**
     * Only an SActivityBase or SDialogBase parent is accepted; any other object returns without
     * launching. Out-of-range values are left off the intent so the defaults apply: selMax 0 gives
     * single selection, and gridNum 8 falls outside 1..6, so 4 columns are used.
     */
    public static void startActivityForResult(Object parent, int selMax, int gridNum, String selectedArrStr, SResultCallback callback) {
        Context parentContext = null;
        boolean isActivity = false;
        boolean isDialog = false;

        if (parent instanceof SActivityBase) {
            isActivity = true;
            parentContext = (SActivityBase) parent;
        } else if (parent instanceof SDialogBase) {
            isDialog = true;
            parentContext = ((SDialogBase) parent).getContext();
        }
        if (!isActivity && !isDialog) {
            return;
        }

        Intent intent = new Intent(parentContext, SGalleryActivity.class);
        if (selMax > 0) {
            intent.putExtra(EXTRA_SELECTION_MAX, selMax);
        }
        if (gridNum >= GRID_MIN && gridNum <= GRID_MAX) {
            intent.putExtra(EXTRA_GRID_NUM, gridNum);
        }
        if (selectedArrStr != null) {
            intent.putExtra(EXTRA_CUR_SELECTED_ARRAY, selectedArrStr);
        }

        if (isActivity) {
            ((SActivityBase)parentContext).startActivityForResult(intent, callback);
        } else {
            ((SDialogBase)parent).startActivityForResult(intent, callback);
        }
    }

    public void setCurMediaInfo(SMediaInfo item) {
        mCurMediaInfo = item;
    }

    public void setCurPos(int pos) {
        mCurPos = pos;
    }

    /**
     * In single mode, selecting the shown item ends the picker at once. In multi mode, the
     * position recorded by setCurPos is passed to the media view, and nothing happens while it is
     * still -1 or the view has not been set.
     */
    public void selectCurItem() {
        if (mSelMax == SELECTION_SINGLE) {
            confirm();
        } else if (mCurPos >= 0 && mMediaLibView != null) {
            log("mCurPos "+mCurPos);
            mMediaLibView.selectItem(mCurPos);
        }
    }

    /**
     * With no item, or only items whose uri is null, an empty list is still returned with
     * RESULT_CODE_OK.
     */
    public void confirm() {
        Intent intent = new Intent();
        ArrayList<String> list = new ArrayList<>();
        if (mSelMax == SELECTION_SINGLE) {
            if (mCurMediaInfo != null) {
                if (mCurMediaInfo.uri != null) {
                    list.add(mCurMediaInfo.uri.toString());
                }
            }
        } else if (mMediaLibView != null) {
            List<SMediaInfo> selList = mMediaLibView.getSelectedItems();
            for (SMediaInfo info : selList) {
                if (info != null) {
                    if (info.uri != null) {
                        list.add(info.uri.toString());
                    }
                }
            }
        }
        intent.putStringArrayListExtra(EXTRA_RESULT_PATH_LIST, list);
        setResult(RESULT_CODE_OK, intent);
        finish();
    }

    public void finishCurFragment() {
        if (mCurFragment != null) {
            startFragment(null);
        }
    }

    /**
     * The runnable is posted, and that post then schedules it again after a delay of 20. The
     * fragment change therefore runs after the current message and the ones already queued, not
     * inside the caller's click or lifecycle callback.
     */
    public void startFragment(Class<?> pendingFragmentClass) {
        Runnable r;
        if (pendingFragmentClass == SGalleryReviewFragment.class)
            r = runnableReview;
        else if (pendingFragmentClass == SGalleryListFragment.class)
            r = runnableList;
        else
            r = runnableEmpty;
        SHandler handler = new SHandler();
        handler.post(() -> handler.postDelayed(r, 20));
    }

    public int getSelMax() {
        return mSelMax;
    }

    public int getGridNum() {
        return mGridNum;
    }

    public String[] getSelectedArr() {
        return mSelectedArr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_aga_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);

        setContentView(R.layout.slib_activity_gallery);

        MediaInfoViewModel viewModel = new ViewModelProvider(SGalleryActivity.this).get(MediaInfoViewModel.class);
        // Keeps mCurMediaInfo in step with what the list fragment publishes, so confirm() in
        // single mode returns the item that was last tapped.
        viewModel.getMediaInfoData().observe(SGalleryActivity.this, item -> mCurMediaInfo = item);

        Glide.get(SGalleryActivity.this).setMemoryCategory(MemoryCategory.NORMAL);

        // Sets the default result up front, so leaving through Back or finish() without confirm()
        // reports a cancel.
        setResult(RESULT_CODE_CANCEL);
        TextView tv = findViewById(R.id.slib_aga_tv_permission_note);
        String channelName = SAppInfo.getChannel(SGalleryActivity.this);
        // The permission note is shown for every channel except one whose name equals "Play".
        if (!channelName.equals("Play")) {
            tv.setText("权限申请说明：\n需要开启存储权限（安卓13及以上称为照片与视频权限）才能显示系统相册的图片来选择所需要的图片。");
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        // Returns early once the base class marks resume handling as done, so the setup below and
        // the list start do not run again.
        if (isOnResumeFinished) {
            return;
        }

        View layNotifyNeedPermission = findViewById(R.id.slib_aga_lay_need_permission);
        findViewById(R.id.slib_aga_stb_ans_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_aga_tv_need_permission).setOnClickListener(v -> SSysMenu.open(SGalleryActivity.this));
        findViewById(R.id.slib_aga_stb_ans_yes).setOnClickListener(v -> SSysMenu.open(SGalleryActivity.this));

        SAppInfo.updateStoragePermission(SGalleryActivity.this);
        // Without permission only the notice layout is shown. The list is not started, and the
        // check runs again on the next resume, for example after the user returns from the
        // settings opened by the buttons above.
        if (!SAppInfo.hasStoragePermission()) {
            layNotifyNeedPermission.setVisibility(View.VISIBLE);
            return;
        } else {
            layNotifyNeedPermission.setVisibility(View.INVISIBLE);
        }

        parseIntentExtra();
        // Guards against adding the list fragment a second time on later resumes once the deferred
        // list task has run.
        if (!mListFragmentStarted) {
            startFragment(SGalleryListFragment.class);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean done = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes the review overlay and consumes the key; only with no overlay
                // does the base class handle it.
                if (mCurFragment != null) {
                    startFragment(null);
                    done = true;
                }
                break;
        }

        if (done) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
