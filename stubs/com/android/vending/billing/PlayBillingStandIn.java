// Stand-in for Google Play's billing service (billing is not rebuilt here). Its product
// catalogue and owned purchases are empty at start, and it answers unpaid: the purchase screen
// makes no purchase. Only a test's own call may add a product (addProduct) or make the next
// purchase paid (payNextPurchase), signed with a key that the test makes.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    static final int OK = 0;
    static final int ERROR = 6;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    /** purchase token -> {sku, data, signature} */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private PrivateKey mPaidKey;
    private String mPendingSku;
    private String mPendingPayload;

    public PlayBillingStandIn(Context context) {
        mContext = context;
    }

    /** A test's call: puts a product in the catalogue. */
    public synchronized void addProduct(String sku, long priceAmountMicros, String currencyCode) throws Exception {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode).toString());
    }

    /** A test's call: the next purchase screen completes a paid purchase signed with key. */
    public synchronized void payNextPurchase(PrivateKey key) {
        mPaidKey = key;
    }

    /** What the purchase screen answers for the buy intent last handed out: RESULT_OK's data. */
    public synchronized Intent purchaseScreenResult() throws Exception {
        Intent data = new Intent();
        if (mPaidKey == null || mPendingSku == null) {
            return data.putExtra("RESPONSE_CODE", ERROR);
        }
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", mContext.getPackageName())
                .put("productId", mPendingSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", mPendingPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mPaidKey);
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(token, new String[]{mPendingSku, json, signature});
        mPaidKey = null;
        mPendingSku = null;
        return data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : 3;
    }

    /**
     * Ignores apiVersion, packageName and type, and each detail holds only productId, type and the
     * micros price, whereas Play's detail also carries a formatted price, a title and a
     * description.
     */
    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * Unlike Play, this accepts any package name and purchase type, and the buy intent opens a
     * plain Activity instead of Play's purchase screen.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String[] owned : mOwned.values()) {
            if (owned[0].equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        mPendingSku = sku;
        mPendingPayload = developerPayload;
        Intent screen = new Intent(mContext, Activity.class).putExtra("sku", sku);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /**
     * Ignores type and continuationToken and leaves out INAPP_PURCHASE_ITEM_LIST, which Play's
     * getPurchases returns alongside the data and signature lists.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values()) {
            data.add(owned[1]);
            signatures.add(owned[2]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
