package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client: not Play Billing, and no store is reached. It answers
 * at once, on the caller's thread, from {@link BillingStore}, which holds nothing unless a test
 * gives it a purchase: unpaid, every billing flow is cancelled.
 */
public class BillingClient
{
    public static final class SkuType
    {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener)
        {
            listener = purchasesUpdatedListener;
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases; Play Billing's build throws
         * IllegalArgumentException in both cases.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { purchasesUpdatedListener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener listener)
    {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() { ready = false; }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        // Every requested SKU gets details holding only its id and type, with no title or price;
        // Play Billing returns details only for products the store knows.
        for (String sku : params.getSkusList())
            details.add(SkuDetails.of(sku, params.getSkuType()));
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener)
    {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), BillingStore.owned());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        Purchase purchase = BillingStore.find(params.getSkuDetails().getSku());
        if (purchase == null)
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        else
        {
            List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        for (Purchase purchase : BillingStore.owned())
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken()))
                purchase.acknowledged = true;
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }
}
