/*
 * Callbacks for the purchaser age check: purchase allowed, or cancelled.
 */
package jp.co.norvitra.termsofservice.listener;

/**
 * 課金者の年齢チェック完了の通知
 */
public interface PurchaseListener {
    void onAvailableForPurchase();

    void onCancel();
}
