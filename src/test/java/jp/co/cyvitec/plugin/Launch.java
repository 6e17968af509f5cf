package jp.co.cyvitec.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Launches GameActivity as Android does, and waits for work the plug-in hands to other threads. */
public final class Launch {

    private Launch() {
    }

    public static GameActivity gameActivity() {
        // setup() takes the activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, so about five seconds plus idling time, before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Results posted to the main looper only run when it is idled; sleeping alone would
            // never deliver them.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails the test with a message instead of returning
        // quietly.
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
