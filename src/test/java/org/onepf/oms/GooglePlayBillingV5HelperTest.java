/*
 * Robolectric tests that build a GooglePlayBillingV5Helper with two SKUs, call startSetup and
 * check the messages it sends to OpenIABEventManager, read back from the Unity log by received.
 * The BillingClient these tests use answers synchronously from BillingStore. A test therefore
 * seeds purchases with give before acting, and every callback has run by the time the assertions
 * look. BillingStore is static, so tearDown empties it, or purchases would carry into the next
 * test.
 */
package org.onepf.oms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingStore;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/** The billing jobs, driven as Unity drives GooglePlayBillingV5Helper. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingV5HelperTest {
    private static final String GEMS = "com.example.gems";
    /**
     * Its productId keys it in BillingStore, and its purchaseToken is what the acknowledgement
     * matches.
     */
    private static final String GEMS_PURCHASE = "{\"productId\":\"" + GEMS + "\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"token-1\"}";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        BillingStore.clear();
    }

    private GooglePlayBillingV5Helper startedHelper(String base64PublicKey) {
        HashMap<String, String> skus = new HashMap<>();
        skus.put("gems", GEMS);
        skus.put("coins", "com.example.coins");
        GooglePlayBillingV5Helper helper = new GooglePlayBillingV5Helper(activity, base64PublicKey, skus);
        // The connection completes inside this call, so the setup messages are already logged when
        // it returns.
        helper.startSetup();
        return helper;
    }

    /** What the OpenIAB event manager in Unity received through this method. */
    private static List<String> received(String method) {
        // E.g. "OpenIABEventManager.OnPurchaseFailed: -1005|User canceled." yields "-1005|User
        // canceled.".
        String prefix = "OpenIABEventManager." + method + ": ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    private static JSONArray inventory(String part) throws Exception {
        List<String> inventories = received("OnQueryInventorySucceeded");
        // Uses the latest inventory message, parsed as the {"skuDetails": [...], "purchases":
        // [...]} object Inventory.toJson writes; with none sent, get throws.
        return new JSONObject(inventories.get(inventories.size() - 1)).getJSONArray(part);
    }

    @Test
    public void setupTellsUnityBillingIsSupportedAndLoadsTheSkuDetailsOnce() throws Exception {
        GooglePlayBillingV5Helper helper = startedHelper("");
        helper.queryInventoryAsync();

        assertEquals(List.of(""), received("OnBillingSupported"));
        JSONArray details = inventory("skuDetails");
        // One entry per SKU in the helper's map, because BillingClient here returns details for
        // every SKU asked for.
        assertEquals(2, details.length());
        assertTrue(details.toString().contains(GEMS) && details.toString().contains("com.example.coins"));
        // A second startSetup on the same helper must be rejected.
        assertThrows(IllegalStateException.class, helper::startSetup);
    }

    @Test
    public void setupThatFailsTellsUnityBillingIsNotSupported() {
        // Calls the setup listener again, this time with a failed code, and expects its debug
        // message to reach Unity unchanged.
        startedHelper("").onBillingSetupFinished(new BillingResult(3, "Billing unavailable"));

        assertEquals(List.of("Billing unavailable"), received("OnBillingNotSupported"));
    }

    @Test
    public void queryInventoryReportsTheOwnedPurchases() throws Exception {
        // Seeded before setup so the owned-purchases query finds it.
        BillingStore.give(GEMS_PURCHASE, "signature");
        startedHelper("").queryInventoryAsync();

        assertEquals(GEMS, inventory("purchases").getJSONObject(0).getString("productId"));
    }

    @Test
    public void unpaidPurchaseIsReportedFailed() {
        startedHelper("").startPurchaseFlow(GEMS, activity);

        // Code and message joined by '|': the cancel that BillingClient reports reaches Unity as
        // -1005.
        assertEquals(List.of("-1005|User canceled."), received("OnPurchaseFailed"));
    }

    @Test
    public void boughtItemIsAcknowledgedAndReportedSucceeded() throws Exception {
        // give makes GEMS owned, and it also makes the billing flow for GEMS return this purchase.
        BillingStore.give(GEMS_PURCHASE, "signature");
        startedHelper("").startPurchaseFlow(GEMS, activity);

        assertEquals(List.of(GEMS_PURCHASE), received("OnPurchaseSucceeded"));
        // Acknowledgement has no message of its own; its result code, 0 (OK), only shows up in the
        // debug log.
        assertTrue(received("OnDebugLog").contains("[onAcknowledgePurchaseResponse] Result: 0"));
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsReportedFailedAndLeftOut() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        // The key pair is brand new, so no signature made before it can verify; 256 bytes is the
        // length of a 2048-bit RSA signature.
        BillingStore.give(GEMS_PURCHASE, Base64.getEncoder().encodeToString(new byte[256]));

        GooglePlayBillingV5Helper helper = startedHelper(publicKey);
        helper.startPurchaseFlow(GEMS, activity);
        // Queried after the purchase, so the inventory check also covers the purchase that failed
        // verification.
        helper.queryInventoryAsync();

        assertEquals(List.of("-1003|Signature verification failed for sku " + GEMS), received("OnPurchaseFailed"));
        assertTrue(received("OnPurchaseSucceeded").isEmpty());
        assertEquals(0, inventory("purchases").length());
    }

    @Test
    public void endConnectionClosesTheClient() throws Exception {
        GooglePlayBillingV5Helper helper = startedHelper("");
        // Reads the private field by reflection, so renaming mBillingClient breaks this test.
        Field clientField = GooglePlayBillingV5Helper.class.getDeclaredField("mBillingClient");
        clientField.setAccessible(true);
        BillingClient client = (BillingClient) clientField.get(helper);

        helper.endConnection();

        // endConnection must reach the client, which then reports not ready.
        assertFalse(client.isReady());
    }
}
