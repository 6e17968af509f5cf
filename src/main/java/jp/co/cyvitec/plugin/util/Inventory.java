/*
 * Holds the verified purchases gathered by IabHelper's query.
 */
package jp.co.cyvitec.plugin.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The verified purchases the user owns.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<Purchase>(mPurchases);
    }
}
