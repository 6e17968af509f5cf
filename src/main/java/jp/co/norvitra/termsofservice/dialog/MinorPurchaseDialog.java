/*
 * Asks a minor to confirm a purchase and reports the answer to a PurchaseListener: the positive
 * button calls onAvailableForPurchase and the negative one calls onCancel. CreateDialog inflates
 * the minor-notice layout for mCustomType, lets its btnToTerms open the terms through
 * showTOSDialog, and passes the layout to setDialog. In the normal style an AlertDialog with a
 * title and two buttons is built. In the custom-image style, the base dialog's btnPositive and
 * btnNegative get the button drawables and their own handlers.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import jp.co.norvitra.termsofservice.listener.PurchaseListener;

public class MinorPurchaseDialog extends BaseTermsDialog{

	public PurchaseListener	mListener;

	/**
	 * mListener must be non-null, because both button handlers call it without a check.
	 */
	public MinorPurchaseDialog(Activity _activity, int _windowID, int[] _btnIDList, PurchaseListener _listener) {
		super(_activity,_windowID,_btnIDList);
		mListener = _listener;
		CreateDialog();
	}

	public void CreateDialog(){
		View layout = null;
		switch(mCustomType){
		case NORMAL:
			layout =  mActivity.getLayoutInflater().inflate(getLayout("dialog_minor_notice"), null);
			break;
		case CUSTOM_IMG:
			layout =  mActivity.getLayoutInflater().inflate(getLayout("cdialog_minor_notice"), null);
			break;
		}

		// Needs mCustomType to be NORMAL or CUSTOM_IMG; otherwise layout is null here.
		final Button moveTerms	= (Button) layout.findViewById(getID("btnToTerms"));
		moveTerms.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showTOSDialog();
			}
		});
		setDialog(layout);
	}

	@Override
	protected void createNormalDialog(View _layout) {
		mDialog = new AlertDialog.Builder(mActivity)
			.setTitle(getString("com_nbgi_bngterms_minor_title"))
			.setPositiveButton( getStringID("com_nbgi_bngterms_minor_ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onPositiveBtnClick();
				}
			})
			.setNegativeButton( getStringID("com_nbgi_bngterms_minor_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onNegativeBtnClick();
				}
			})
			.setView(_layout)
			.create();
	}

	@Override
	protected void createCustomImageDialog(View _layout){
		super.createCustomImageDialog(_layout);
		// Both buttons are looked up in mDialog rather than in the layout, so the custom-image
		// dialog must contain views with these IDs.
		final View btnNext = mDialog.findViewById(getID("btnPositive"));
		btnNext.setBackgroundDrawable(mPositiveBtnDrawable);
		btnNext.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				onPositiveBtnClick();
				mDialog.dismiss();
			}
		});
		final View btnBack = mDialog.findViewById(getID("btnNegative"));
		btnBack.setBackgroundDrawable(mNegativeBtnDrawable);
		// Cancelling ends the same way as agreeing: the callback runs first, then the dialog
		// closes.
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				onNegativeBtnClick();
				mDialog.dismiss();
			}
		});
	}

	protected void onPositiveBtnClick(){
		// Reached from the AlertDialog's positive button or from the custom btnPositive, whichever
		// style was built.
		mListener.onAvailableForPurchase();
	}

	protected void onNegativeBtnClick(){
		mListener.onCancel();
	}
}
