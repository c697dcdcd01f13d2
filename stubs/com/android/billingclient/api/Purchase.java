package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Part of the Play Billing stand-in: a purchase, read from the JSON it is made from ("productId",
 * "orderId", "purchaseToken", "acknowledged", and "purchaseState" as a PurchaseState value,
 * PURCHASED when absent).
 */
public class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    /**
     * acknowledgePurchase in this stub changes this on the stored object; a Play Billing Purchase
     * does not change after it is made.
     */
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
        json = new JSONObject(jsonPurchaseInfo);
        acknowledged = json.optBoolean("acknowledged");
    }

    /**
     * Reads only "productId"; Play Billing's Purchase also reads a "productIds" array.
     */
    public ArrayList<String> getSkus()
    {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(json.optString("productId"));
        return skus;
    }

    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.PURCHASED); }

    public String getOrderId() { return json.optString("orderId"); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public boolean isAcknowledged() { return acknowledged; }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }
}
