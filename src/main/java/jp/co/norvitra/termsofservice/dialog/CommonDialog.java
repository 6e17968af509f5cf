/*
 * Single-button message dialog. The constructor stores the title, message and listener before
 * calling CreateDialog, because building the dialog reads those fields. In either style, pressing
 * the button calls the listener's onPositiveClick.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import jp.co.norvitra.termsofservice.listener.DialogListener;

/**
 * ダイアログ共通部分
 *
 */
public class CommonDialog extends BaseTermsDialog{
    public String mTitle;
    public String mMessage;
    public DialogListener mListener;

    public CommonDialog(Activity _activity, String _title, String _message, int _windowID, int _btnIDList[], DialogListener _listener){
        super(_activity, _windowID, _btnIDList);
        this.mListener = _listener;
        this.mTitle = _title;
        this.mMessage = _message;

        this.CreateDialog();
    }

    /**
     * ダイアログ作成
     */
    public void CreateDialog(){

        View layout = null;
        switch(mCustomType){
            case NORMAL:
                // layout stays null here because the AlertDialog shows mMessage itself and needs
                // no custom view.
                createNormalDialog(layout);
                break;
            case CUSTOM_IMG:
                // Only mMessage is put into the custom layout, so mTitle is not shown in this
                // style.
                layout = mActivity.getLayoutInflater().inflate(getLayout("cdialog_common"), null);
                TextView mes = (TextView)layout.findViewById(getID("textMessage"));
                mes.setText(mMessage);
                createCustomImageDialog(layout);
                break;
            default:
                break;
        }

        //ダイアログ外タッチやBackキーでのキャンセル処理をオフ
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
    }


    @Override
    protected void createNormalDialog(View _view) {
        // An AlertDialog button dismisses the dialog on its own after the click handler, so no
        // dismiss call is needed here, unlike in the custom style.
        mDialog = (new AlertDialog.Builder(mActivity))
        .setTitle(mTitle)
        .setMessage(mMessage)
        .setPositiveButton(getStringID("com_nbgi_bngterms_close"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onPositiveBtnClick();
            }
        })
        .create();
    }

    /**
     * ダイアログ作成（画像切り替えVer)
     *
     * @param _view 描画するビュー
     */
    @Override
    protected void createCustomImageDialog(View _view){

        super.createCustomImageDialog(_view);
        // Looked up in mDialog, which works because super.createCustomImageDialog has already set
        // the view as its content.
        View closeBtn = mDialog.findViewById(getID("btnPositive"));
        closeBtn.setBackgroundDrawable(mPositiveBtnDrawable);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener runs first, and the dialog is dismissed only after it returns.
                onPositiveBtnClick();
                mDialog.dismiss();
            }
        });
    }

    /**
     * OKボタンが押された際の処理
     */
    protected void onPositiveBtnClick(){
        mListener.onPositiveClick();
    }
}
