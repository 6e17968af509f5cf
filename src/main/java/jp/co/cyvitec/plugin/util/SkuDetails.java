package jp.co.cyvitec.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, as one JSON entry of Play's DETAILS_LIST.
 */
public class SkuDetails {
    private final String mSku;
    private final long mPriceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
        // A missing price reads as 0.
        mPriceAmountMicros = json.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    /** The price in whole units of its currency (price_amount_micros / 1,000,000). */
    public int getPriceInt() {
        // Fractions are dropped: 120,000,000 micros gives 120, and 99,990,000 gives 99.
        return (int) (mPriceAmountMicros / 1000000L);
    }
}
