/*
 * Shared base for the terms dialogs. A subclass's constructor builds an Android Dialog into
 * mDialog, either through its own createNormalDialog or through createCustomImageDialog.
 * createCustomImageDialog puts the given view on an untitled, transparent window with the
 * mWindowImgID background and prepares pressed and unpressed button drawables. The style is fixed
 * per instance by TOS.mCustomType. Layouts, ids and strings are found by name at run time through
 * Util.getResId on the application context. show only displays mDialog, so the dialog must be
 * built first.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.Window;

import jp.co.norvitra.termsofservice.TOS;
import jp.co.norvitra.termsofservice.Util;

/**
 * 規約関連Dialog基礎クラス
 *
 */
public abstract class BaseTermsDialog {

    /** 通常ダイアログ */
    public static final int NORMAL = 0;

    /** 画像切り替えダイアログ */
    public static final int CUSTOM_IMG = 1;

    public static final int CUSTOM_TYPE_NUM = 2;

    /** 進行中の処理を行うActivity */
    protected Activity mActivity = null;

    /** ボタン画像IDList */
    protected int mBtnImgIDList[] = null;

    /** ダイアログ背景ID */
    protected int mWindowImgID = 0;

    /** カスタムタイプ */
    protected int mCustomType = NORMAL;

    /**
     * Holds null until createNormalDialog or createCustomImageDialog assigns it, so show and the
     * cancel settings must come after one of them has run.
     */
    protected Dialog mDialog = null;

    /**
     * Created by createCustomImageDialog, with mBtnImgIDList index 0 as the unpressed image and
     * index 1 as the pressed one; subclasses set them as backgrounds of their button views. Each
     * button gets its own instance because a Drawable tracks its own state.
     */
    protected StateListDrawable mPositiveBtnDrawable = null;
    protected StateListDrawable mNegativeBtnDrawable = null;

    /**
     * コンストラクタ
     *
     * @param _activity アクティビティ
     * @param _windowId ウィンドウID
     * @param _btnIDList ボタンIDList
     */
    public BaseTermsDialog(Activity _activity, int _windowId, int _btnIDList[]){
        this.mActivity = _activity;
        this.mWindowImgID = _windowId;
        this.mBtnImgIDList = _btnIDList;
        // Read once here, so changing TOS.mCustomType later does not change how an existing dialog
        // is built.
        this.mCustomType = TOS.mCustomType;
    }

    /**
     * ビュー作成処理
     *
     * @param _view 描画するビュー
     */
    protected void createCustomImageDialog(View _view){

        mDialog = new Dialog(mActivity);
        // requestFeature must run before setContentView or Android throws. The transparent
        // background lets the view's own mWindowImgID image stand in for the dialog frame.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(_view);
        _view.setBackgroundResource(mWindowImgID);

        //YESボタンの設定
        mPositiveBtnDrawable = new StateListDrawable();
        // The two state sets exclude each other, so one image applies: index 0 while not pressed,
        // index 1 while pressed. mBtnImgIDList therefore needs at least two entries.
        mPositiveBtnDrawable.addState(new int[]{ -android.R.attr.state_pressed }, getDrawable(mBtnImgIDList[0]));
        mPositiveBtnDrawable.addState(new int[]{ android.R.attr.state_pressed }, getDrawable(mBtnImgIDList[1]));

        //NOボタンの設定
        mNegativeBtnDrawable = new StateListDrawable();
        mNegativeBtnDrawable.addState(new int[]{ -android.R.attr.state_pressed }, getDrawable(mBtnImgIDList[0]));
        mNegativeBtnDrawable.addState(new int[]{ android.R.attr.state_pressed }, getDrawable(mBtnImgIDList[1]));

    }

    /**
     * ダイアログviewセット
     *
     * @param _view セットするView
     */
    protected void setDialog(View _view){

        mDialog = null;
        // Only NORMAL and CUSTOM_IMG build a dialog in this switch.
        switch(mCustomType){
            case NORMAL:
                createNormalDialog(_view);
                break;
            case CUSTOM_IMG:
                createCustomImageDialog(_view);
                break;
            default:
                break;
        }

        //ダイアログ外タッチやBackキーでのキャンセル処理をオフ
        mDialog.setCanceledOnTouchOutside(false);
        // With both turned off, the dialog closes only through its buttons' handlers.
        mDialog.setCancelable(false);

    }

    /**
     * TermsOfServiceダイアログを開く
     */
    protected void showTOSDialog() {

        // Opens a separate WebDialog on TOS.mTOSURL with the same window and button images; this
        // dialog is not dismissed here.
        WebDialog tosDialog = new WebDialog(mActivity, null, mWindowImgID, mBtnImgIDList, TOS.mTOSURL);
        tosDialog.show();
    }

    /**
     * ダイアログ表示
     */
    public void show(){
        mDialog.show();
    }


    /**
     * 文字リソースID取得
     *
     * @param _name リソース名
     * @return リソースID
     */
    protected int getStringID(String _name){
        return Util.getResId(mActivity.getApplicationContext(), "string", _name);
    }

    /**
     * 文字リソース取得
     *
     * @param _name リソース名
     * @return 文字列
     */
    protected String getString(String _name){
        // An unknown name makes getIdentifier return 0, and getString(0) then throws
        // Resources.NotFoundException.
        return mActivity.getString(Util.getResId(mActivity.getApplicationContext(), "string", _name));
    }

    /**
     * リソースID取得
     *
     * @param _name リソース名
     * @return リソースID
     */
    protected int getID(String _name){
        return Util.getResId(mActivity.getApplicationContext(), "id", _name);
    }

    /**
     * レイアウトID取得
     *
     * @param _name リソース名
     * @return リソースID
     */
    protected int getLayout(String _name){
        return Util.getResId(mActivity.getApplicationContext(), "layout", _name);
    }

    /**
     * 背景取得
     *
     * @param _id リソースID
     * @return 背景リソース
     */
    protected Drawable getDrawable(int _id){
        return mActivity.getResources().getDrawable(_id);
    }

    /**
     * ダイアログ作成処理
     *
     * @param _view 描画するビュー
     */
    abstract protected void createNormalDialog(View _view);

}
