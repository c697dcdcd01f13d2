/*
 * Connects an Unity-facing plugin to the Google Play BillingClient for one-time in-app products
 * and reports every outcome to Unity through UnityPlugin messages. The call order is fixed:
 * construct, then startSetup; on a successful connection it queries details for every SKU in
 * mSkus, fills a fresh Inventory, and tells Unity that billing is supported. Only after that can
 * queryInventoryAsync reload owned purchases into mInventory and send it to Unity, or
 * startPurchaseFlow launch a purchase from the stored details. Purchase results arrive in
 * onPurchasesUpdated, which verifies signatures, acknowledges, adds the purchase to mInventory and
 * calls the purchase listener. mInventory, mBillingClient and the Unity SKU mapping from
 * SkuManager are shared by all these callbacks.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.openiab.UnityPlugin;

/**
 * One instance serves as the BillingClient's purchases listener, its connection listener, the SKU
 * details callback and the acknowledge callback, so every asynchronous result comes back to the
 * methods below.
 */
public class GooglePlayBillingV5Helper implements PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener,
        AcknowledgePurchaseResponseListener {
    /**
     * Tag for the Log.e calls made while verifying signatures.
     */
    private final String TAG = "GooglePlayBillingV5Helper";
    /**
     * Called with a result and the inventory form of the purchase on success, or with a null
     * purchase on cancel or failed verification.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, org.onepf.oms.appstore.googleUtils.Purchase info);
    }

    // Is setup done?
    private boolean mSetupDone = false;
    // Whether Unity has already been told that billing is supported
    private boolean mBillingStatusNotified = false;
    // Public key for verifying signature, in base64 encoding
    private String mSignatureBase64 = null;
    /**
     * Only the values are used: they are the store SKU ids queried at setup.
     */
    private HashMap<String, String> mSkus;
    /**
     * Read once from UnityPlugin at construction.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Null until a setup succeeds; holds SKU details and purchases, both keyed by the Unity SKU
     * name.
     */
    private Inventory mInventory;
    private Context mContext;

    /**
     * Constructor.
     * @param context a context; its application context is kept
     * @param base64PublicKey Google Play app's base64-encoded RSA public key, for verifying signature
     * @param skus Skus of interest
     */
    public GooglePlayBillingV5Helper(Context context, String base64PublicKey, HashMap<String, String> skus) {
        // The constructor only stores state; nothing connects until startSetup is called.
        UnityPlugin.SendUnityMessageDebugLog("[GooglePlayBillingV5Helper] Enters");
        // Set the context
        mContext = context.getApplicationContext();
        // Set the skus and the public key
        mSkus = skus;
        // An empty key becomes null, which makes isSignatureValid accept every purchase without
        // checking.
        mSignatureBase64 = base64PublicKey.equals("") ?null : base64PublicKey;
        mPurchaseListener = UnityPlugin.instance().getPurchaseFinishedListener();
        UnityPlugin.SendUnityMessageDebugLog("[GooglePlayBillingV5Helper] Leaves");
    }

    /**
     * Stop connection.
     */
    public void endConnection() {
        // The null check makes repeated calls harmless; mSetupDone is not reset, so startSetup
        // still throws on this instance afterwards.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }


    /****
     * Billing client
     ****/
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        UnityPlugin.SendUnityMessageDebugLog("[onBillingSetupFinished] Enters");
        // Only a successful connection builds the inventory and starts the details query, whose
        // answer arrives in onSkuDetailsResponse.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            UnityPlugin.SendUnityMessageDebugLog("[onBillingSetupFinished] OK");

            // Get SkuDetails list
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(new ArrayList<String>(mSkus.values())).setType(BillingClient.SkuType.INAPP).build();

            // Initialize inventory
            mInventory = new Inventory();

            // Get the SKU details
            mBillingClient.querySkuDetailsAsync(params, this);
        } else {
            // On failure mInventory is not created, so queryInventoryAsync and startPurchaseFlow
            // cannot be used yet.
            UnityPlugin.SendUnityMessageDebugLog("[onBillingSetupFinished] Problem: " + billingResult.getDebugMessage());
            UnityPlugin.SendUnityMessageBilligNotSupported(billingResult.getDebugMessage());
        }
        UnityPlugin.SendUnityMessageDebugLog("[onBillingSetupFinished] Leaves");
    }

    /**
     * Only logged; no reconnect is attempted and mBillingClient is kept.
     */
    @Override
    public void onBillingServiceDisconnected() {
        UnityPlugin.SendUnityMessageDebugLog("[onBillingServiceDisconnected]");
    }

    /**
     * The acknowledge result is only logged; a failed acknowledgement is not retried here.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        UnityPlugin.SendUnityMessageDebugLog("[onAcknowledgePurchaseResponse] Result: " + billingResult.getResponseCode());
    }


    /**
     * Response listener for Query Skus Async
     * @param billingResult the result
     * @param skuDetailsList the sku details
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        UnityPlugin.SendUnityMessageDebugLog("[onSkuDetailsResponse] Enters");
        UnityPlugin.SendUnityMessageDebugLog("[onSkuDetailsResponse] Result: " + billingResult.getResponseCode());
        // On a non-OK result no details are added, yet Unity is still told below that billing is
        // supported.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Get SkuManager
            SkuManager skumaster = SkuManager.getInstance();

            // Add each sku details
            for (SkuDetails sku : skuDetailsList) {
                // Play returns store SKU ids; SkuManager maps them to Unity names, e.g. store id
                // mapped to the Unity key that startPurchaseFlow will later look up.
                String unity_sku = skumaster.getSku(GetAppstoreName(), sku.getSku());
                // The original JSON is kept so startPurchaseFlow can rebuild a library SkuDetails
                // from it.
                org.onepf.oms.appstore.googleUtils.SkuDetails inv_details = new org.onepf.oms.appstore.googleUtils.SkuDetails(unity_sku, sku.getTitle(), sku.getPrice(), sku.getOriginalJson());
                mInventory.addSkuDetails(inv_details);
            }

        }

        // Notify Unity if required
        if (!mBillingStatusNotified) {
            // The flag limits the supported message to the first details response on this
            // instance.
            UnityPlugin.SendUnityMessageDebugLog("[onSkuDetailsResponse] SendUnityMessageBilligSupported");

            UnityPlugin.SendUnityMessageBilligSupported();
            mBillingStatusNotified = true;
        }
        UnityPlugin.SendUnityMessageDebugLog("[onSkuDetailsResponse] Leaves");
    }

    @Override
    /**
     * Purchases update. This is triggered after the user purchases a specific item.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Called by BillingClient after a purchase flow ends; purchases may be null on errors, so
        // the debug loop checks it.
        UnityPlugin.SendUnityMessageDebugLog("[onPurchasesUpdated] Enters");

        // Debug
        String msg = "";
        if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase p = purchases.get(i);
                String state = "";
                // A state not listed leaves the label empty in the log.
                switch (p.getPurchaseState())
                {
                    case Purchase.PurchaseState.UNSPECIFIED_STATE: state = "UNSPECIFIED_STATE"; break;
                    case Purchase.PurchaseState.PURCHASED: state = "PURCHASED"; break;
                    case Purchase.PurchaseState.PENDING: state = "PENDING"; break;
                }
                // Only the first SKU of each purchase is logged and used elsewhere in this class.
                String l = "Sku: " + p.getSkus().get(0) +
                           ", orderId: " + p.getOrderId() +
                           ", state: " + state;
                msg += l + "; ";
            }
        }
        UnityPlugin.SendUnityMessageDebugLog("[onPurchasesUpdated] " + msg);

        // If billing is ok
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Handle purchases
            for (Purchase purchase : purchases) {
                // handlePurchase itself drops purchases that are not PURCHASED, such as pending
                // ones.
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Ignored
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            // Ignored
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            // Send unity message
            IabResult err_result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            // Only cancellation reaches the listener; already-owned, unavailable and other error
            // codes end with the debug log alone.
            if (mPurchaseListener != null) {
                mPurchaseListener.onIabPurchaseFinished(err_result, null);
            }
        }
        UnityPlugin.SendUnityMessageDebugLog("[onPurchasesUpdated] Leaves");
    }

    /**
     * Item type given to every inventory Purchase built in AddPurchaseToInventory.
     */
    public static final String ITEM_TYPE_INAPP = BillingClient.SkuType.INAPP; //"inapp";
    /*** Response codes ***/
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = BillingClient.BillingResponseCode.OK; // ok
    // IAB Helper error codes
    public static final int IABHELPER_ERROR_BASE                = -1000;
    /**
     * Helper error codes count down from the base; in this class only USER_CANCELLED and
     * VERIFICATION_FAILED are sent.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION          = -1001;
    public static final int IABHELPER_BAD_RESPONSE              = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED       = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED        = -1004;
    public static final int IABHELPER_USER_CANCELLED            = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN             = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR             = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION       = -1010;


    /**
     * Starts setup
     */
    public void startSetup() {
        UnityPlugin.SendUnityMessageDebugLog("[startSetup] Enters");
        // A second call throws even after endConnection, because the flag is never cleared.
        if (mSetupDone) {
            throw new IllegalStateException("GooglePlayBillingV5Helper helper is already set up.");
        } else {

            // Create BillingClient
            mBillingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();

            // Establish connection
            mBillingClient.startConnection(this);
            // Set as soon as the connection starts, not when it succeeds, so a failed setup cannot
            // be retried through this method.
            mSetupDone = true;
        }
        UnityPlugin.SendUnityMessageDebugLog("[startSetup] Leaves");
    }


    /**
     * Queries inventory
     */
    public void queryInventoryAsync() {
        // None of the parameters of these overloads is read; every variant runs the same query.
        queryInventoryAsync(true);
    }
    public void queryInventoryAsync(boolean queryDetails) {
        queryInventoryAsync(queryDetails, null);
    }
    public void queryInventoryAsync(boolean queryDetails, final List<String> skus) {
        queryInventoryAsync(queryDetails, skus, null);
    }
    public void queryInventoryAsync(boolean queryDetails, final List<String> skus, List<String> moreSubsSkus) {
        // Purchases are erased first so a purchase no longer owned disappears; SKU details stay.
        // This needs mInventory, so setup must have succeeded.
        UnityPlugin.SendUnityMessageDebugLog("[queryInventoryAsync] Enters");

        // Ensures the mInventory holds no purchases
        mInventory.eraseAllPurchases();

        // Query the purchases
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                        // If ok
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            // For each purchase
                            for (Purchase purchase : purchases) {

                                // Purchases failing verification are dropped from the inventory;
                                // with no public key every purchase passes.
                                if (isSignatureValid(purchase)) {
                                    AddPurchaseToInventory(purchase);
                                } else {
                                    UnityPlugin.SendUnityMessageDebugLog("[queryInventoryAsync] Signature verification failed for sku " + purchase.getSkus().get(0));
                                }
                            }
                        }
                        UnityPlugin.SendUnityMessageDebugLog("[queryInventoryAsync] IAPs added");
                        // Always reports success, even for a non-OK response, in which case Unity
                        // receives an inventory without purchases.
                        OnQueryInventoryFinished(true);
                    }
                }

        );
        // The query is asynchronous, so this usually logs before the listener above runs.
        UnityPlugin.SendUnityMessageDebugLog("[queryInventoryAsync] Leaves");
    }


    /**
     * Starts purchase flow
     * @param sku
     * @param activity
     */
    public void startPurchaseFlow(String sku, Activity activity) {
        UnityPlugin.SendUnityMessageDebugLog("[startPurchaseFlow] Enters");
        // The SKU is the Unity name, the key used when details were stored in
        // onSkuDetailsResponse.
        try {

            // Get the correct SKU details
            org.onepf.oms.appstore.googleUtils.SkuDetails d = mInventory.getSkuDetails(sku);

            // Prepare billing flow params
            SkuDetails skuDetails = new SkuDetails(d.getJson());
            // The result of launchBillingFlow is not checked; the purchase outcome arrives later
            // in onPurchasesUpdated.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

            // Launch billing flow
            mBillingClient.launchBillingFlow(activity, billingFlowParams);


        } catch (JSONException e) {
            UnityPlugin.SendUnityMessageDebugLog("[startPurchaseFlow] Exception: " + e.getMessage());
        }
        UnityPlugin.SendUnityMessageDebugLog("[startPurchaseFlow] Leaves");
    }

    /**
     * The flag only changes the log line; the whole inventory is sent to Unity either way.
     */
    public void OnQueryInventoryFinished(boolean success) {

        if (success) {
            UnityPlugin.SendUnityMessageDebugLog("[OnQueryInventoryFinished] Success");
        } else {
            UnityPlugin.SendUnityMessageDebugLog("[OnQueryInventoryFinished] No success");
        }

        // Send message to Unity
        UnityPlugin.SendUnityMessageInventory(mInventory);
    }

    void handlePurchase(Purchase purchase) {
        UnityPlugin.SendUnityMessageDebugLog("[handlePurchase] Enters");
        // A null purchase is skipped before its SKU list is read.
        if (purchase == null)
            return;

        String sku = purchase.getSkus().get(0);

        // Pending or unspecified purchases are neither added nor reported to the listener.
        if (purchase.getPurchaseState()  == Purchase.PurchaseState.PURCHASED) {
            // Verify signature
            if (!isSignatureValid(purchase)) {
                // Failed verification is reported with a null purchase and nothing is acknowledged
                // or stored.
                IabResult r = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
                if (mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(r, null);
                }
            } else {
                // Acknowledge purchase
                if (!purchase.isAcknowledged()) {
                    // Already acknowledged purchases are not acknowledged again; the answer goes
                    // to onAcknowledgePurchaseResponse.
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }

                // Added first and read back by SKU so the listener gets the inventory form, whose
                // SKU is already the Unity name.
                AddPurchaseToInventory(purchase);

                org.onepf.oms.appstore.googleUtils.Purchase newpur = mInventory.getPurchase(sku);

                // Notify
                this.mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), newpur);
            }
        }

        UnityPlugin.SendUnityMessageDebugLog("[handlePurchase] Leaves");
    }

    /**
     * Builds the inventory Purchase from the original JSON and signature; a JSONException is
     * swallowed, leaving newpur null.
     */
    private void AddPurchaseToInventory(Purchase purchase) {
        // Get the json details from purchase, needed to create Purchase object
        String itemType = ITEM_TYPE_INAPP;
        String purchaseData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        org.onepf.oms.appstore.googleUtils.Purchase newpur = null;
        try {
            newpur = new org.onepf.oms.appstore.googleUtils.Purchase(itemType, purchaseData, signature, GetAppstoreName());
        } catch (JSONException e) {}

        // Only for purchased purchases
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The SKU parsed from the purchase JSON is the store id; remapping it keeps purchases
            // keyed like the SKU details.
            String store_sku = newpur.getSku();
            newpur.setSku(SkuManager.getInstance().getSku(GetAppstoreName(), store_sku));
            mInventory.addPurchase(newpur);
        }
    }

    /***** Sign verification ******/
    private String GetAppstoreName() {
        // Fixed store name passed to SkuManager for both store-to-Unity SKU lookups in this class.
        return "com.google.play";
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>Note: It's strongly recommended to perform such check in your own server.</p>
     *
     * @param purchase A purchase that was just received from BillingClient
     * @return {@code true} if IAP can be verified correct or no public key is set, {@code false} otherwise
     */

    private boolean isSignatureValid(Purchase purchase) {
        // No key means no verification: every purchase counts as valid.
        if (mSignatureBase64 == null) {
            return true;
        }

        // The key is decoded again on each call; a malformed key makes generatePublicKey throw
        // IllegalArgumentException, which reaches the caller.
        return verify(generatePublicKey(mSignatureBase64), purchase.getOriginalJson(), purchase.getSignature());
    }

    private boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // A signature that is not valid Base64 is treated as a failed verification.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        }
        // Any cryptographic exception also ends as false, so callers see only valid or not valid.
        return false;
    }

    /**
     * Expects the Base64 text of an X.509-encoded RSA public key.
     */
    private PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            // A key that cannot be parsed is rethrown as IllegalArgumentException instead of
            // returning null.
            throw new IllegalArgumentException(e);
        }
    }
    /*** END sign verification **/

    private BillingClient mBillingClient;
}
