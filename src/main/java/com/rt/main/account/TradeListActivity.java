/*
 * Shows a card's transaction history. On each resume, the card numbers in the shared DataContainer
 * fill a spinner, or a plain label when there is just one card. The query button posts the
 * selected card number on a background task. The JSON reply replaces the container's contents with
 * one block of text views per trade. The back key switches the main tab host to "A_TAB" instead of
 * closing the screen, and the menu key builds a popup menu once and then toggles it.
 */
package com.rt.main.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.rt.main.MainTabActivity;
import com.rt.main.R;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;
import com.rt.utils.httpclient.HttpClientPostSession;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeListActivity extends Activity {
	/**
	 * Built during field initialization with this activity; onPostExecute uses its waiting dialog
	 * and message helpers on the UI thread.
	 */
	private CommonUtils comUtils = new CommonUtils(this);
	
	/**
	 * Holds the generated trade rows; it is cleared on every server reply and on the first resume
	 * after a login.
	 */
	private LinearLayout container;
	private TextView cardNoTV;
	private Spinner s1 = null;
	/**
	 * The menu popup's view, window and anchor layout stay null until the first menu key press and
	 * are then reused.
	 */
	private ViewGroup myView = null;  
	private PopupWindow popupWindow = null;
	private View mainLayout=null;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
	
		super.onCreate(savedInstanceState);  
			
		setContentView(R.layout.trade_list); 
		
		//设置标题栏
		final TextView headTitle = (TextView) findViewById(R.id.headTitle);
		headTitle.setText("赢点卡-交易记录查询");
				
		//初始化导航返回按钮
		final TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		// Going back switches the host's tab rather than finishing this activity.
		navigateBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MainTabActivity.mTabHost.setCurrentTabByTag("A_TAB");
				MainTabActivity.btn0.setChecked(true);
			}
		});
		
		final Button queryBalanceBtn = (Button) findViewById(R.id.rightBtn);
		queryBalanceBtn.setText("查询");
		queryBalanceBtn.setOnClickListener(
				new OnClickListener() {
			public void onClick(View v) {
				query();
			}
		});
		
		container = (LinearLayout) findViewById(R.id.container1);
		cardNoTV = (TextView) findViewById(R.id.cardNoTV);
		s1 = (Spinner) findViewById(R.id.cardNoList);
		// A selection change does nothing here; the chosen card is read only when a query starts.
		s1.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
		
        //修改字体大小
 		ViewGroup vg=(ViewGroup)getWindow().getDecorView();
 		// Runs after setContentView and the view setup, so the font change reaches the whole decor
 		// tree.
 		AdjustFontSize.changeViewSize(vg);
	} 
	
	/**
	 * When the user is not logged in, the spinner keeps whatever adapter it had before. Otherwise
	 * the list is rebuilt from DataContainer.cardNoList on every resume.
	 */
	protected void onResume() {
		if(DataContainer.isLoginSuccess==false){
			comUtils.showLong("请先登录");
			super.onResume();
		}else{
			ArrayAdapter<String> adapter = 
					new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
							DataContainer.cardNoList);
			s1.setAdapter(adapter);
			// With exactly one card the spinner is hidden, but it still holds that card, so query
			// finds one item and the task reads it as the selection.
			if(DataContainer.cardNoList.size()==1){
				s1.setVisibility(View.GONE);
				cardNoTV.setText(DataContainer.cardNoList.get(0));
	            cardNoTV.setVisibility(View.VISIBLE);
			}else{
				s1.setVisibility(View.VISIBLE);
				cardNoTV.setVisibility(View.GONE);
			}
			// Clearing the flag wipes old results once per login; later resumes leave the shown
			// list in place.
			if(DataContainer.isFirstLoginTradeList==true){
				container.removeAllViews();
				DataContainer.isFirstLoginTradeList=false;
				super.onResume();
			}
			else{
				super.onResume(); 
			}  
			  
		}

	}
	
	 public void query(){ 
		Spinner s1 = (Spinner)findViewById(R.id.cardNoList);
		// The count is zero when there is no adapter or the card list is empty, so no request is
		// sent.
		if(s1.getCount()>0){
			comUtils.waitingDialogShow("正在查询交易...");

			String url = "http://" + Config.ip+"/front/mobile/card.do?method=tradeQuery";
			// Each press starts a new task; the waiting dialog opened above is closed in
			// onPostExecute.
			new ReadJSONFeedTask().execute(url);
		}else{
			comUtils.showShort("请选择卡号");
		}
	}  
	 
	 private class ReadJSONFeedTask extends AsyncTask<String, Void, String> { 
		 private String cardNo;
		 /**
		  * Reads the spinner here on the UI thread, because doInBackground must not touch widgets.
		  */
		 protected void onPreExecute() {
			 Spinner s1 = (Spinner)findViewById(R.id.cardNoList);
			 cardNo = s1.getSelectedItem().toString();
		 }
		 protected String doInBackground(String... urls) {
            
            // The card number is the only form field sent with the POST.
            Properties pdata = new Properties();
			pdata.setProperty("cardNo", cardNo);
            HttpClientPostSession hcPost = new HttpClientPostSession();  
        	String result = hcPost.postPage(urls[0], pdata);  

			return result;
		 }  
		 
		 /**
		  * If anything fails, such as a null result, bad JSON or a missing key, control goes to
		  * the catch and a generic server-failure message is shown. The container was already
		  * emptied, so old rows disappear.
		  */
		 protected void onPostExecute(String result) { 
			comUtils.waitingDialogClose();
			container.removeAllViews();
			try { 
				JSONObject jsonObj = new JSONObject(result); 
 				// A responseCode of 1 means success; any other code shows the server's
 				// responseComment text.
 				if(jsonObj.getInt("responseCode")==1){ //成功
 					
                    // The list value is read as text and then parsed into an array.
                    JSONArray jsonArray = new JSONArray(jsonObj.getString("list")); 
                    
                    // Each trade adds seven views (number, type, paid amount, order amount, fee,
                    // date, divider), plus one when it has a remark; three trades without remarks
                    // add 21 views.
                    for (int i = 0; i < jsonArray.length(); i++) {
                    	 JSONObject jsonObject = jsonArray.getJSONObject(i);
                    	 String tradeTypeName = jsonObject.getString("tradeTypeName");
                    	 String orderMoneyYuan = jsonObject.getString("orderMoneyYuan");
                    	 String payMoneyYuan = jsonObject.getString("payMoneyYuan");
                    	 String tradeFeeYuan = jsonObject.getString("tradeFeeYuan");
                    	 String payDate = jsonObject.getString("payDate");
                    	 String remark = jsonObject.getString("remark");
                    	 
                    	 
	                   //动态布局
		   			   TextView textView = new TextView(TradeListActivity.this); 
		   			   // The number is 1-based, so i=0 shows 1.
		   			   textView.setText("序号："+(i+1));
		   			   textView.setTextColor(Color.BLACK);
		   			   textView.setTextSize(16);//设置字体大小
		   			   container.addView(textView); 


		   	   		   TextView textView1 = new TextView(TradeListActivity.this); 
		   	   			textView1.setText("交易类型："+tradeTypeName); 
		   	   			textView1.setTextColor(Color.BLACK);
		   	   			textView1.setTextSize(16);//设置字体大小
		   	   			container.addView(textView1);
                    	 
		   	   		TextView textView2 = new TextView(TradeListActivity.this); 
	   				// The "trade amount" line shows payMoneyYuan; the order amount appears on the
	   				// next line.
	   				textView2.setText("交易金额："+payMoneyYuan); 
      				textView2.setTextColor(Color.BLACK);
      				textView2.setTextSize(16);//设置字体大小
      				container.addView(textView2);
	                   //动态布局
	 	   			   TextView textView3 = new TextView(TradeListActivity.this); 
	 	   			   textView3.setText("订单金额："+orderMoneyYuan);
	 	   			   textView3.setTextColor(Color.BLACK);
	 	   			   textView3.setTextSize(16);//设置字体大小
	 	   			   container.addView(textView3); 
	 	   			   
	 	   	   		   //动态布局
		   			   TextView textView4 = new TextView(TradeListActivity.this); 
		   			   textView4.setText("手续费："+tradeFeeYuan);
		   			   textView4.setTextColor(Color.BLACK);
		   			   textView4.setTextSize(16);//设置字体大小
		   			   container.addView(textView4);
		   			   
		   			 //动态布局
		   			   TextView textView5 = new TextView(TradeListActivity.this); 
		   			   textView5.setText("交易日期："+payDate);
		   			   textView5.setTextColor(Color.BLACK);
		   			   textView5.setTextSize(16);//设置字体大小
		   			   container.addView(textView5);
		   			   
		   			   // The remark line appears only when the text is non-empty, but getString
		   			   // above throws if the key is absent.
		   			   if(!remark.equals("")){
		  	   			 //动态布局
			   			   TextView textView6 = new TextView(TradeListActivity.this); 
			   			   textView6.setText("备注："+remark);
			   			   textView6.setTextColor(Color.BLACK);
			   			   textView6.setTextSize(16);//设置字体大小
			   			   container.addView(textView6);
		   			   }
		   			   
                	   TextView textView10 = new TextView(TradeListActivity.this); 
 	   			   		// The divider is an empty text view whose background is the line drawable.
 	   			   		textView10.setBackgroundResource(R.drawable.line);
 		   			    container.addView(textView10);
                   }
                   
 				}else{
 					//失败
 					String responseComment = jsonObj.getString("responseComment");
 					comUtils.showShort(responseComment);
 				}
            } catch (Exception e) { 
                    comUtils.showShort("连接服务器失败，请稍后再试");
                    Log.v("AnJson","" + e.getLocalizedMessage()); 
            } 
		 } 
		 
	 }

		
	 
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {

	    	boolean isCons;
	    	//如果窗口正在显示
	    	if(keyCode==KeyEvent.KEYCODE_BACK&&popupWindow!=null&&popupWindow.isShowing()){
	    		popupWindow.dismiss();//则销毁此窗口
	    		isCons = true;
	    	}else if(keyCode==KeyEvent.KEYCODE_MENU){//如果点击了菜单按钮，则不自行调用事件
	    		//初始化窗口
	    		if(popupWindow==null||myView==null){
	    			// The popup is sized to DataContainer.disWidth by disHeightVisible, and
	    			// IndexUtils wires up the menu view's contents.
	    			mainLayout=findViewById(R.id.main);
		    		myView = (ViewGroup)getLayoutInflater().inflate(R.layout.menu_view, null);
		    		popupWindow = new PopupWindow(
		    				myView, DataContainer.disWidth, DataContainer.disHeightVisible);
		    		//设置动画
		    		popupWindow.setAnimationStyle(R.style.pop_fade_style);

		    		IndexUtils indexUtils = new IndexUtils(this,myView, popupWindow);
		    		indexUtils.initIndex();
		    		
	    		}
	    		//将窗口添加到布局中
	    		if(popupWindow.isShowing()){
		    		//取消popupwindow弹出
					popupWindow.dismiss();
	    		}else{
	    			// Shown at offset 0,0 in the main layout's window, with no gravity.
	    			popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
		    		popupWindow.update();
	    		}
	    		// Returning true marks the menu key as handled here.
	    		isCons = true;
	    	}else if(keyCode==KeyEvent.KEYCODE_BACK){//如果点击了后退按钮，则不自行调用事件
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					MainTabActivity.mTabHost.setCurrentTabByTag("A_TAB");
					MainTabActivity.btn0.setChecked(true);
					isCons = true;
				}else{
					isCons = true;
				}
	    	}else{
	    		// Keys other than back and menu get the default handling.
	    		isCons = super.onKeyDown(keyCode, event);
	    	}
	        return isCons;
	    }
	
}
