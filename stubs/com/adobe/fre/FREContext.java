// Stand-in for the Adobe AIR runtime's FREContext (AIR is not served here): a native
// extension's context, through whose functions the runtime calls the extension.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    private Activity mActivity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return mActivity;
    }

    /** The runtime's part: the activity the AIR application runs in. */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
