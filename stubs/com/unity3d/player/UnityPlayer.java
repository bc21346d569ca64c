// Stand-in for the Unity engine's UnityPlayer, the game's host, which is not rebuilt here.
// Only what the project's code calls: the current activity and messages to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
