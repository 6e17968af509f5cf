package jp.co.norvitra.termsofservice.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

/**
 * アラートダイアログ
 */
public class CustomAlertDialog extends AlertDialog.Builder {

    public CustomAlertDialog(Context context) {
        super(context);
    }

    /**
     * ダイアログ表示
     *
     * @param context アプリケーションコンテキスト
     * @param _title タイトル
     * @param _width 幅
     * @param _height 高さ
     * @param _view 描画ビュー
     * @param _positive YESボタン文言ID
     * @param _negative NOボタン文言ID
     * @return ダイアログ
     */
    public Dialog showDialog(Context context, String _title, int _width, int _height, View _view, int _positive, int _negative) {

        this.setPositiveButton(_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both buttons only cancel the dialog.
                dialog.cancel();
            }
        });
        // Pass -1 as _negative to show only the positive button.
        if (_negative != -1) {
            this.setNegativeButton(_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
        }

        this.setTitle(_title);
        this.setView(_view);

        final AlertDialog d = this.create();

        d.show();

        // The size is set after show() so it applies to the window as shown.
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        lp.width = _width;
        lp.height = _height;
        d.getWindow().setAttributes(lp);

        return d;
    }

}
