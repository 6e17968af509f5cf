/*
 * Parses one Play purchase JSON and keeps it with its signature, exposing the order id, sku and
 * token.
 */
package jp.co.cyvitec.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, as Play's INAPP_PURCHASE_DATA JSON with its signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    /**
     * Throws JSONException on unparsable text; a missing orderId, productId or purchaseToken
     * becomes an empty string through optString.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        // The token is what IabHelper.consumeAsync sends to consume the purchase.
        mToken = json.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(" + mSku + "): " + mOriginalJson;
    }
}
