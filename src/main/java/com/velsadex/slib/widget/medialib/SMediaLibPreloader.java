/*
 * Starts Glide image loads for grid items just ahead of the visible range by forwarding
 * RecyclerView scroll callbacks to a ListPreloader. Scroll states are mapped onto the same
 * RecyclerView constants, and any other state is passed on as a sentinel. Each scroll is reduced
 * to the first visible position, the visible span and the adapter item count. These are forwarded
 * only when one of them differs from the last values sent, and the last-sent values are the only
 * state kept between calls.
 */
package com.velsadex.slib.widget.medialib;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.velsadex.slib.info.SMediaInfo;

final class SMediaLibPreloader extends RecyclerView.OnScrollListener {
    private static final String TAG = "SMediaLibPreloader";
    private static final boolean DEBUG = false;

    /**
     * Sentinel passed to the preloader for any scroll state other than idle, dragging or settling.
     */
    private static final int UNKNOWN_SCROLL_STATE = Integer.MIN_VALUE;

    private int lastFirstVisible = RecyclerView.NO_POSITION;
    /**
     * Starts at -1, which an absolute value never equals, so the first onScrolled call always
     * forwards.
     */
    private int lastVisibleCount = -1;
    private int lastItemCount = -1;
    private final ListPreloader<SMediaInfo> mListPreloader;

    public SMediaLibPreloader(Context context, SMediaLibViewAdapter adapter, int max) {
        // The adapter serves as both the preload model provider and the size provider, and max is
        // how many items ahead are preloaded.
        mListPreloader = new ListPreloader<>(Glide.with(context), adapter, adapter, max);
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        int scrollState;
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                scrollState = RecyclerView.SCROLL_STATE_IDLE;
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                scrollState = RecyclerView.SCROLL_STATE_DRAGGING;
                log("dragging");
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                scrollState = RecyclerView.SCROLL_STATE_SETTLING;
                log("settling");
                break;
            default:
                // Any other state is passed on as unknown.
                scrollState = UNKNOWN_SCROLL_STATE;
        }
        // The AbsListView argument is null because the preloader is driven from a RecyclerView.
        mListPreloader.onScrollStateChanged(null, scrollState);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // The cast holds for SMediaLibView, whose GridLayoutManager extends LinearLayoutManager.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return;

        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // Distance between the first and last visible positions, so first 4 and last 15 give 11.
        int visibleCount = Math.abs(firstVisible - lastVisible);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
            int itemCount = adapter.getItemCount();
            // Forwarding only on change keeps pixel-by-pixel scrolling within the same item range
            // from calling onScroll repeatedly.
            if (firstVisible != lastFirstVisible
                    || visibleCount != lastVisibleCount
                    || itemCount != lastItemCount) {
                mListPreloader.onScroll(null, firstVisible, visibleCount, itemCount);

                lastFirstVisible = firstVisible;
                lastVisibleCount = visibleCount;
                lastItemCount = itemCount;
            }
        }
    }

    private static void log(String msg) {
    }
}
