/*
 * Polls the server for new messages and shows the newest one as a status bar notification.
 * onCreate polls once, then a background thread repeats the poll every Config.sleepTime seconds
 * until onDestroy interrupts it. Each poll uses an AsyncTask to post the last seen message id,
 * kept in the "notificationId" preference. A reply with new messages stores the newest id and
 * posts a notification that opens MainTabActivity with "notification" set to "true". A second
 * thread only logs the size of CommonUtils.mActivities every five seconds.
 */
package com.rt.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.httpclient.HttpClientPostSession;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service {

	private static final String Tag = "Notification Service";
	private IBinder iBinder;
	private Thread notificationThread, testThread;

	public NotificationService() {
		// onBind returns this LocalBinder, whose getService hands back this service instance.
		this.iBinder = new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(Tag, "onBind");
		return iBinder;
	}

	public class LocalBinder extends Binder {
		NotificationService getService() {
			return NotificationService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.v(Tag, "onCreate");

		// The first poll happens at once, before the periodic thread's first sleep.
		sendNotification();

		notificationThread = new Thread(new Runnable() {// 通知信息线程，服务销毁时停止

					@Override
					public void run() {
						// An interrupt during sleep ends the loop through the catch; an interrupt
						// that arrives while sendNotification runs is caught by the loop test.
						while (!Thread.currentThread().isInterrupted()) {
							try {
								TimeUnit.SECONDS.sleep(Config.sleepTime);// 定义刷新的时间
							} catch (InterruptedException e) {
								break;
							}
							sendNotification();
						}

					}
				});
		notificationThread.start();

		testThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						TimeUnit.SECONDS.sleep(5);
					} catch (InterruptedException e) {
						break;
					}
					Log.v("test", "5s; CommonUtils.mActivities.size():" + CommonUtils.mActivities.size());
				}
			}
		});
		testThread.start();

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Both loops stop at their next sleep or loop test; a request already under way still
		// completes.
		notificationThread.interrupt();
		testThread.interrupt();
		super.onDestroy();
	}

	/**
	 * 通知请求
	 */
	private void sendNotification() {
		try {

			SharedPreferences sp = getSharedPreferences("com.rt.main_preferences", MODE_PRIVATE);
			// Empty string until the first notification stores an id.
			String id = sp.getString("notificationId", "");

			String url = "http://" + Config.ip + "/front/mobile/merchant.do?method=queryNewMobileMessage";
			Properties pdata = new Properties();

			pdata.put("id", id);
			// 执行HttpClient连接网络
			new ReadJSONFeedTask(pdata).execute(url);

		} catch (RuntimeException e) {

			// A runtime failure while starting the request is logged and this poll is skipped; the
			// next turn of the loop tries again.
			Log.e("err", e.getLocalizedMessage());
		}
	}

	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		private Properties pdata;

		public ReadJSONFeedTask(Properties pdata) {
			this.pdata = pdata;
		}

		/**
		 * Runs on a background thread and returns the raw response text from
		 * HttpClientPostSession.
		 */
		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], pdata);

			return result;
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);

				int responseCode = jsonObj.getInt("responseCode");
				// The value is not kept, but a missing field still throws and ends the handler in
				// the catch below.
				jsonObj.getString("responseComment");

				// A zero responseCode means no notification is shown.
				if (responseCode != 0) {

					JSONArray jsonArray = new JSONArray(jsonObj.getString("msgs"));

					if (jsonArray.length() >= 1) {
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						// Keeps the largest id: for ids 5, 9 and 7 the loop ends on 9, so each
						// poll posts at most one notification.
						for (int i = 1; i < jsonArray.length(); i++) { // 多条新消息时通知编号最大（最新）的一条
							if (jsonArray.getJSONObject(i).getLong("id") > jsonObject.getLong("id")) {
								jsonObject = jsonArray.getJSONObject(i);
							}
						}
						String id = jsonObject.getString("id");
						String title = jsonObject.getString("title"); // 新消息的标题
						String content = jsonObject.getString("content"); //新消息的内容


						//启动页面需要
						SharedPreferences sp = getSharedPreferences("com.rt.main_preferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// 把读出来的信息放到配置文件中
						editor.putString("notificationId", id);
						editor.commit();

						Notification mNotification = new Notification();

						mNotification.icon = R.drawable.ydlogo;// 设置图标
						mNotification.tickerText = title;
						mNotification.when = System.currentTimeMillis();

						mNotification.defaults |= Notification.DEFAULT_VIBRATE;// 设置默认振动
						// flags is assigned, not combined, so FLAG_AUTO_CANCEL is the only flag
						// set.
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;// 设置自动取消

						Intent intent = new Intent(NotificationService.this, MainTabActivity.class);
						intent.putExtra("notification", "true");// 标记由通知启动


						PendingIntent pendIntent = PendingIntent.getActivity(NotificationService.this, 0, intent, 0);

						mNotification.setLatestEventInfo(NotificationService.this, title, content, pendIntent);
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
						// The notification id is fixed at 0, so each new notification replaces the
						// one already shown.
						mNotificationManager.notify(0, mNotification);

					}
				}

			} catch (Exception e) {
				// Parse errors or missing fields end here, and no notification is shown.
				Log.v("AnJson", e.getMessage());
			}
		}
	}
}
