// Stand-in for the Adobe AIR runtime's FREObject (AIR is not served here): an ActionScript
// value handed to a native function. A getter refuses a value of another type.
package com.adobe.fre;

public class FREObject {

    private final Object mValue;

    private FREObject(Object value) {
        mValue = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public String getAsString() {
        // AIR throws FRETypeMismatchException here, not IllegalStateException.
        if (!(mValue instanceof String)) {
            throw new IllegalStateException("Type mismatch: not a String: " + mValue);
        }
        return (String) mValue;
    }

    public int getAsInt() {
        if (!(mValue instanceof Integer)) {
            throw new IllegalStateException("Type mismatch: not an int: " + mValue);
        }
        return (Integer) mValue;
    }
}
