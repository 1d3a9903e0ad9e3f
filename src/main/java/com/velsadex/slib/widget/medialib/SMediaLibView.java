/*
 * Shows a media library as a scrollable grid backed by a LoaderManager loader. initLoader or
 * restartLoader starts an SMediaLibraryLoader, and onLoadFinished stores the result and rebuilds
 * the adapter. initRecycleView makes a new adapter from the current folder's items, sizes the
 * cells, attaches a fresh preloader and installs the adapter. It only runs usefully once both a
 * library is loaded and the view has a width, whichever comes second. Listeners and a pending
 * selection are kept on the view so each rebuilt adapter gets them. Scrolling can be turned off,
 * and taps on the view are reported to a blank-click listener.
 */
package com.velsadex.slib.widget.medialib;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.media.SMediaLibrary;
import com.velsadex.slib.media.SMediaLibraryLoader;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SMediaLibView extends RecyclerView implements LoaderManager.LoaderCallbacks<SMediaLibrary> {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMediaLibView";

    /**
     * Multiplied by the grid count for the preload distance: 3 columns preload 18 items.
     */
    private static final int PRELOAD_MAX_PER_GRID = 6;
    public static final float DEFAULT_GRID_MARGIN = 2.0f;

    private static final int GRID_NUM_MIN = 1;
    private static final int GRID_NUM_MAX = 6;

    private static final int SELECTION_MAX_VAL_MIN = 0;
    private static final int SELECTION_MAX_VAL_MAX = 16;

    public interface OnLoadFinished {
        void onLoadFinished(SMediaLibrary mediaLibrary);
    }

    public interface OnClickListener {
        void onClick(SMediaInfo mediaInfo, int position);
    }

    public interface OnLongClickListener {
        boolean onLongClick(SMediaInfo item, boolean isSelected);
    }

    private boolean mVertical = false;
    private int mSelMax = 0;
    private int mGridNum = 0;
    private float mGridWidth = 0;
    private float mGridHeight = 0;
    private float mGridMargin = 0;

    private boolean mLayoutPending = true;
    private boolean mScrollEnabled = true;

    private String mCurFolderPath;
    private SActivityBase mOwner;
    private SMediaLibrary mMediaLibrary;
    private SMediaLibViewAdapter mAdapter;
    private SMediaLibPreloader mPreloader;

    private List<Uri> mSelList;

    private OnClickListener mOnClickListener;
    private OnLongClickListener mOnLongClickListener;
    private OnTouchListener mOnTouchListener;

    private OnLoadFinished mOnLoadFinished;
    private View.OnClickListener mOnBlankClickListener;

    /**
     * Each single tap is reported to the blank-click listener.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnBlankClickListener != null) {
                mOnBlankClickListener.onClick(SMediaLibView.this);
            }
            return true;
        }
    });

    public SMediaLibView(Context context) {
        this(context, null);
    }

    public SMediaLibView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMediaLibView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.SMediaLibView, defStyleAttr, 0);

        // Values from XML are clamped to 1..6, so a gridMax of 10 becomes 6 and 0 becomes 1.
        mGridNum = typedArray.getInt(R.styleable.SMediaLibView_gridMax, GRID_NUM_MIN);
        if (mGridNum < GRID_NUM_MIN) mGridNum = GRID_NUM_MIN;
        if (mGridNum > GRID_NUM_MAX) mGridNum = GRID_NUM_MAX;
        // A value of 0 or less makes initRecycleView derive the cell size from the view's measured
        // size.
        mGridWidth = typedArray.getFloat(R.styleable.SMediaLibView_gridWidth, 0);
        mGridHeight = typedArray.getFloat(R.styleable.SMediaLibView_gridHeight, 0);
        // Defaults to a 2dp margin converted to pixels.
        mGridMargin = typedArray.getDimension(R.styleable.SMediaLibView_gridMargin, SScreen.dp2Px(DEFAULT_GRID_MARGIN));
        mSelMax = typedArray.getInt(R.styleable.SMediaLibView_selectionMax, SELECTION_MAX_VAL_MIN);
        // Clamped to 0..16, with 0 as the default.
        if (mSelMax <= SELECTION_MAX_VAL_MIN) mSelMax = SELECTION_MAX_VAL_MIN;
        if (mSelMax >= SELECTION_MAX_VAL_MAX) mSelMax = SELECTION_MAX_VAL_MAX;
        typedArray.recycle();

        final TypedArray typedArray1 = context.obtainStyledAttributes(
                attrs, R.styleable.Orientation, defStyleAttr, 0);
        mVertical = typedArray1.getBoolean(R.styleable.Orientation_vertical, false);
        typedArray1.recycle();
    }

    private void init() {
        log("init");
        // Span count is the grid number, and the vertical flag picks the scroll direction.
        GridLayoutManager glm = new GridLayoutManager(getContext(), mGridNum);
        glm.setOrientation(mVertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
        setLayoutManager(glm);
        setHasFixedSize(true);
        mCurFolderPath = "";
        mLayoutPending = true;
        // During construction the width is usually still 0, so this does nothing and the layout
        // listener retries once the view is measured.
        tryInitLayout();
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // mLayoutPending stops the listener from rebuilding again after the first successful
            // attempt.
            if (mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                tryInitLayout();
            }
        });
    }

    private void initRecycleView() {
        // Returns until a library has loaded, so onLoadFinished performs the build when loading
        // finishes after layout.
        if (mMediaLibrary == null) return;
        List<SMediaInfo> mediaInfoList =
                mMediaLibrary.getMediaInfoList(mCurFolderPath);
        // When the folder lookup yields null, the library's full list is shown instead.
        if (mediaInfoList == null) {
            mediaInfoList = mMediaLibrary.mediaInfoList;
        }
        // Selects setAdapter on the first build and swapAdapter on every later one.
        boolean firstInit = mAdapter == null;
        mAdapter = new SMediaLibViewAdapter(mOwner, mediaInfoList, (int) mGridMargin, mSelMax);
        // mSelList is not cleared here, so a pending selection is reapplied on each rebuild until
        // setSelectedItems runs with an adapter present.
        if (mSelList != null) {
            mAdapter.setSelectedItems(mSelList);
        }
        mAdapter.setOnClickListener(mOnClickListener);
        mAdapter.setOnLongClickListener(mOnLongClickListener);
        mAdapter.setOnTouchListener(mOnTouchListener);
        // Cell size across the scroll direction: vertical with a width of 1080 and 3 columns gives
        // 360, and horizontal with a height of 600 and 2 rows gives 300.
        float size;
        if (mVertical) {
            size = mGridHeight;
            if (size <= 0) {
                size = getWidth();
                // setup() stores gridNum without clamping, so zero can reach here, and then the
                // full width is used.
                if (mGridNum > 0) {
                    size /= mGridNum;
                }
            }
        } else {
            size = mGridWidth;
            if (size <= 0) {
                size = getHeight();
                if (mGridNum > 0) {
                    size /= mGridNum;
                }
            }
        }
        mAdapter.setupViewSize(mVertical, size);

        // The old preloader is detached first so only the one built for the new adapter receives
        // scroll events.
        removeOnScrollListener(mPreloader);
        mPreloader = new SMediaLibPreloader(getContext(), mAdapter, mGridNum * PRELOAD_MAX_PER_GRID);
        addOnScrollListener(mPreloader);
        if (firstInit) {
            setAdapter(mAdapter);
        } else {
            // Passing true removes and recycles existing views, so holders from the old adapter
            // are not reused.
            swapAdapter(mAdapter, true);
        }
    }

    private void tryInitLayout() {
        // Clears the pending flag even before a library exists, and onLoadFinished then builds
        // with the known width.
        if (getWidth() > 0) {
            mLayoutPending = false;
            initRecycleView();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        log("dispatchTouchEvent " + event.getAction());
        // A disabled view swallows every touch without dispatching it to its children.
        if (!isEnabled()) {
            return true;
        }
        if (mScrollEnabled) {
            return super.dispatchTouchEvent(event);
        }

        // With scrolling off, events go straight to onTouchEvent, skipping children and
        // interception, so item views receive no touches.
        boolean ret = onTouchEvent(event);
        log("d result " + ret);
        return ret;
    }

    public List<SMediaInfo> getSelectedItems() {
        if (mAdapter != null) {
            return mAdapter.getSelectedItems();
        }
        // Returns a new empty list before any adapter exists.
        return new ArrayList<>();
    }

    @NonNull
    @Override
    public Loader<SMediaLibrary> onCreateLoader(int id, @Nullable Bundle args) {
        // loadType is read from args only for the library loader id, and 0 is used otherwise.
        int loadType = 0;
        if (id == R.id.slib_media_lib_loader_id) {
            loadType = args.getInt("loadType", 0);
        }
        return new SMediaLibraryLoader(getContext(), loadType);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SMediaLibrary> loader, SMediaLibrary mediaLibrary) {
        log("onLoadFinished");
        // Each delivered result replaces the library and rebuilds the adapter, and then the
        // callback given to initLoader is notified.
        mMediaLibrary = mediaLibrary;
        initRecycleView();
        if (mOnLoadFinished != null) {
            mOnLoadFinished.onLoadFinished(mMediaLibrary);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<SMediaLibrary> loader) {
    }

    public void initLoader(SActivityBase owner, String folderPath, int loadType, OnLoadFinished onLoadFinished) {
        mOwner = owner;
        // The owner is stored even when null, so restartLoader returns early afterwards.
        if (mOwner == null) return;

        mOnLoadFinished = onLoadFinished;
        Bundle bundle = new Bundle();
        bundle.putString("folderPath", folderPath);
        bundle.putInt("loadType", loadType);
        // initLoader reuses an existing loader with this id instead of creating a new one.
        LoaderManager.getInstance(mOwner).initLoader(R.id.slib_media_lib_loader_id, bundle, this);
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mScrollEnabled) {
            // The gesture detector reports single taps as blank clicks. Other gestures fall
            // through to normal RecyclerView handling, which also sees the taps.
            boolean tapped = mGestureDetector.onTouchEvent(e);
            return super.onTouchEvent(e) || tapped;
        }
        // With scrolling off, every event reaching here fires the blank-click listener, and
        // returning false leaves the gesture unclaimed.
        if (mOnBlankClickListener != null) {
            mOnBlankClickListener.onClick(this);
        }
        return false;
    }

    public void refreshTo(String folderPath) {
        if (mAdapter != null) {
            // Does nothing until an adapter exists, and a null folder path keeps the current
            // folder.
            removeAllViews();
            if (folderPath != null)
                mCurFolderPath = folderPath;
            initRecycleView();
        }
    }

    public void restartLoader(String folderPath, int loadType) {
        // Requires the owner set by initLoader.
        if (mOwner == null) return;

        // The library is not there yet if the first load has not finished.
        if (mMediaLibrary != null) {
            // The old library's lists are emptied in place before the reload.
            mMediaLibrary.mediaFolderList.clear();
            mMediaLibrary.mediaInfoList.clear();
        }
        Bundle bundle = new Bundle();
        bundle.putString("folderPath", folderPath);
        bundle.putInt("loadType", loadType);
        LoaderManager.getInstance(mOwner).restartLoader(R.id.slib_media_lib_loader_id, bundle, this);
    }

    public void selectItem(int pos) {
        if (mAdapter != null) {
            mAdapter.selectItem(pos);
        }
    }

    public void setOnBlankClickListener(View.OnClickListener listener) {
        mOnBlankClickListener = listener;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
        if (mAdapter != null) {
            mAdapter.setOnClickListener(mOnClickListener);
        }
    }

    public void setOnLongClickListener(OnLongClickListener listener) {
        mOnLongClickListener = listener;
        if (mAdapter != null) {
            mAdapter.setOnLongClickListener(mOnLongClickListener);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // The listener is passed to the current adapter and also stored for later rebuilds.
        if (mAdapter != null) {
            mAdapter.setOnTouchListener(listener);
        }
        mOnTouchListener = listener;
    }

    public void setScrollEnabled(boolean enable) {
        mScrollEnabled = enable;
    }

    public void setSelectedItems(List<Uri> selList) {
        // With an adapter present the selection is applied at once; otherwise it is held until the
        // next initRecycleView.
        if (mAdapter != null) {
            mAdapter.setSelectedItems(selList);
            mSelList = null;
        } else {
            mSelList = selList;
        }
    }

    /**
     * Unlike the XML attributes, these values are not clamped, and init() installs a new layout
     * manager and marks layout as pending.
     */
    public void setup(int gridNum, int selMax, boolean vertical) {
        mGridNum = gridNum;
        mSelMax = selMax;
        mVertical = vertical;
        init();
    }

    private static void log(String msg) {
    }
}
