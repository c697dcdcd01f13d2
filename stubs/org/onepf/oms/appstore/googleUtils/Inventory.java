package org.onepf.oms.appstore.googleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Part of the OpenIAB replacement: the products' details and the owned purchases, keyed by SKU. */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

    public void eraseAllPurchases() {
        purchaseMap.clear();
    }

    public void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /** {"skuDetails": [each product's JSON], "purchases": [each purchase's JSON]} */
    public String toJson() throws JSONException {
        JSONArray details = new JSONArray();
        for (SkuDetails d : skuMap.values()) {
            details.put(new JSONObject(d.getJson()));
        }
        JSONArray purchases = new JSONArray();
        for (Purchase p : purchaseMap.values()) {
            purchases.put(new JSONObject(p.getOriginalJson()));
        }
        return new JSONObject().put("skuDetails", details).put("purchases", purchases).toString();
    }
}
