package com.android.billingclient.api;

/**
 * Tests alone make the billing stand-in answer paid (Purchase.PurchaseState) or, with null, unpaid
 * again.
 */
public class PaidForTests {
    public static void purchaseEndsAs(Integer purchaseState) {
        BillingClient.purchaseState = purchaseState;
    }
}
