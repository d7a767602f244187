// Stand-in for Google Play Billing, which no registry here serves: a response code and its message.
package com.android.billingclient.api;

public class BillingResult {
    private int responseCode;
    private String debugMessage;

    public static BillingResult of(int responseCode, String debugMessage) {
        BillingResult result = new BillingResult();
        result.responseCode = responseCode;
        result.debugMessage = debugMessage;
        return result;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
