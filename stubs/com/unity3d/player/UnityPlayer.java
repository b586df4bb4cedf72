// Stand-in for the Unity engine's UnityPlayer class, which the host brings at run time; it holds
// only what the plug-ins use and is left out of the packaged jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's running activity, set by the host. */
    public static Activity currentActivity;
}
