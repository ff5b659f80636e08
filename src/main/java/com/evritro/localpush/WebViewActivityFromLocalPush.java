/*
 * Target of a local notification tap: it passes the ud extra to LocalNotification.SendUd and
 * finishes itself. It then starts the package's launch activity with the same ud and
 * FLAG_ACTIVITY_CLEAR_TOP, where getOpenType can read it.
 */
package com.evritro.localpush;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class WebViewActivityFromLocalPush extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent myIntent = getIntent();

		String strUd = myIntent.getStringExtra(NotificationPublisher.NOTIFICATION_TYPE);
		LocalNotification.SendUd(strUd);

		finish();

		String activityName = getPackageName();
		PackageManager pm = getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(activityName);
		launchIntent.putExtra(NotificationPublisher.NOTIFICATION_TYPE, strUd);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchIntent);

	}

}
