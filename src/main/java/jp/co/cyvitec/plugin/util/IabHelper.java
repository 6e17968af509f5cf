/*
 * Runs the in-app billing exchange, version 3, with Google Play's billing service for items of the
 * inapp type. startSetup binds the service, and it must succeed before the query, purchase and
 * consume calls, which all go through the bound interface. A purchase ends through
 * handleActivityResult, which the host activity must feed with its activity results. Queries and
 * consumes each run on a new thread and report on the main thread through a shared Handler.
 * Purchase data is accepted only after a SHA1withRSA check against the Base64 public key given at
 * construction.
 */
package jp.co.cyvitec.plugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Google Play's in-app billing protocol (version 3) to the billing service for
 * InAppPurchaseManager. Queries run off the UI thread; their listeners run on it. Every purchase
 * is checked against its signature with the app's public key before it is handed on.
 */
public class IabHelper {

    /**
     * These are Play's response codes; 0 is the only one treated as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Own codes, beside Play's
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NULL_DATA = -1011;

    /**
     * Sent with every service call; isBillingSupported must accept it for setup to succeed.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        boolean onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase, String sku);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryProductDetailsFinishedListener {
        void onQueryProductDetailsFinished(List<SkuDetails> result);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper: every asynchronous listener is posted here, so listeners run on
     * the UI thread whichever thread did the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Volatile because these flags are written in the service-connection callback and may be read
     * from any thread.
     */
    private volatile boolean mSetupping = false;
    private volatile boolean mSetupDone = false;
    /**
     * Null until onServiceConnected runs. A call made before then throws inside its try block and
     * comes back as a failure code, such as -1001 from queryInventoryAsync.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // The purchase whose result onActivityResult is waiting for
    private int mRequestCode;
    /**
     * The sku of the pending purchase, passed back to the listener with every outcome.
     */
    private String mPurchaseSku;
    /**
     * Non-null only while a purchase flow awaits its result; handleActivityResult clears it before
     * reporting, so each flow reports once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context holds the binding, so the helper keeps no reference to a
        // passed-in Activity.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging() {
        mDebugLog = true;
    }

    public boolean isSetupping() {
        return mSetupping;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Ends in one of two ways. If binding fails, the listener is called at once with code 3;
     * otherwise it is called later from onServiceConnected with Play's isBillingSupported answer.
     * mSetupping stays true in between.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mSetupping = true;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only response 0 marks setup done; for example, code 3 or -1001 leaves it false
                // and the listener gets the unsupported message.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                mSetupping = false;
                logDebug("Billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful" : "Billing v3 is not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped here; mSetupDone keeps its value.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            // A SecurityException from binding is handled the same way as bindService returning
            // false.
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            mServiceConn = null;
            mSetupping = false;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not available"));
        }
    }

    /**
     * Unbinds only when a connection object exists, then resets all state. A purchase result
     * arriving after this makes handleActivityResult return false, because the listener is gone.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mSetupping = false;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created before the query, so the listener always gets a non-null inventory,
                // possibly holding pages that were read before a failure.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error querying purchases: " + e);
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads owned purchases page by page. The first request has no continuation token, and each
     * reply's INAPP_CONTINUATION_TOKEN feeds the next request until a reply has none. A non-OK
     * page or missing lists stop the loop with that result, keeping what was already added.
     */
    private IabResult queryPurchases(Inventory inventory) throws Exception {
        String continuationToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error getting purchases");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Purchase lists missing from the response");
            }
            // The two lists are paired by index; a shorter signature list throws, which
            // queryInventoryAsync turns into -1001.
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase that fails verification is logged as a warning and left out of the
                // inventory instead of failing the whole query.
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                } else {
                    LogMng.logWarn("Purchase signature does not verify: " + dataList.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory received");
    }

    /**
     * Needs setup to be done. On a non-OK buy-intent response, the listener is called at once with
     * that code and nothing is stored. Otherwise the request code, sku and listener are kept for
     * handleActivityResult, and Play's purchase screen is started.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Unable to buy " + sku + ": " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null, sku);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseSku = sku;
            mPurchaseListener = listener;
            // The request code comes back in the activity's onActivityResult, which must hand it
            // to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any exception, including a missing BUY_INTENT or an unset service, ends the flow
            // with -1004 and leaves no pending listener.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase: " + e), null, sku);
        }
    }

    /**
     * Returns false when the request code is not the pending flow's or no flow is pending, so the
     * activity can handle the result itself; otherwise it reports once and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NULL_DATA, "Null data in purchase result"), null, mPurchaseSku);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        // Either the activity's cancel result or Play's code 1 means cancelled, and both report
        // -1005.
        if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled"), null, mPurchaseSku);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null, mPurchaseSku);
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase;
            try {
                // Unparsable purchase data ends the flow with -1002 before any signature check.
                purchase = new Purchase(purchaseData, signature);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null, mPurchaseSku);
                return true;
            }
            if (verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase, mPurchaseSku);
            } else {
                // The unverified purchase is still passed on with -1003, so listeners must check
                // the result before granting anything.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), purchase, mPurchaseSku);
            }
        }
        return true;
    }

    /**
     * Consumes by purchase token on a new thread and posts Play's code, or -1001 on an exception,
     * to the listener on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getOrderId());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks Play for the given skus' details on a new thread. The listener gets null on a non-OK
     * code, a missing DETAILS_LIST or any exception; otherwise it gets one SkuDetails per JSON
     * entry, possibly none.
     */
    public void queryProductDetailsAsync(final List<String> skus, final QueryProductDetailsFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = null;
                try {
                    Bundle query = new Bundle();
                    // Copied into an ArrayList, as Bundle.putStringArrayList requires.
                    query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
                    Bundle response = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                    ArrayList<String> list = response.getStringArrayList("DETAILS_LIST");
                    if (getResponseCode(response) == BILLING_RESPONSE_RESULT_OK && list != null) {
                        details = new ArrayList<SkuDetails>();
                        for (String json : list) {
                            details.add(new SkuDetails(json));
                        }
                    }
                } catch (Exception e) {
                    LogMng.logWarn("Error querying product details: " + e);
                    details = null;
                }
                final List<SkuDetails> result = details;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryProductDetailsFinished(result);
                    }
                });
            }
        }).start();
    }

    /** Play answers RESPONSE_CODE as an Integer or a Long; a missing one means OK. */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle or a non-numeric value also yields 0, and a Long code such as 7L becomes
        // 7.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /** SHA1withRSA over the purchase data, with the app's X.509 public key in Base64. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // Any exception, such as a null or malformed signature or key, makes the purchase count as
        // unverified.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(android.util.Base64.decode(mPublicKey, android.util.Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Verification error: " + e);
            return false;
        }
    }

    private void logDebug(String message) {
        // Messages reach LogMng only after enableDebugLogging has been called.
        if (mDebugLog) {
            LogMng.logDebug("IabHelper: " + message);
        }
    }
}
