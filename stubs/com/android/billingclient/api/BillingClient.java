// Stand-in for Google Play Billing's BillingClient (the library is not served here). It plays the
// Play store for one account that has paid nothing: it connects, lists the one subscription named
// by the app's product-id string with its price, and launchBillingFlow only opens the flow. No
// purchase ever completes by itself: only a test's own call to completePurchase hands one to the
// PurchasesUpdatedListener, and queryPurchasesAsync answers only the purchases handed so.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        /**
         * Only SUBS exists here; Play Billing's ProductType also has INAPP.
         */
        String SUBS = "subs";
    }

    /** The store's price of the subscription, as Play formats it. */
    static final String FORMATTED_PRICE = "1,99 US$";

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<>();
    private boolean connected;
    private BillingFlowParams openFlow;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds here and no disconnect is ever reported, while Play Billing can
        // fail setup and later call onBillingServiceDisconnected.
        connected = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        // Only the app's one subscription id is found here; Play Billing returns any product the
        // store holds for the app.
        String productId = context.getString(biblia.de.estudio.reina.valera.R.string.id_producto_sus);
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            if (product.getProductId().equals(productId) && product.getProductType().equals(ProductType.SUBS)) {
                found.add(new ProductDetails(productId, "monthly-" + productId, FORMATTED_PRICE));
            }
        }
        answer(() -> responseListener.onProductDetailsResponse(result(), connected ? found : Collections.emptyList()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return result();
        // No purchase screen shows here, while Play Billing opens its purchase UI over the
        // activity.
        openFlow = params;
        return result();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        boolean subs = connected && ProductType.SUBS.equals(params.getProductType());
        List<Purchase> purchases = new ArrayList<>(subs ? owned : Collections.<Purchase>emptyList());
        answer(() -> responseListener.onQueryPurchasesResponse(result(), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = connected ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        for (int i = 0; connected && i < owned.size(); i++) {
            // A purchase is acknowledged once; the store refuses a second request for it.
            if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                code = owned.get(i).isAcknowledged() ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.OK;
                owned.set(i, owned.get(i).acknowledged());
            }
        }
        BillingResult ackResult = new BillingResult(code);
        answer(() -> responseListener.onAcknowledgePurchaseResponse(ackResult));
    }

    /**
     * For tests only: the user pays in the flow that launchBillingFlow opened. The purchase is
     * owned from then on and handed to the PurchasesUpdatedListener.
     */
    public void completePurchase(Purchase purchase) {
        if (openFlow == null) throw new IllegalStateException("No purchase flow was launched");
        openFlow = null;
        owned.add(purchase);
        List<Purchase> purchases = Collections.singletonList(purchase);
        answer(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
    }

    private BillingResult result() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /** Play answers on the main thread, after the call has returned. */
    private void answer(Runnable callback) {
        main.post(callback);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // A null context is not checked here; Play Billing's build() throws for it as well.
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }
}
