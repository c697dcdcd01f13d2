package com.android.billingclient.api;

/** Part of the Play Billing stand-in: a response code and its debug message. */
public class BillingResult
{
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage)
    {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }
}
