/*
 * Handles a remote notification tap by reading the "ud" extra, turning null into an empty string,
 * and handing it to RemoteNotification.SendUd. It then finishes and relaunches the package's
 * launch activity with the ud under "remote_ud", the key RemoteNotification.getOpenType reads.
 */
package com.evritro.remotepush;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class RemoteNotificateActivity  extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		String UD = intent.getStringExtra("ud");
		if ( UD == null )
		{
			UD = "";
		}
		RemoteNotification.SendUd(UD);

		finish();

		String activityName = getPackageName();
		PackageManager pm = getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(activityName);
		launchIntent.putExtra("remote_ud",UD);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchIntent);
	}

}
