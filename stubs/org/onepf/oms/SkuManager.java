package org.onepf.oms;

/**
 * Replacement for OpenIAB's SKU manager, with only what this project calls. OpenIAB maps an app's
 * SKUs to each store's; nothing here maps any, so a store SKU is the app's SKU.
 */
public class SkuManager {
    private static final SkuManager INSTANCE = new SkuManager();

    public static SkuManager getInstance() {
        return INSTANCE;
    }

    public String getSku(String appstoreName, String storeSku) {
        return storeSku;
    }
}
