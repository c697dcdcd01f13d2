package org.onepf.oms.appstore.googleUtils;

/** Part of the OpenIAB replacement: a product's details as the store gave them. */
public class SkuDetails {
    private final String sku;
    private final String json;

    /**
     * Title and price are dropped; OpenIAB's class keeps them.
     */
    public SkuDetails(String sku, String title, String price, String json) {
        this.sku = sku;
        this.json = json;
    }

    public String getSku() {
        return sku;
    }

    public String getJson() {
        return json;
    }
}
