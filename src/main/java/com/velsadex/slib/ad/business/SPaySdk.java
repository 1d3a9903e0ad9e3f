/*
 * Payment backend that creates orders on a server and hands purchase, resume checks and price
 * lookup to SGoogleBilling. makeOrder posts the chosen SKU to the shop/neworder endpoint and, on
 * success, records the returned item and order data in the SPayController singleton. makePayment
 * runs the billing flow and stores the payment details in the same controller. Billing results
 * reach the caller's EventHandler through a call posted on a new SHandler rather than directly
 * inside the billing callback.
 */
package com.velsadex.slib.ad.business;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

public class SPaySdk extends SPaySdkBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SPaySdk";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Shape of the neworder response, filled by SHttpApi from the class that getParseClass
     * returns; body.id becomes the order id, body.siid the item id and body.timestamp the order
     * time.
     */
    public static class ApiNewOrderResp extends SHttpApi.Resp {
        public static class _Body {
            int id;
            int timestamp;
            int siid;
        }

        _Body body;

        private ApiNewOrderResp() {
        }
    }

    /**
     * Sends a new-order request for one SKU; a null activity or a null or empty SKU returns
     * silently without calling the handler.
     */
    private void makeNewOrder(SActivityBase activity, String sku, EventHandler handler) {
        if (null == activity || null == sku || sku.isEmpty()) return;

        Map<String, String> params = new HashMap<>();
        // A non-null return from putIdToken stops before any request is sent and reports error
        // code 6 to the handler.
        if (null != SPayController.getInstance().putIdToken(params)) {
            if (null != handler) {
                handler.onDone(6, "No id and token available");
            }
            return;
        }

        // Request fields are the group id, this app's package name, the SKU, the language and a
        // fixed "usd" currency.
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("sku", sku);
        params.put("lang", SAppInfo.getLang());
        params.put("currency", "usd");

        activity.httpApi.post("shop/neworder", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiNewOrderResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp res) {
                log("makeNewOrder onDone resp ");
                if (res != null) {
                    log("makeNewOrder order id: " + ((ApiNewOrderResp)res).body.siid);
                    SPayController.getInstance().setItemId(((ApiNewOrderResp)res).body.siid);
                    // The integer order id becomes a string by concatenation, so 42 becomes "42";
                    // the two empty strings fill the remaining order fields.
                    SPayController.getInstance().setOrderInfo("" + ((ApiNewOrderResp)res).body.id,
                            "", "", ((ApiNewOrderResp)res).body.timestamp);
                    // Code 0 with a null message signals success to the handler.
                    if (null != handler) handler.onDone(0, null);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("makeNewOrder onError err " + err + " " + errMsg);
                // Transport or server errors pass their code and message straight to the handler.
                if (null != handler) handler.onDone(err, errMsg);
            }
        });
    }

    @Override
    public boolean available(Context context) {
        // Reports this backend as usable for any context.
        return true;
    }

    @Override
    public void cancelPayment(EventHandler handler) {
    }

    @Override
    public int payLogoRes() {
        // Returns 0 as the logo resource id.
        return 0;
    }

    @Override
    public void makeOrder(SPayment payment, SActivityBase activity, EventHandler handler) {
        // If any required piece is missing, this returns without calling the handler.
        if (null == payment || null == payment.shopItem || null == activity) return;
        makeNewOrder(activity, payment.shopItem.sku, handler);
    }

    @Override
    public void makePayment(SActivityBase activity, EventHandler handler) {
        SGoogleBilling.getInstance().start(activity, (err, errMsg, payment) -> {
            // Payment details are stored only when billing returns a payment; the handler runs in
            // either case.
            if (null != payment) SPayController.getInstance().setPaymentInfo(payment.paymentType,
                    payment.paymentNo, payment.note, payment.paymentTime);
            // Posting through a new SHandler queues the handler call instead of running it inside
            // the billing callback.
            if (null != handler) new SHandler().post(() -> handler.onDone(err, errMsg));
        });
    }

    @Override
    public void onResume(SActivityBase activity, EventHandler handler) {
        SGoogleBilling.getInstance().onResume(activity, (err, errMsg, payment) -> {
            // A null payment clears any stored asynchronous payment; otherwise its shop item id
            // and payment fields are saved.
            if (null == payment) {
                SPayController.getInstance().clearAsyncPaymentInfo();
            } else {
                SPayController.getInstance().setAsyncPaymentInfo(payment.shopItem.id,
                        payment.paymentType, payment.paymentNo, payment.note,
                        payment.paymentTime);
            }
            if (null != handler) new SHandler().post(() -> handler.onDone(err, errMsg));
        });
    }

    @Override
    public void readPlatformPrices(SActivityBase activity, SShopItem[] items, ReadPriceCallback callback) {
        // The billing result, including its error code and priced items, passes through to the
        // callback unchanged.
        SGoogleBilling.getInstance().readPlatformPrices(activity, items, (err, errMsg, items1) -> {
            if (null != callback) callback.onDone(err, errMsg, items1);
        });
    }

    @Override
    public String paymentUnit() {
        // Currency symbol for displayed prices, matching the "usd" currency sent with each new
        // order.
        return "$";
    }
}
