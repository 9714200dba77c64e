package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Play Billing client, which is not served. It connects, offers each
 * product asked for at the amount its id ends with, and takes no payment: a purchase flow always
 * ends unpaid, answered on the main thread as the real client answers.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** The state a launched purchase ends in; null, the only value the app itself has, is unpaid. */
    static Integer purchaseState = null;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            details.add(new ProductDetails(product.productId, "$" + product.productId.replaceAll("\\D+", "")));
        post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        Integer state = purchaseState;
        post(() -> {
            if (state == null)
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, ""), null);
            else
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                        Collections.singletonList(new Purchase(state, "token_" + product.getProductId())));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        post(() -> consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
