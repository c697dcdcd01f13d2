/*
 * Forwards billing events to Unity: the static senders and the purchase listener hand a callback
 * name and a string payload to send, which addresses the OpenIABEventManager object. If the
 * inventory cannot be turned into JSON, the error text goes out through the debug-log callback.
 */
package org.onepf.openiab;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.onepf.oms.GooglePlayBillingV5Helper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Replacement for OpenIAB's Unity bridge, with only what this project calls. Each report goes to
 * Unity's receiving object through UnityPlayer.UnitySendMessage.
 */
public class UnityPlugin {
    public static final String EVENT_MANAGER = "OpenIABEventManager";
    public static final String DEBUG_LOG_CALLBACK = "OnDebugLog";
    public static final String BILLING_SUPPORTED_CALLBACK = "OnBillingSupported";
    public static final String BILLING_NOT_SUPPORTED_CALLBACK = "OnBillingNotSupported";
    public static final String QUERY_INVENTORY_SUCCEEDED_CALLBACK = "OnQueryInventorySucceeded";
    public static final String PURCHASE_SUCCEEDED_CALLBACK = "OnPurchaseSucceeded";
    public static final String PURCHASE_FAILED_CALLBACK = "OnPurchaseFailed";

    private static final UnityPlugin INSTANCE = new UnityPlugin();

    public static UnityPlugin instance() {
        return INSTANCE;
    }

    /** Tells Unity a purchase succeeded, with its JSON, or failed, as "code|message". */
    public GooglePlayBillingV5Helper.OnIabPurchaseFinishedListener getPurchaseFinishedListener() {
        return new GooglePlayBillingV5Helper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (result.isSuccess()) {
                    send(PURCHASE_SUCCEEDED_CALLBACK, info.getOriginalJson());
                } else {
                    send(PURCHASE_FAILED_CALLBACK, result.getResponse() + "|" + result.getMessage());
                }
            }
        };
    }

    public static void SendUnityMessageDebugLog(String message) {
        send(DEBUG_LOG_CALLBACK, message);
    }

    public static void SendUnityMessageBilligSupported() {
        send(BILLING_SUPPORTED_CALLBACK, "");
    }

    public static void SendUnityMessageBilligNotSupported(String reason) {
        send(BILLING_NOT_SUPPORTED_CALLBACK, reason);
    }

    public static void SendUnityMessageInventory(Inventory inventory) {
        try {
            send(QUERY_INVENTORY_SUCCEEDED_CALLBACK, inventory.toJson());
        } catch (JSONException e) {
            SendUnityMessageDebugLog("[SendUnityMessageInventory] " + e.getMessage());
        }
    }

    private static void send(String method, String message) {
        UnityPlayer.UnitySendMessage(EVENT_MANAGER, method, message);
    }
}
