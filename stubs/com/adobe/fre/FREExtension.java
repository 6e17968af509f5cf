// Stand-in for the Adobe AIR runtime's FREExtension (AIR is not served here): the class the
// runtime loads for a native extension and asks for its context.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
