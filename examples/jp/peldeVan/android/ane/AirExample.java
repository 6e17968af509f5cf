/*
 * Acts as the AIR runtime for the native extension. It creates a context, gives it a launched
 * GameActivity and calls three functions by name with FREObject arguments. It then prints what was
 * logged under the LtvManager tag and disposes of the context and the extension.
 */
package jp.peldeVan.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.co.cyvitec.plugin.GameActivity;

/**
 * Plays the Adobe AIR runtime: loads the extension, creates its context on the app's activity and
 * calls the context's functions by name, as ActionScript's ExtensionContext.call does.
 */
@RunWith(RobolectricTestRunner.class)
public class AirExample {

    @Test
    public void run() {
        FREExtension extension = new PeldeVanExtension();
        extension.initialize();
        // PeldeVanExtension ignores the context type and always returns a new PeldeVanContext, so
        // null serves here.
        FREContext context = extension.createContext(null);
        context.setActivity(Robolectric.buildActivity(GameActivity.class).setup().get());
        System.out.println("functions: " + context.getFunctions().keySet());
        context.getFunctions().get("addParam").call(context, new FREObject[]{FREObject.newObject("price"), FREObject.newObject("120")});
        // sendConversion takes one numeric id; the WithTag variant adds a tag string as its second
        // argument.
        context.getFunctions().get("sendConversion").call(context, new FREObject[]{FREObject.newObject(1001)});
        context.getFunctions().get("sendConversionWithTag").call(context, new FREObject[]{FREObject.newObject(1002), FREObject.newObject("tutorial")});
        for (ShadowLog.LogItem sent : ShadowLog.getLogsForTag("LtvManager")) {
            System.out.println("sent: " + sent.msg);
        }
        context.dispose();
        extension.dispose();
    }
}
