/*
 * Stand-in for the Unity engine's UnityPlayer, which loads this plug-in; not in the built jar.
 * currentActivity is the activity Unity runs in, set by whoever plays Unity's part.
 * UnitySendMessage prints one line a message: that is how a run shows what reaches Unity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
