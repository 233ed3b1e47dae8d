/*
 * Reads the version name and version code of the context's own package from the package manager.
 * On any exception it logs the message and returns an empty string or -1.
 */
package com.welrevik;

import android.content.Context;
import android.util.Log;

/* 当前安装的版本 */
public class CurrentVersion {

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e("CurrentVersion", "" + e.getMessage());
			return "";
		}
	}

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e("CurrentVersion", "" + e.getMessage());
			return -1;
		}
	}
}
