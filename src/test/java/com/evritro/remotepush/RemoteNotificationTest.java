/*
 * Tests the remote push path. Registration runs through the stub GCM off the main thread and
 * stores the token and version code in shared preferences named after the package. A GCM broadcast
 * posts notification 101. Tapping it opens RemoteNotificateActivity, which messages Unity and
 * relaunches the game with the user data. setUp resets the static listener and open type, and
 * gives the device Play services unless a test removes them.
 */
package com.evritro.remotepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
	private Activity activity;
	private SharedPreferences prefs;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		RemoteNotification.setListener(null, null);
		RemoteNotification.clearOpenType();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(activity.getPackageManager()).addPackage("com.google.android.gms");
	}

	@Test
	public void registrationStoresTokenAndSendsItToUnityOncePerVersion() throws Exception {
		register("1234");
		String token = prefs.getString("devicetoken", null);
		assertNotNull(token);
		// 3 is the app's version code, the same one ExtrasTest reads from the manifest.
		assertEquals(3, prefs.getInt("versionCode", 0));
		assertEquals("Game.OnToken(" + token + ")", unityMessages());

		// The version code is unchanged, so the second registration adds no second message to
		// Unity.
		register("1234");
		assertEquals("Game.OnToken(" + token + ")", unityMessages());
	}

	@Test
	public void withoutPlayServicesShowsDialogAndRegistersNothing() throws Exception {
		// Without the package the stub reports SERVICE_MISSING, which counts as recoverable, so
		// checkPlayServices shows the error dialog and returns false.
		shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
		assertFalse(RemoteNotification.checkPlayServices(activity));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		register("1234");
		assertNull(prefs.getString("devicetoken", null));
		assertEquals("", unityMessages());
	}

	@Test
	public void refusedRegistrationKeepsStoredTokenAndSendsNothing() throws Exception {
		prefs.edit().putString("devicetoken", "old").commit();
		// The stub GCM throws IOException for an empty sender id, so the stored token stays and
		// Unity gets nothing.
		register("");
		assertEquals("old", prefs.getString("devicetoken", null));
		assertEquals("", unityMessages());
	}

	@Test
	public void pushShowsNotificationThatOpensUnity() throws Exception {
		RemoteNotification.setListener("Game", "OnOpen");
		Notification shown = push("sale");
		assertEquals("Sale today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		shown.contentIntent.send();
		Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
		// The tap intent targets the class named in the broadcast's "clsname" extra.
		assertEquals(RemoteNotificateActivity.class.getName(), tap.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(RemoteNotificateActivity.class, tap).create().get();
		assertEquals("Game.OnOpen(sale)", unityMessages());

		Intent relaunch = shadowOf(opened).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), relaunch.getComponent().getClassName());
		// The open type is cleared before the game is built, so getOpenType reads the relaunch
		// intent rather than a value left from earlier.
		RemoteNotification.clearOpenType();
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class, relaunch).setup().get();
		assertEquals("sale", RemoteNotification.getOpenType(game));
		RemoteNotification.clearOpenType();
		assertNull(RemoteNotification.getOpenType(game));
	}

	@Test
	public void tapWithoutUdHandsOnEmptyText() {
		RemoteNotification.setListener("Game", "OnOpen");
		// With no intent extras, "ud" is missing. The activity then sends empty text to Unity and
		// relaunches with an empty "remote_ud" extra.
		Activity opened = Robolectric.buildActivity(RemoteNotificateActivity.class).create().get();
		assertEquals("Game.OnOpen()", unityMessages());
		assertEquals("", shadowOf(opened).getNextStartedActivity().getStringExtra("remote_ud"));
	}

	@Test
	public void clearRemovesNotification101() {
		push("sale");
		RemoteNotification.clearRemoteNotification(activity);
		// 101 is the "notification-id" extra that push() sends.
		assertNull(shadowOf(notifications).getNotification(101));
	}

	/**
	 * overrideExecutor runs AsyncTask background work on a one-thread executor. shutdown plus
	 * awaitTermination waits up to 5 s for that work, and idling the main looper then runs
	 * whatever it posted back.
	 */
	private void register(String senderId) throws InterruptedException {
		ExecutorService background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
		RemoteNotification.regist(activity, senderId, "Game", "OnToken");
		background.shutdown();
		assertTrue(background.awaitTermination(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification push(String ud) {
		// setPackage limits the broadcast to this app's receivers. Idling delivers it before the
		// notification is looked up.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(activity.getPackageName())
				.putExtra("clsname", RemoteNotificateActivity.class.getName())
				.putExtra("notification-id", "101")
				.putExtra("message", "Sale today")
				.putExtra("ticktitle", "Sale")
				.putExtra("ud", ud));
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf(notifications).getNotification(101);
		assertNotNull(shown);
		return shown;
	}

	/**
	 * Joins all Unity messages in order, so "" means none was sent.
	 */
	private static String unityMessages() {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			text.append(item.msg);
		}
		return text.toString();
	}
}
