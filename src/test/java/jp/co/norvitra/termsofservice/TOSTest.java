/*
 * Drives the terms-of-service dialogs of TOS in both looks: stock AlertDialogs and the custom
 * image layout. Tests find the newest dialog through ShadowDialog, press its buttons with press,
 * and count listener calls in fields. Covered are consent to the terms, the birthday and age check
 * before a purchase, the menu, the latest-version check against a local HTTP server, and the error
 * page of the web dialog. The custom look is switched off after every test.
 */
package jp.co.norvitra.termsofservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import jp.co.cyvitec.plugin.GameActivity;
import jp.co.cyvitec.plugin.Launch;
import jp.co.norvitra.termsofservice.listener.PurchaseListener;
import jp.co.norvitra.termsofservice.listener.TermsListener;

@RunWith(RobolectricTestRunner.class)
public class TOSTest {

    /**
     * The URL is only recorded by the WebView shadow; nothing is fetched.
     */
    static final String TERMS = "https://example.com/terms.html";
    GameActivity activity;
    /**
     * Counters for the listeners; each test gets a fresh instance, so they start at 0.
     */
    int agreed, available, cancelled;
    final TermsListener terms = () -> agreed++;
    final PurchaseListener purchase = new PurchaseListener() {
        @Override public void onAvailableForPurchase() { available++; }
        @Override public void onCancel() { cancelled++; }
    };

    @Before
    public void launch() {
        activity = Launch.gameActivity();
    }

    @After
    public void stockLook() {
        // The look is set through static TOS methods, so it is reset to stock for the next test.
        TOS.setCustomOff();
    }

    void look(boolean custom) {
        if (custom) {
            // Three image names: the window, the button and the pressed button.
            TOS.setCustomImage(activity, new String[]{"tos_window", "tos_button", "tos_button_pressed"});
        } else {
            TOS.setCustomOff();
        }
    }

    static Dialog shown() {
        // The newest dialog must be the one on screen; assertions fail if it has been closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Clicks a dialog's own positive or negative button, in either look. */
    static void press(Dialog dialog, boolean positive) {
        assertTrue(dialog.isShowing());
        // The stock look uses AlertDialog's own buttons, the custom look the btnPositive and
        // btnNegative views of its layout.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            dialog.findViewById(positive ? R.id.btnPositive : R.id.btnNegative).performClick();
        }
        // Lets any step the click posted to the main looper, such as opening the next dialog, run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(boolean positive) {
        press(shown(), positive);
    }

    static String text(int id) {
        return ((TextView) shown().findViewById(id)).getText().toString();
    }

    /**
     * Fills the three fields of the dialog on screen and confirms it.
     */
    static void typeBirthday(String year, String month, String day) {
        ((EditText) shown().findViewById(R.id.editYear)).setText(year);
        ((EditText) shown().findViewById(R.id.editMonth)).setText(month);
        ((EditText) shown().findViewById(R.id.editDay)).setText(day);
        press(true);
    }

    @Test
    public void consentIsAskedOnceInBothLooks() {
        for (boolean custom : new boolean[]{false, true}) {
            look(custom);
            // Clears stored consent so each pass of the loop starts with the dialog.
            TOS.clearAllData(activity);
            agreed = 0;
            TOS.showTOS(activity, TERMS, terms);
            Dialog consent = shown();
            // the terms link opens them over the consent dialog
            consent.findViewById(R.id.btnLaunchTerms).performClick();
            assertEquals(TERMS, shadowOf((WebView) shown().findViewById(R.id.webTermsShow)).getLastLoadedUrl());
            // Closes the terms dialog on top; consent is still pending, so the listener has not
            // run.
            press(true);
            assertEquals(0, agreed);

            press(consent, true);
            assertEquals(1, agreed);
            assertFalse(consent.isShowing());
            Dialog last = ShadowDialog.getLatestDialog();
            // With consent stored, showTOS calls the listener at once and opens no new dialog.
            TOS.showTOS(activity, TERMS, terms);
            assertEquals(2, agreed);
            assertSame(last, ShadowDialog.getLatestDialog());
        }
        // agreed holds 2 from the last pass; after clearing, the dialog opens again and the
        // listener waits.
        TOS.clearAllData(activity);
        TOS.showTOS(activity, TERMS, terms);
        assertEquals(2, agreed);
        assertTrue(shown().findViewById(R.id.btnLaunchTerms).isShown());
    }

