/*
 * First step of birthday entry: a dialog with a button linking to the terms of service, plus next
 * and close buttons. The constructor inflates the layout for the current style, wires the terms
 * button, builds mDialog in that style and makes it non-cancelable. Next and close go to the
 * DialogListener as onPositiveClick and onNegativeClick; no input is read in this step.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import jp.co.norvitra.termsofservice.Util;
import jp.co.norvitra.termsofservice.listener.DialogListener;

/**
 * 生年月日入力ダイアログ
 *
 */
public class InputBirthdayDialog1 extends BaseTermsDialog {

    public DialogListener mListener;

    public InputBirthdayDialog1(Activity _activity, DialogListener _listener, int _windowID, int _btnIDList[]){
        super(_activity, _windowID, _btnIDList);

        this.mListener = _listener;
        this.CreateDialog();
    }

    public void CreateDialog(){

        //事前にレイアウトを設定
        View layout = null;
        // Each layout must contain a Button with id btnToTerms, since it is looked up below
        // whatever the style.
        switch(mCustomType){
            case NORMAL:
                //生年月日入力ダイアログを開く
                layout = mActivity.getLayoutInflater().inflate(Util.getResId(mActivity.getApplicationContext(), "layout", "dialog_input_birthday_1"), null);
                break;
            case CUSTOM_IMG:
                //生年月日入力ダイアログを開く
                layout = mActivity.getLayoutInflater().inflate(Util.getResId(mActivity.getApplicationContext(), "layout", "cdialog_input_birthday_1"), null);
                break;
            default:
                break;
        }

        //利用規約のリンクをクリックしたときの処理
        Button moveTerms = (Button)layout.findViewById(Util.getResId(mActivity.getApplicationContext(), "id", "btnToTerms"));
        moveTerms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Shows the terms dialog over this one, and this dialog is not dismissed.
                showTOSDialog();

            }
        });

        mDialog = null;
        switch(mCustomType){
            case NORMAL:
                createNormalDialog(layout);
                break;
            case CUSTOM_IMG:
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
        // In this style the inflated layout becomes the AlertDialog's view, below a title and
        // above next and close buttons. The AlertDialog dismisses itself after each button's
        // handler.
        mDialog = (new AlertDialog.Builder(mActivity))
        .setTitle(mActivity.getString(Util.getResId(mActivity.getApplicationContext(), "string", "com_nbgi_bngterms_ib1_title")))
        .setPositiveButton(Util.getResId(mActivity.getApplicationContext(), "string", "com_nbgi_bngterms_next"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onPositiveBtnClick();
            }
        })
        .setNegativeButton(Util.getResId(mActivity.getApplicationContext(), "string", "com_nbgi_bngterms_close"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onNegativeBtnClick();
            }
        })
        .setView(_view)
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

        // Here the layout is the whole window content, so its btnPositive and btnNegative views
        // serve as the buttons and must dismiss mDialog themselves.
        View btnNext = mDialog.findViewById(getID("btnPositive"));
        btnNext.setBackgroundDrawable(mPositiveBtnDrawable);
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPositiveBtnClick();
                mDialog.dismiss();
            }
        });

        View btnBack = mDialog.findViewById(getID("btnNegative"));
        btnBack.setBackgroundDrawable(mNegativeBtnDrawable);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNegativeBtnClick();
                mDialog.dismiss();
            }
        });
    }

    /**
     * OKボタンが押された際の処理
     */
    protected void onPositiveBtnClick(){
        // Called from either style's next button, and the dialog closes right after the listener
        // returns.
        mListener.onPositiveClick();
    }

    /**
     * 閉じるボタンが押された際の処理
     */
    protected void onNegativeBtnClick(){
        mListener.onNegativeClick();
    }
}
