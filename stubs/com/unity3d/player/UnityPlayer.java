package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine, the host that loads these plug-ins. It is not Unity: it holds the
 * current activity the host would set and logs each message a plug-in sends to a GameObject, under
 * the tag "Unity", as "gameObject.method: message".
 */
public class UnityPlayer
{
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