    @Test
    public void minorWalksTheBirthdayDialogsInBothLooks() {
        // A birth year ten years ago makes the user a minor.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 10;
        for (boolean custom : new boolean[]{false, true}) {
            look(custom);
            TOS.clearAllData(activity);
            available = 0;
            TOS.showMenu(activity);
            Dialog menu = shown();
            menu.findViewById(R.id.btnToSaveAge).performClick();
            // With no birthday saved, the age view shows the unregistered label.
            assertEquals("未登録", text(R.id.textAge));
            press(true);
            press(menu, true);

            TOS.checkUserAgeForPurchase(activity, purchase);
            // Confirms the first dialog to reach birthday input.
            press(true);
            typeBirthday(String.valueOf(year), "3", "7");
            // The confirmation shows the date zero-padded as year/MM/dd.
            assertEquals(year + "/03/07", text(R.id.textInputBirthDay));
            press(true);
            // Confirming stores the birthday in that same form.
            assertEquals(year + "/03/07", TOSData.loadBirthDay(activity));
            // The minor notice must be accepted before the listener hears the product is
            // available.
            press(true);
            assertEquals(1, available);

            TOS.showMenu(activity);
            shown().findViewById(R.id.btnToSaveAge).performClick();
            assertEquals(year + "/03/07", text(R.id.textAge));
        }
        // with the birthday saved, only the minor notice is asked; cancel reaches the listener
        TOS.checkUserAgeForPurchase(activity, purchase);
        press(false);
        assertEquals(1, cancelled);
    }

    @Test
    public void wrongDatesAreAskedAgainInBothLooks() {
        // A date one day in the future, which must be refused as a birthday.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        for (boolean custom : new boolean[]{false, true}) {
            look(custom);
            TOS.clearAllData(activity);
            cancelled = 0;
            TOS.checkUserAgeForPurchase(activity, purchase);
            press(true);
            // Three wrong inputs: a future date, 30 February, and an empty month.
            String[][] wrong = {
                {String.valueOf(tomorrow.get(Calendar.YEAR)), String.valueOf(tomorrow.get(Calendar.MONTH) + 1), String.valueOf(tomorrow.get(Calendar.DATE))},
                {"2000", "2", "30"},
                {"2000", "", "1"},
            };
            for (String[] date : wrong) {
                typeBirthday(date[0], date[1], date[2]);
                // The stock look puts the error in the AlertDialog's message view, the custom look
                // in textMessage.
                if (!custom) {
                    assertEquals("正しい生年月日を入力してください。", ((TextView) shown().findViewById(android.R.id.message)).getText().toString());
                } else {
                    assertEquals("正しい生年月日を入力してください。", text(R.id.textMessage));
                }
                press(true);
                // After the error, the input dialog with its year field is back on screen.
                assertNotNull(shown().findViewById(R.id.editYear));
            }
            // "no" on the check goes back to input, "back" to the first dialog, "close" cancels
            typeBirthday("2000", "2", "29");
            press(false);
            press(false);
            press(false);
            assertEquals(1, cancelled);
            // Cancelling leaves no birthday stored.
            assertNull(TOSData.loadBirthDay(activity));
        }
    }

    @Test
    public void adultIsAllowedWithoutDialogs() {
        // The stored number repeats the date as yyyyMMdd.
        TOSData.saveBirthDay(activity, "1990/01/01", 19900101L);
        Dialog before = ShadowDialog.getLatestDialog();
        TOS.checkUserAgeForPurchase(activity, purchase);
        assertEquals(1, available);
        // The same latest dialog proves no dialog was shown.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void latestTermsVersionFromTheServer() throws Exception {
        // AsyncTasks run on the calling thread, so the version check is done when
        // checkLatestTOSVersion returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An array so the server's lambda answers whatever version the test sets next.
        String[] version = {"3"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", exchange -> {
            // The version is sent with a trailing newline.
            byte[] body = (version[0] + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version";
        try {
            TOS.showTOS(activity, TERMS, terms);
            // Consent given here makes agreed 1 before the version check.
            press(true);
            TOS.checkLatestTOSVersion(activity, url);
            assertEquals(3, TOSData.loadTOSConcentVersion(activity));
            assertTrue(TOS.IsReadLatestTOS(activity));
            TOS.showTOS(activity, TERMS, terms);
            assertEquals(2, agreed);

            version[0] = "4";
            TOS.checkLatestTOSVersion(activity, url);
            // A newer version on the server marks the latest terms as unread until SetReadTOS.
            assertFalse(TOS.IsReadLatestTOS(activity));
            TOS.SetReadTOS(activity);
            assertTrue(TOS.IsReadLatestTOS(activity));
            // Though marked read, the consent dialog is shown again; the listener waits until it
            // is confirmed.
            TOS.showTOS(activity, TERMS, terms);
            assertEquals(2, agreed);
            press(true);
            assertEquals(3, agreed);
            // Consent now records version 4.
            assertEquals(4, TOSData.loadTOSConcentVersion(activity));
        } finally {
            server.stop(0);
        }
        version[0] = "5";
        // The server is stopped, so this fetch fails and leaves the stored version and update flag
        // as they were.
        TOS.checkLatestTOSVersion(activity, url);
        assertEquals(4, TOSData.loadLatestTOSVersion(activity));
        assertFalse(TOSData.loadTOSUpdateFlag(activity));
    }

    @Test
    public void webDialogShowsTheErrorPageWhenALoadFails() {
        TOS.showWebDialog(activity, TERMS);
        WebView web = (WebView) shown().findViewById(R.id.webTermsShow);
        assertEquals(TERMS, shadowOf(web).getLastLoadedUrl());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the client's error handler is called as the
        // WebView would on a failed load.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", TERMS);
        // The error page is loaded as data with a base URL and carries the failure message.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("ページを読み込めませんでした"));
    }
}
