/*
 * Callbacks for a dialog's positive, negative, cancel and dismiss events.
 */
package jp.co.norvitra.termsofservice.listener;

/**
 * ダイアログのボタン操作の通知
 */
public interface DialogListener {
    void onPositiveClick();

    void onNegativeClick();

    void onCancel();

    void onDismiss();
}
