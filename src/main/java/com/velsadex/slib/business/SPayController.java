/*
 * Drives one in-app payment through a fixed sequence of states and reports each step to the
 * server. start copies the item into a fresh SPayment and enters STATE_PAYING_STARTED, and next
 * then dispatches on the state. makeOrder has the SDK create an order, makePayment reports "PAY"
 * and runs the SDK purchase, reportPaymentResult reports "PYC", and updateResult ends at
 * STATE_PAID. Errors go through payFailed. A separate async path, fed by setAsyncPaymentInfo and
 * onResume, reports purchases finished outside this flow to shop/asyncstatus.
 */
package com.velsadex.slib.business;

import android.content.Context;

import com.google.gson.Gson;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

public class SPayController {
    /**
     * The states rise in number as a payment advances. isPaying treats 1 to 4 as in progress, and
     * paymentFinished treats 5, 6 and 7 as terminal.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PAYING_STARTED = 1;
    public static final int STATE_MAKING_ORDER = 2;
    public static final int STATE_PAYING = 3;
    public static final int STATE_PAYING_ENDED = 4;
    public static final int STATE_PAID = 5;
    public static final int STATE_PAY_FAILED = 6;
    public static final int STATE_PAY_CANCELLED = 7;

    /**
     * These codes are stored in mLastErr by payFailed, alongside any SDK codes passed through.
     * Only ERR_CANCELLED leads to STATE_PAY_CANCELLED; every other code leads to STATE_PAY_FAILED.
     */
    public static final int ERR_CANCELLED = 1;
    public static final int ERR_TIME_OUT = 2;
    public static final int ERR_MAKE_ORDER_FAILED = 3;
    public static final int ERR_CONNECT_FAILED = 4;
    public static final int ERR_KEY_PARAM_WRONG = 5;
    public static final int ERR_AUTH_FAILED = 6;
    public static final int ERR_STATE_REPORT_FAILED = 7;
    //google play sdk errors
    public static final int ERR_GP_OTHER_ERROR = 100;
    public static final int ERR_GP_CONNECT_SETUP_FAILED = 101;
    public static final int ERR_GP_SERVICE_DISCONNECTED = 102;
    public static final int ERR_GP_NO_PRODUCT_DETAILS = 103;
    public static final int ERR_GP_GET_PRODUCT_DETAILS_FAILED = 104;
    public static final int ERR_GP_BILLING_FLOW_FAILED = 105;
    public static final int ERR_GP_CONSUME_FAILED = 106;
    //wechat sdk errors
    public static final int ERR_WX_OTHER_ERROR = 200;
    public static final int ERR_WX_NOT_INSTALLED = 201;
    public static final int ERR_WX_WRONG_APPID_OR_SIGN = 202;
    public static final int ERR_WX_WRONG_RESPONSE = 203;

    static final boolean DEBUG = false;
    private static final String TAG = "SPayController";

    private static SPayController sInstance;

    private int mState;
    /**
     * The group id, package and HTTP client are captured by onResume. checkItemWaitForPay and
     * reportAsyncStatus do nothing until all three are set.
     */
    private String mAsyncGid;
    private String mAsyncPkg;
    private SHttpApi mAsyncHttpApi;
    /**
     * Set by setAsyncPaymentInfo and dropped after each async report is posted.
     */
    private SPayment mAsyncPayment;
    private int mAnoId;
    private String mAnoToken;

    /**
     * Set from the SDK's own check in setSdk. While it is false, start and cancel return without
     * doing anything.
     */
    private boolean mAvailable;

    private SPaySdkBase mPaySdk;
    /**
     * The payment in progress. start replaces it and clear drops it, and the order and payment
     * setters ignore calls while it is null.
     */
    private SPayment mPayment;

    private EventHandler mEventHandler;

    private int mLastErr;
    private String mLastErrMsg;

    public interface EventHandler {
        void onStateUpdated(int state);
    }

    private SPayController() {

    }

    /**
     * clear runs on the first creation so the controller starts idle with no payment.
     */
    public static SPayController getInstance() {
        if (sInstance == null) {
            sInstance = new SPayController();
            sInstance.clear();
        }
        return sInstance;
    }

