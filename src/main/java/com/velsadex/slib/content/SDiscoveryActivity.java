/*
 * Screen showing a paged, endlessly scrolling list of articles. The list always ends with one
 * bottom item whose text shows loading, end of list or a retry prompt; every page is inserted just
 * before it. load asks "articles/ls" for LOAD_LIST_SIZE articles starting at the number of cards
 * already shown, and adds a timestamp header whenever an article's update time is far from the
 * previous header's. mLoadState keeps requests from overlapping; scrolling near the end calls
 * load, and a failure turns the bottom item into a tap-to-retry row. Tapping a card opens the
 * article in SBrowserActivity with share text.
 */
package com.velsadex.slib.content;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("FieldCanBeLocal")
public class SDiscoveryActivity extends SActivityBase {
    private static final String TAG = "SDiscoveryActivity";
    static final boolean DEBUG = false;

    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * Minimum gap between consecutive timestamp headers, in the same units as SArticle.updated_at.
     */
    private static final int TIMESTAMP_INTERVAL_MIN = 10 * 60;
    /**
     * A load starts when the visible range reaches within this many items of the list end.
     */
    private static final int LOAD_BUFFER_SIZE = 2;
    /**
     * Page size sent as "total"; a reply shorter than this marks the end of the list.
     */
    private static final int LOAD_LIST_SIZE = 5;

    private static final int LOAD_STATE_IDLE = 0;
    private static final int LOAD_STATE_LOADING = 1;
    private static final int LOAD_STATE_FAIL = 2;

