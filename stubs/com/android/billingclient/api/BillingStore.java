package com.android.billingclient.api;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Play Billing stand-in: the store's record of what this device owns, keyed by SKU.
 * It starts empty, so the stand-in answers unpaid; only a test's own call to {@link #give} puts a
 * purchase in it.
 */
public final class BillingStore
{
    private static final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    private BillingStore() {}

    /** For tests only: the store holds this purchase as owned, and a billing flow for its SKU buys it. */
    public static void give(String purchaseJson, String signature) throws JSONException
    {
        Purchase purchase = new Purchase(purchaseJson, signature);
        purchases.put(purchase.getSkus().get(0), purchase);
    }

    /** For tests only: the store holds nothing again. */
    public static void clear() { purchases.clear(); }

    static Purchase find(String sku) { return purchases.get(sku); }

    static List<Purchase> owned() { return new ArrayList<Purchase>(purchases.values()); }
}
