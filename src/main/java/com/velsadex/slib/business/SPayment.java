/*
 * Holds one payment's order and payment fields plus its own shop item. The item setters create an
 * empty SShopItem on demand, so they never need a prior item. paymentTime starts as
 * STimestamp.NULL(), which reportAsyncStatus uses to tell an unset time apart.
 */
package com.velsadex.slib.business;

import android.content.Context;

import com.velsadex.slib.calendar.STimestamp;

public class SPayment {
    static final boolean DEBUG = false;
    private static final String TAG = "SPayment";

    public String orderId;
    public String orderType;
    public String paymentType;
    public String paymentNo;
    public String paymentId;
    public String note;
    public long orderTime;
    public long paymentTime = STimestamp.NULL();
    public SShopItem shopItem;

    /**
     * False when no item is attached.
     */
    public boolean needReadPlatformPrice() {
        if(shopItem != null) return shopItem.needReadPlatformPrice;
        return false; //default false
    }

    public void setItemId(int id) {
        if (shopItem == null) shopItem = new SShopItem();
        shopItem.id = id;
    }

    public void setItemPriceString(String str) {
        if (shopItem == null) shopItem = new SShopItem();
        shopItem.priceString = str;
    }

    /**
     * A null item is ignored. Otherwise the values go into this payment's own SShopItem through
     * copy rather than keeping the caller's reference.
     */
    public void setShopItem(SShopItem item) {
        if (item == null) return;
        if (shopItem == null) shopItem = new SShopItem();
        shopItem.copy(item);
    }

    /**
     * Gives an empty string when there is no item or no price string, so callers can test isEmpty
     * without a null check.
     */
    public String getPriceString() {
        if (shopItem != null && shopItem.priceString != null) return shopItem.priceString;
        return "";
    }

    /**
     * Joins the item name and getPriceAmountString(true) with one space. With no item the title is
     * empty.
     */
    public String getTitle() {
        String title = "";
        if(shopItem != null) {
            title = shopItem.name + " " + shopItem.getPriceAmountString(true);
        }
        return title;
    }

    public String name(Context context) {
        if(shopItem != null) {
            return shopItem.getNameString(context);
        }
        return "";
    }

    private static void log(String msg) {
    }
}
