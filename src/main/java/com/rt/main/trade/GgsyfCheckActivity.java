/*
 * Shows the utility-bill barcode list returned by the server, lets the user clear it, and places
 * an order with a captcha code before handing the order to the payment input screen. onCreate
 * opens a waiting dialog and starts LoadTxmsTask, which rebuilds container1 and the count and
 * total labels from the JSON reply; clear and submit follow the same pattern with ClearTxmsTask
 * and ReadJSONFeedTask. Each of these tasks closes the shared waiting dialog in its onPostExecute.
 * onResume fetches a captcha image each time the screen comes forward, and a failed order fetches
 * another. The Menu key toggles a popup menu built on first use and kept in three fields.
 */
package com.rt.main.trade;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rt.main.R;
import com.rt.main.pay.PayInputActivity;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.DataContainer;
import com.rt.utils.HttpConnection;
import com.rt.utils.IndexUtils;
import com.rt.utils.httpclient.HttpClientPostSession;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class GgsyfCheckActivity extends Activity {
	private CommonUtils comUtils = new CommonUtils(this);
	private ImageView validateImg = null;
	private EditText validateCodeEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ggsyf_check);

		TextView mHeadTitle = (TextView) findViewById(R.id.headTitle);
		mHeadTitle.setText("赢点卡-缴公共事业费");

		TextView mNavigateBack = (TextView) findViewById(R.id.NavigateBack);
		mNavigateBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		validateImg = (ImageView) findViewById(R.id.validateImg);
		validateCodeEdit = (EditText) findViewById(R.id.validateCode);

		// The dialog opened here is closed by LoadTxmsTask.onPostExecute once the reply arrives.
		comUtils.waitingDialogShow("读取数据，请稍等...");

		String url = "http://" + Config.ip + "/front/mobile/trade.do?method=showGgsyfTxms";
		new LoadTxmsTask().execute(url);
		// Font resizing walks the views present now; the item views that LoadTxmsTask adds later
		// are created after onCreate returns and are not passed through it.
		ViewGroup vg = (ViewGroup) this.getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
	}

	public void back(View view) {
		this.finish();
	}

	/**
	 * Asks the server to empty the barcode list; the on-screen list is reset only after a reply
	 * with responseCode 1.
	 */
	public void clear(View view) {
		comUtils.waitingDialogShow("清空条形码，请稍等...");
		String url = "http://" + Config.ip + "/front/mobile/trade.do?method=clearGgsyfTxms";
		new ClearTxmsTask().execute(url);
	}

	/**
	 * Apart from validateCode, the posted fields are fixed values; the captcha text is sent as
	 * typed, so an empty field goes as an empty string. ReadJSONFeedTask closes the dialog.
	 */
	public void submit(View view) {
		comUtils.waitingDialogShow("提交订单，请稍等...");
		String url = "http://" + Config.ip + "/front/mobile/trade.do?method=placeOrderGgsyf";
		Properties pdata = new Properties();
		pdata.setProperty("zffs", "1");
		pdata.setProperty("wd", "0001");
		pdata.setProperty("mno", "980290048160064");
		pdata.setProperty("tno", "80640101");
		pdata.setProperty("validateCode", validateCodeEdit.getText().toString());
		new ReadJSONFeedTask(pdata).execute(url);
	}

	/**
	 * Runs on every return to the screen, including right after onCreate, so a fresh captcha image
	 * is requested each time; the login check only shows a toast and does not block the list or
	 * the order.
	 */
	protected void onResume() {
		changeValidate(null);
		if (!DataContainer.isLoginSuccess)
			comUtils.showShort("请先登录");
		super.onResume();
	}

	/**
	 * Appends the session id kept in DataContainer to the image URL as a jsessionid path
	 * parameter. The View parameter is not read, which lets code call this with null.
	 */
	public void changeValidate(View view) {
		String url = "http://" + Config.ip + "/front/mobile/_validate.jsp;jsessionid=" + DataContainer.sessionid;
		new ReadValidateTask().execute(url);
	}

	/* 切换验证码的异步线程 */
	private class ReadValidateTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Downloads on the worker thread; the bitmap is handed to onPostExecute on the UI thread.
		 */
		@Override
		protected Bitmap doInBackground(String... urls) {
			HttpConnection httpConn = new HttpConnection();
			return httpConn.downloadImage(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			validateImg.setImageBitmap(result);
		}
	}

	/**
	 * These three are created together on the first Menu press and reused afterwards.
	 */
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only dismisses a showing popup; in any other state it falls through to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The popup and its content view are built once, and only if either is still missing.
			if (popupWindow == null || myView == null) {
				mainLayout = findViewById(R.id.main);
				myView = (ViewGroup) getLayoutInflater().inflate(R.layout.menu_view, null);
				popupWindow = new PopupWindow(myView, DataContainer.disWidth, DataContainer.disHeightVisible);
				popupWindow.setAnimationStyle(R.style.pop_fade_style);

				IndexUtils indexUtils = new IndexUtils(this, myView, popupWindow);
				indexUtils.initIndex();
			}
			// Menu works as a toggle: a second press closes the popup.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				// The popup is anchored at (0, 0) over the main layout and sized to
				// DataContainer's display width and visible height.
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* 提交账单的异步线程 */
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		/**
		 * Form fields built by submit, held until doInBackground posts them.
		 */
		private Properties pdata;

		public ReadJSONFeedTask(Properties pdata) {
			this.pdata = pdata;
		}

		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], pdata);
			return result;
		}

		/**
		 * The dialog is closed before parsing, so it disappears on both success and failure; a
		 * parse error is logged and shown as a long toast.
		 */
		protected void onPostExecute(String result) {
			comUtils.waitingDialogClose();
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");

				comUtils.showShort(responseComment);

				// On success this screen finishes before PayInputActivity starts, so Back from
				// payment does not return here; any other code keeps the screen and fetches a new
				// captcha image.
				if (responseCode == 1) {
					finish();
					String strOrderID = jsonObj.getString("strOrderID");
					// payMoneyFeng is the only amount read as a number; the other amounts are
					// passed on as the server's text.
					long payMoneyFeng = jsonObj.getLong("payMoneyFeng");
					String payMoneyYuan = jsonObj.getString("payMoneyYuan");
					String orderMoneyYuan = jsonObj.getString("orderMoneyYuan");
					String feeMoneyYuan = jsonObj.getString("feeMoneyYuan");

					Bundle bundle = new Bundle();
					bundle.putString("tradeTypeStr", "缴公共事业费");
					bundle.putLong("payMoneyFeng", payMoneyFeng);
					bundle.putString("payMoneyYuan", payMoneyYuan);
					bundle.putString("orderMoneyYuan", orderMoneyYuan);
					bundle.putString("feeMoneyYuan", feeMoneyYuan);
					bundle.putString("strOrderID", strOrderID);
					bundle.putString("number", "(略)");
					bundle.putString("merchantNo", "980290048160064");
					bundle.putString("terminalNo", "80640101");
					bundle.putString("tradeType", "102");
					bundle.putString("curType", "001");
					bundle.putString("returnUrl", "");
					// Names the screen shown after payment; its extras keys for the amounts and
					// strOrderID match those set here.
					bundle.putString("returnActivityClass", "com.rt.main.trade.GgsyfSucActivity");
					Intent payIntent = new Intent(getBaseContext(), PayInputActivity.class);
					payIntent.putExtras(bundle);
					startActivity(payIntent);
				} else {
					changeValidate(null);
				}
			} catch (Exception e) {
				Log.v("AnJson", e.getLocalizedMessage());
				comUtils.showLong(e.getLocalizedMessage());
			}
		}
	}

	/* 读取条形码数据的异步线程 */
	private class LoadTxmsTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], null);
			return result;
		}

		/**
		 * The container is emptied before parsing, so a failed or error reply leaves an empty list
		 * instead of earlier items.
		 */
		protected void onPostExecute(String result) {
			comUtils.waitingDialogClose();

			LinearLayout container = (LinearLayout) findViewById(R.id.container1);
			container.removeAllViews();

			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");

				if (responseCode == 1) {
					comUtils.showShort(responseComment);

					String itemsCount = jsonObj.getString("itemsCount");
					String totalPriceYuan = jsonObj.getString("totalPriceYuan");

					TextView itemsCountTV = (TextView) findViewById(R.id.itemsCount);
					TextView totalPriceYuanTV = (TextView) findViewById(R.id.totalPriceYuan);

					itemsCountTV.setText("总笔数：" + itemsCount);
					totalPriceYuanTV.setText("账单总金额：" + totalPriceYuan + "元");

					// Re-parsing the string form of items accepts it either as a nested array or
					// as a JSON-encoded string.
					JSONArray jsonArray = new JSONArray(jsonObj.getString("items"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String fz_title = jsonObject.getString("fz_title");
						String txm = jsonObject.getString("txm");
						String moneyYuan = jsonObject.getString("moneyYuan");
						// accMonth is read and discarded, but getString still throws if it is
						// absent, which stops building the list at that item and goes to the
						// catch.
						jsonObject.getString("accMonth");

						// Each item adds four views to the container: fee type, barcode, amount,
						// and a separator drawn with the line drawable.
						TextView textView1 = new TextView(GgsyfCheckActivity.this);
						textView1.setText("费种：" + fz_title);
						textView1.setTextColor(Color.BLACK);
						textView1.setTextSize(16);
						container.addView(textView1);

						TextView textView2 = new TextView(GgsyfCheckActivity.this);
						textView2.setText("条形码：" + txm);
						textView2.setTextColor(Color.BLACK);
						textView2.setTextSize(16);
						container.addView(textView2);

						TextView textView3 = new TextView(GgsyfCheckActivity.this);
						textView3.setText("金额：" + moneyYuan + "元");
						textView3.setTextColor(Color.BLACK);
						textView3.setTextSize(16);
						container.addView(textView3);

						TextView textViewLine = new TextView(GgsyfCheckActivity.this);
						textViewLine.setBackgroundResource(R.drawable.line);
						container.addView(textViewLine);
					}
				} else {
					comUtils.showLong(responseComment);
				}
			} catch (Exception e) {
				Log.v("AnJson", e.getLocalizedMessage());
				comUtils.showLong(e.getLocalizedMessage());
			}
		}
	}

	/* 清空条形码数据的异步线程 */
	private class ClearTxmsTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], null);
			return result;
		}

		/**
		 * Unlike the load task, the list is emptied only on success, and the labels are set to
		 * zero locally without fetching the list again.
		 */
		protected void onPostExecute(String result) {
			comUtils.waitingDialogClose();

			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");

				if (responseCode == 1) {
					comUtils.showShort(responseComment);

					LinearLayout container = (LinearLayout) findViewById(R.id.container1);
					container.removeAllViews();

					TextView itemsCountTV = (TextView) findViewById(R.id.itemsCount);
					TextView totalPriceYuanTV = (TextView) findViewById(R.id.totalPriceYuan);

					itemsCountTV.setText("总笔数：0");
					totalPriceYuanTV.setText("账单总金额：0.00  元");
				} else {
					comUtils.showLong(responseComment);
				}
			} catch (Exception e) {
				Log.v("AnJson", e.getLocalizedMessage());
				comUtils.showLong(e.getLocalizedMessage());
			}
		}
	}
}