    private SListView mSlvList;
    private List<SListViewItem> mItemList;
    /**
     * Starts at 0, which is LOAD_STATE_IDLE.
     */
    private int mLoadState;
    /**
     * Starts at 0, so the first loaded article gets a header whenever its updated_at exceeds
     * TIMESTAMP_INTERVAL_MIN.
     */
    private long mLastTimestamp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_discovery_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_discovery);

        // The bottom item goes in first and stays last, because load inserts every new item at
        // size - 1.
        mItemList = new ArrayList<>();
        SDiscoveryItem bottomItem = new SDiscoveryItem();
        bottomItem.setText(getString(R.string.slib_loading));
        mItemList.add(bottomItem);

        mSlvList = findViewById(R.id.slib_discovery_slv_cont);
        mSlvList.setScrollHandler(new SListView.ScrollHandler() {
            @Override
            public void onStartScroll(SListView view) {
            }

            @Override
            public void onScrolled(SListView view, int dx, int dy) {
                // Loads when firstPos + visible count > size - 2. Example: first visible 9, 4
                // visible, 14 items gives 13 > 12, so load runs. This fires on every scroll event
                // near the end; load drops calls while a request is running.
                int firstPos = mSlvList.getPosition();
                int totalCount = firstPos + mSlvList.getVisibleCount();
                if (totalCount > (mItemList.size() - LOAD_BUFFER_SIZE)) {
                    load();
                }
            }

            @Override
            public void onEndScroll(SListView view) {
            }
        });
        // The view gets the same list instance, so later changes to mItemList show after a notify
        // call.
        mSlvList.init(mItemList, SDiscoveryItem.getLayoutResMap());

        findViewById(R.id.slib_discovery_sib_back).setOnClickListener(v -> finish());

        parseIntentExtra();
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String title;
        // With no extras the title view keeps its layout text; with extras but a missing or null
        // title the default discover string is used.
        if (bundle != null) {
            title = bundle.getString(EXTRA_TITLE, null);
            if (title == null) title = getString(R.string.slib_discover);
            TextView tvTitle = findViewById(R.id.slib_discovery_tv_title);
            tvTitle.setText(title);
        }
    }

    private void refresh() {
        load();
    }

    private void load() {
        // Only LOADING blocks; after a failure a scroll or a retry tap can start a new request.
        if (mLoadState == LOAD_STATE_LOADING) return;
        mLoadState = LOAD_STATE_LOADING;
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("pkg", getApplicationInfo().packageName);
        params.put("lang", SAppInfo.getLang());
        // The start offset counts only article cards, skipping headers and the bottom item.
        // Example: two pages of 5 with 3 headers give 14 items and start = 10.
        int startCnt = 0;
        for (SListViewItem item : mItemList) {
            SDiscoveryItem discoveryItem = (SDiscoveryItem) item;
            if (discoveryItem.article != null) {
                startCnt++;
            }
        }
        params.put("start", "" + startCnt);
        params.put("total", "" + LOAD_LIST_SIZE);
        httpApi.post("articles/ls", params, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                // Reset before the body is read, so the next scroll can load again even if this
                // page adds nothing.
                mLoadState = LOAD_STATE_IDLE;
                log("articles/ls onDone resp ");
                if (resp != null) {
                    ApiArticleListResp._Body body = ((ApiArticleListResp) resp).body;
                    log("articles/ls pages: " + body.pages);
                    log("articles/ls total: " + body.total);
                    log("articles/ls list size: " + body.list.length);
                    // Newest updated_at in this page, passed to SDiscovery.setTimestamp after the
                    // loop.
                    long latest_timestamp = STimestamp.NULL();
                    for (SArticle article : body.list) {
                        // Recomputed for each article because the list grows; it points just
                        // before the bottom item.
                        int idx = mItemList.size() - 1;
                        if (idx < 0) idx = 0;
                        if (latest_timestamp < article.updated_at) {
                            latest_timestamp = article.updated_at;
                        }
                        // Absolute difference, so a header is added for a gap in either direction.
                        long distance = article.updated_at - mLastTimestamp;
                        if (distance < 0) {
                            distance = - distance;
                        }
                        if (distance > TIMESTAMP_INTERVAL_MIN) {
                            SDiscoveryItem discoveryItem = new SDiscoveryItem(article.getTimestamp(SDiscoveryActivity.this));
                            mItemList.add(idx, discoveryItem);
                            // After a header is inserted the card goes right after it, still
                            // before the bottom item.
                            idx++;
                            mLastTimestamp = article.updated_at;
                        }
                        SDiscoveryItem discoveryItem = new SDiscoveryItem(article);
                        // The handler captures this article; its URL is resource base + relative
                        // url, and the share text is name, wx_url and a welcome line on separate
                        // lines.
                        discoveryItem.setEventHandler(item -> {
                            String url = SAppInfo.getResUrl(SDiscoveryActivity.this, article.url) + article.url;
                            String title = getString(R.string.slib_discovery_share_title);
                            String text = article.name + "\n" +
                                    article.wx_url + "\n" +
                                    getString(R.string.slib_discovery_welcome_to_our_wxgzh);
                            SBrowserActivity.startActivity(SDiscoveryActivity.this, "", url, title, text);
                        });
                        log("Cover: " + article.cover);
                        mItemList.add(idx, discoveryItem);
                    }
                    SDiscovery.setTimestamp(latest_timestamp);
                    SDiscoveryItem item = (SDiscoveryItem) mItemList.get(mItemList.size() - 1);
                    if (item != null) {
                        String bottomString;
                        // The end is reached only when pages is positive and the page came back
                        // short. Example: 3 articles with pages 1 shows "load at bottom"; 5
                        // articles, or pages 0, keeps "loading".
                        if (body.pages > 0 && body.list.length < LOAD_LIST_SIZE) {
                            bottomString = getString(R.string.slib_load_at_bottom);
                        } else {
                            bottomString = getString(R.string.slib_loading);
                        }
                        item.setText(bottomString);
                        // Clears a retry handler left by an earlier failure.
                        item.setEventHandler(null);
                    }
                    mSlvList.notifyDataChange();
                }
            }

            @Override
            public void onError(int err, String str) {
                log("onError err " + err + " " + str);
                // FAIL does not block load, so the retry tap below can start it again.
                mLoadState = LOAD_STATE_FAIL;
                SDiscoveryItem item = (SDiscoveryItem) mItemList.get(mItemList.size() - 1);
                if (item != null) {
                    item.setText(getString(R.string.slib_load_fail_retry));
                    // Tapping the retry row refreshes that row and calls load; a later success
                    // clears this handler.
                    item.setEventHandler(item1 -> {
                        item1.setText(getString(R.string.slib_load_fail_retry));
                        mSlvList.notifyDataChanged(mItemList.size() - 1);
                        load();
                    });
                    mSlvList.notifyDataChanged(mItemList.size() - 1);
                }
            }

            @Override
            public Class<?> getParseClass() {
                return ApiArticleListResp.class;
            }
        });
    }

    private void update() {
    }

    /**
     * Does nothing when activity is null; the title extra is always set, even if null.
     */
    public static void startActivity(SActivityBase activity, String title) {
        if (activity != null) {
            Intent intent = new Intent(activity, SDiscoveryActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            activity.startActivity(intent);
        }
    }

    /**
     * Same as the activity version, but launched from a dialog's context.
     */
    public static void startActivity(SDialogBase dialog, String title) {
        if (dialog != null) {
            Intent intent = new Intent(dialog.getContext(), SDiscoveryActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            dialog.startActivity(intent);
        }
    }

    /**
     * Reply shape for "articles/ls": a body with the article array, page count and total; beyond
     * logging, only list and pages are used.
     */
    public static class ApiArticleListResp extends SHttpApi.Resp {
        _Body body;

        private ApiArticleListResp() {}

        public static class _Body {
            SArticle[] list;
            int pages;
            int total;
        }
    }

    private static void log(String content) {
        if (DEBUG) Log.d(TAG, content);
    }
}
