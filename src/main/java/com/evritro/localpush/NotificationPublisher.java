/*
 * Receives the alarm broadcast set by LocalNotification and posts a notification built from the
 * intent's extras. setPush reads the title, message, id, ud and target class. It builds a tap
 * intent that opens that class inside this package with the ud attached. It then notifies under
 * the id, so a later alarm with the same id replaces the shown notification.
 */
package com.evritro.localpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Extra keys shared with LocalNotification and WebViewActivityFromLocalPush; the ud key also
     * names the tap intent's extra.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_CLASS = "clsname";
    public static String NOTIFICATION_TITLE = "ticktitle";
    public static String NOTIFICATION_MESSAGE = "message";
    public static String NOTIFICATION_TYPE = "ud";

    public void onReceive(Context context, Intent intent)
    {
    	setPush(context, intent);
    }


    private void setPush(Context context, Intent intent)
    {
    	String className = intent.getStringExtra(NOTIFICATION_CLASS);
    	String title = intent.getStringExtra(NOTIFICATION_TITLE);
    	String message = intent.getStringExtra(NOTIFICATION_MESSAGE);
    	String notiid = intent.getStringExtra(NOTIFICATION_ID);
    	String notitype = intent.getStringExtra(NOTIFICATION_TYPE);

		int index=1234;
    	// The id arrives as Integer.toString of the scheduling index, so "3" parses back to 3; a
    	// missing or empty id falls back to 1234.
    	if( notiid != null && notiid.length() != 0 )
    	{
        	index = Integer.parseInt( notiid );
    	}

		try {
			// Only checks that the target class exists; if it does not, or no class name is given,
			// no notification is posted.
			Class.forName(className);
		} catch (ClassNotFoundException | NullPointerException e) {
			e.printStackTrace();
			return;
		}

		ComponentName cmpName = new ComponentName(context.getPackageName(), className);

		Intent tapIntent = new Intent().setComponent(cmpName);
		tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		tapIntent.putExtra(NOTIFICATION_TYPE, notitype);
		tapIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// Using the index as request code keeps each notification's tap intent separate, and
		// FLAG_UPDATE_CURRENT refreshes the ud of an existing one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, index , tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		int smallIconId;
		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// The app icon serves as the large icon, and before Lollipop also as the small icon.
		smallIconId = appInfo.icon;
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), smallIconId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, the small icon is replaced by the drawable named app_small_icon,
			// looked up by name at run time.
			smallIconId = context.getResources().getIdentifier("app_small_icon", "drawable", context.getPackageName());
		}
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
		notification.setContentIntent(contentIntent);
		notification.setTicker(title);
		notification.setSmallIcon(smallIconId);
		// The shown title is the app's label, while the scheduled title goes only to the ticker.
		notification.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		notification.setContentText(message);
		notification.setLargeIcon(largeIcon);

		notification.setWhen(System.currentTimeMillis());
		notification.setDefaults(Notification.DEFAULT_LIGHTS
                | Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE);
		// Tapping the notification also removes it.
		notification.setAutoCancel(true);

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify( index , notification.build());
    }
}
