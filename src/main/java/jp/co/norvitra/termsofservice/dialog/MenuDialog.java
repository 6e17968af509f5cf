/*
 * Builds a menu dialog with two entries: one opens the terms through showTOSDialog, and one opens
 * a ShowBirthDayDialog for the stored birthday. CreateDialog chooses a layout by mCustomType,
 * wires both buttons and hands the layout to setDialog. The create overrides wrap it either in an
 * AlertDialog with a close button or in the custom-image dialog, whose btnPositive closes it. Both
 * close paths call onPositiveBtnClick, which does nothing here.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class MenuDialog extends BaseTermsDialog{

	public MenuDialog(Activity _activity, int _windowID, int[] _btnIDList) {
		super(_activity,_windowID,_btnIDList);
		CreateDialog();
	}

	public void CreateDialog(){
		View layout = null;
		switch(mCustomType){
		case NORMAL:
			layout = mActivity.getLayoutInflater().inflate(getLayout("dialog_terms_and_age_check"), null);
			break;
		case CUSTOM_IMG:
			layout = mActivity.getLayoutInflater().inflate(getLayout("cdialog_terms_and_age_check"), null);
			break;
		}

		// Needs mCustomType to be NORMAL or CUSTOM_IMG; otherwise layout is null here.
		final Button moveTerms = (Button) layout.findViewById(getID("btnToTerms"));
		moveTerms.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				showTOSDialog();
			}
		});
		final Button btnToSaveAge = (Button) layout.findViewById(getID("btnToSaveAge"));
		btnToSaveAge.setOnClickListener(new View.OnClickListener(){

			@Override public void onClick(View arg0) {
				// Each tap builds a new ShowBirthDayDialog from this dialog's window and button
				// image IDs, so both dialogs share one look, and the birthday is read again when
				// it is created.
				ShowBirthDayDialog dialog = new ShowBirthDayDialog( mActivity, mWindowImgID, mBtnImgIDList);
				dialog.show();
			}
		});
		setDialog(layout);
	}

	@Override
	protected void createNormalDialog(View _layout) {
		 mDialog = new AlertDialog.Builder(mActivity)
			.setPositiveButton( getStringID( "com_nbgi_bngterms_close" ), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onPositiveBtnClick();
				}
			})
			.setView(_layout)
			.create();
	}

	@Override
	protected void createCustomImageDialog(View _layout){
		super.createCustomImageDialog(_layout);
		final View closeBtn = mDialog.findViewById(getID("btnPositive"));
		closeBtn.setBackgroundDrawable(mPositiveBtnDrawable);
		closeBtn.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				onPositiveBtnClick();
				mDialog.dismiss();
			}
		});

	}

	/**
	 * Left empty, so closing the menu runs no extra work on either close path.
	 */
	protected void onPositiveBtnClick(){}

}
