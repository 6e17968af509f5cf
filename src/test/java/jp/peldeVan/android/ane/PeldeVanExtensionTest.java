/*
 * Calls the functions PeldeVanExtension exposes through its FRE context and checks, from the log
 * lines under the LtvManager tag, which conversions were sent. Parameters added with addParam go
 * with the next conversion only, and the last call, with a string id, must add no line.
 */
package jp.peldeVan.android.ane;

import static org.junit.Assert.*;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyvitec.plugin.Launch;

@RunWith(RobolectricTestRunner.class)
public class PeldeVanExtensionTest {

    @Test
    public void conversionsAreSentThroughTheContext() {
        FREExtension extension = new PeldeVanExtension();
        extension.initialize();
        // A null type is accepted here, and the context gets a launched GameActivity before any
        // function is called.
        FREContext context = extension.createContext(null);
        context.setActivity(Launch.gameActivity());
        Map<String, FREFunction> functions = context.getFunctions();

        functions.get("addParam").call(context, new FREObject[]{FREObject.newObject("price"), FREObject.newObject("120")});
        functions.get("sendConversion").call(context, new FREObject[]{FREObject.newObject(42)});
        // Parameters were used by the previous conversion, so this one sends an empty map.
        functions.get("sendConversion").call(context, new FREObject[]{FREObject.newObject(43)});
        functions.get("sendConversionWithTag").call(context, new FREObject[]{FREObject.newObject(44), FREObject.newObject("tutorial")});
        // A string id sends nothing; the expected list has no line for 45.
        functions.get("sendConversion").call(context, new FREObject[]{FREObject.newObject("45")});

        List<String> sent = new ArrayList<String>();
        // Robolectric keeps every log call, so the lines the extension wrote under its tag can be
        // read back.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LtvManager")) {
            sent.add(item.msg);
        }
        assertEquals(List.of("conversion 42 tag=null params={price=120}", "conversion 43 tag=null params={}",
                "conversion 44 tag=tutorial params={}"), sent);
    }
}
