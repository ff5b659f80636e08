/*
 * Tests the local push path under Robolectric. setLocalPush and setLocalPushId set an RTC_WAKEUP
 * alarm, and the alarm's broadcast reaches NotificationPublisher, which posts the notification.
 * Tapping it opens WebViewActivityFromLocalPush, which sends the listener's Unity message and
 * relaunches UnityPlayerActivity with the user data as the "ud" extra. The listener and open type
 * are kept through static calls, so setUp resets both before every test.
 */
package com.evritro.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Activity activity;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		LocalNotification.setListener(null, null);
		LocalNotification.clearOpenType();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void scheduledAlarmShowsNotificationThatOpensUnity() throws Exception {
		LocalNotification.setListener("Game", "OnOpen");
		LocalNotification.setLocalPushId(activity, "Tick", "Come back", "2030/01/02 03:04:05", 2, "gift");

		// The trigger time is the given text parsed with the same pattern in the default time
		// zone.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2030/01/02 03:04:05").getTime(),
				alarm.getTriggerAtMs());
		// Sending the PendingIntent only queues the broadcast, so the main looper must be idled
		// before the receiver has run and the notification exists.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		// The notification id is the id argument passed to setLocalPushId, 2 here.
		Notification shown = shadowOf(notifications).getNotification(2);
		assertEquals("Tick", shown.tickerText.toString());
		// The title is not one of the arguments; the test expects the fixed text "Back end". The
		// ticker and body come from the arguments.
		assertEquals("Back end", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The small icon is looked up by the name app_small_icon among the app's drawables.
		assertEquals(activity.getResources().getIdentifier("app_small_icon", "drawable", activity.getPackageName()),
				shown.getSmallIcon().getResId());

		shown.contentIntent.send();
		Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
		// Robolectric only records the started intent, so the test builds the tap activity from
		// it. create() alone is enough for the Unity message "gift" to be sent.
		Activity opened = Robolectric.buildActivity(WebViewActivityFromLocalPush.class, tap).create().get();
		assertEquals("Game.OnOpen(gift)", lastUnityMessage());

		Intent relaunch = shadowOf(opened).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), relaunch.getComponent().getClassName());
		assertEquals("gift", relaunch.getStringExtra("ud"));
	}

	@Test
	public void dateThatDoesNotParseSetsNoAlarm() {
		// Dashes and a missing seconds field don't match the pattern, so parsing fails and no
		// alarm is set.
		LocalNotification.setLocalPush(activity, "Tick", "Come back", "2030-01-02 03:04");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void unknownTapClassPostsNothing() {
		// A class name that can't be found makes the publisher post nothing.
		Intent intent = new Intent(activity, NotificationPublisher.class)
				.putExtra(NotificationPublisher.NOTIFICATION_CLASS, "com.evritro.localpush.Missing")
				.putExtra(NotificationPublisher.NOTIFICATION_ID, "4");
		new NotificationPublisher().onReceive(activity, intent);
		// A GCM message without a class name, such as its "deleted_messages" notice.
		new NotificationPublisher().onReceive(activity, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message_type", "deleted_messages"));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void clearRemovesNotificationsAndOnlyItsOwnIndexAlarm() throws Exception {
		// setLocalPush and setLocalPushId with index 1 make two alarms. peek returns the earlier
		// one, the 2 January alarm, which fires and leaves one notification.
		LocalNotification.setLocalPush(activity, "Tick", "First", "2030/01/02 03:04:05");
		LocalNotification.setLocalPushId(activity, "Tick", "Second", "2030/01/03 03:04:05", 1, "");
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(notifications).size());

		// Only the alarm for setLocalPush's own index is cancelled; the index-1 alarm stays.
		LocalNotification.clearLocalPush(activity);
		assertEquals(0, shadowOf(notifications).size());
		List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
		assertEquals(1, left.size());
		// The index is carried as the intent's type. Intent.filterEquals compares the type, so the
		// two PendingIntents stay distinct and can be cancelled apart.
		assertEquals("1", shadowOf(left.get(0).operation).getSavedIntent().getType());
	}

	@Test
	public void openTypeIsReadOnceFromTheLaunchIntent() {
		// getOpenType reads "ud" from the launch intent and returns it again on the next call.
		// After clearOpenType it returns null for the same activity, although the intent still
		// carries "gift".
		Intent launch = new Intent(activity, UnityPlayerActivity.class).putExtra("ud", "gift");
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
		assertEquals("gift", LocalNotification.getOpenType(game));
		assertEquals("gift", LocalNotification.getOpenType(game));
		LocalNotification.clearOpenType();
		assertNull(LocalNotification.getOpenType(game));
	}

	/**
	 * Returns the newest Unity message, or null if none was sent.
	 */
	private static String lastUnityMessage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}
}
