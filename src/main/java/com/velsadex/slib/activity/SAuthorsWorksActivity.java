/*
 * Shows a group's team details and its product list, both fetched from the server. load hides the
 * team panel and the error panel, opens a waiting window and calls loadTeamInfo. When that request
 * succeeds, it fills the team panel and then chains to loadProductList, which fills the list and
 * closes the window. If either request fails, the window closes and the network-error layout
 * appears, and tapping that layout runs load again. Tapping a product opens its market page on the
 * "Play" channel; on any other channel it copies the product name to the clipboard.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.list.SAuthorsWorksListView;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.SWaitingWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SAuthorsWorksActivity extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SAuthorsWorksActivity";

    private SWaitingWindow mWaitingWindow;

    /**
     * Resets the panels to their pre-load state before each attempt, so a retry from the error
     * layout starts from the same screen as the first load.
     */
    private void load() {
        findViewById(R.id.slib_awa_lay_team).setVisibility(View.GONE);
        findViewById(R.id.slib_awa_lay_net_err).setVisibility(View.INVISIBLE);

        String wt = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, wt);

        loadTeamInfo();
    }

    private void loadProductList() {
        HashMap<String, String> items = new HashMap<>();
        // Request keys for the product list: the group id, the language, this app's package name
        // and a fixed platform flag.
        items.put("gid", SAppInfo.getGroupId(this));
        items.put("lang", SAppInfo.getLang());
        items.put("pkg", getApplicationInfo().packageName);
        items.put("platform", "P");

        // The response is parsed into the class named by getParseClass, and onDone casts it back
        // to that class.
        httpApi.post("products/pdtlist", items, new SHttpApi.Callback() {

            @Override
            public Class<?> getParseClass() {
                return ApiProductPdtList.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A non-null response is cast to ApiProductPdtList, and its body.list becomes the
                // rows of the list view.
                if (resp != null) {
                    ApiProductPdtList pdtListResp = (ApiProductPdtList) resp;
                    log("pdtListResp " + pdtListResp.body.list.length);
                    updateList(pdtListResp.body.list);
                    mWaitingWindow.close();
                }
            }

            @Override
            public void onError(int code, String msg) {
                log("onError err " + code + " " + msg);
                // A failed list request leaves the team panel already filled and shows the error
                // layout over it, so a tap on that layout reloads both requests.
                mWaitingWindow.close();
                findViewById(R.id.slib_awa_lay_net_err).setVisibility(View.VISIBLE);
            }

        });

    }

    private void loadTeamInfo() {
        HashMap<String, String> items = new HashMap<>();
        items.put("gid", SAppInfo.getGroupId(this));
        items.put("lang", SAppInfo.getLang());
        // The types value is a JSON array string that asks for exactly the four asset types the
        // switch in onDone handles.
        items.put("types", "[\"NAME\",\"WEBSITE\",\"LOGO\",\"SLOGAN\"]");

        httpApi.post("groups/assets", items, new SHttpApi.Callback() {

            @Override
            public Class<?> getParseClass() {
                return ApiGroupAssets.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiGroupAssets teamInfoResp = (ApiGroupAssets) resp;
                    log("teamInfo " + teamInfoResp.body.length);
                    // Each field starts as an empty string, so an asset type missing from the body
                    // leaves its view blank. Types outside the four cases are ignored, and if a
                    // type appears twice, the later entry wins.
                    String name = "";
                    String site = "";
                    String slogan = "";
                    String logo = "";
                    for (int i = 0; i < teamInfoResp.body.length; i++) {
                        ApiGroupAssets._GroupAssets it = teamInfoResp.body[i];
                        String value = it.content;
                        switch (it.type) {
                            case "NAME":
                                name = value;
                                break;
                            case "WEBSITE":
                                site = value;
                                break;
                            case "LOGO":
                                logo = value;
                                break;
                            case "SLOGAN":
                                slogan = value;
                                break;
                        }
                    }
                    updateTeamInfo(name, site, slogan, logo);
                    // The product list is requested only after team info succeeds, so the one
                    // waiting window opened in load stays up across both requests.
                    loadProductList();
                }
            }

            @Override
            public void onError(int code, String msg) {
                log("onError err " + code + " " + msg);
                mWaitingWindow.close();
                findViewById(R.id.slib_awa_lay_net_err).setVisibility(View.VISIBLE);
            }

        });

    }

    /**
     * Start SAuthorsWorksActivity, no results returned
     * @param act Activity
     */
    public static void startActivity(SActivityBase act) {
        // A null activity launches nothing and records no timestamp.
        if (null != act) {
            // Stores the current epoch through SConfigsBase as the auth-work check time, before
            // the screen opens.
            SConfigsBase.setAuthWorkCheckTimestamp(STimestamp.getCurEpoch());
            Intent intent = new Intent(act, SAuthorsWorksActivity.class);
            act.startActivity(intent);
        }
    }

    private void updateList(SPdtInfo[] list) {
        List<SAuthorsWorksListView.ItemData> items = new ArrayList<>();
        // Wraps each parsed SPdtInfo in a list item, keeping the server's order; an empty array
        // gives an empty list.
        for (SPdtInfo pdtInfo : list) {
            items.add(new SAuthorsWorksListView.ItemData(pdtInfo));
        }

        SAuthorsWorksListView slv = findViewById(R.id.slib_awa_slv_list);
        slv.setData(items);

        // The channel is read once here and captured by the click callback, so every later tap
        // uses this value.
        String channel = SAppInfo.getChannel(this);

        slv.setItemClickCallback(((position, item) -> {
            // Looks up the clicked item's data; a null item or null info makes the tap do nothing.
            SAuthorsWorksListView.ItemData idata = slv.getData(item);
            SPdtInfo info = idata != null ? idata.getInfo() : null;
            if (info != null) {
                if (channel.equals("Play")) {
                    SNet.visitMarketDetail(this, info.pkg);
                } else {
                    SText.setClipboard(this, info.name);
                    Toast.makeText(
                            this, getString(R.string.slib_authors_works_copy_tip),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }));

    }

    private void updateTeamInfo(String name, String site, String slogan, String logo) {
        findViewById(R.id.slib_awa_lay_team).setVisibility(View.VISIBLE);

        TextView tv = findViewById(R.id.slib_awa_tv_team_name);
        tv.setText(name);

        tv = findViewById(R.id.slib_awa_tv_website);
        tv.setText(site);

        tv = findViewById(R.id.slib_awa_tv_slogan);
        tv.setText(slogan);

        ImageView iv = findViewById(R.id.slib_awa_iv_logo);
        log("logo: " + logo);
        // The logo URL is the prefix returned by SAppInfo.getResUrl for this logo, with the logo
        // value appended.
        String logoUrl = SAppInfo.getResUrl(this, logo) + logo;
        log("logo url: " + logoUrl);
        // An exception thrown while starting the Glide load is only logged, leaving the logo view
        // unchanged.
        try {
            Glide.with(this)
                    .load(logoUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(iv);
        } catch (Exception e) {
            log("Glide Exception: " + e);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited passwordProtectLayResId to this screen's password-protect view.
        passwordProtectLayResId = R.id.slib_awa_lay_password_protect;

        overrideOpenTransition(
                R.anim.anim_activity_in_from_right,
                R.anim.anim_activity_out_to_left
        );

        setContentView(R.layout.slib_activity_authors_works);

        ViewGroup layBody = findViewById(R.id.slib_awa_lay_body);
        // The waiting window is attached to the body layout, and load uses it from here on, so it
        // must exist before load runs.
        mWaitingWindow = new SWaitingWindow(layBody, 1);

        findViewById(R.id.slib_awa_sib_back).setOnClickListener(v -> finish());
        // Tapping the error layout repeats the whole load sequence, starting again from team info.
        findViewById(R.id.slib_awa_lay_net_err).setOnClickListener(v -> load());

        load();
    }

    @Override
    public void onDestroy() {
        // Closes a waiting window that may still be open if the activity ends during a request.
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the closing animation pair when the activity pauses.
        overrideCloseTransition(
                R.anim.anim_activity_stay_put,
                R.anim.anim_activity_out_to_left
        );
    }

    /**
     * Writes to logcat only when DEBUG is true; with DEBUG false, every log call does nothing.
     */
    private static void log(String content) {
        if (DEBUG) {
            Log.d(TAG, content);
        }
    }

    /**
     * One product entry as parsed from the product-list response. The click handler reads pkg for
     * the market page and name for the clipboard.
     */
    public static class SPdtInfo {
        public int id;

        public String pkg;
        public String logo;
        public String name;
        public String brief;

        public String promotion;

        public int sn;
    }

    /**
     * Parse target for the products/pdtlist response. onDone reads only body.list.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static class ApiProductPdtList extends SHttpApi.Resp {
        _PdtList body;

        private ApiProductPdtList() {
        }

        public static class _PdtList {
            String lang;
            int gid;
            SPdtInfo[] list;
        }

    }

    /**
     * Parse target for the groups/assets response: an array of typed entries, of which only type
     * and content are read here.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static class ApiGroupAssets extends SHttpApi.Resp {
        _GroupAssets[] body;

        private ApiGroupAssets() {
        }

        public static class _GroupAssets {
            String type;
            String content;
            int value;
            int epoch;
        }
    }

}
