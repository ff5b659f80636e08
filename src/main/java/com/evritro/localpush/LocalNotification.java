/*
 * Schedules local notifications through AlarmManager and keeps the "ud" string that a tapped
 * notification carries. settingLocalPushId parses a date and sets an alarm whose broadcast reaches
 * NotificationPublisher, and clearLocalPushId removes shown notifications and cancels the alarm
 * for an index. SendUd forwards a tapped ud to the Unity object and method set by setListener when
 * both are set. In every case it also caches the ud for getOpenType until clearOpenType resets it.
 */
package com.evritro.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalNotification {
	/**
	 * Shared cache of the last ud, filled by SendUd or by getOpenType.
	 */
	private static String StrOpenType;
	public static String StrFuncName;
	public static String StrGameObjectName;
	private static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static void SendUd(String str){
		//もしも、登録が済んでいなかったら、ストアしておく。
		if( isEmpty(StrGameObjectName) || isEmpty(StrFuncName) ){
			// Kept so getOpenType can still return it when Unity asks later.
			StrOpenType = str;
			return;
		}

		UnityPlayer.UnitySendMessage(StrGameObjectName,  StrFuncName, str);
		StrOpenType = str;
	}

	public static void setListener(String gameObjName, String funcName){
		StrGameObjectName = gameObjName;
		StrFuncName = funcName;
	}

	public static String getOpenType(Activity activity){
		//もしも登録済のものがあるならそれを返す
		if ( !isEmpty(StrOpenType) ){
			// The cached value wins over the intent, so clearOpenType must run before the intent's
			// extra is read again.
			return StrOpenType;
		}
		//現在開いているActivityのIntentを取得
		Intent myIntent = activity.getIntent();
		//LocalPushからのUDを取得
		String StrUd = myIntent.getStringExtra(NotificationPublisher.NOTIFICATION_TYPE);
		//もしも空だったら、もう一度UDを取得
		if (isEmpty(StrUd)){
			StrUd = myIntent.getStringExtra(NotificationPublisher.NOTIFICATION_TYPE);
		}
		//取得したUDをstoreする。
		StrOpenType = StrUd;
		//Intentに入っていたUD要素を削除する。
		myIntent.removeExtra(NotificationPublisher.NOTIFICATION_TYPE);
		//取得したUDを返す。
		return StrOpenType;
	}

	public static void clearOpenType(){
		//Store情報を消す。
		StrOpenType = null;
	}

	public static void setLocalPush(Activity activity,String StrTickTitle,
			String StrTitle, String StrDate ) {
		setLocalPushId(activity,StrTickTitle,StrTitle,StrDate,0,"");
	}

	public static void setLocalPushId(Activity activity,String StrTickTitle,
		String StrTitle, String StrDate, int Index, String StrType){
		settingLocalPushId(activity,StrTickTitle,StrTitle,StrDate,Index,StrType);
	}
	public static void settingLocalPushId(Activity activity,String StrTickTitle,
			String StrTitle, String StrDate, int Index, String StrType) {
		// The date must match this pattern, year/month/day then 24-hour time, and is read in the
		// device's default time zone; text that fails to parse is logged and no alarm is set.
		String StrFormat = "yyyy/MM/dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(StrFormat);
		Date d = null;
		long st = 0;
		try {
			d = sdf.parse( StrDate );
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		st = d.getTime();

		Context ctx = activity.getApplicationContext();
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);


		String className = "com.evritro.localpush.WebViewActivityFromLocalPush";
		Intent intent = new Intent(activity, NotificationPublisher.class);
		String strIndex= Integer.toString(Index);

		// The type makes intents for different indexes unequal under Intent.filterEquals, so each
		// index keeps its own PendingIntent; clearLocalPushId rebuilds this same intent to find
		// it.
		intent.setType(strIndex);
		intent.putExtra(NotificationPublisher.NOTIFICATION_CLASS, className);
		intent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, StrTickTitle);
		intent.putExtra(NotificationPublisher.NOTIFICATION_MESSAGE, StrTitle);
		intent.putExtra(NotificationPublisher.NOTIFICATION_ID, strIndex);
		intent.putExtra(NotificationPublisher.NOTIFICATION_TYPE, StrType);


		// Index is also the request code, so scheduling the same index again with
		// FLAG_UPDATE_CURRENT updates the extras and replaces that index's alarm.
		PendingIntent sender = PendingIntent.getBroadcast(activity.getApplicationContext(), Index , intent,PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when that time arrives.
		am.set(AlarmManager.RTC_WAKEUP, st, sender);
	}

	public static void clearLocalPush(Activity activity) {
		clearLocalPushId(activity,0);
	}
	public static void clearLocalPushId(Activity activity, int Index) {
		Context applicationContext = activity.getApplicationContext();
		NotificationManager nm = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only the one for Index.
		nm.cancelAll();

		AlarmManager am = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(activity, NotificationPublisher.class);
		intent.setType(Integer.toString(Index));


		// Same component, type and request code as in settingLocalPushId, so this resolves to the
		// scheduled PendingIntent and cancel stops its alarm.
		PendingIntent sender = PendingIntent.getBroadcast(activity.getApplicationContext(), Index, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		if ( sender != null )
		{
			am.cancel(sender);
		}

	}

}
