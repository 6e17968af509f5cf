/*
 * Exposes LTV conversion tracking to an Adobe AIR native extension as three FREFunction classes
 * that share one lazily built AdManager and LtvManager. Parameters added through AddParamFunction
 * collect in the manager until one of the send functions posts a conversion and clears them, so
 * calls go in the order add, add, send. Each function catches every exception, prints it and its
 * cause, and returns null to the caller.
 */
package jp.peldeVan.android.ane.ltv;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.LtvManager;
import jp.peldeVan.android.ane.PeldeVanContext;

public final class LtvBridge {
    
    /**
     * Shared by all three functions; null until ensureInitialized runs, and again after reset.
     */
    public static LtvManager ltvManager;
    
    /**
     * Drops both instances so the next call builds new ones from the context's activity.
     */
    private static void reset() {
        AdManagerHolder.adManager = null;
        ltvManager = null;
    }
    
    /**
     * Must run before any use of ltvManager; each field is built only when null, so repeated calls
     * are cheap and keep the same instances. The cast assumes the context passed in is a
     * PeldeVanContext.
     */
    private static void ensureInitialized(final FREContext context) {
        if (AdManagerHolder.adManager == null) {
            AdManagerHolder.adManager = new AdManager(((PeldeVanContext)context).getActivity());
        }
        if (ltvManager == null) {
            ltvManager = new LtvManager(AdManagerHolder.adManager);
        }
    }
    
    /**
     * A null tag selects the overload that sends without a tag.
     */
    private static void sendConversion(final FREContext context, final int conversionId, final String tag) {
        ensureInitialized(context);
        if (tag == null) {
            ltvManager.sendLtvConversion(conversionId);
        } else {
            ltvManager.sendLtvConversion(conversionId, tag);
        }
        // Clearing after the send keeps one conversion's parameters out of the next; if the send
        // throws, the parameters stay for the next call.
        ltvManager.clearParam();
    }
    
    public final class AddParamFunction implements FREFunction {
        
        @Override
        public final FREObject call(final FREContext context, final FREObject[] args) {
            try {
                ensureInitialized(context);
                // args[0] is the key and args[1] the value; a missing argument throws inside the
                // try and nothing is added.
                final String key = args[0].getAsString();
                final String value = args[1].getAsString();
                ltvManager.addParam(key, value);
            } catch (final Exception e) {
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
            }
            return null;
        }
        
    }
    
    public final class SendConversionFunction implements FREFunction {
        
        @Override
        public final FREObject call(final FREContext context, final FREObject[] args) {
            try {
                // args[0] holds the conversion ID as an int; any parameters added earlier go out
                // with it.
                final int conversionId = args[0].getAsInt();
                sendConversion(context, conversionId, null);
            } catch (final Exception e) {
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
            }
            return null;
        }
        
    }
    
    public final class SendConversionWithTagFunction implements FREFunction {
        
        @Override
        public final FREObject call(final FREContext context, final FREObject[] args) {
            try {
                final int conversionId = args[0].getAsInt();
                // args[1] holds the tag, passed through as given to the tagged send.
                final String tag = args[1].getAsString();
                sendConversion(context, conversionId, tag);
            } catch (final Exception e) {
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
            }
            return null;
        }
        
    }
    
}
