// Stand-in for the Adobe AIR runtime's FREFunction (AIR is not served here).
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
