/*
 * Fetches the shop's member or donation items from the server and turns the first two into
 * SShopItem objects for a callback. enable must run first. It builds the SApi client from a host
 * and an activity and records the channel, and shopItems reads both. memberItems and donateItems
 * differ only in the usage value they send. A reply with fewer than two items goes to the fail
 * callback with code -1002.
 */
package com.velsadex.slib.business;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SApi;

public class SBuzApi {
    static final boolean DEBUG = false;
    private static final String TAG = "SBuzApi";

    /**
     * Created lazily by getInstance. The one instance holds the client and channel for every item
     * request.
     */
    private static SBuzApi sInstance;

    /**
     * Channel read once in enable and sent as chn with each shop/items request.
     */
    private String mChn;

    /**
     * Null until enable succeeds, and shopItems calls it directly, so memberItems and donateItems
     * need enable to have run first.
     */
    private SApi mApi;

    /**
     * Shape that Gson fills from the shop/items reply. The field names match JSON keys such as
     * currency_code and need_read_platform_price.
     */
    public static class ShopItemsResponse {
        public static class Item {
            int id;
            String sku;
            long price;
            String currency_code;
            int rate;
            String desc;
            String name;
            String label;
            boolean need_read_platform_price;
        }
        Item[] items;
        String lang;

        private ShopItemsResponse() {
        }
    }

    /**
     * Request body for shop/items. toJson lets Gson serialize chn, lang and usage by field name.
     */
    public static class ShopItemsParams extends SApi.PostParams {
        String chn;
        String lang;
        String usage; //"members" , "donates"

        private ShopItemsParams() {
        }

        @Override
        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    public interface ShopItemsCallback {
        void onDone(SShopItem[] items, String lang);
    }

    private SBuzApi() {
    }

    public static SBuzApi getInstance() {
        if (sInstance == null) sInstance = new SBuzApi();
        return sInstance;
    }

    /**
     * Sends the channel, the app language and the usage to shop/items. The reply is decoded and
     * its first two entries are mapped into a fixed two-slot array. For example, a reply with
     * three items yields two SShopItem objects, and the third is dropped.
     */
    private void shopItems(String usage, ShopItemsCallback onDone, SApi.FailCallback onFail) {
        ShopItemsParams params = new ShopItemsParams();
        params.chn = mChn;
        params.lang = SAppInfo.getLang();
        params.usage = usage;
        log("params.chn: " + params.chn);
        mApi.spost("shop/items", params, json -> {
            log("======>>> json:");
            log(json);
            ShopItemsResponse response = new Gson().fromJson(json, ShopItemsResponse.class);
            // Covers a reply that is not JSON for this shape, has no items key, or has only zero
            // or one item.
            if (response == null || response.items == null || response.items.length < 2) {
                if (onFail != null) onFail.onFail(-1002, "result json decode failed");
                return;
            }
            // only the first two items are used
            SShopItem[] items = new SShopItem[2];
            for(int i = 0; i < 2; i ++) {
                ShopItemsResponse.Item item = response.items[i];
                // A null entry leaves its slot null, and onDone still receives the array.
                if (item == null) continue;
                items[i] = new SShopItem();
                items[i].id = item.id;
                items[i].sku = item.sku;
                items[i].priceAmount = item.price;
                items[i].priceUnit = item.currency_code;
                items[i].priceRate = item.rate;
                items[i].name = item.desc;
                items[i].desc = item.name;
                items[i].label = item.label;
                items[i].needReadPlatformPrice = item.need_read_platform_price;
            }
            if (onDone != null) onDone.onDone(items, response.lang);
        }, onFail);
    }

    public void donateItems(ShopItemsCallback onDone, SApi.FailCallback onFail) {
        shopItems("donates", onDone, onFail);
    }

    public void enable(String host, SActivityBase activity) {
        // Each guard returns silently. Once mApi is set, later calls are ignored, so the first
        // host and channel stay for the life of the singleton.
        if (host == null || host.isEmpty()) return;
        if (activity == null) return;
        if (mApi != null) return;
        mApi = new SApi(activity, host);
        mChn = SAppInfo.getChannel(activity);
    }

    public void memberItems(ShopItemsCallback onDone, SApi.FailCallback onFail) {
        shopItems("members", onDone, onFail);
    }

    private static void log(String msg) {
    }
}
