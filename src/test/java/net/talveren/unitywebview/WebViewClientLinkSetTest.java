/*
 * Checks the progress dialog WebViewClientLinkSet shows while a page loads: StartProgress opens
 * it, UpdateProgress writes the view's percentage into its message and closes it at 100, and a new
 * start closes a dialog still open.
 */
package net.talveren.unitywebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.cyvitec.plugin.Launch;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientLinkSetTest {

    @Test
    public void progressDialogShowsPercentageAndClosesAtHundred() {
        // An array so the anonymous WebView reports whatever progress the test sets.
        int[] progress = {0};
        // getProgress is overridden because Robolectric's WebView never loads and would not report
        // progress.
        WebView view = new WebView(Launch.gameActivity()) {
            @Override
            public int getProgress() {
                return progress[0];
            }
        };
        WebViewClientLinkSet client = new WebViewClientLinkSet();
        view.setWebViewClient(client);
        client.StartProgress(view, "https://example.com/");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        progress[0] = 40;
        client.UpdateProgress(view, "https://example.com/");
        // The message text ends with the percentage read from the view.
        assertEquals("読み込み中40％", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());

        progress[0] = 100;
        client.UpdateProgress(view, "https://example.com/");
        // At 100 the dialog is closed.
        assertFalse(dialog.isShowing());

        // a second load that starts before the first reaches 100 closes the first dialog
        client.StartProgress(view, "https://example.com/");
        ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
        client.StartProgress(view, "https://example.com/next");
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
