package com.android.billingclient.api;

/** Stand-in (see BillingClient): told when the connection is set up or lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
