// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): only the field
// that the plug-in reads, the activity that Unity's scripts run on.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
