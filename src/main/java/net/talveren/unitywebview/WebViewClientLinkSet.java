package net.talveren.unitywebview;

import android.app.ProgressDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 添付するWebViewClientのサブクラス
class WebViewClientLinkSet extends WebViewClient{
    static private int loadingcount;
    /**
     * Static, so a later StartProgress on any instance dismisses and replaces the dialog this instance shows.
     */
    static private ProgressDialog waitDialog;

    public void StartProgress(WebView view, String url){
      //initialization of ProgressDialog
      if (waitDialog != null) waitDialog.dismiss();
      waitDialog = new ProgressDialog(view.getContext());

      waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      waitDialog.show();
    }
    
    /**
     * Precondition: StartProgress must run first, or waitDialog is null. The dialog closes once
     * WebView progress reaches 100, e.g. 100 gives "読み込み中100％" then dismiss.
     */
    public void UpdateProgress(WebView view, String url){
      loadingcount = view.getProgress();
      waitDialog.setMessage("読み込み中"+loadingcount+"％" );
      if(loadingcount >= 100 ){
          waitDialog.dismiss();
      }
    }
    
}
