/*
 * Checks GameActivity's device queries, window flags and home intent, the gzip helpers, and
 * LogMng's levels under Robolectric.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.co.cyvitec.plugin.util.LogMng;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void startsAsUnityActivityAndTellsDeviceFacts() {
        GameActivity activity = Launch.gameActivity();
        // Launching must publish the activity as UnityPlayer.currentActivity, the handle the
        // plug-in's callers use.
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("1.0.0", activity.getVersionName());
        assertEquals("com.norvitra.ansatsu", activity.getPackageName());
        assertEquals(activity.getCacheDir().getPath(), activity.getCacheDirPath());
        assertEquals(activity.getFilesDir().getPath(), activity.getFilesDirPath());

        assertTrue(activity.isNetworkReachable());
        // With no active network the activity must report unreachable, so reachability comes from
        // the active network info.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(activity.isNetworkReachable());

        // Registers 3,000,000 total, 2,500,000 free and 2,000,000 available blocks. The expected
        // 2,000,000 × 4096 = 8,192,000,000 bytes uses the available count and Robolectric's
        // 4096-byte block. It needs long arithmetic, since the product overflows an int.
        ShadowStatFs.registerStats("/sdcard", 3000000, 2500000, 2000000);
        assertEquals(2000000L * 4096L, activity.getStorageFreeSpace("/sdcard"));
    }

    @Test
    public void windowFlagsAndHome() {
        GameActivity activity = Launch.gameActivity();
        activity.setKeepScreen(true);
        // The main looper is idled before each flag check, so the change may arrive through a
        // posted task.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.setKeepScreen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both lock-screen flags are set first so that clearShowWhenLockedFlags has something to
        // clear; both must end up cleared.
        int locked = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        activity.getWindow().addFlags(locked);
        activity.clearShowWhenLockedFlags();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & locked);

        activity.gotoHome();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void gzDeflateAndInflate() {
        byte[] input = "GameActivity GameActivity GameActivity GameActivity".getBytes(StandardCharsets.UTF_8);
        byte[] packed = GZLib.gzDeflate(1024, input, 9);
        assertTrue(packed.length < input.length);
        // A cap equal to the packed size still succeeds with identical bytes, while one byte less
        // yields null.
        assertArrayEquals(packed, GZLib.gzDeflate(packed.length, input, 9));
        assertNull(GZLib.gzDeflate(packed.length - 1, input, 9));
        assertArrayEquals(input, GZLib.gzInflate(input.length, packed, false));
        // Three arbitrary bytes are not a valid stream, so inflating them returns null instead of
        // throwing.
        assertNull(GZLib.gzInflate(input.length, Arrays.copyOf(new byte[]{1, 2, 3}, 3), false));
    }

    @Test
    public void logLevelsAndDebugSwitch() {
        // Debug output is switched off first, so "hidden" must not appear in the log.
        LogMng.undebug();
        LogMng.logDebug("hidden");
        LogMng.logInfo("info");
        LogMng.logWarn("warn");
        // A null message is logged as [null] at error level.
        LogMng.logError(null);
        LogMng.debug();
        LogMng.logDebug("shown");
        // Debug.call(0) must add a Debug!!! entry at debug level.
        Debug.call(0);
        LogMng.undebug();
        StringBuilder seen = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps every debug entry and the three fixed messages. The digits are Log levels (3
            // debug, 4 info, 5 warn, 6 error), so the expected string lists info, warn and error,
            // then the two debug lines.
            if (item.type == Log.DEBUG || item.msg.matches("info|warn|\\[null\\]")) {
                seen.append(item.type).append(item.msg).append(' ');
            }
        }
        assertEquals("4info 5warn 6[null] 3shown 3Debug!!! ", seen.toString());
    }
}
