/*
 * Handles card login. The last used username is restored from preferences, a checkbox toggles
 * whether the password is visible, and the login button checks for empty input, clears the
 * password field, saves the username and starts ReadJSONFeedTask. The task URL-encodes the name
 * when it is built, then encrypts the password and posts both in the background. Its result
 * handler resets the shared session state in DataContainer. On success it fills the card list and
 * session id, raises the first-login flags read by other screens and switches to C_TAB. A
 * microphone button runs speech recognition and fills the name field, preferring a result shaped
 * like a card number.
 */
package com.rt.main.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rt.main.MainTabActivity;
import com.rt.main.R;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;
import com.rt.utils.arithmetic.RSAUtil;
import com.rt.utils.httpclient.HttpClientPostSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录模块
 *
 */
public class LoginActivity extends Activity {

	/**
	 * Matched in onActivityResult so that only speech-recognition results are handled there.
	 */
	private int VOICE_RECOGNITION_REQUEST_CODE = 2135439;
	// 登录名，密码组件
	private EditText loginNameEdt;
	private EditText passwordEdt;
	private CommonUtils comUtils = new CommonUtils(this);
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		TextView head = (TextView) findViewById(R.id.headTitle);
		head.setText("赢点卡-用户登录");
		loginNameEdt = (EditText) findViewById(R.id.loginNameEdt);
		// 取出自动显示用户名
		final SharedPreferences appPrefs = getSharedPreferences(
				"com.rt.main_preferences", MODE_PRIVATE);
		// Defaults to an empty field on first run; the same key is written when a login starts.
		String loginNameFromSys = appPrefs.getString("loginNamePref", "");
		loginNameEdt.setText(loginNameFromSys);
		// 密码
		passwordEdt = (EditText) findViewById(R.id.passwordEdt);
		// 显示原文或星号
		CheckBox showPasswordChk = (CheckBox) findViewById(R.id.showPasswordChk);
		showPasswordChk
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked shows the password as plain text via
						// HideReturnsTransformationMethod; unchecked masks it again.
						if (isChecked)
							passwordEdt
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						else
							passwordEdt
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
					}
				});
		// 登录按钮
		Button loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String loginName = loginNameEdt.getText().toString();
				String password = passwordEdt.getText().toString();
				// Cleared before validation, so the password must be retyped after every attempt,
				// even a rejected one.
				passwordEdt.setText("");
				// Only exactly empty strings are rejected; whitespace-only input is sent.
				if (loginName.equals("") || password.equals("")) {
					comUtils.showLong("用户名或密码为空，请确认！");
				} else {
					comUtils.waitingDialogShow("正在登录...");
					String url = "http://" + Config.ip
							+ "/front/mobile/card.do?method=cardLogin";
					new ReadJSONFeedTask(loginName, password).execute(url);
					// 保存用户名
					SharedPreferences.Editor prefsEditor = appPrefs.edit();
					// Saved as soon as the request starts, whatever the server later answers;
					// commit writes synchronously.
					prefsEditor.putString("loginNamePref", loginName);
					prefsEditor.commit();
				}
			}
		});
		TextView back = (TextView) findViewById(R.id.NavigateBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainTabActivity.mTabHost.setCurrentTabByTag("A_TAB");
				MainTabActivity.btn0.setChecked(true);
			}
		});

		/* 调整字体大小 */
		ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
	}

	/* 重置按钮 */
	public void resetBtn(View v) {
		loginNameEdt.setText("");
		passwordEdt.setText("");
	}

	/* 点击Menu键弹出菜单, 并点击返回键，主界面选中首页Radio */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True consumes the key; only the last branch defers to the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
				&& popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (popupWindow == null || myView == null) {
				mainLayout = this.findViewById(R.id.main);
				LayoutInflater mLayoutInflater = this.getLayoutInflater();
				myView = (ViewGroup) mLayoutInflater.inflate(R.layout.menu_view,
						null);
				popupWindow = new PopupWindow(myView, DataContainer.disWidth,
						DataContainer.disHeightVisible);
				popupWindow.setAnimationStyle(R.style.pop_fade_style);
				IndexUtils indexUtils = new IndexUtils(this, myView,
						popupWindow);
				indexUtils.initIndex();
			}
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				MainTabActivity.mTabHost.setCurrentTabByTag("A_TAB");
				MainTabActivity.btn0.setChecked(true);
			}
		}
		else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// 语音识别
	public void microphoneClick(View v) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Config.microphoneShow);
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			// 取得语音的字符
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The first candidate with spaces removed is kept as the fallback when no card number
			// is found.
			String temp = matches.get(0).replace(" ", ""); // 去除空格
			String temp2 = temp; // 备用，判不出数字时显示的值
			boolean isOk = false;
			for (String s : matches) {
				
				temp = s.replace(" ", "");		
				// 判断是不是卡号
				if (temp.length() == 19 && temp.charAt(0) == '9'
						&& temp.charAt(1) == '6') {
					try {
						if(temp.matches("^[0-9]*$")){   
							loginNameEdt.setText(temp);
							isOk = true;
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// When nothing matches, the field gets the first candidate even if it isn't numeric.
			if (!isOk)
				loginNameEdt.setText(temp2);
			Log.v("micro", "isOk:" + isOk);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		private String loginname;
		private String password;

		public ReadJSONFeedTask(String loginname, String password) {
			this.loginname = loginname;
			this.password = password;
			try {
				// UTF-8 is a charset Java must support, so the encoded name normally replaces the
				// raw one, e.g. "a b" becomes "a+b". This encoded form is also what gets stored in
				// DataContainer on success.
				this.loginname = URLEncoder.encode(loginname, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			// 加密password
			String result;
			try {
				// Runs off the UI thread and overwrites the plaintext field. getBytes() uses the
				// platform default charset.
				this.password = RSAUtil.byte2hex(RSAUtil.encrypt((this.password)
						.getBytes()));
				HttpClientPostSession hcPost = new HttpClientPostSession();
				Properties pdata = new Properties();
				pdata.setProperty("loginname", this.loginname);
				pdata.setProperty("password", this.password);
				result = hcPost.postPage(urls[0], pdata);
			} catch (Exception e) {
				// This message isn't JSON, so onPostExecute's parse fails and the
				// connection-failure toast appears.
				result = "连接服务器失败，请稍后再试";
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			comUtils.waitingDialogClose();
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				// All three keys are read before DataContainer is reset, so a reply missing any of
				// them leaves the previous login state untouched.
				String responseComment = jsonObj.getString("responseComment");
				String sessionid = jsonObj.getString("sessionid");
				TextView resultTextView = (TextView) findViewById(R.id.result);
				resultTextView.setText(responseComment);
				comUtils.showLong(responseComment);

				// 先清空DataContainer
				DataContainer.loginname = "";
				DataContainer.isLoginSuccess = false;
				DataContainer.cardNoList.clear();
				DataContainer.sessionid = "";

				// responseCode 1 is success; cardNos is read as a string and parsed again, like
				// rows on the balance screen.
				if (responseCode == 1) {

					// 卡号列表赋值
					JSONArray jsonArray = new JSONArray(
							jsonObj.getString("cardNos"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String cardNo = jsonObject.getString("cardNo");
						DataContainer.cardNoList.add(cardNo);
					}
					DataContainer.loginname = loginname;
					DataContainer.isLoginSuccess = true;
					DataContainer.sessionid = sessionid;
					// These flags make the balance screen, and the screen that reads the
					// trade-list flag, query on their next resume.
					DataContainer.isFirstLoginBalance = true;
					DataContainer.isFirstLoginTradeList = true;

					// 如果登录成功，则导航到第二页
					MainTabActivity.btn2.setChecked(true);
					MainTabActivity.mTabHost.setCurrentTabByTag("C_TAB");
				}
			} catch (Exception e) {
				comUtils.showShort("连接服务器失败，请稍后再试");
				Log.v("AnJson", e.getLocalizedMessage());
			}
		}

	}

}