    /**
     * A successful SDK cancel is mapped to ERR_CANCELLED, so the state becomes
     * STATE_PAY_CANCELLED. An SDK error keeps its own code and usually gives STATE_PAY_FAILED.
     */
    public void cancel() {
        if (!mAvailable) return;
        if (mPaySdk == null) return;
        mPaySdk.cancelPayment((err, msg) -> {
            if (err == 0) {
                payFailed(ERR_CANCELLED, "Payment was manually cancelled.");
            } else {
                log("Error: " + err + " " + msg);
                payFailed(err, msg);
            }
        });
    }

    /**
     * Sets idle directly without notifying the handler. The SDK, availability, last error and
     * async data are left as they are.
     */
    public void clear() {
        mState = SPayController.STATE_IDLE;
        mAnoId = 0;
        mAnoToken = null;
        mPayment = null;
    }

    public boolean available() {
        return mAvailable;
    }

    public int getState() {
        return mState;
    }

    public boolean isIdle() {
        return (mState == SPayController.STATE_IDLE);
    }

    public boolean isPaying() {
        return ((mState >= SPayController.STATE_PAYING_STARTED) &&
                (mState <= SPayController.STATE_PAYING_ENDED));
    }

    public boolean paymentFailed() {
        return (mState == SPayController.STATE_PAY_FAILED);
    }

    public boolean paymentCancelled() {
        return (mState == SPayController.STATE_PAY_CANCELLED);
    }

    public boolean paymentFinished() {
        return ((mState == SPayController.STATE_PAID) ||
                (paymentFailed()) ||
                (paymentCancelled()));
    }

    // returns an error message, or null when id and token were added
    public String putIdToken(Map<String, String> params) {
        // Request builders stop when this returns a message, so with no signed-in user their
        // server calls are skipped. The numeric id is stringified by concatenation, for example 42
        // becomes "42".
        if (params == null) return "params is null";
        if (SUsrAcc.current().isEmpty()) return "user acc is null";
        params.put("id", SUsrAcc.current().id + "");
        params.put("token", SUsrAcc.current().token);
        return null;
    }

    public void setAno(int id, String token) {
        mAnoId = id;
        mAnoToken = token;
    }

    /**
     * reportStatusChange needs the orderId stored here. While it is null or empty, every status
     * report returns early.
     */
    public void setOrderInfo(String orderId, String orderType, String note, long orderTime) {
        if (mPayment == null) return;
        mPayment.orderId = orderId;
        mPayment.orderType = orderType;
        mPayment.note = note;
        mPayment.orderTime = orderTime;
    }

    /**
     * The note here replaces any note stored by setOrderInfo.
     */
    public void setPaymentInfo(String paymentId, String paymentType, String paymentNo, String note, long paymentTime) {
        if (mPayment == null) return;
        mPayment.paymentId = paymentId;
        mPayment.paymentType = paymentType;
        mPayment.paymentNo = paymentNo;
        mPayment.note = note;
        mPayment.paymentTime = paymentTime;
    }

    /**
     * Same as the five-argument form but keeps the existing paymentId.
     */
    public void setPaymentInfo(String paymentType, String paymentNo, String note, long paymentTime) {
        if (mPayment == null) return;
        mPayment.paymentType = paymentType;
        mPayment.paymentNo = paymentNo;
        mPayment.note = note;
        mPayment.paymentTime = paymentTime;
    }

    /**
     * Captures the activity's HTTP client, group id and package for the async path, then lets the
     * SDK report anything it finished while paused. With an async payment pending, err 0 maps to
     * "PYC", ERR_CANCELLED to "CNC" and any other code to "PYF".
     */
    public void onResume(SActivityBase activity) {
        if (activity == null) return;
        if (mPaySdk == null) return;
        mAsyncHttpApi = activity.httpApi;
        mAsyncGid = SAppInfo.getGroupId(activity);
        mAsyncPkg = activity.getApplicationInfo().packageName;
        mPaySdk.onResume(activity, (err, msg) -> {
            log("onResume: " + err + " " + ((msg != null) ? msg : ""));
            if (mAsyncPayment != null) {
                String status = (err == 0) ? "PYC" :
                        ((err == ERR_CANCELLED) ? "CNC" : "PYF");
                reportAsyncStatus(status);
            }
        });
    }

    /**
     * Falls back to the id stored by SConfigsBase when there is no current payment item.
     */
    public int getItemId() {
        return mPayment != null &&
                mPayment.shopItem != null ? mPayment.shopItem.id : SConfigsBase.getPayingItemId();
    }

