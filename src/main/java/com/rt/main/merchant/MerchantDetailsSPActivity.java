/*
 * Shows one merchant's details, fetched from the server using the id passed in the launching
 * intent. onCreate reads the extras, wires the header buttons and calls executeMM, which posts the
 * id through a ReadJSONFeedTask. That task's onPostExecute fills the text views and starts a
 * ReadImgTask for the picture. The address and phone lines become tappable: the address opens
 * MerchantMapActivity with the coordinates and the phone opens the dialer. Leaving by the back key
 * or the header link relaunches the activity named by the sourceClass extra before finishing, and
 * the menu key toggles a popup menu built on first use.
 */
package com.rt.main.merchant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rt.main.R;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.DataContainer;
import com.rt.utils.HttpConnection;
import com.rt.utils.IndexUtils;
import com.rt.utils.httpclient.HttpClientPostSession;

import java.util.Properties;

import org.json.JSONObject;

public class MerchantDetailsSPActivity extends Activity {
	/**
	 * Built with this activity as its context and used for the waiting dialog and the toast
	 * messages.
	 */
	private CommonUtils comUtils = new CommonUtils(this);
	/**
	 * Merchant id taken from the intent extras, sent as the only POST parameter on every query.
	 */
	private String id;
	/**
	 * Fully qualified name of the screen to return to, resolved with Class.forName in
	 * finishActivity.
	 */
	private String sourceClass;
	private Button rightBtn;

