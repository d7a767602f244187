// Stand-in for Google Play Billing, which no registry here serves: told that the connection is made.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
