/*
 * Runs the plug-in end to end under Robolectric. It registers a billing service, launches
 * GameActivity and reaches it through UnityPlayer.currentActivity. It then goes through device
 * queries, compression, purchases, notifications and the terms dialog in turn, printing each
 * result. The order matters: billing must be registered before setup binds, started services must
 * be cleared before GCM registration, and the main looper must be idled after each step whose
 * callbacks are posted.
 */
package jp.co.cyvitec.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;

import jp.co.norvitra.termsofservice.TOS;

/**
 * The start: Android launches GameActivity (here under Robolectric), then this plays the part of
 * Unity's scripts, calling the plug-in as they do through UnityPlayer.currentActivity, and prints
 * what comes back. Android's and Google Play's parts are marked as such.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Prints one call and its result, indented under the current section heading.
     */
    static void print(String call, Object value) {
        System.out.println("  " + call + " -> " + value);
    }

    /**
     * Runs every task queued on the main looper, so that posted callbacks such as service
     * connections and listeners have run before the next line reads their effects.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Android: the device holds Google Play's billing service
        PlayBillingStandIn play = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
        // Answers the same action and package that IabHelper.startSetup binds with, so bindService
        // connects to the billing service created above instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);

        // Android: launch the app's launcher activity
        Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = (GameActivity) UnityPlayer.currentActivity;
        System.out.println("GameActivity started: " + game);
        print("isNetworkReachable()", game.isNetworkReachable());
        print("getVersionName()", game.getVersionName());
        print("getPackageName()", game.getPackageName());
        print("getCacheDirPath()", game.getCacheDirPath());
        print("getFilesDirPath()", game.getFilesDirPath());
        print("getStorageFreeSpace(filesDir)", game.getStorageFreeSpace(game.getFilesDirPath()));
        print("getMemoryUsage()", game.getMemoryUsage());
        game.setKeepScreen(true);
        byte[] text = "Unity Unity Unity Unity".getBytes(StandardCharsets.UTF_8);
        // 256 caps the packed size; GameActivityTest shows gzDeflate returning null when the cap
        // is below what the data needs.
        byte[] packed = GZLib.gzDeflate(256, text, 9);
        print("gzDeflate(23 bytes)", packed.length + " bytes");
        // Receives the original unpacked length, 23 bytes here.
        print("gzInflate", new String(GZLib.gzInflate(text.length, packed, false), StandardCharsets.UTF_8));

        System.out.println("Purchases:");
        // A fresh RSA public key, X.509-encoded and in Base64 without line breaks, which is the
        // form IabHelper.verifyPurchase decodes.
        String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        game.setup_InAppPurchaseManager(key);
        // Lets the posted service connection and setup listener run before the manager is asked
        // anything.
        idle();
        InAppPurchaseManager purchases = game.getInAppPurchaseManager();
        print("canMakePurchases()", purchases.canMakePurchases());
        // Play's catalogue is empty and it takes no payment: the request ends unpaid
        print("requestProductData(gem_100)", purchases.requestProductData("gem_100", 10001, "payload"));
        print("isLastError()", purchases.isLastError());
        print("getLastInvalidProductListAtIndex(0)", purchases.getLastInvalidProductListAtIndex(0));
        print("getTransactionListSize()", purchases.getTransactionListSize());

        System.out.println("Notifications:");
        // Cleared so that getNextStartedService below returns the service that GCMRegister starts,
        // not the earlier bind.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the billing service's bind
        NotificationManager notifications = new NotificationManager();
        notifications.GCMRegister();
        // Android: start the GCM service with what GCM delivered
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().handleIntent();
        // Runs anything the GCM service queued on the main looper before the registration id is
        // read.
        idle();
        print("getRegistrationId()", notifications.getRegistrationId());
        // The alarm is set one hour ahead, 3,600,000 ms after now.
        notifications.setNotificationAlarm("event", 1, System.currentTimeMillis() + 3600000, "Ansatsu", "Come back", "", true, 1);
        print("checkNotificationAlarm(event, 1)", notifications.checkNotificationAlarm("event", 1));

        System.out.println("Terms of service:");
        TOS.showTOS(game, "https://example.com/terms.html", () -> System.out.println("  onAgreeToTerms()"));
        Dialog consent = ShadowDialog.getLatestDialog();
        print("consent dialog shown", consent.isShowing());
        ((android.app.AlertDialog) consent).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before the terms are requested a second time.
        idle();
        // As its callback text says, a repeat call after agreement is expected to skip the dialog.
        TOS.showTOS(game, "https://example.com/terms.html", () -> System.out.println("  onAgreeToTerms() again, no dialog"));
    }
}
