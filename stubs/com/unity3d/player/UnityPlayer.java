// Plain stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here, so a message
// for a GameObject is logged under the tag "Unity" instead of being delivered.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
