// Stand-in for Unity's player, the host program that loads this plug-in; it is not rebuilt here.
// Each message that the plug-in sends to a Unity object is written to Android's log instead.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
