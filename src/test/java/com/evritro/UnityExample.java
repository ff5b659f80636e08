/*
 * Runs the plug-in end to end under Robolectric and prints what each call returns. The stub
 * launcher activity stands in for the game, and Play services are marked as installed so that
 * remote registration goes ahead. Calls go in order: Extras getters, then local push scheduling,
 * then remote registration. Every message the plug-in sends to Unity is read back from the log
 * under UnityPlayer.TAG.
 */
package com.evritro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evritro.extras.Extras;
import com.evritro.localpush.LocalNotification;
import com.evritro.remotepush.RemoteNotification;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: does Unity's part and no more. It starts the launcher activity, then calls the
 * plug-in as a Unity script would and prints what comes back. Run: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// This device has Google Play services.
		shadowOf(activity.getPackageManager()).addPackage("com.google.android.gms");

		System.out.println("GetAppVersion: " + Extras.GetAppVersion(activity));
		System.out.println("GetAppVersionCode: " + Extras.GetAppVersionCode(activity));
		System.out.println("getFreeSpaceAtMB: " + Extras.getFreeSpaceAtMB(activity, activity.getFilesDir().getPath()));

		LocalNotification.setListener("PushManager", "OnLocalOpen");
		// The date uses the pattern yyyy/MM/dd HH:mm:ss; the local tests show that a date in
		// another form sets no alarm.
		LocalNotification.setLocalPush(activity, "Your reward is ready", "Come back to claim it", "2030/01/01 09:00:00");
		System.out.println("LocalNotification.getOpenType: " + LocalNotification.getOpenType(activity));

		RemoteNotification.setListener("PushManager", "OnRemoteOpen");
		RemoteNotification.regist(activity, "123456789012", "PushManager", "OnDeviceToken");
		// Registration finishes off the main thread, so this waits up to 100 rounds of 20 ms,
		// about 2 s. Each round drains the main looper and stops once the Unity tag has any log
		// entry.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("RemoteNotification.getOpenType: " + RemoteNotification.getOpenType(activity));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			System.out.println("Unity message: " + item.msg);
		}
	}
}