	// views
	private ViewGroup myView = null;
	/**
	 * Menu popup, together with myView and mainLayout; null until the first menu key press creates
	 * it, then reused.
	 */
	private PopupWindow popupWindow = null;
	private View mainLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchant_details_sp);
		// 获取缓存参数
		id = (String) this.getIntent().getExtras().get("id");
		String merchantName = (String) this.getIntent().getExtras()
				.get("merchantName");
		// Names longer than 10 characters keep their first 10 plus "...", so a 14-character name
		// is shown as 13 characters.
		if (merchantName.length() > 10) {
			merchantName = merchantName.substring(0, 10) + "...";
		}
		sourceClass = (String) this.getIntent().getExtras().get("sourceClass");
		// 设置headTitle
		TextView tv = (TextView) this.findViewById(R.id.headTitle);
		tv.setText(merchantName);

		// 重新查询按钮
		rightBtn = (Button) findViewById(R.id.rightBtn);
		// Runs the same query again, which re-shows the waiting dialog and refills the views.
		rightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				executeMM();
			}
		});

		// 返回按钮
		TextView navigateBack = (TextView) this.findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finishActivity();
			}
		});

		// 动态调整字号，颜色变化
		final ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
		ScrollView scrollviewID = (ScrollView) findViewById(R.id.scrollviewID);
		// Returning false leaves the event to the ScrollView so scrolling still works. Each finger
		// lift recolours all text in the window to black, which also resets the blue pressed
		// colour set on the address and phone lines.
		scrollviewID.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					AdjustFontSize.changeViewColor(vg, Color.BLACK);
				}
				return false;
			}
		});

		// 执行业务查询
		executeMM();
	}// onCreate()

	private void executeMM() {
		// The URL is built from the configured server host. The task constructor shows the waiting
		// dialog at once, on the calling thread.
		String url = "http://" + Config.ip
				+ "/front/mobile/merchant.do?method=queryMerchantSPById";
		Properties pdata = new Properties();
		pdata.setProperty("id", id);
		new ReadJSONFeedTask(pdata).execute(new String[] { url });
	}

	@Override
	protected void onDestroy() {
		Log.e("Map", "MerchantDetailsSPActivity onDestroy! HashCode="
				+ hashCode() + " TaskId=" + this.getTaskId());
		super.onDestroy();
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	public void call(String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ phone));
		this.startActivity(intent);
	}

	// 当点击手机按钮时触发这个事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open menu popup; only when no popup is showing does back leave the
		// screen.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
				&& popupWindow.isShowing()) {
			popupWindow.dismiss();
			b = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				// Built once and sized to the values held in DataContainer; later presses only
				// toggle this same popup.
				if (popupWindow == null || myView == null) {
					mainLayout = findViewById(R.id.main);// 获取PopupWindow的依赖：mainLayout
					myView = (ViewGroup) getLayoutInflater().inflate(
							R.layout.menu_view, null);
					popupWindow = new PopupWindow(myView,
							DataContainer.disWidth,
							DataContainer.disHeightVisible);
					popupWindow.setAnimationStyle(R.style.pop_fade_style);

					IndexUtils indexUtils = new IndexUtils(this, myView,
							popupWindow);
					indexUtils.initIndex();
				}

				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					// Anchored to the main layout at offset 0,0.
					popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY,
							0, 0);
					popupWindow.update();
				}
				b = true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finishActivity();
				b = true;
			} else {
				b = super.onKeyDown(keyCode, event);
			}
		}
		return b;
	}

	/**
	 * Starts the screen named by sourceClass, then finishes this one. If the name cannot be
	 * resolved, the stack trace is printed and the activity still finishes.
	 */
	private void finishActivity() {
		try {
			Intent intent = new Intent(this, Class.forName(sourceClass));
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		MerchantDetailsSPActivity.this.finish();
	}

	// 异步加载图片内容
	private class ReadImgTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			// Runs off the main thread, and only the first URL is downloaded.
			HttpConnection httpConn = new HttpConnection();
			return httpConn.downloadImage(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ImageView imgV = (ImageView) MerchantDetailsSPActivity.this
					.findViewById(R.id.imgv);

			// A null bitmap, as from a failed download, falls back to the bundled logo.
			if (result != null) {
				imgV.setImageBitmap(result);
			} else {
				imgV.setImageResource(R.drawable.ydlogo);
			}
		}
	}

	// 异步获取文本内容
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		private Properties pdata = null;

		public ReadJSONFeedTask(Properties pdata) {
			// The dialog is shown at construction, so the task must be created on the main thread;
			// onPostExecute closes it whether or not the response parses.
			comUtils.waitingDialogShow();
			this.pdata = pdata;
		}

		@Override
		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			// Posts pdata as form fields to the first URL and hands the response body to
			// onPostExecute on the main thread.
			String result = hcPost.postPage(urls[0], pdata);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			comUtils.waitingDialogClose();
			try {
				// A null or non-JSON result throws here and lands in the catch below.
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				// A responseCode of 0 only shows responseComment as a toast and leaves the views
				// unchanged; any other code fills the screen.
				if (responseCode == 0) {
					comUtils.showLong(responseComment);
				} else {
					// 设置数据
					jsonObj.getString("id");
					final String merchant_name = jsonObj
							.getString("merchant_name");
					String picUrl = jsonObj.getString("picUrl");
					final String address = jsonObj.getString("address");
					String description = jsonObj.getString("description");
					final String telephone = jsonObj.getString("telephone");
					String cheapInfo = jsonObj.getString("cheapInfo");
					jsonObj.getString("is_nice");
					final String lat = jsonObj.getString("lat");
					final String lng = jsonObj.getString("lng");

					if (picUrl != null && !picUrl.contains("http://")
							&& !picUrl.contains("https://")) {
						picUrl = "http://" + Config.ip
								+ jsonObj.getString("picUrl");
					}
					// The image loads in parallel while the text views are filled below.
					new ReadImgTask().execute(new String[] { picUrl });// execute异步加载图片

					final TextView merchantNameTV = (TextView) MerchantDetailsSPActivity.this
							.findViewById(R.id.merchantName);
					TextView merchantDescTV = (TextView) MerchantDetailsSPActivity.this
							.findViewById(R.id.merchantDesc);
					TextView cheapInfoTV = (TextView) MerchantDetailsSPActivity.this
							.findViewById(R.id.cheapInfo);
					final TextView merchantAddrTV = (TextView) MerchantDetailsSPActivity.this
							.findViewById(R.id.merchantAddr);
					final TextView linkPhoneTV = (TextView) MerchantDetailsSPActivity.this
							.findViewById(R.id.linkPhone);

					merchantNameTV.setText(merchant_name);
					// An empty field hides its whole line instead of showing a bare label.
					if (!description.equals("")) {
						merchantDescTV.setText("\u63cf\u8ff0\uff1a" + description);
					} else {
						merchantDescTV.setVisibility(View.GONE);
					}
					if (!cheapInfo.equals("")) {
						cheapInfoTV.setText("\u4f18\u60e0\uff1a" + cheapInfo);
					} else {
						cheapInfoTV.setVisibility(View.GONE);
					}
					if (!address.equals("")) {
						merchantAddrTV.setText("\u5730\u5740\uff1a" + address + "(\u70b9\u51fb\u5730\u56fe\u5b9a\u4f4d)");

						// 添加超链接
						merchantAddrTV
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										// 跳转到MerchantMapActivity
										if (!lat.trim().equals("")
												&& !lng.trim().equals("")) {
											Intent intent = new Intent(
													MerchantDetailsSPActivity.this,
													MerchantMapActivity.class);
											intent.putExtra("merchantAddr",
													address);
											intent.putExtra("merchantName",
													merchant_name);
											intent.putExtra("lat", lat);
											intent.putExtra("lng", lng);
											intent.putExtra("source", 2);
											startActivity(intent);
										} else {
											comUtils.showShort("\u7cfb\u7edf\u5b9a\u4f4d\u4fe1\u606f\u6682\u672a\u751f\u6210\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
										}
									}
								});
						merchantAddrTV
								.setOnTouchListener(new OnTouchListener() {// 改变颜色响应点击效果（蓝-黑）
											public boolean onTouch(View v,
													MotionEvent event) {
												// Pressing shows blue and releasing restores black;
												// returning false lets the click listener still
												// fire.
												switch (event.getAction()) {
												case MotionEvent.ACTION_DOWN:
													merchantAddrTV
															.setTextColor(Color.BLUE);
													break;
												case MotionEvent.ACTION_UP:
													merchantAddrTV
															.setTextColor(Color.BLACK);
													break;
												}
												return false;
											}
										});
					} else {
						merchantAddrTV.setVisibility(View.GONE);
					}

					if (!telephone.equals("")) {
						linkPhoneTV.setText("\u7535\u8bdd\uff1a" + telephone + "(\u70b9\u51fb\u81ea\u52a8\u62e8\u6253)");
						// 添加超链接
						linkPhoneTV.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Hands the raw telephone string to call, which prefixes it with
								// "tel:".
								call(telephone);
							}
						});
						linkPhoneTV
								.setOnTouchListener(new OnTouchListener() {// 改变颜色响应点击效果（蓝-黑）
											public boolean onTouch(View v,
													MotionEvent event) {
												switch (event.getAction()) {
												case MotionEvent.ACTION_DOWN:
													linkPhoneTV
															.setTextColor(Color.BLUE);
													break;
												case MotionEvent.ACTION_UP:
													linkPhoneTV
															.setTextColor(Color.BLACK);
													break;
												}
												return false;
											}
										});
					} else {
						linkPhoneTV.setVisibility(View.GONE);
					}

				}

			} catch (Exception e) {
				// Any parse or view failure is logged and reported; the screen stays as it was.
				Log.v("AnJson", "" + e.getLocalizedMessage());
				e.printStackTrace();
				comUtils.showLong("连接服务器失败，请稍后再试");
			}
		}
	}

}
