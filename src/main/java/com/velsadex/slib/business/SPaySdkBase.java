/*
 * Defines the contract a payment SDK fills for SPayController, where each result comes back
 * through an EventHandler and err 0 means success. onResume and readPlatformPrices have defaults:
 * the first does nothing, and the second hands the items back unchanged with err 0.
 */
package com.velsadex.slib.business;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;

public abstract class SPaySdkBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SPaySdkBase";

    public interface EventHandler {
        /**
         * SPayController continues its flow on 0. ERR_CANCELLED is treated as a user cancel, and
         * any other code ends the payment as failed.
         */
        void onDone(int err, String msg);
    }

    public interface ReadPriceCallback {
        void onDone(int err, String msg, SShopItem[] items);
    }

    public void onResume(SActivityBase activity, EventHandler handler) {
        //default empty
    }

    public void readPlatformPrices(SActivityBase activity, SShopItem[] items, ReadPriceCallback callback) {
        if (callback != null) callback.onDone(0, "", items);
    }

    public abstract boolean available(Context context);

    public abstract void cancelPayment(EventHandler handler);

    public abstract void makeOrder(SPayment payment, SActivityBase activity, EventHandler handler);

    public abstract void makePayment(SActivityBase activity, EventHandler handler);

    public abstract String paymentUnit();

    public abstract int payLogoRes();

    private static void log(String msg) {
    }
}
