package jp.peldeVan.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class the AIR runtime loads for this native extension.
 */
public class PeldeVanExtension implements FREExtension {

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        // Every context type gets the same kind of context.
        return new PeldeVanContext();
    }

    @Override
    public void dispose() {
    }
}
