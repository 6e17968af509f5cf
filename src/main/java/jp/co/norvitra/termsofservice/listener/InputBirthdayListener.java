/*
 * Birthday dialog callbacks; a positive click passes year, month and day as strings.
 */
package jp.co.norvitra.termsofservice.listener;

/**
 * 生年月日入力ダイアログの通知（入力された年・月・日をそのまま渡す）
 */
public interface InputBirthdayListener {
    void onPositiveClick(String _year, String _month, String _day);

    void onNegativeClick();

    void onCancel();

    void onDismiss();
}
