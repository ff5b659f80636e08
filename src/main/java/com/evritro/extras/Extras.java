/*
 * Reads this app's version name and version code from the package manager, returning a fixed
 * fallback string when the lookup fails. It also reports the free space of the file system holding
 * a given path, in bytes or in whole megabytes.
 */
package com.evritro.extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class Extras {
	public static String GetAppVersion(Activity activity){
		// Returned unchanged when getPackageInfo throws NameNotFoundException.
		String obtainedVersionName = "9.0.0";
		try {
			@SuppressWarnings("deprecation")
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			obtainedVersionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {}
		return obtainedVersionName;
	}

	public static String GetAppVersionCode(Activity activity){
		String obtainedVersionCode = "1";
		try {
			@SuppressWarnings("deprecation")
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// The integer version code is returned as decimal text, so a code of 12 becomes "12".
			obtainedVersionCode = String.valueOf(packageInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {}
		return obtainedVersionCode;
	}
	public static int test(){
		return 10;
	}

	/**
	 * 指定したパスの空き領域を算出する
	 *
	 * @param path パス
	 * @return 空き領域[MB]
	 */
	public static int getFreeSpaceAtMB(Activity activity,String path) {
		final long ava = getFreeSpace(path); // バイトで空き領域を取得
		// Integer division truncates at each step: 5,767,168 bytes gives 5632 KB, then 5 MB.
		final int retVal = (int)((ava / 1024) /1024 ) ;// M単位に変更
		return retVal; // 結果を返す
	}

	/**
	 * 指定したパスの空き領域を算出する
	 *
	 * @param path パス
	 * @return 空き領域[バイト]
	 */
	@SuppressLint("NewApi")
	public static long getFreeSpace(String path) {
		File file = new File(path);
		// File.getFreeSpace yields 0 when the path does not name a partition.
		return file.getFreeSpace();
	}
}
