/*
 * Registers the device with Google Cloud Messaging, forwards the token to a Unity object and keeps
 * the "ud" of a tapped remote notification for Unity. regist stores the Unity target and checks
 * Play services. When no usable token is stored, it creates one instance whose constructor starts
 * registerInBackground on the UI thread. That task saves the token and version code in
 * SharedPreferences named after the package, sends the token to Unity and clears the instance. The
 * ud path mirrors LocalNotification, with getOpenType falling back to the launch intent's
 * "remote_ud" extra.
 */
package com.evritro.remotepush;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class RemoteNotification {
	/**
	 * Shared client, created in regist or lazily inside the background task.
	 */
	private static GoogleCloudMessaging gcm;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0;
	private static final String TAG = "RemoteNotification";
	private String _regid;
	private Activity _activity;
	private String _senderId;

	private static String _objName = "";
	private static String _funcName = "";

	/**
	 * Non-null only while a registration is running, which stops regist from starting a second
	 * one.
	 */
	private static RemoteNotification _instance = null;
	private static String StrOpenType;

	private static String StrOpenTypeFuncName;
	private static String StrOpenTypeGameObjectName;

	private static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
	/**
	 * リモートプッシュの登録を行う。
	 * @param activity 処理を実行するactivity
	 * @param senderId サーバーから配信を登録する際に使用
	 * @param objName ユニティオブジェクト名
	 * @param funcName ユニティオブジェクト名から呼び出すメソッド名
	 */
	public static void regist(Activity activity,String senderId, String objName, String funcName){
		// Stored first so sendTokenToUnity, run after the background registration, targets these
		// names.
		_objName = objName;
		_funcName = funcName;

		if( checkPlayServices(activity) )
		{
			gcm = GoogleCloudMessaging.getInstance(activity);
			String regid = getRegistrationId(activity, senderId);
			// A stored token from the current app version is kept and nothing is sent to Unity;
			// only an empty result starts registration.
			if (isEmpty(regid)) {
				registerProc( activity , senderId );
			}
		}
	}

	/**
	 * ステータスバーに残っているID 101の通知を削除する
	 * @param activity
	 */
	public static void clearRemoteNotification(Activity activity){
		Context applicationContext = activity.getApplicationContext();
		NotificationManager nm = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(101);
	}

	/**
	 * 登録したObjNameで登録したFuncNameを呼び出す。
	 * @param token
	 */
	public static void sendTokenToUnity(String token) {
		if ((_objName != null) && (_funcName != null)){
			UnityPlayer.UnitySendMessage(_objName,  _funcName, token);
		}
	}

	public static void setListener(String objName,String funcName ) {
		StrOpenTypeGameObjectName = objName;
		StrOpenTypeFuncName = funcName;
	}
	public static void SendUd(String str){
		//もしも、登録が済んでいなかったら、ストアしておく。
		if( isEmpty(StrOpenTypeGameObjectName) || isEmpty(StrOpenTypeFuncName) ){
			// Cached so getOpenType can return it even before Unity registers a listener.
			StrOpenType = str;
			return;
		}

		UnityPlayer.UnitySendMessage(StrOpenTypeGameObjectName,  StrOpenTypeFuncName, str);
		StrOpenType = str;
	}

	public static String getOpenType(Activity activity){
		//もしも登録済のものがあるならそれを返す
		if ( !isEmpty(StrOpenType) ){
			// The cached value takes precedence, so clearOpenType must run before the intent is
			// read again.
			return StrOpenType;
		}
		//現在開いているActivityのIntentを取得
		Intent myIntent = activity.getIntent();
		//RemotePushからのUDを取得
		String StrUd = myIntent.getStringExtra("remote_ud");
		//もしも空だったら、もう一度UDを取得
		if (isEmpty(StrUd)){
			StrUd = myIntent.getStringExtra("remote_ud");
		}
		//取得したUDをstoreする。
		StrOpenType = StrUd;
		//Intentに入っていたUD要素を削除する。
		myIntent.removeExtra("remote_ud");
		//取得したUDを返す。
		return StrOpenType;
	}

	public static void clearOpenType(){
		//Store情報を消す
		StrOpenType = null;
	}
	private static int getCurrentVersionCode( Activity activity ) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 	packageInfo.versionCode;
	}

	private static void setVersionCode( Activity activity, int versionCode ) {
		SharedPreferences pref = activity.getSharedPreferences( activity.getPackageName() , android.content.Context.MODE_PRIVATE);
		pref.edit().putInt("versionCode", versionCode).commit();
	}

	private static String getTokenStr( Activity activity ) {
		SharedPreferences pref = activity.getSharedPreferences( activity.getPackageName() , android.content.Context.MODE_PRIVATE);
		return pref.getString( "devicetoken" , null);
	}

	private static void setTokenStr( Activity activity, String tokenstr ) {
		SharedPreferences pref = activity.getSharedPreferences( activity.getPackageName() , android.content.Context.MODE_PRIVATE);
		pref.edit().putString("devicetoken", tokenstr ).commit();
	}

	private static boolean isNewVersion( Activity activity, int versionCode ) {
		SharedPreferences pref = activity.getSharedPreferences( activity.getPackageName() , android.content.Context.MODE_PRIVATE);
		// A missing entry counts as 0, so any positive version code is treated as new until one
		// has been saved.
		int oldVersionCode = pref.getInt("versionCode", 0);

		return versionCode > oldVersionCode;
	}

	/**
	 * サポート端末チェック
	 * @param activity
	 * @return　boolean
	 */
	public static Boolean checkPlayServices(Activity activity) {
		try {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			// Any result but SUCCESS returns false, after showing the Play services dialog when
			// the user can resolve the error.
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				}
				Log.i(TAG, "This device is not supported.");
				return false;
			}
		} catch (Exception ex) {
			// An exception during the check is logged and treated as if Play services were
			// available.
			Log.i(TAG, "exception = " + ex.toString());
			return true;
		}
		return true;
	}

	private static String getRegistrationId( Activity activity, String senderId ) {
		String registrationId = getTokenStr( activity );
		if (isEmpty(registrationId)) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		else
		{
			int currentVersionCode = getCurrentVersionCode( activity );
			// A token saved under an older version code is discarded: stored 3 and current 4 gives
			// "", forcing registration, while 4 and 4 returns the token.
			if( isNewVersion( activity , currentVersionCode) )
			{
				return "";
			}
		}
		return registrationId;
	}


	private RemoteNotification( Activity activity, String senderId ) {
		_activity = activity;
		_senderId = senderId;

		// AsyncTask.execute must be called from the UI thread, and onPostExecute then runs there
		// too.
		activity.runOnUiThread(new Runnable()
		{
			public void run() {
				registerInBackground(_activity, _senderId);
			}
		});
	}

	private static void registerProc( Activity activity, String senderId) {
		if (_instance == null)
		{
			_instance = new RemoteNotification(activity,senderId);
		}
	}

	private void registerInBackground(final Activity activity, final String senderId) {
		new AsyncTask<Void,Void,String>()
		{
			@Override
			protected String doInBackground(Void... params) {

				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(activity);
					}
					// gcm.register blocks on the network, which is why it runs in doInBackground;
					// a failure leaves _regid null so nothing is saved or sent.
					_regid = gcm.register(senderId);
					msg = "Device registered";
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					_regid = null;
				}
				return msg;
			}
			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, msg + "\n");
				if ( _regid != null ) {
					setTokenStr(activity, _regid );
					// Saving the current version code with the token lets getRegistrationId reuse
					// it until the app's version code rises.
					setVersionCode(activity, getCurrentVersionCode(activity));
					sendTokenToUnity(_regid);
				}
				// Cleared on success and failure alike, so a later regist can try again.
				_instance = null;
			}

		}.execute(null, null,null);
	}
}
