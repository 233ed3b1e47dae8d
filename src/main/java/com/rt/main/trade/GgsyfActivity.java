/*
 * Utility-bill screen where a logged-in user enters a bill barcode and an image captcha and
 * submits both. The captcha image is reloaded on every resume and after each rejected submit.
 * Submission runs on a background task that posts a form and reads a JSON reply with responseCode
 * and responseComment; code 1 opens the check screen. The Menu key toggles a menu popup that is
 * built on first use and then reused.
 */
package com.rt.main.trade;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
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

/**
 * 缴公共事业费：录入账单条形码，成功后到核对界面
 */
public class GgsyfActivity extends Activity {
	/**
	 * Created during field initialization, before onCreate; this also registers the activity in
	 * the static list that goOut finishes.
	 */
	private CommonUtils comUtils = new CommonUtils(this);

	/**
	 * These three are null until the first Menu key press builds them; after that they are reused.
	 */
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;

	private EditText txmEdt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ggsyf);

		((TextView) findViewById(R.id.headTitle)).setText("赢点卡-缴公共事业费");

		txmEdt = (EditText) findViewById(R.id.txm);

		TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
	}

	public void changeValidate(View view) {
		// The captcha is requested under DataContainer.sessionid through the jsessionid path
		// parameter.
		String url = "http://" + Config.ip + "/front/mobile/_validate.jsp;jsessionid=" + DataContainer.sessionid;
		new ReadValidateTask().execute(url);
	}

	public void submit(View view) {
		// Login and a non-blank barcode are checked locally before any request. The captcha is not
		// checked here and is sent as typed, even if empty.
		if (!DataContainer.isLoginSuccess) {
			comUtils.showLong("请先登录");
			return;
		}
		String txm = txmEdt.getText().toString().trim();
		if (txm.equals("")) {
			comUtils.showShort("请输入条形码");
			return;
		}
		String validateCode = ((EditText) findViewById(R.id.validateCode)).getText().toString();

		// The waiting dialog is closed in the task's onPostExecute, on success and failure alike.
		comUtils.waitingDialogShow("正在提交条形码，请稍等...");

		String url = "http://" + Config.ip + "/front/mobile/trade.do?method=addGgsyfTxm";
		Properties pdata = new Properties();
		pdata.setProperty("txm", txm);
		pdata.setProperty("validateCode", validateCode);
		new ReadJSONFeedTask(pdata).execute(url);
	}

	@Override
	protected void onResume() {
		// Runs on first show and on every return, for example back from the check screen, so a
		// fresh captcha replaces the used one.
		changeValidate(null);
		if (!DataContainer.isLoginSuccess) {
			comUtils.showShort("请先登录");
		}
		super.onResume();
	}

	/* 提交条形码的异步线程 */
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		private Properties pdata;

		public ReadJSONFeedTask(Properties pdata) {
			this.pdata = pdata;
		}

		/**
		 * Runs off the main thread. postPage returns "" on any failure, which makes the JSON parse
		 * in onPostExecute throw.
		 */
		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			return hcPost.postPage(urls[0], pdata);
		}

		protected void onPostExecute(String result) {
			comUtils.waitingDialogClose();
			try {
				// An empty or non-JSON reply, or one missing either key, lands in the catch and
				// its message is shown as a long toast.
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");

				comUtils.showShort(responseComment);

				// For any code other than 1, the barcode is kept for a retry but a new captcha is
				// loaded.
				if (responseCode == 1) {
					// 不关闭本界面，核对界面返回后可继续录入下一张账单
					txmEdt.setText("");
					startActivity(new Intent(GgsyfActivity.this, GgsyfCheckActivity.class));
				} else {
					changeValidate(null);
				}
			} catch (Exception e) {
				Log.v("AnJson", "" + e.getLocalizedMessage());
				comUtils.showLong(e.getLocalizedMessage());
			}
		}
	}

	/* 切换验证码的异步线程 */
	private class ReadValidateTask extends AsyncTask<String, Void, Bitmap> {
		protected Bitmap doInBackground(String... urls) {
			HttpConnection httpConn = new HttpConnection();
			return httpConn.downloadImage(urls[0]);
		}

		protected void onPostExecute(Bitmap result) {
			ImageView validateImg = (ImageView) findViewById(R.id.validateImg);
			// downloadImage returns null on failure, which clears the image instead of keeping the
			// old one.
			validateImg.setImageBitmap(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the menu popup first when it is showing; otherwise the key falls through to
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (popupWindow == null || myView == null) {
				mainLayout = findViewById(R.id.main);
				myView = (ViewGroup) getLayoutInflater().inflate(R.layout.menu_view, null);
				// Sized from DataContainer.disWidth and disHeightVisible, and anchored to the main
				// layout.
				popupWindow = new PopupWindow(myView, DataContainer.disWidth, DataContainer.disHeightVisible);
				popupWindow.setAnimationStyle(R.style.pop_fade_style);

				IndexUtils indexUtils = new IndexUtils(this, myView, popupWindow);
				indexUtils.initIndex();
			}
			// Menu toggles the popup: a second press closes the popup the first one opened.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
