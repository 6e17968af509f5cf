package net.talveren.unitywebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.cyvitec.plugin.GameActivity;

/**
 * Plays the web-view plug-in class that attaches WebViewClientLinkSet (not in this project): it
 * starts the progress dialog when a page starts and updates it as the page's progress changes.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewExample {

    /**
     * The overridden getProgress reads this field, and the loop sets it before each callback.
     */
    int progress;

    @Test
    public void run() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        WebView view = new WebView(game) {
            @Override
            public int getProgress() {
                return progress; // the page's loading progress, as a real WebView reports it
            }
        };
        final WebViewClientLinkSet client = new WebViewClientLinkSet() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                // The dialog is started when the page starts, and later progress callbacks update
                // it.
                StartProgress(v, url);
            }
        };
        view.setWebViewClient(client);
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int newProgress) {
                // The chrome client is the one told of progress, so it passes the update on to the
                // link set.
                client.UpdateProgress(v, v.getUrl());
            }
        });
        // This is called directly, so the dialog starts without a page actually loading.
        client.onPageStarted(view, "https://example.com/", null);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        for (int p : new int[]{30, 70, 100}) {
            // Setting progress first means getProgress already returns p while UpdateProgress
            // runs.
            progress = p;
            view.getWebChromeClient().onProgressChanged(view, p);
            System.out.println("progress " + p + ": \"" + shadowOf(dialog).getMessage() + "\", showing " + dialog.isShowing());
        }
    }
}
