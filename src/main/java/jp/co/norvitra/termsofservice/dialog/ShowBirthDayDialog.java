/*
 * Shows the birthday stored through TOSData inside a dialog whose only button closes it, or a
 * "none" string when nothing is stored. CreateDialog inflates the layout for mCustomType, fills
 * textAge and passes the layout to setDialog. The birthday is read once per instance, so a new
 * dialog is needed to see a changed value.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import jp.co.norvitra.termsofservice.TOSData;

public class ShowBirthDayDialog extends BaseTermsDialog{

	public ShowBirthDayDialog(Activity _activity, int _windowID, int[] _btnIDList) {
		super(_activity,_windowID,_btnIDList);
		CreateDialog();
	}

	public void CreateDialog(){
		View layout = null;

		switch(mCustomType){
		case NORMAL:
			layout = mActivity.getLayoutInflater().inflate(getLayout("dialog_check_save_age"), null);
			break;
		case CUSTOM_IMG:
			layout = mActivity.getLayoutInflater().inflate(getLayout("cdialog_check_save_age"), null);
			break;
		}
		// The layout must contain a textAge view; the lookup below is used without a null check.
		String birthday = TOSData.loadBirthDay(mActivity.getApplicationContext());

		final TextView ageText = (TextView)layout.findViewById(getID("textAge"));

		// A null from loadBirthDay means nothing is saved, so the localized placeholder is shown
		// instead.
		if(birthday ==null){
			ageText.setText(getString("com_nbgi_bngterms_sb_none"));
		}else{
			ageText.setText(birthday);
		}
		setDialog(layout);
	}

	@Override
	protected void createNormalDialog(View _layout) {
		mDialog = new AlertDialog.Builder(mActivity)
			.setTitle(getString("com_nbgi_bngterms_sb_title"))
			.setPositiveButton( getStringID("com_nbgi_bngterms_ok"), new DialogInterface.OnClickListener() {
				// Empty handler: the AlertDialog dismisses itself after a button click, so no
				// other work is needed.
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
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
				// Only closes the dialog; nothing is saved or reported.
				mDialog.dismiss();
			}
		});

	}
}
