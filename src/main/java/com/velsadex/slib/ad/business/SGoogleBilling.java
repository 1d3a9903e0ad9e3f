/*
 * Runs one-time Google Play in-app purchases and price lookups through three separate
 * BillingClient instances held by one shared singleton. start connects, queries the single product
 * whose id is the current SPayController item id, launches the purchase screen, and consumes the
 * bought purchase from the client's update listener. onResume queries INAPP purchases already
 * owned and consumes those that SPayController confirms. readPlatformPrices fills the price
 * strings of copied shop items. Every result goes to a caller callback posted through SHandler,
 * never invoked directly from a billing thread.
 */
package com.velsadex.slib.ad.business;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of all three flows in fields, so a second start or readPlatformPrices replaces
 * the handler, client and payment of the one before it.
 */
public class SGoogleBilling {
  private final static String TAG = "SGoogleBilling";
  final static boolean DEBUG = false;
  /**
   * Value that billingConnect loads into mRetryCnt each time it starts a connection.
   */
  private final static int RETRY_MAX = 5;

  /**
   * Receives a result code, a message and the payment; code 0 with a filled payment marks a
   * consumed purchase, code 1 a user cancel.
   */
  public interface EventHandler {
    void onComplete(int code, String msg, SPayment payment);
  }

  /**
   * Level tags passed with billing and price log lines to SCoreApi.wlog.
   */
  private final static int LOG_LEVEL_BILLING = 33;
  private final static int LOG_LEVEL_ASYNC = 36;
  private final static int LOG_LEVEL_PRICE = 38;

  /**
   * Copies of the items given to readPlatformPrices; the price query writes priceString into
   * these, and the price callback returns this array.
   */
  private SShopItem[] mShopItems;
  /**
   * Client of the purchase flow, rebuilt on every start; its listener is
   * onQueryBillingPurchasesResponse.
   */
  private BillingClient mBillingClient;
  /**
   * Client of the onResume scan, built once and reused across resumes.
   */
  private BillingClient mAsyncClient;
  /**
   * Client of the price lookup, ended and set to null after each product-details result.
   */
  private BillingClient mPriceClient;
  private EventHandler mBillingEventHandler;
  private EventHandler mAsyncEventHandler;
  /**
   * Built in queryBillingProducts from the product offer; until then it is null, so early errors
   * report a null payment.
   */
  private SPayment mBillingPayment;
  private int mRetryCnt;
  private static SGoogleBilling sInstance = null;
  /**
   * One-shot: onPriceCallback clears it after the first delivery, so later results of the same
   * lookup are dropped.
   */
  private SPaySdkBase.ReadPriceCallback mReadPriceCallback;

  private SGoogleBilling() {
  }

  /**
   * Creates the shared instance lazily on the first call and returns it on every later one.
   */
  public static SGoogleBilling getInstance() {
    if (sInstance == null) {
      sInstance = new SGoogleBilling();
    }
    return sInstance;
  }

  public void start(SActivityBase host, EventHandler eventHandler) {
    // Stored before any check so that validation failures are also reported to this handler.
    mBillingEventHandler = eventHandler;
    if (host == null) {
      onBillCallback(100, "start: host is required!");
      return;
    }
    int itemId = SPayController.getInstance().getItemId();
    if (itemId <= 0) {
      // An item id of zero or below stops the flow with code 3 before any client is built.
      onBillCallback(3, "Invalid Shop Item Id!");
      billingLog("SGB fail: start terminated by invalid item id");
      return;
    }
    mRetryCnt = 0;
    // Purchases finished in the launched billing screen arrive through this listener, not through
    // launchBillingFlow's return value.
    mBillingClient = BillingClient.newBuilder(host)
        .setListener(this::onQueryBillingPurchasesResponse)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build();
    billingConnect(host);
  }

  /**
   * Stores the handler used by the onResume scan, then starts it; results come back with a null
   * payment.
   */
  public void onResume(SActivityBase host, EventHandler eventHandler) {
    mAsyncEventHandler = eventHandler;
    queryPurchasesAsync(host);
  }

