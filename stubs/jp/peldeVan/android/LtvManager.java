// Stand-in for the ad SDK's LtvManager (an ad service: the ad server is not rebuilt here):
// keeps the parameters added until clearParam, and "sends" a conversion by logging its id,
// tag and parameters under the tag LtvManager.
package jp.peldeVan.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {

    final AdManager mAdManager;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public LtvManager(AdManager adManager) {
        mAdManager = adManager;
    }

    public void addParam(String key, String value) {
        mParams.put(key, value);
    }

    public void clearParam() {
        mParams.clear();
    }

    public void sendLtvConversion(int conversionId) {
        sendLtvConversion(conversionId, null);
    }

    public void sendLtvConversion(int conversionId, String tag) {
        Log.i("LtvManager", "conversion " + conversionId + " tag=" + tag + " params=" + mParams);
    }
}
