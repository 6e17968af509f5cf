package jp.peldeVan.android.ane.ltv;

import jp.peldeVan.android.AdManager;

/**
 * The one AdManager the extension's functions share; LtvBridge creates it on first use.
 */
public final class AdManagerHolder {

    /**
     * Being static, it outlives contexts and is null until LtvBridge first creates it.
     */
    public static AdManager adManager;

    private AdManagerHolder() {
    }
}