  public void readPlatformPrices(SActivityBase host, SShopItem[] items, SPaySdkBase.ReadPriceCallback callback) {
    mReadPriceCallback = callback;
    if ((host == null) || (items == null) || (items.length <= 0)) {
      onPriceCallback(100, "readPlatformPrices: host and items are required!");
      return;
    }
    // Writes go into new SShopItem objects filled via copy, so the caller's items array itself is
    // not written by the price query.
    mShopItems = new SShopItem[items.length];
    for (int i = 0; i < mShopItems.length; i++) {
      mShopItems[i] = new SShopItem();
      mShopItems[i].copy(items[i]);
    }
    // Reuses a client left from an unfinished lookup; after a result queryPriceProducts ends and
    // nulls it, so the next call builds a new one.
    if (mPriceClient == null) {
      mPriceClient = BillingClient.newBuilder(host)
              .setListener(this::onQueryPricePurchasesResponse)
              .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
              .build();
    }
    mPriceClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          String setupMsg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
          priceLog("queryPurchaseAsync SETUP FAIL: " + setupMsg);
          onPriceCallback(104, "SETUP FAIL.");
          return;
        }
        queryPriceProducts(host);
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Reported as 104, but because the callback is one-shot it is ignored once a price result
        // has been delivered.
        onPriceCallback(104, "Disconnected.");
      }
    });
  }

  /**
   * The posted task reads mShopItems when it runs, so it returns the prices written before the
   * post; the null check plus clear allows at most one delivery per registered callback.
   */
  private void onPriceCallback(int code, String msg) {
    SHandler handler = new SHandler();
    handler.post(() -> {
      if (mReadPriceCallback != null) {
        mReadPriceCallback.onDone(code, msg, mShopItems);
        mReadPriceCallback = null;
      }
    });
  }

  private void onAsyncCallback(int code, String msg) {
    onEventHandler(code, msg, null, mAsyncEventHandler);
  }

  private void onBillCallback(int code, String msg) {
    onEventHandler(code, msg, mBillingPayment, mBillingEventHandler);
  }

  /**
   * Payment and handler are captured at call time; a null handler makes the posted task do
   * nothing.
   */
  private void onEventHandler(int code, String msg, SPayment payment, EventHandler eventHandler) {
    SHandler handler = new SHandler();
    handler.post(()-> {
      if (eventHandler != null) {
        eventHandler.onComplete(code, msg, payment);
      }
    });
  }

  /**
   * Needs mBillingClient built by start; on a successful setup it continues to
   * queryBillingProducts with the same host.
   */
  private void billingConnect(SActivityBase host) {
    if ((mBillingClient == null) || (host == null)) {
      onBillCallback(100, "connect: host and mBillingClient are required!");
      return;
    }
    billingLog("START connect");
    mRetryCnt = RETRY_MAX;
    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        billingLog("onBillingSetupFinished");
        // Once setup answers, the counter is zeroed, so a disconnect after that reports 102
        // instead of reconnecting.
        mRetryCnt = 0;
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          String setupMsg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
          onBillCallback(101, setupMsg);
          return;
        }
        queryBillingProducts(host);
      }

      @Override
      public void onBillingServiceDisconnected() {
        billingLog("onBillingServiceDisconnected. Retry left: " + mRetryCnt);
        // With the counter at zero this reports 102 with an empty message; otherwise it decrements
        // and calls billingConnect again.
        if (mRetryCnt <= 0) {
          onBillCallback(102, "");
        } else {
          mRetryCnt--;
          billingConnect(host);
        }
      }
    });
  }

  /**
   * Queries one INAPP product whose id is the item id as a decimal string, for example item 1203
   * gives product id "1203".
   */
  private void queryBillingProducts(SActivityBase host) {
    if ((mBillingClient == null) || (host == null)) {
      onBillCallback(100, "queryProducts: host and mBillingClient are required!");
      return;
    }
    billingLog("SGB queryProducts " + SPayController.getInstance().getItemId());
    ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    productList.add(
        QueryProductDetailsParams.Product
            .newBuilder()
            .setProductId("" + SPayController.getInstance().getItemId())
            .setProductType(BillingClient.ProductType.INAPP)
            .build());
    QueryProductDetailsParams queryProductDetailsParams =
        QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build();
    mBillingClient.queryProductDetailsAsync(
        queryProductDetailsParams,
        (billingResult, productDetailsList) -> {
          if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) { // failed
            billingLog("queryProducts FAIL 1");
            String retMsg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
            onBillCallback(104, retMsg);
            return;
          }
          // An OK answer with no products is reported as 103 with a "(0) " prefix before the debug
          // message.
          if (productDetailsList.size() <= 0) { // failed
            billingLog("queryProducts FAIL 0");
            String retMsg = "(" + 0 + ") " + billingResult.getDebugMessage();
            onBillCallback(103, retMsg);
            return;
          }
          // OK
          billingLog("queryProducts RESULT: " + productDetailsList.size());
          // Each product with a one-time offer replaces mBillingPayment with the controller item
          // id and the formatted price, so with several products the last one wins.
          for (ProductDetails pd : productDetailsList) {
            if (pd != null) {
              billingLog(pd.toString());
              ProductDetails.OneTimePurchaseOfferDetails offer = pd.getOneTimePurchaseOfferDetails();
              if (offer != null) {
                String pdId = pd.getProductId();
                String price = offer.getFormattedPrice();
                billingLog("offer of pd (" + pdId + "): " + price + "\n amount: " + offer.getPriceAmountMicros() + "\n code: " + offer.getPriceCurrencyCode());
                mBillingPayment = new SPayment();
                int itemId = SPayController.getInstance().getItemId();
                mBillingPayment.setItemId(itemId);
                mBillingPayment.setItemPriceString(price);
              } else {
                billingLog("offer is null");
              }
            } else {
              billingLog("pd is null");
            }
          }
          // Launches with the first list element whether or not it had an offer; a null element is
          // reported by launchBillingFlow as 103.
          launchBillingFlow(host, productDetailsList.get(0));
        });
  }

  /**
   * Only an immediate launch failure is reported here, as 105; the purchase outcome arrives later
   * through onQueryBillingPurchasesResponse.
   */
  private void launchBillingFlow(SActivityBase host, ProductDetails productDetails) {
    if ((mBillingClient == null) || (host == null)) {
      onBillCallback(100, "launchBillingFlow: host and mBillingClient are required!");
      return;
    }
    if (productDetails == null) {
      onBillCallback(103, "launchBillingFlow: productDetails is empty!");
      return;
    }

    billingLog("SGB launchBillingFlow");
    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParams =
        new ArrayList<BillingFlowParams.ProductDetailsParams>();
    productDetailsParams.add(
        BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .build());

    BillingFlowParams billingFlowParams =
        BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParams)
            .build();
    BillingResult billingResult = mBillingClient.launchBillingFlow(host, billingFlowParams);

    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      String retMsg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
      onBillCallback(105, retMsg);
    }
  }

  /**
   * Listener of the price client; it only logs and never calls the price callback.
   */
  private void onQueryPricePurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchases != null)) {
      priceLog("PurchasesResponse found " + purchases.size());
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      priceLog("USER_CANCELED found ");
    } else {
      String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
      priceLog("PurchasesResponse ERR " + msg);
    }
  }

  /**
   * Handles purchase updates of the start flow: with OK and a list, each PURCHASED entry is
   * handled and other states are skipped; USER_CANCELED gives code 1, and any other answer gives
   * 100 with "(code) message".
   */
  private void onQueryBillingPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    billingLog("PurchasesResponse CODE " + billingResult.getResponseCode());
    if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchases != null)) {
      billingLog("PurchasesResponse found " + purchases.size());
      for (Purchase purchase : purchases) {
        billingLog("Purchase state: " + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          handleBillingPurchasedResult(purchase);
        }
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      onBillCallback(1, billingResult.getDebugMessage());
    } else {
      String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
      billingLog("PurchasesResponse ERR " + msg);
      onBillCallback(100, msg);
    }
  }

  /**
   * Builds its query from mShopItems set by readPlatformPrices; empty items are skipped, and ids
   * are sent as decimal strings.
   */
  private void queryPriceProducts(SActivityBase host) {
    if ((mPriceClient == null) || (host == null)) {
      onPriceCallback(100, "queryPriceProducts: host and mPriceClient are required!");
      return;
    }
    ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    if (mShopItems != null) {
      for (SShopItem item : mShopItems) {
        if (!item.isEmpty()) {
          productList.add(
                  QueryProductDetailsParams.Product
                          .newBuilder()
                          .setProductId("" + item.id)
                          .setProductType(BillingClient.ProductType.INAPP)
                          .build());
        }
      }
    }
    if (productList.isEmpty()) {
      onPriceCallback(100, "queryPriceProducts: shop items is empty!");
      return;
    }
    QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
    mPriceClient.queryProductDetailsAsync(
            queryProductDetailsParams,
            (billingResult, productDetailsList) -> {
              if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) { // failed
                priceLog("queryPriceProducts FAIL 1");
                String retMsg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                onPriceCallback(104, retMsg);
              } else if (productDetailsList.size() <= 0) { // failed
                String retMsg = "(" + 0 + ") " + billingResult.getDebugMessage();
                onPriceCallback(103, retMsg);
              } else {
                // OK
                boolean found = false;
                // Each returned product with an offer sets the trimmed formatted price on the
                // first item whose id string equals the product id; items with no match keep their
                // priceString. For example, three items queried and one returned still give code 0
                // with one item updated.
                for (ProductDetails pd : productDetailsList) {
                  if (pd != null) {
                    ProductDetails.OneTimePurchaseOfferDetails offer = pd.getOneTimePurchaseOfferDetails();
                    if (offer != null) {
                      String pdId = pd.getProductId();
                      String price = offer.getFormattedPrice().trim();
                      priceLog("offer of pd (" + pdId + "): " + price + "\n amount: " + offer.getPriceAmountMicros() + "\n code: " + offer.getPriceCurrencyCode());

                      for (SShopItem item : mShopItems) {
                        String itemId = "" + item.id;
                        if (pdId.equals(itemId)) {
                          item.priceString = price;
                          found = true;
                          break;
                        }
                      }
                    } else {
                      priceLog("offer is null");
                    }
                  } else {
                    priceLog("pd is null");
                  }
                }
                if (found) {
                  onPriceCallback(0, null);
                } else {
                  onPriceCallback(103, "Not Found.");
                }
              }
              // Runs after every branch, so the connection is closed before the posted price
              // callback executes.
              if (mPriceClient != null) {
                mPriceClient.endConnection();
                mPriceClient = null;
              }
            });
  }

  /**
   * Takes the first product id that parses to a positive int; non-numeric ids are logged and
   * skipped, so ["abc", "1203"] gives 1203 and ["abc"] stops with nothing consumed.
   */
  private void handleBillingPurchasedResult(Purchase purchase) {
    if ((mBillingClient == null) || (purchase == null)) {
      return;
    }
    int productId = 0;
    for (String id : purchase.getProducts()) {
      try {
        productId = Integer.parseInt(id);
        billingLog("Found ID: " + productId);
        if (productId > 0) break;
      } catch (Exception e) {
        billingLog("Invalid product ID: " + id + ", " + e.getMessage());
      }
    }
    if (productId <= 0) return;
    // Purchases of any item other than the current controller item are ignored on this path.
    if (productId != SPayController.getInstance().getItemId()) return;
    // Consumes with the flow's payment; if product details never set one, consumePurchase builds a
    // payment holding only the item id.
    consumePurchase(mBillingClient, productId, purchase, mBillingPayment, mBillingEventHandler);
  }

  /**
   * Unlike the start path, this does not compare against the current item; it consumes only when
   * SPayController.checkPurchasedId answers true, using a fresh payment.
   */
  private void handleAsyncPurchasedResult(Purchase purchase) {
    if (purchase == null) {
      return;
    }
    int productId = 0;
    for (String id : purchase.getProducts()) {
      try {
        productId = Integer.parseInt(id);
        asyncLog("Found ID: " + productId);
        if (productId > 0) break;
      } catch (Exception e) {
        asyncLog("Invalid product ID: " + id + ", " + e.getMessage());
      }
    }
    if (productId <= 0) return;
    // Copied into a final local so the lambda below can capture it.
    final int id = productId;
    SPayController.getInstance().checkPurchasedId(productId, isPurchased -> {
      if (isPurchased) {
        consumePurchase(mAsyncClient, id, purchase, null, mAsyncEventHandler);
      }
    });
  }

  /**
   * Fills the payment from the purchase, then consumes it by token; success reports 0 with the
   * payment, failure reports 106 with "(code) message" and the same payment.
   */
  private void consumePurchase(
          BillingClient client, int productId, Purchase purchase, SPayment payment, EventHandler eventHandler) {
    if (client == null) {
      onEventHandler(100, "consumePurchase: client is required!", null, eventHandler);
      return;
    }

    String purchaseNo = purchase.getOrderId();
    String purchaseToken = purchase.getPurchaseToken();
    // Purchase time comes in milliseconds and is stored in seconds, for example 1234567890123
    // becomes 1234567890.
    long purchaseTime = purchase.getPurchaseTime() / 1000;

    // Without a payment from the caller, a new one carries only the product id, with no price
    // string.
    if (payment == null) {
      payment = new SPayment();
      payment.setItemId(productId);
    }

    payment.paymentType = "ggbil";
    payment.paymentNo = purchaseNo;
    // The purchase token is kept in note as well as being sent to consumeAsync.
    payment.note = purchaseToken;
    payment.paymentTime = purchaseTime;

    billingLog("ConsumeAsync paymentNo: " + purchaseNo);
    // An effectively final copy is needed because payment is reassigned above and the lambda must
    // capture it.
    SPayment finalPayment = payment;
    client.consumeAsync(
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build(),
            (billingResult, outToken) -> {
              if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                billingLog("ConsumeAsync OK: " + outToken);
                onEventHandler(0, null, finalPayment, eventHandler);
              } else {
                String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                onEventHandler(106, msg, finalPayment, eventHandler);
              }
            });
  }

  /**
   * Setup failures and disconnects of this client are only logged; the caller hears only about
   * purchase results.
   */
  private void queryPurchasesAsync(SActivityBase host) {
    if (host == null) {
      onAsyncCallback(100, "queryPurchasesAsync: host is required!");
      return;
    }
    if (mAsyncClient == null) {
      mAsyncClient = BillingClient.newBuilder(host)
              .setListener(this::onQueryAsyncPurchasesResponse)
              .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
              .build();
    }

    asyncLog("queryPurchasesAsync CONNECT");
    mAsyncClient.startConnection(
        new BillingClientStateListener() {
          @Override
          public void onBillingSetupFinished(BillingResult billingResult) {
            asyncLog("onBillingSetupFinished");
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                          .setProductType(BillingClient.ProductType.INAPP)
                          .build();

              asyncLog("queryPurchaseAsync");
              // The query result goes to the same handler as the client's purchase listener, so
              // both paths share one response logic.
              mAsyncClient.queryPurchasesAsync(
                  queryPurchasesParams,
                  (pbResult, purchases) -> onQueryAsyncPurchasesResponse(pbResult, purchases));
            } else {
              String e = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
              asyncLog("queryPurchaseAsync SETUP FAIL: " + e);
              // nothing to tell caller
            }
          }

          @Override
          public void onBillingServiceDisconnected() {
            // nothing to do
          }
        });
  }

  /**
   * Mirrors onQueryBillingPurchasesResponse, but routes PURCHASED entries to
   * handleAsyncPurchasedResult and codes to mAsyncEventHandler.
   */
  private void onQueryAsyncPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    asyncLog("PurchasesResponse CODE " + billingResult.getResponseCode());
    if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchases != null)) {
      asyncLog("PurchasesResponse found " + purchases.size());
      for (Purchase purchase : purchases) {
        asyncLog("Purchase state: " + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          handleAsyncPurchasedResult(purchase);
        }
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      onAsyncCallback(1, billingResult.getDebugMessage());
    } else {
      String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
      asyncLog("PurchasesResponse ERR " + msg);
      onAsyncCallback(100, msg);
    }
  }

  /**
   * Empty body: calls to it write nothing.
   */
  private static void log(String msg) {
  }

  /**
   * Passes the message to log and forwards it with its level to SCoreApi.wlog.
   */
  private void logs(String msg, int level) {
    log(msg);
    SCoreApi.getInstance().wlog(msg, level);
  }

  private void billingLog(String msg) {
    logs("[Bill] " + msg, LOG_LEVEL_BILLING);
  }

  /**
   * Goes only through log, not through SCoreApi.wlog.
   */
  private void asyncLog(String msg) {
    log("[Async] " + msg);
  }

  /**
   * Tags price lookup messages and sends them with LOG_LEVEL_PRICE.
   */
  private void priceLog(String msg) {
    logs("[Price] " + msg, LOG_LEVEL_PRICE);
  }
}
