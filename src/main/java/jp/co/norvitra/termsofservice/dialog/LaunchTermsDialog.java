/*
 * Shows the launch-time terms-of-service dialog: a button in the inflated layout opens the terms
 * through showTOSDialog, and agreeing records consent with TOSData and calls
 * TermsListener.onAgreeToTerms. The constructor stores the listener and version, then CreateDialog
 * picks a layout by mCustomType, wires the button and passes the layout to setDialog. The two
 * create overrides build mDialog in different ways: the normal one routes agreement through the
 * dialog's cancel listener, and the custom-image one routes it through its positive button.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import jp.co.norvitra.termsofservice.TOSData;
import jp.co.norvitra.termsofservice.Util;
import jp.co.norvitra.termsofservice.listener.TermsListener;

public class LaunchTermsDialog extends BaseTermsDialog{

	public TermsListener		mListener;
	public long					mVerion;
	public String				mTitle;

	public LaunchTermsDialog(Activity _activity, int _windowID, int[] _btnIDList, long _version, TermsListener _listener) {
		super(_activity,_windowID,_btnIDList);
		mListener = _listener;
		mVerion = _version;
		CreateDialog();
	}

	public void CreateDialog(){
		// Set before setDialog, because createNormalDialog passes mTitle as the dialog title.
		mTitle = getString("com_nbgi_bngterms_tos");
		View layout = null;

		switch(mCustomType){
		case NORMAL:
			layout = mActivity.getLayoutInflater().inflate(getLayout("dialog_launch_terms"), null);
			break;
		case CUSTOM_IMG:
			layout = mActivity.getLayoutInflater().inflate(getLayout("cdialog_launch_terms"), null);
			break;
		}

		// mCustomType must be NORMAL or CUSTOM_IMG. Any other value leaves layout null, and this
		// lookup throws a NullPointerException.
		final Button moveTerms = (Button) layout.findViewById(Util.getResId(mActivity.getApplicationContext(), "id", "btnLaunchTerms"));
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
		CustomAlertDialog d = new CustomAlertDialog(mActivity);
		// Keeps the dialog that showDialog returns in mDialog, so the cancel listener below can be
		// attached to it.
		mDialog = d.showDialog(mActivity.getApplicationContext(), mTitle, -1,-1, _layout, getStringID("com_nbgi_bngterms_tos_ok"), -1);
		// The agree button only cancels the dialog, and the dialog cannot be cancelled otherwise.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				onPositiveBtnClick();
			}
		});
	}

	@Override
	protected void createCustomImageDialog(View _layout){
		super.createCustomImageDialog(_layout);
		final View btnNext = mDialog.findViewById(getID("btnPositive"));
		btnNext.setBackgroundDrawable(mPositiveBtnDrawable);
		// dismiss() does not fire a cancel listener, and none is set on this path, so each click
		// records consent once.
		btnNext.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				onPositiveBtnClick();
				mDialog.dismiss();
			}
		});
	}

	protected void onPositiveBtnClick(){
		// Consent is stored as true, then the listener is told; mListener must be non-null here,
		// because, unlike WebDialog, there is no null check.
		TOSData.saveTOSConcent(mActivity.getApplicationContext(),true);
		mListener.onAgreeToTerms();
	}

}
