/*
 * Connects the game to Google Play Billing through one BillingClient and feeds the results into
 * lists and a product-update slot held by the PurchaseManager base class. init builds the client
 * and starts connecting. When setup finishes, updateAfterConnection runs on the UI thread: it
 * queries product details, queries owned in-app purchases, and replays a buy that was requested
 * before any client existed. A buy queries that product's details and then calls
 * launchBillingFlow; its result arrives in onPurchasesUpdated, and both that and the
 * owned-purchase query pass through processPurchases. finishTransaction consumes a purchase by its
 * token, and a successful consume removes the matching pending transaction.
 */
package com.evromex.utils;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evromex.badlandbrawl.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the purchase listener, the owned-purchase query callback and the consume
 * callback, so all three kinds of result arrive at methods of this instance.
 */
public class PurchaseManagerGoogle extends PurchaseManager
        implements PurchasesUpdatedListener, PurchasesResponseListener, ConsumeResponseListener {

    private static final String TAG = "PurchaseManagerGoogle";

    private BillingClient billingClient;
    /**
     * SKU of a buy requested while billingClient was still null. updateAfterConnection replays it
     * once and then clears it; empty means nothing is waiting.
     */
    private String purchaseRequested = "";
    /**
     * SKU of the most recent buy attempt. processPurchases uses it to label cancellations and
     * error results, because those results carry no product id of their own.
     */
    private String pendingPurchaseSku = "";

    /**
     * Set true on an OK setup result and false on disconnect. It is one of the three flags
     * arePaymentsAvailableImplementation needs.
     */
    private boolean serviceConnected;
    /**
     * Cleared when a catalog query returns BILLING_UNAVAILABLE and set again when a catalog query
     * returns OK.
     */
    private boolean billingAvailable;
    private boolean paymentsAvailable;
    /**
     * The last non-null details list from listAvailableSKUs, replaced as a whole on each
     * successful query. It is null until then, so getProductDetailsImplementation returns ""
     * before the first catalog reply.
     */
    private List<ProductDetails> productDetailsCache;

    /**
     * Local error codes that this class reports in productUpdates or in failure entries, next to
     * the library's own BillingResponseCode values.
     */
    private static final int  ERROR_CODE_FAILED_TO_BIND = -100;
    private static final int  ERROR_CODE_NO_CONNECTION = -101;
    private static final int  ERROR_CODE_QUERY_TIMEOUT  = -102;
    private static final int  ERROR_CODE_NO_PRODUCTS    = -103;
    /**
     * Both waits are 60 seconds, one for the catalog query and one for a single product query
     * during a buy.
     */
    private static final long PRODUCT_QUERY_TIMEOUT_MS  = 60_000L;
    private static final long PURCHASE_QUERY_TIMEOUT_MS = 60_000L;
    /**
     * Generation counter for the catalog timeout. Arming takes a new value and disarming bumps it,
     * so a timeout fires only if nothing armed or disarmed after it. Example: arm sets 1, the
     * reply disarms to 2, and at 60 s the runnable sees 1 != 2 and does nothing.
     */
    private volatile int  productQuerySerial = 0;
    private String accountID;

    private final BillingClientStateListener connectionListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            if (!isGooglePlayConfig()) return;

            // Payments read as unavailable until a later setup result comes back OK.
            serviceConnected = false;
            // Reconnect is handled automatically by enableAutoServiceReconnection()
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            if (!isGooglePlayConfig()) return;

            int code = result.getResponseCode();
            // Only an OK result sets the flags. updateAfterConnection still runs for any result
            // code, and it is posted to the UI thread.
            if (code == BillingClient.BillingResponseCode.OK) {
                serviceConnected = true;
                paymentsAvailable = true;
            }
            Main.getInstance().runOnUiThread(PurchaseManagerGoogle.this::updateAfterConnection);
        }
    };

    public PurchaseManagerGoogle(Main gameApp, String accountID) {
        super(gameApp);

        if (!isGooglePlayConfig()) return;

        init();
    }

    @Override
    public void onDestroy() {
        if (!isGooglePlayConfig()) return;

        super.onDestroy();
    }

    @Override
    public void init() {
        if (!isGooglePlayConfig()) return;

        // On an existing client, init only restarts the connection when the state is DISCONNECTED.
        // Calling init again therefore never builds a second client.
        if (billingClient != null) {
            if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
                billingClient.startConnection(connectionListener);
            }
            return;
        }

        // Billing counts as available until a catalog query says otherwise. Payments stay off
        // until setup reports OK.
        billingAvailable = true;
        serviceConnected = false;
        paymentsAvailable = false;

        // Enabling pending one-time purchases lets processPurchases receive purchases in the
        // PENDING state.
        PendingPurchasesParams pendingParams =
                PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build();

        // setListener(this) sends every purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(gameApp)
                .enablePendingPurchases(pendingParams)
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();

        billingClient.startConnection(connectionListener);
    }

    private void updateAfterConnection() {
        if (!isGooglePlayConfig()) return;

        if (billingClient != null) {
            // The catalog is refreshed only when SKUs are registered. Owned INAPP purchases are
            // always queried, so purchases made earlier come in through onQueryPurchasesResponse.
            if (getSkuCount() > 0) updateDetailsImplementation();

            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(params, this);
        }
        if (!purchaseRequested.isEmpty()) {
            // The deferred request is cleared even when billingClient is still null, so it is
            // replayed at most once.
            if (billingClient != null) buyProductImplementation(purchaseRequested);
            purchaseRequested = "";
        }
    }

    @Override
    protected boolean arePaymentsAvailableImplementation() {
        return paymentsAvailable && billingAvailable && serviceConnected && isGooglePlayConfig();
    }

    @Override
    public boolean isBillingAvailable() {
        return billingAvailable && isGooglePlayConfig();
    }

    @Override
    public boolean isConnectionBindSuccessful() {
        return serviceConnected && isGooglePlayConfig();
    }

    @Override
    protected void updateDetailsImplementation() {
        if (!isGooglePlayConfig()) return;

        if (billingClient == null) {
            // Example: if the service never connected, the code is ERROR_CODE_FAILED_TO_BIND
            // (-100); otherwise it is ERROR_CODE_NO_CONNECTION (-101).
            final int errorCode = serviceConnected ? ERROR_CODE_NO_CONNECTION : ERROR_CODE_FAILED_TO_BIND;
            synchronized (productUpdates) {
                productUpdates.set("", "No Billing service available", errorCode);
            }
            return;
        }
        listAvailableSKUs();
    }

    private void armProductQueryTimeout() {
        // Pre-incrementing gives this timeout a value that any later arm or disarm makes stale.
        final int mySerial = ++productQuerySerial;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only fire if this timeout corresponds to the most recent query
                if (mySerial != productQuerySerial) return;
                synchronized (productUpdates) {
                    productUpdates.set("", "Product query timed out", ERROR_CODE_QUERY_TIMEOUT);
                }
            }
        }, PRODUCT_QUERY_TIMEOUT_MS);
    }

    private void disarmProductQueryTimeout() {
        productQuerySerial++;
    }

    /**
     * Price fields are added only when one-time offer details exist. price_amount_micros is the
     * price times 1,000,000, so 0.99 gives 990000.
     */
    private static JSONObject buildProductJSON(ProductDetails pd) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productId", pd.getProductId());
        jsonObject.put("type", pd.getProductType());
        jsonObject.put("title", pd.getTitle());
        jsonObject.put("description", pd.getDescription());

        ProductDetails.OneTimePurchaseOfferDetails details = pd.getOneTimePurchaseOfferDetails();
        if (details != null) {
            jsonObject.put("price", details.getFormattedPrice());
            jsonObject.put("price_amount_micros", details.getPriceAmountMicros());
            jsonObject.put("price_currency_code", details.getPriceCurrencyCode());
        }
        return jsonObject;
    }

    @Override
    protected void buyProductImplementation(String sku) {
        if (!isGooglePlayConfig()) return;

        if (billingClient == null) {
            // The buy is deferred rather than failed, and no transaction is counted for it yet.
            purchaseRequested = sku;
            return;
        }

        synchronized (this) {
            // Each attempt holds one transaction slot until abortPurchase or processPurchases
            // releases it; both use the same lock.
            activeTransactionCount++;
        }

        pendingPurchaseSku = sku;

        QueryProductDetailsParams.Product product =
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(product))
                        .build();

        // Whichever of the timeout and the details callback wins compareAndSet acts, and the other
        // returns. The buy is therefore aborted or continued exactly once, and a reply that
        // arrives after the timeout is ignored.
        final AtomicBoolean settled = new AtomicBoolean(false);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!settled.compareAndSet(false, true)) return;
                abortPurchase(sku, "Product query timed out", ERROR_CODE_QUERY_TIMEOUT);
            }
        }, PURCHASE_QUERY_TIMEOUT_MS);

        billingClient.queryProductDetailsAsync(params, (br, qpdr) -> {
            if (!settled.compareAndSet(false, true)) return;
            int code = br.getResponseCode();
            if (code != BillingClient.BillingResponseCode.OK) {
                abortPurchase(sku, "Failed to query product details", code);
                return;
            }

            List<ProductDetails> detailsList = qpdr.getProductDetailsList();
            if (detailsList == null || detailsList.isEmpty()) {
                // An OK reply with no details aborts with code 4 under the requested SKU.
                abortPurchase(sku, "No product details for " + sku, 4);
                return;
            }

            // Only one product was requested, but each returned entry launches its own flow, and a
            // failure is recorded under that entry's product id.
            for (ProductDetails pd : detailsList) {
                try {
                    com.android.billingclient.api.BillingFlowParams.ProductDetailsParams pdp =
                            com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(pd)
                                    // offerToken not needed for INAPP
                                    .build();

                    com.android.billingclient.api.BillingFlowParams.Builder builder =
                            com.android.billingclient.api.BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(Collections.singletonList(pdp));

                    if (accountID != null && !accountID.isEmpty()) {
                        builder.setObfuscatedAccountId(accountID);
                    }

                    BillingResult flowRes = billingClient.launchBillingFlow(gameApp, builder.build());

                    int flowCode = flowRes.getResponseCode();
                    // Once a launch succeeds, its slot is released later, when onPurchasesUpdated
                    // reaches processPurchases.
                    if (flowCode != BillingClient.BillingResponseCode.OK) {
                        abortPurchase(pd.getProductId(), "Failed to launch billing flow", flowCode);
                    }
                } catch (Exception e) {
                    abortPurchase(pd.getProductId(), e.getMessage(), 6);
                }
            }
        });
    }

    /**
     * Records a failure entry and then frees one transaction slot. The count is clamped at zero,
     * so an extra release cannot make it negative.
     */
    private void abortPurchase(String sku, String message, int errorCode) {
        BillingProductFailed failed = new BillingProductFailed();
        failed.setProductID(sku);
        failed.setLocalizedDescription(message);
        failed.setErrorCode(errorCode);
        billingProductFailedList.add(failed);
        synchronized (this) {
            activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
        }
    }

    @Override
    protected void finishTransactionImplementation(String transactionId) {
        if (!isGooglePlayConfig()) return;

        // Linear scan; only the first entry with a matching id is consumed. An unknown id does
        // nothing.
        for (int i = 0; i < pendingTransactions.size(); i++) {
            PurchaseInfo info = pendingTransactions.get(i);
            if (transactionId.equals(info.transactionId)) {
                consumeProduct(info);
                return;
            }
        }
    }

    private void consumeProduct(PurchaseInfo purchase) {
        if (!isGooglePlayConfig()) return;

        if (billingClient != null) {
            try {
                ConsumeParams params =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build();
                // The outcome arrives in onConsumeResponse with this same purchase token.
                billingClient.consumeAsync(params, this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // true marks a live buy result; only these release a transaction slot and report error
        // codes.
        processPurchases(billingResult, purchases, true);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        processPurchases(billingResult, list, false);
    }

    /**
     * Sorts each product of each purchase into purchases, the pending list or the failure list. It
     * then handles cancel and error codes, and for live buy results releases one slot.
     */
    public void processPurchases(BillingResult billingResult, List<Purchase> purchases, boolean fromPurchaseUpdate) {
        if (!isGooglePlayConfig()) return;

        int code = billingResult.getResponseCode();

        if (code == BillingClient.BillingResponseCode.OK) {
            List<Purchase> safePurchases = purchases != null ? purchases : Collections.emptyList();
            for (Purchase purchase : safePurchases) {
                String signature = "";
                // A purchase with no signature is treated as "", and then its products are skipped
                // with no entry of any kind.
                if (purchase.getSignature() != null) signature = purchase.getSignature();

                for (String sku : purchase.getProducts()) {
                    BillingProductFailed f = new BillingProductFailed();
                    // A failure entry built here carries the OK code of the batch, not a code of
                    // its own.
                    f.setErrorCode(billingResult.getResponseCode());
                    try {
                        if (sku != null) f.setProductID(sku);

                        if (!signature.isEmpty()) {
                            String purchaseToken = purchase.getPurchaseToken();

                            String orderId = purchase.getOrderId();
                            // Example: if orderId is null, the purchase token becomes the
                            // transaction id, and finishTransactionImplementation matches against
                            // that same value.
                            String txId = (orderId != null && !orderId.isEmpty()) ? orderId : purchaseToken;

                            int purchaseState = purchase.getPurchaseState();
                            // A product with an empty SKU or token produces no entry.
                            if (sku != null && !sku.isEmpty() && purchaseToken != null && !purchaseToken.isEmpty()) {
                                PurchaseInfo pi = new PurchaseInfo();
                                pi.transactionId = txId;
                                pi.productID = sku;
                                pi.receipt = purchase.getOriginalJson();
                                pi.signature = signature;
                                pi.purchaseToken = purchaseToken;
                                // Set true for every entry, including those that come from the
                                // owned-purchase query.
                                pi.userTriggered = true;

                                boolean addedOk = false;
                                // An unknown SKU leaves addedOk false, so it goes to the failure
                                // list.
                                if (isValidItem(sku)) {
                                    // PURCHASED goes to purchases and PENDING to the pending list.
                                    // UNSPECIFIED gets a description, and any state not listed is
                                    // recorded as a failure without one.
                                    switch (purchaseState) {
                                        case Purchase.PurchaseState.PURCHASED:
                                            this.purchases.add(pi);
                                            addedOk = true;
                                            break;
                                        case Purchase.PurchaseState.PENDING:
                                            billingProductPendingList.add(pi);
                                            addedOk = true; // accepted into pending, no failure
                                            break;
                                        case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                            f.setLocalizedDescription("Unspecified state");
                                            break;
                                    }
                                }

                                if (!addedOk) {
                                    billingProductFailedList.add(f);
                                }
                            }
                        }
                    } catch (Exception e) {
                        f.setLocalizedDescription(e.getMessage());
                    }
                }
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The cancel is recorded under the last requested SKU, and no failure entry is made.
            canceledList.add(pendingPurchaseSku);
        } else {
            // Other error codes from the owned-purchase query are dropped; only buy results report
            // them.
            if (fromPurchaseUpdate) {
                BillingProductFailed f = new BillingProductFailed();
                f.setProductID(pendingPurchaseSku);
                f.setLocalizedDescription(billingResult.getDebugMessage());
                f.setErrorCode(billingResult.getResponseCode());
                billingProductFailedList.add(f);
            }
        }

        // Only buys take slots, so only purchase updates release one, whatever the result code.
        if (fromPurchaseUpdate) {
            synchronized (this) {
                activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
            }
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // On any non-OK result the transaction stays pending, so a later finishTransaction can try
        // the consume again.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            removePendingTransaction(purchaseToken);
        }
    }

    private void listAvailableSKUs() {
        if (!isGooglePlayConfig()) return;

        List<String> skusCopy;
        // Copies the SKU list under its lock, so the query is built without holding mSKUs.
        synchronized (mSKUs) {
            skusCopy = new ArrayList<>(mSKUs);
        }

        // Having no SKUs or no client publishes ERROR_CODE_NO_PRODUCTS instead of sending a query.
        if (skusCopy.isEmpty() || billingClient == null) {
            synchronized (productUpdates) {
                productUpdates.set("", "No products to query", ERROR_CODE_NO_PRODUCTS);
            }
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : skusCopy) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // The timeout is armed before the query is sent. A reply that comes after the timeout
        // fired still overwrites productUpdates with the real result.
        armProductQueryTimeout();
        billingClient.queryProductDetailsAsync(params, (br, qpdr) -> {
            disarmProductQueryTimeout();

            // Stays "[]" when no details were added; after a JSON error it holds the entries built
            // so far.
            JSONArray jsonArray = new JSONArray();
            int responseCode;
            String msgError;

            try {
                responseCode = br.getResponseCode();

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    billingAvailable = true;
                    msgError = "";

                    List<ProductDetails> detailsList = qpdr.getProductDetailsList();
                    if (detailsList != null) {
                        productDetailsCache = detailsList;
                        for (ProductDetails pd : detailsList) {
                            JSONObject jsonObject = buildProductJSON(pd);
                            jsonArray.put(jsonObject);
                        }
                    } else {
                        // An OK code without a list is published as -3 with an explanatory
                        // message.
                        responseCode = -3;
                        msgError = "queryProductDetailsAsync returned no product list";
                    }
                } else {
                    // Only BILLING_UNAVAILABLE clears billingAvailable; other failure codes leave
                    // it unchanged.
                    if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        billingAvailable = false;
                    }
                    msgError = "BillingResult returned a non-zero value";
                }
            } catch (JSONException e) {
                // JSON failures are published as -2 and any other exception as -5, each with the
                // exception's message or "No description".
                responseCode = -2;
                msgError = e.getMessage() != null ? e.getMessage() : "No description";
            } catch (Exception e) {
                responseCode = -5;
                msgError = e.getMessage() != null ? e.getMessage() : "No description";
            }

            // The single place where each reply publishes its array, message and code together.
            synchronized (productUpdates) {
                productUpdates.set(jsonArray.toString(), msgError, responseCode);
            }
        });
    }

    @Override
    protected void setAccountIdImplementation(String accountId) {
        accountID = accountId;
    }

    @Override
    public void doSignInAfterGoogleLogin() {
        if (!isGooglePlayConfig()) return;

        // Reruns the connection work only when the service is connected but the last catalog query
        // reported billing as unavailable.
        if (!billingAvailable && serviceConnected && billingClient != null)
            updateAfterConnection();
    }

    @Override
    public String getProductDetailsImplementation(String sku) {
        if (!isGooglePlayConfig()) return "";

        // Returns "" until the first successful catalog query has filled the cache.
        if (productDetailsCache == null) return "";

        // Returns the JSON of the first cached entry whose id equals sku, or "" if none matches or
        // building the JSON fails.
        for (ProductDetails pd : productDetailsCache) {
            if (pd.getProductId().equals(sku)) {
                try {
                    return buildProductJSON(pd).toString();
                } catch (JSONException e) {
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * Returns true unconditionally, so every guard in this class lets the call proceed.
     */
    private static boolean isGooglePlayConfig() {
        return true;
    }
}
