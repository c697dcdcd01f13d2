package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Part of the OpenIAB replacement: an owned item, read from the store's purchase JSON. */
public class Purchase {
    private final String originalJson;
    private String sku;

    /**
     * Unlike OpenIAB, drops itemType, signature and appstoreName.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature, String appstoreName) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
