// Stand-in for the ad SDK's AdManager (an ad service: not rebuilt here): holds the activity
// the SDK works for.
package jp.peldeVan.android;

import android.app.Activity;

public class AdManager {

    final Activity mActivity;

    public AdManager(Activity activity) {
        mActivity = activity;
    }
}
