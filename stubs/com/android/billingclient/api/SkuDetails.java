package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Part of the Play Billing stand-in: a product's details, read from the JSON they are made from. */
public class SkuDetails
{
    private final String originalJson;
    private final JSONObject json;

    /**
     * Accepts JSON without "productId"; Play Billing's constructor throws IllegalArgumentException
     * for an empty SKU.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    static SkuDetails of(String sku, String skuType)
    {
        try
        {
            return new SkuDetails(new JSONObject().put("productId", sku).put("type", skuType).toString());
        }
        catch (JSONException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    public String getSku() { return json.optString("productId"); }

    public String getTitle() { return json.optString("title"); }

    public String getPrice() { return json.optString("price"); }

    public String getOriginalJson() { return originalJson; }
}
