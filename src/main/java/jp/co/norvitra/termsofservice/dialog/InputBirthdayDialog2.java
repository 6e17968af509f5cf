/*
 * Second birthday step: three EditText fields for year, month and day. The constructor inflates
 * the layout for the style, keeps the three fields, then builds the non-cancelable mDialog. Both
 * next and back hide the soft keyboard first. Next passes the three field texts, unparsed, to the
 * InputBirthdayListener, and this class does no date checking of its own. Back calls
 * onNegativeClick.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.co.norvitra.termsofservice.Util;
import jp.co.norvitra.termsofservice.listener.InputBirthdayListener;

/**
 * 生年月日入力ダイアログ
 *
 */
public class InputBirthdayDialog2 extends BaseTermsDialog {

    /**
     * On next it receives the three entered strings; on back it gets a call with no arguments.
     */
    public InputBirthdayListener mListener;
    public EditText mYearView;
    public EditText mMonthView;
    public EditText mDayView;

    private int mLastEdit;

    public InputBirthdayDialog2(Activity _activity, int _windowID, int _btnIDList[], InputBirthdayListener _listener){
        super(_activity, _windowID, _btnIDList);

        this.mListener = _listener;
        this.CreateDialog();
    }

    public void CreateDialog(){

        //事前にレイアウトを設定
        View layout = null;
        switch(mCustomType){
            case NORMAL:
                //生年月日入力ダイアログを開く
                layout = mActivity.getLayoutInflater().inflate(Util.getResId(mActivity.getApplicationContext(), "layout", "dialog_input_birthday_2"), null);
                break;
            case CUSTOM_IMG:
                //生年月日入力ダイアログを開く
                layout = mActivity.getLayoutInflater().inflate(Util.getResId(mActivity.getApplicationContext(), "layout", "cdialog_input_birthday_2"), null);
                break;
            default:
                break;
        }

        //生年月日の入力
        mYearView = (EditText)layout.findViewById(Util.getResId(mActivity.getApplicationContext(), "id", "editYear"));
        mMonthView = (EditText)layout.findViewById(Util.getResId(mActivity.getApplicationContext(), "id", "editMonth"));
        mDayView = (EditText)layout.findViewById(Util.getResId(mActivity.getApplicationContext(), "id", "editDay"));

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
        // The back button is labelled from com_nbgi_bngterms_back. The AlertDialog dismisses
        // itself after either handler.
        mDialog = (new AlertDialog.Builder(mActivity))
        .setTitle(mActivity.getString(Util.getResId(mActivity.getApplicationContext(), "string", "com_nbgi_bngterms_ib2_title")))
        .setPositiveButton(Util.getResId(mActivity.getApplicationContext(), "string", "com_nbgi_bngterms_next"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onPositiveBtnClick();
            }
        })
        .setNegativeButton(Util.getResId(mActivity.getApplicationContext(), "string", "com_nbgi_bngterms_back"), new DialogInterface.OnClickListener() {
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

        // Found in mDialog after super has set the layout as content. These are plain views, not
        // dialog buttons, so the handlers dismiss mDialog themselves.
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
        //開いているキーボードを閉じる
        closeSoftwareKeyboard();

        // Sends the texts exactly as typed, for example "1990", "4", "1". Empty fields arrive as
        // empty strings, and nothing here checks that the three make a real date.
        mListener.onPositiveClick(mYearView.getText().toString(), mMonthView.getText().toString(), mDayView.getText().toString());
    }

    /**
     * 戻るボタンが押された際の処理
     */
    protected void onNegativeBtnClick(){
        //開いているキーボードを閉じる
        closeSoftwareKeyboard();

        mListener.onNegativeClick();
    }

    /**
     * Takes the first of the year, month and day fields that is focusable, then hides the soft
     * keyboard through that view's window token. All three sit in the same dialog window, so any
     * of them gives the same token. If none is focusable, nothing is hidden.
     */
    private void closeSoftwareKeyboard() {
        View view = null;
        if (mYearView.isFocusable()) {
            view = mYearView;
        } else if (mMonthView.isFocusable()) {
            view = mMonthView;
        } else if (mDayView.isFocusable()) {
            view = mDayView;
        }

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
