/*
 * Shows the page at a URL in a WebView inside a dialog. A progress bar is hidden once loading
 * finishes, and a bundled error page replaces the content when loading fails. The constructor
 * stores the listener and URL before CreateDialog, which loads mURL at once. The AlertDialog's
 * close button and the custom-image btnPositive both call onPositiveBtnClick, which tells the
 * DialogListener the dialog is closing when a listener was given.
 */
package jp.co.norvitra.termsofservice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jp.co.norvitra.termsofservice.R;
import jp.co.norvitra.termsofservice.Util;
import jp.co.norvitra.termsofservice.listener.DialogListener;

public class WebDialog extends BaseTermsDialog{

	public WebView				mWebview;
	public DialogListener		mListener;
	/**
	 * Visible while the page loads; hidden in onPageFinished.
	 */
	public ProgressBar 			mSpiner;
	public String				mURL;
	public String				mTitle;

	public WebDialog(Activity _activity, DialogListener _listener, int _windowID, int[] _btnIDList,  String _url) {
		super(_activity,_windowID,_btnIDList);
		mListener = _listener;
		// Must be assigned before CreateDialog, because CreateDialog calls loadUrl with it
		// straight away.
		mURL = _url;
		CreateDialog();
	}

	public void CreateDialog(){
		View layout = null;
		switch(mCustomType){
		case NORMAL:
			layout	= mActivity.getLayoutInflater().inflate(Util.getResId(mActivity.getApplicationContext(), "layout", "dialog_web"), null);
			break;
		case CUSTOM_IMG:
			layout	= mActivity.getLayoutInflater().inflate(Util.getResId(mActivity.getApplicationContext(), "layout", "cdialog_web"), null);
			break;
		}
		// Needs mCustomType to be NORMAL or CUSTOM_IMG; otherwise layout is null here.
		mSpiner = (ProgressBar)layout.findViewById(Util.getResId(mActivity.getApplicationContext(), "id", "progressTermsHTML"));
		mWebview	= (WebView) layout.findViewById(Util.getResId(mActivity.getApplicationContext(), "id", "webTermsShow"));
		mWebview.loadUrl(mURL);
		mWebview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// INVISIBLE keeps the bar's space in the layout, where GONE would collapse it.
				mSpiner.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// show the bundled error page instead of the failed one
				String html = Util.getResText(mActivity.getApplicationContext(), R.raw.error);
				// The base URL lets relative references in the error page resolve against the
				// app's raw resources; this load also ends in onPageFinished, which hides the
				// spinner.
				mWebview.loadDataWithBaseURL("file:///android_res/raw/", html, "text/html", "UTF-8", null);
			}
		});
		// Passing true also removes disk-cached files, not only the in-memory cache.
		mWebview.clearCache(true) ;
		// Clears any find-on-page highlights left in this WebView.
		mWebview.clearMatches();
		setDialog(layout);
	}

	@Override
	protected void createNormalDialog(View _layout) {
		mDialog = new AlertDialog.Builder(mActivity)
			.setTitle(mTitle)
			.setPositiveButton( getStringID("com_nbgi_bngterms_close"), new DialogInterface.OnClickListener() {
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

	protected void onPositiveBtnClick(){
		// The null check lets a WebDialog be built without a listener; closing then just dismisses
		// it.
		if(mListener != null)mListener.onDismiss();
	}
}
