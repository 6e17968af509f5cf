/*
 * Confirmation step. It shows the birthday text passed in and lets the user confirm or go back.
 * Only confirming stores the birthday, both its display text and its number, through
 * TOSData.saveBirthDay, and it then calls onPositiveClick. Going back saves nothing and calls
 * onNegativeClick. Like the other steps, the constructor builds the non-cancelable mDialog at
 * once, in the style taken from the base class.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import jp.co.norvitra.termsofservice.TOSData;
import jp.co.norvitra.termsofservice.Util;
import jp.co.norvitra.termsofservice.listener.DialogListener;

/**
 * 生年月日確認ダイアログ
 *
 */
public class InputBirthdayDialog3 extends BaseTermsDialog {

    public DialogListener mListener;
    /**
     * Shown as given in the layout and saved unchanged on confirm.
     */
    public String mBirthdayText;
    /**
     * Saved alongside the text on confirm. This class neither derives it from mBirthdayText nor
     * checks the two against each other.
     */
    public long mBirthdayNumber;

    public InputBirthdayDialog3(Activity _activity, int _windowID, int _btnIDList[], String _birthdayText, long _birthdayNumber, DialogListener _listener){
        super(_activity, _windowID, _btnIDList);

        this.mListener = _listener;
        this.mBirthdayText = _birthdayText;
        this.mBirthdayNumber = _birthdayNumber;
        this.CreateDialog();
    }

    public void CreateDialog(){

        //事前にレイアウトを設定
        View layout = null;
        switch(mCustomType){
            case NORMAL:
                layout = mActivity.getLayoutInflater().inflate(Util.getResId(mActivity.getApplicationContext(), "layout", "dialog_input_birthday_3"), null);
                break;
            case CUSTOM_IMG:
                layout = mActivity.getLayoutInflater().inflate(Util.getResId(mActivity.getApplicationContext(), "layout", "cdialog_input_birthday_3"), null);
                break;
            default:
                break;
        }

        // Both layouts need a TextView with id textInputBirthDay. The text is set before the
        // dialog is built, so either style shows it.
        TextView birthdayText = (TextView)layout.findViewById(getID("textInputBirthDay"));
        birthdayText.setText(mBirthdayText);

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
        // The OK and cancel labels come from the ib3 strings, and the AlertDialog dismisses itself
        // after either handler.
        mDialog = (new AlertDialog.Builder(mActivity))
        .setTitle(mActivity.getString(Util.getResId(mActivity.getApplicationContext(), "string", "com_nbgi_bngterms_ib3_title")))
        .setPositiveButton(Util.getResId(mActivity.getApplicationContext(), "string", "com_nbgi_bngterms_ib3_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onPositiveBtnClick();
            }
        })
        .setNegativeButton(Util.getResId(mActivity.getApplicationContext(), "string", "com_nbgi_bngterms_ib3_cancel"), new DialogInterface.OnClickListener() {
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

        //つぎへ
        View btnNext = mDialog.findViewById(getID("btnPositive"));
        btnNext.setBackgroundDrawable(mPositiveBtnDrawable);
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving and the listener call both finish before mDialog is dismissed.
                onPositiveBtnClick();
                mDialog.dismiss();
            }
        });

        //もどる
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

        //誕生日をSharedPreferencesに保存
        TOSData.saveBirthDay(mActivity.getApplicationContext(), mBirthdayText, mBirthdayNumber);

        // Called only after saveBirthDay has returned, so the listener runs after the store step.
        // Util.getUserAge and Util.isMinorUser read the birthday back through
        // TOSData.loadBirthDayTime.
        mListener.onPositiveClick();
    }

    /**
     * キャンセルボタンが押された際の処理
     */
    protected void onNegativeBtnClick(){
        // Going back saves nothing, so any birthday already stored stays as it was.
        mListener.onNegativeClick();
    }
}