    public String getItemSku() {
        return mPayment != null &&
                mPayment.shopItem != null ? mPayment.shopItem.sku : "";
    }

    /**
     * Stored in SConfigsBase first, so getItemId returns the new id even when no payment is in
     * progress.
     */
    public void setItemId(int id) {
        SConfigsBase.setPayingItemId(id);
        if(mPayment != null && mPayment.shopItem != null) {
            mPayment.shopItem.id = id;
        }
    }

    /**
     * Creates the async payment on first use. Later calls overwrite the same object until
     * reportAsyncStatus or clearAsyncPaymentInfo drops it.
     */
    public void setAsyncPaymentInfo(int id, String paymentType, String paymentNo, String note, long paymentTime) {
        if (mAsyncPayment == null) mAsyncPayment = new SPayment();
        mAsyncPayment.setItemId(id);
        mAsyncPayment.paymentType = paymentType;
        mAsyncPayment.paymentNo = paymentNo;
        mAsyncPayment.note = note;
        mAsyncPayment.paymentTime = paymentTime;
    }

    public void clearAsyncPaymentInfo() {
        mAsyncPayment = null;
    }

    public void setSdk(SPaySdkBase sdk, Context context) {
        mPaySdk = sdk;
        if (mPaySdk != null) {
            mAvailable = mPaySdk.available(context);
        }
    }

    public SPaySdkBase getSdk() {
        return mPaySdk;
    }

    /**
     * Only the shop item of the passed payment is used, copied into a fresh SPayment, so order and
     * payment fields start empty. The two refusals are only logged through shopLog, with no state
     * change and no handler call.
     */
    public void start(SActivityBase activity, SPayment payment, EventHandler handler) {
        if (!mAvailable) {
            SCoreApi.getInstance().shopLog("PAY FAIL terminated by mAvailable");
            return;
        }
        if(payment == null) {
            SCoreApi.getInstance().shopLog("PAY FAIL terminated cos payment == null");
            return;
        }
        mPayment = new SPayment();
        mPayment.setShopItem(payment.shopItem);
        mEventHandler = handler;
        // The state must be STATE_PAYING_STARTED before next, so next dispatches to makeOrder.
        setState(STATE_PAYING_STARTED);
        SCoreApi.getInstance().shopLog("start to pay");
        next(activity);
    }

    public int payLogoRes() {
        return (mPaySdk != null) ? mPaySdk.payLogoRes() : 0;
    }

    public String paymentUnit() {
        return (mPaySdk != null) ? mPaySdk.paymentUnit() : "";
    }

    public int getLastErr() {
        return mLastErr;
    }

    public String getLastErrMsg() {
        return mLastErrMsg;
    }

