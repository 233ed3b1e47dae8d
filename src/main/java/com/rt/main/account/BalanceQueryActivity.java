/*
 * Lists the logged-in user's cards with balances, status and expiry. onResume decides whether to
 * query automatically: it only toasts when logged out, queries once after each fresh login through
 * a flag LoginActivity sets, and otherwise queries once per activity instance. queryBalance shows
 * a waiting dialog and starts ReadJSONFeedTask, which posts to the balance page and then rebuilds
 * the card list from the JSON reply on the UI thread. The refresh button queries on demand. Back,
 * whether the label or the key with no popup showing, returns to the home tab instead of
 * finishing.
 */
package com.rt.main.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rt.main.MainTabActivity;
import com.rt.main.R;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;
import com.rt.utils.httpclient.HttpClientPostSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 余额查询模块
 *
 */
public class BalanceQueryActivity extends Activity{
	
	private CommonUtils comUtils  = new CommonUtils(this);
	/**
	 * Per-instance guard that stops onResume from re-querying every time the tab is revisited; the
	 * refresh button ignores it.
	 */
	private boolean hasQueryAuto = false;
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);	
		
		TextView head = (TextView) findViewById(R.id.headTitle);
		head.setText("赢点卡-余额查询");
		Button refresh = (Button) findViewById(R.id.rightBtn);
		refresh.setText("刷新");
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				queryBalance();
			}
		});
		TextView back = (TextView) findViewById(R.id.NavigateBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switching MainTabActivity's shared tab host to A_TAB and checking btn0 keeps the
				// radio bar in step with the visible tab.
				MainTabActivity.mTabHost.setCurrentTabByTag("A_TAB");
				MainTabActivity.btn0.setChecked(true);
			}
		});
		
		/* 调整字体大小 */
		ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
	}

	
	public void queryBalance()
	{
		// The dialog is closed as the first step of onPostExecute, so it goes away whether or not
		// the reply parses.
		comUtils.waitingDialogShow("正在查询余额...");
		// The host comes from Config.ip; the request carries no form fields.
		String url = "http://" + Config.ip + "/front/mobile/card_balance.jsp";	
		new ReadJSONFeedTask().execute(url);
	}
	
	@Override
	protected void onResume() {	
		// No query while logged out, so hasQueryAuto stays false and the first resume after
		// logging in still queries.
		if(!DataContainer.isLoginSuccess){
			comUtils.showLong("请先登录");
			super.onResume();
		}
		else if(DataContainer.isFirstLoginBalance){
			queryBalance();	// 进入余额查询页面后，则马上查询余额
			DataContainer.isFirstLoginBalance = false;
			hasQueryAuto = true;
			super.onResume();
		}
		else if(DataContainer.isLoginSuccess && !hasQueryAuto){
			queryBalance();
			hasQueryAuto = true;
			super.onResume();
		}
		else 
		{
			super.onResume();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}else if(keyCode ==  KeyEvent.KEYCODE_MENU){
			if(popupWindow == null || myView == null){
				mainLayout = this.findViewById(R.id.main);
				LayoutInflater mLayoutInflater = this.getLayoutInflater();
				myView = (ViewGroup)mLayoutInflater.inflate(R.layout.menu_view, null);
				popupWindow = new PopupWindow(myView,DataContainer.disWidth,DataContainer.disHeightVisible);
				popupWindow.setAnimationStyle(R.style.pop_fade_style); 
				IndexUtils indexUtils = new IndexUtils(this,myView,popupWindow);
				indexUtils.initIndex();
			}
			if(popupWindow.isShowing()){
				popupWindow.dismiss();
			}else{
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			if(keyCode == KeyEvent.KEYCODE_BACK){
				MainTabActivity.mTabHost.setCurrentTabByTag("A_TAB");
				MainTabActivity.btn0.setChecked(true);
			}
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... urls) {
	        HttpClientPostSession hcPost = new HttpClientPostSession();
	        // urls[0] is the single URL passed by queryBalance.
	        String result = hcPost.postPage(urls[0], null);
	        return result;
		}

		@Override
		protected void onPostExecute(String result) {			
			comUtils.waitingDialogClose();
			
			TextView testView = (TextView) findViewById(R.id.testView);
			LinearLayout container = (LinearLayout) findViewById(R.id.container1);
			// Old message and rows are cleared first, so a refresh replaces the list rather than
			// appending to it.
			testView.setText("");
	    	container.removeAllViews();
	    	
	    	try {
	    		// A reply that isn't JSON or lacks a key ends in the catch, which leaves the list
	    		// empty and shows the failure toast.
	    		JSONObject jsonObj = new JSONObject(result);
	    		int responseCode = jsonObj.getInt("responseCode");
	    		// responseCode 1 means success. rows is read as a string and parsed again, which
	    		// accepts either an array or a string holding one.
	    		if(responseCode == 1){
	    			JSONArray jsonArray = new JSONArray(jsonObj.getString("rows"));
	    			for (int i = 0; i < jsonArray.length(); i++) {
	    				JSONObject jsonObject = jsonArray.getJSONObject(i);

	    				String cardNo = jsonObject.getString("cardNo");
	    				String balanceYuan = jsonObject.getString("balanceYuan");
	    				String cardStatus = jsonObject.getString("cardStatus");
	    				String validDate = jsonObject.getString("validDate");
	    				
	    				// An empty status gives a two-line block (bare card number, then balance),
	    				// e.g. "余额：12.50元". Otherwise four labelled lines follow: number, balance,
	    				// status and expiry date.
	    				if(cardStatus.equals("")){
	    					TextView textView = new TextView(BalanceQueryActivity.this);
		    				textView.setText(cardNo);
		    				textView.setTextColor(Color.BLACK);
		    				textView.setTextSize(16);
		    				container.addView(textView);
		    				
		    				TextView textView1 = new TextView(BalanceQueryActivity.this);
		    				textView1.setText("余额：" + balanceYuan + "元");
		    				textView1.setTextColor(Color.BLACK);
		    				textView1.setTextSize(16);
		    				container.addView(textView1);
	    				}
	    				else{
	    					TextView textView = new TextView(BalanceQueryActivity.this);
		    				textView.setText("赢点卡卡号：" + cardNo);
		    				textView.setTextColor(Color.BLACK);
		    				textView.setTextSize(16);
		    				container.addView(textView);
		    				
		    				TextView textView1 = new TextView(BalanceQueryActivity.this);
		    				textView1.setText("余额：" + balanceYuan + "元");
		    				textView1.setTextColor(Color.BLACK);
		    				textView1.setTextSize(16);
		    				container.addView(textView1);
		    				
		    				TextView textView2 = new TextView(BalanceQueryActivity.this);
		    				textView2.setText("状态：" + cardStatus);
		    				textView2.setTextColor(Color.BLACK);
		    				textView2.setTextSize(16);
		    				container.addView(textView2);
		    				
		    				TextView textView3 = new TextView(BalanceQueryActivity.this);
		    				textView3.setText("有效期：" + validDate);
		    				textView3.setTextColor(Color.BLACK);
		    				textView3.setTextSize(16);
		    				container.addView(textView3);
	    				}
	    				
	    				// An empty TextView with the line drawable separates each card's block
	    				// from the next.
	    				TextView textView = new TextView(BalanceQueryActivity.this);
	    				textView.setBackgroundResource(R.drawable.line);
	    				container.addView(textView);
	    			}
	    		}
	    		else{
	    			// Any other code shows the server's message in testView, and the list stays
	    			// empty.
	    			String responseComment = jsonObj.getString("responseComment");
	    			testView.setText(responseComment);
	    		} 		
	    	} catch (Exception e) {
	    		comUtils.showShort("连接服务器失败，请稍后再试");
	    		// Concatenating with "" turns a null message into the text "null".
	    		Log.v("AnJson", "" + e.getLocalizedMessage());
	    	}		
		}

	}// end async task
}
