package com.android.billingclient.api;

/** Stand-in (see BillingClient): told when a purchase is consumed. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