    /**
     * Asks the server for the current member and donation prices and caches them; fire and forget.
     */
    public void updatePrices(SActivityBase activity) {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("shop/prices", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return SHttpApi.ApiResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                // The reply body is turned back into JSON for SMemberPrices.save. Errors are only
                // logged, and the cached prices stay as they were.
                SMemberPrices.save(new Gson().toJson(((SHttpApi.ApiResp) resp).body));
            }

            @Override
            public void onError(int err, String msg) {
                log("updatePrices onError err " + err + " " + msg);
            }
        });
    }

    public void checkPurchasedId(int purchasedId, CheckPurchasedIdCallback handler) {
        checkItemWaitForPay(purchasedId, handler);
    }

    public interface CheckPurchasedIdCallback {
        void onDone(boolean mayWaitForPay);
    }

    public void readPlatformPrices(SActivityBase activity, SShopItem[] items, SPaySdkBase.ReadPriceCallback callback) {
        if (mPaySdk == null) return;
        mPaySdk.readPlatformPrices(activity, items, callback);
    }

    private void makeOrder(SActivityBase activity) {
        setState(STATE_MAKING_ORDER);
        if (mPaySdk == null) return;
        SCoreApi.getInstance().shopLog("new order");
        mPaySdk.makeOrder(mPayment, activity, (err, msg) -> {
            if (err == 0) {
                next(activity);
            } else {
                log("Error: " + err + " " + msg);
                payFailed(err, msg);
            }
        });
    }

    private void makePayment(SActivityBase activity) {
        setState(STATE_PAYING);
        reportStatusChange(activity, "PAY", null, () -> startMakePayment(activity));
    }

    /**
     * Answers false without a request when onResume has not captured the async context, the id is
     * not positive, or no user is signed in. Otherwise it asks shop/chkwfp and answers true only
     * when the returned odrId is above zero.
     */
    private void checkItemWaitForPay(int purchasedId, CheckPurchasedIdCallback handler) {
        if (mAsyncHttpApi == null ||
                mAsyncGid == null || mAsyncGid.isEmpty() ||
                mAsyncPkg == null || mAsyncPkg.isEmpty() ||
                purchasedId <= 0) {
            if (handler != null) handler.onDone(false);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        if (putIdToken(params) != null) {
            if (handler != null) handler.onDone(false);
            return;
        }
        params.put("gid", mAsyncGid);
        params.put("pkg", mAsyncPkg);
        params.put("siid", purchasedId + "");
        mAsyncHttpApi.post("shop/chkwfp", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiChkWfpResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("checkItemWaitForPay onDone resp ");
                if (resp != null) {
                    ApiChkWfpResp checkItemWaitForPayResp = (ApiChkWfpResp) resp;
                    log("devtrace Response odrId is " + checkItemWaitForPayResp.body.odrId);
                    if (handler != null) handler.onDone(checkItemWaitForPayResp.body.odrId > 0);
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("checkItemWaitForPay onError err " + err + " " + msg);
                if (handler != null) handler.onDone(false);
            }
        });
    }

    /**
     * Sets the state without notifying the handler, then continues the chain from that state.
     */
    private void next(SActivityBase activity, int state) {
        mState = state;
        next(activity);
    }

    /**
     * Each case runs the step after the current state. Every step sets its own state before its
     * asynchronous work, and its success path calls next again. That chains makeOrder,
     * makePayment, reportPaymentResult and updateResult. Idle, paid and failed stop the chain, and
     * STATE_PAY_CANCELLED matches no case.
     */
    private void next(SActivityBase activity) {
        switch (mState) {
            case STATE_IDLE:
                break;
            case STATE_PAYING_STARTED:
                makeOrder(activity);
                break;
            case STATE_MAKING_ORDER:
                makePayment(activity);
                break;
            case STATE_PAYING:
                reportPaymentResult(activity);
                break;
            case STATE_PAYING_ENDED:
                updateResult(activity);
                break;
            case STATE_PAID:
            case STATE_PAY_FAILED:
                break;
        }
    }

    /**
     * The only place besides clear and the two-argument next that changes mState, and the only one
     * that notifies the handler.
     */
    private void setState(int state) {
        mState = state;
        if (mEventHandler != null) {
            mEventHandler.onStateUpdated(mState);
        }
    }

    /**
     * The error is stored before the state changes, so a handler reacting to the new state can
     * already read getLastErr and getLastErrMsg.
     */
    private void payFailed(int err, String msg) {
        mLastErr = err;
        mLastErrMsg = msg;
        if (err == SPayController.ERR_CANCELLED) setState(STATE_PAY_CANCELLED);
        else setState(STATE_PAY_FAILED);
    }

    private void reportPaymentResult(SActivityBase activity) {
        // STATE_PAYING_ENDED is set first, so the next call after the "PYC" report reaches
        // updateResult.
        setState(STATE_PAYING_ENDED);
        String fullInfo;
        // Picks the platform price string when the item needs one and it is non-empty, otherwise
        // the payment note.
        if (mPayment != null) {
            if (mPayment.needReadPlatformPrice() && !mPayment.getPriceString().isEmpty()) {
                fullInfo = mPayment.getPriceString();
            } else {
                fullInfo = mPayment.note;
            }
        } else {
            fullInfo = "";
        }
        reportStatusChange(activity, "PYC", null, () -> next(activity));
    }

    /**
     * The last step makes no server call and only moves the state to STATE_PAID.
     */
    private void updateResult(SActivityBase activity) {
        setState(STATE_PAID);
    }

    /**
     * On an SDK error, the failure status ("CNC" for ERR_CANCELLED, else "PYF") is reported first,
     * and payFailed runs only after that report succeeds. If the report itself fails, the recorded
     * error is ERR_STATE_REPORT_FAILED instead of the SDK code.
     */
    private void startMakePayment(SActivityBase activity) {
        if (mPaySdk == null) return;
        mPaySdk.makePayment(activity, (err, msg) -> {
            log("Error: " + err + " " + ((msg != null) ? msg : ""));
            if (err == 0) {
                next(activity);
            } else {
                String status = (err == ERR_CANCELLED) ? "CNC" : "PYF";
                reportStatusChange(activity, status, msg, () -> payFailed(err, msg));
            }
        });
    }

    public interface ReportDoneCallback {
        void onDone();
    }

    /**
     * Posts the order's status to shop/setstatus with the user's id and token, group id, package
     * and order id. type and payment_type are sent only when set. When no payment number exists,
     * payment_no falls back to the app version. callback runs only after the server replies
     * successfully, and each guard that fails returns without calling callback or payFailed.
     */
    private void reportStatusChange(SActivityBase activity, String status,
                                    String hint, ReportDoneCallback callback) {
        if (activity == null) return;
        if (status == null || status.isEmpty()) return;
        if (mPayment == null || mPayment.orderId == null || mPayment.orderId.isEmpty()) return;
        HashMap<String, String> params = new HashMap<>();
        if (putIdToken(params) != null) return;
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("odr_id", mPayment.orderId);
        params.put("status", status);
        if (mPayment.orderType != null && !mPayment.orderType.isEmpty())
            params.put("type", mPayment.orderType);
        if (mPayment.paymentType != null && !mPayment.paymentType.isEmpty())
            params.put("payment_type", mPayment.paymentType);
        if (mPayment.paymentNo != null && !mPayment.paymentNo.isEmpty())
            params.put("payment_no", mPayment.paymentNo);
        else
            params.put("payment_no", SAppInfo.getVer(activity));
        if (hint != null && !hint.isEmpty()) params.put("note", hint);
        activity.httpApi.post("shop/setstatus", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("setstatus onDone resp ");
                if (callback != null) callback.onDone();
            }

            @Override
            public void onError(int err, String msg) {
                log("setstatus onError err " + err + " " + msg);
                // Skips callback, so the chain stops here with STATE_PAY_FAILED and the server's
                // message as the last error.
                payFailed(SPayController.ERR_STATE_REPORT_FAILED, msg);
            }
        });
    }

    /**
     * Needs the context from onResume, a non-empty status, and an async payment whose item id is
     * above zero. Optional fields are sent only when present, and payment_time is omitted while it
     * still equals STimestamp.NULL().
     */
    private void reportAsyncStatus(String status) {
        if (mAsyncHttpApi == null ||
                mAsyncGid == null || mAsyncGid.isEmpty() ||
                mAsyncPkg == null || mAsyncPkg.isEmpty() ||
                status == null || status.isEmpty()) return;
        if(mAsyncPayment == null || mAsyncPayment.shopItem == null || mAsyncPayment.shopItem.id <= 0) return;
        HashMap<String, String> params = new HashMap<>();
        if (putIdToken(params) != null) return;
        params.put("gid", mAsyncGid);
        params.put("pkg", mAsyncPkg);
        params.put("siid", mAsyncPayment.shopItem.id + "");
        params.put("status", status);
        if (mAsyncPayment.paymentType != null && !mAsyncPayment.paymentType.isEmpty())
            params.put("payment_type", mAsyncPayment.paymentType);
        if (mAsyncPayment.paymentNo != null && !mAsyncPayment.paymentNo.isEmpty())
            params.put("payment_no", mAsyncPayment.paymentNo);
        if (mAsyncPayment.note != null && !mAsyncPayment.note.isEmpty())
            params.put("note", mAsyncPayment.note);
        if (!STimestamp.ISNULL(mAsyncPayment.paymentTime))
            params.put("payment_time", mAsyncPayment.paymentTime + "");
        mAsyncHttpApi.post("shop/asyncstatus", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("asyncstatus onDone resp ");
            }

            @Override
            public void onError(int err, String msg) {
                log("asyncstatus onError err " + err + " " + msg);
            }
        });
        // Cleared as soon as the post is issued, not when it is answered, so the same async
        // payment is never reported twice.
        clearAsyncPaymentInfo();
    }

    private static void log(String msg) {
    }

    /**
     * Parse target for shop/chkwfp. Only body.odrId is read, and a value above zero means the item
     * may still be waiting for payment.
     */
    public static class ApiChkWfpResp extends SHttpApi.Resp {
        public static class _Body {
            int odrId;
        }
        _Body body;

        private ApiChkWfpResp() {
        }
    }
}
