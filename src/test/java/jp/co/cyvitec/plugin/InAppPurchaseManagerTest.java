/*
 * Exercises InAppPurchaseManager against PlayBillingStandIn, which Robolectric serves as the Play
 * billing service bound from GameActivity. Each test first registers products on play, then
 * launches the activity and goes through setUp, which installs the manager with the Base64 form of
 * keys' public key and waits for the service connection. Purchases are completed by hand:
 * purchaseScreen checks the intent sender the manager started and feeds a result back through
 * onActivityResult, as Play's screen would. The tests cover a signed purchase kept until finished,
 * purchases refused in four ways, a refused bind, and price lookup.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerTest {

    /**
     * Request code handed to requestProductData; purchaseScreen checks that the manager launched
     * with it and answers with the same code.
     */
    static final int REQUEST = 10001;
    /**
     * Fresh RSA pair per test: the public half goes to the manager, the private half is handed to
     * play to sign paid purchases.
     */
    KeyPair keys;
    PlayBillingStandIn play;

    @Before
    public void device() throws Exception {
        keys = newKeys();
        play = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
        // Robolectric answers a bindService call for an intent with this action and package by
        // connecting to play, so the manager's bind must use exactly these values.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), play);
    }

    static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits keeps key generation fast in each test.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    InAppPurchaseManager setUp(GameActivity activity) throws Exception {
        // NO_WRAP gives one line of Base64 with no line breaks; setup must report success before
        // the connection is awaited.
        assertTrue(activity.setup_InAppPurchaseManager(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
        InAppPurchaseManager manager = activity.getInAppPurchaseManager();
        // The service connection arrives through the main looper, so canMakePurchases turns true
        // only after Launch.until has idled it.
        Launch.until(manager::canMakePurchases);
        return manager;
    }

    /** Plays Play's purchase screen: answers the purchase the manager started on activity. */
    void purchaseScreen(GameActivity activity, int resultCode, Intent data) {
        // Confirms the manager really started the purchase screen with REQUEST before its result
        // is delivered.
        assertEquals(REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        activity.onActivityResult(REQUEST, resultCode, data);
    }

    @Test
    public void paidPurchaseIsOwnedUntilFinished() throws Exception {
        // The price is registered as 120000000; productDetailsGivePrices expects it back as 120, a
        // factor of one million.
        play.addProduct("gem", 120000000L, "JPY");
        // Only the next purchase is paid and signed with the key the manager trusts.
        play.payNextPurchase(keys.getPrivate());
        GameActivity activity = Launch.gameActivity();
        InAppPurchaseManager manager = setUp(activity);
        assertEquals(0, manager.getTransactionListSize());

        assertTrue(manager.requestProductData("gem", REQUEST, "payload"));
        // isPaymenting stays true from the request until the activity result arrives.
        assertTrue(manager.isPaymenting());
        purchaseScreen(activity, Activity.RESULT_OK, play.purchaseScreenResult());
        assertFalse(manager.isLastError());
        assertEquals(1, manager.getTransactionListSize());
        String orderId = manager.getTransactionListAtIndex_TransactionId(0);
        String[] orders = manager.getTransactionListAtIndex_Orders(0);
        // The second element of the order holds JSON with the developer payload passed to
        // requestProductData.
        assertTrue(orders[1].contains("\"developerPayload\":\"payload\""));

        // owned purchases are listed at the next start
        InAppPurchaseManager next = setUp(Launch.gameActivity());
        // A second manager loads owned purchases in the background, so the list fills only after
        // some looper turns.
        Launch.until(() -> next.getTransactionListSize() == 1);
        assertEquals(orderId, next.getTransactionListAtIndex_TransactionId(0));
        // An index past the end gives null rather than an exception.
        assertNull(next.getTransactionListAtIndex_TransactionId(1));

        // finishTransaction runs asynchronously; isProcessing falls to false when it has consumed
        // the purchase and emptied the list.
        assertTrue(next.finishTransaction(orderId));
        Launch.until(() -> !next.isProcessing());
        assertEquals(0, next.getTransactionListSize());
        // consumed: Play no longer answers "already owned", so it can be bought again
        assertTrue(next.requestProductData("gem", REQUEST, "payload"));
        assertTrue(next.isPaymenting());
    }

    @Test
    public void refusedPurchasesMakeNoTransaction() throws Exception {
        play.addProduct("gem", 120000000L, "JPY");
        GameActivity activity = Launch.gameActivity();
        InAppPurchaseManager manager = setUp(activity);

        // the stand-in as it is: unpaid
        assertTrue(manager.requestProductData("gem", REQUEST, "payload"));
        purchaseScreen(activity, Activity.RESULT_OK, play.purchaseScreenResult());
        // An unpaid result counts as an error, not as a cancel.
        assertTrue(manager.isLastError());
        assertFalse(manager.isLastCancel());

        // a product not in the catalogue
        assertTrue(manager.requestProductData("unknown", REQUEST, "payload"));
        assertTrue(manager.isLastError());
        assertEquals("unknown", manager.getLastInvalidProductListAtIndex(0));

        // the user cancels
        assertTrue(manager.requestProductData("gem", REQUEST, "payload"));
        // A RESULT_CANCELED answer carrying response code 1 must set the cancel flag and clear the
        // error flag.
        purchaseScreen(activity, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(manager.isLastCancel());
        assertFalse(manager.isLastError());

        // paid, but signed with another key
        play.payNextPurchase(newKeys().getPrivate());
        assertTrue(manager.requestProductData("gem", REQUEST, "payload"));
        purchaseScreen(activity, Activity.RESULT_OK, play.purchaseScreenResult());
        assertTrue(manager.isLastError());
        // A purchase whose signature fails is kept in the error list and never reaches the
        // transaction list.
        assertEquals(1, manager.getLastErrorTransactionListSize());
        assertEquals(0, manager.getTransactionListSize());
    }

    @Test
    public void refusedBindLeavesPurchasesOff() {
        // Makes bindService refuse this action, so no connection ever arrives.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        GameActivity activity = Launch.gameActivity();
        // The return value is not checked: with no binding the key is never used.
        activity.setup_InAppPurchaseManager("key");
        assertFalse(activity.getInAppPurchaseManager().canMakePurchases());
        assertFalse(activity.getInAppPurchaseManager().requestProductData("gem", REQUEST, "payload"));
    }

    @Test
    public void productDetailsGivePrices() throws Exception {
        play.addProduct("gem", 120000000L, "JPY");
        InAppPurchaseManager manager = setUp(Launch.gameActivity());
        // A query is built in three steps, start, add each product, fix; fix returns true when the
        // query has been started.
        manager.startRequestProductDetails();
        manager.addRequestProductDetails("gem");
        manager.addRequestProductDetails("none");
        assertTrue(manager.fixRequestProductDetails());
        Launch.until(() -> !manager.isProcessing());
        assertEquals(120, manager.getLastProductPrice("gem"));
        // A product the catalogue does not know reads back as -1.
        assertEquals(-1, manager.getLastProductPrice("none"));
    }
}
