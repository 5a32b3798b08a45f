// Stand-in for Unity's UnityPlayer: the engine is not rebuilt; a message for the game is logged
// where Unity would hand it to a C# GameObject.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + " " + message);
    }
}
