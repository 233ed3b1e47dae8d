/*
 * Shared UI helpers for one activity: toasts, alert and progress dialogs, a connectivity check, a
 * blocking GET, a dialer intent and an app-wide exit. Every instance adds its activity to a static
 * list. goOut finishes all listed activities and empties the list, which is how the exit
 * confirmation closes the app. Dialogs are built on the parent activity when there is one.
 */
package com.rt.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 公共方法：提示、等待框、网络检查、退出程序。
 * 构造时只记下Activity（在attach之前调用），对话框在使用时才创建。
 */
public class CommonUtils {
	// 所有打开过的Activity，退出程序时逐个关闭
	public static List<Activity> mActivities = new ArrayList<Activity>();

	private Activity activity;
	private ProgressDialog progressDialog;

	public CommonUtils(Activity activity) {
		this.activity = activity;
		// contains compares by identity, since Activity keeps Object.equals, so an activity with
		// several helpers is listed once.
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	// 标签页里的Activity要在TabActivity上弹对话框
	private Context dialogContext() {
		return activity.getParent() != null ? activity.getParent() : activity;
	}

	public void showLong(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}

	public void showShort(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	public void showDialog(String title, String msg) {
		new AlertDialog.Builder(dialogContext()).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	public void waitingDialogShow() {
		waitingDialogShow("正在加载，请稍等...");
	}

	public void waitingDialogShow(String msg) {
		// One ProgressDialog per helper is created lazily and reused. A second call while it is
		// showing only replaces the message on the visible dialog.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(dialogContext());
		}
		progressDialog.setMessage(msg);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void waitingDialogClose() {
		// Closing when nothing was shown, or closing twice, does nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/* GET请求，返回UTF-8内容，失败返回"" */
	public String readJSONFeed(String url) {
		try {
			// This is a blocking network call and must run off the main thread, for example in an
			// AsyncTask's doInBackground.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Chunks of up to 1024 bytes are appended until read reports end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			conn.disconnect();
			// The whole body is decoded at once as UTF-8, so multi-byte characters split across
			// chunk boundaries stay intact.
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.e("readJSONFeed", "" + e.getLocalizedMessage());
			// Any failure yields "", including a 4xx or 5xx status, which makes getInputStream
			// throw.
			return "";
		}
	}

	/* 网络是否可用 */
	public boolean isConn() {
		boolean available = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			// No active network, one that is not available, or any exception all give false.
			if (null != netWorkInfo && netWorkInfo.isAvailable()) {
				available = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return available;
	}

	/* 打开网络设置 */
	public void setNetworkMethod() {
		new AlertDialog.Builder(dialogContext()).setTitle("网络设置提示")
				.setMessage("网络连接不可用,是否进行设置?")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}

	/* 返回键：确认后退出程序 */
	public boolean exit(int keyCode, KeyEvent event) {
		// Keys other than Back return false so the caller can pass them on. Back always shows the
		// confirmation and returns true, consuming the key.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		new AlertDialog.Builder(dialogContext()).setTitle("提示").setMessage("确定退出?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming finishes every registered activity, not just this one.
						goOut();
					}
				}).setNegativeButton("取消", null).show();
		return true;
	}

	/* 关闭所有Activity */
	public void goOut() {
		for (Activity a : mActivities) {
			a.finish();
		}
		// Cleared after the loop, so the list is not modified while it is being iterated.
		mActivities.clear();
	}

	public void call(View view, String phone) {
		// ACTION_DIAL opens the dialer prefilled with the number but does not place the call
		// itself.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		activity.startActivity(intent);
	}
}
