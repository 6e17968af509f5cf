/*
 * Logs a marker, then blocks the calling thread until a debugger attaches.
 */
package jp.co.cyvitec.plugin;

import jp.co.cyvitec.plugin.util.LogMng;

public class Debug
{
    public static void call(int n)
    {
        LogMng.logDebug("Debug!!!");
        android.os.Debug.waitForDebugger();
    }
}
