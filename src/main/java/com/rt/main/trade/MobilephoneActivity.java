/*
 * Collects a phone number typed twice or spoken, a top-up amount from a fixed list and a captcha
 * code, then posts them to the server's phone validation endpoint. On success it passes the
 * returned order id and amounts to PayInputActivity. The captcha image is fetched on every resume
 * and again after a rejected validation. Its URL carries the session id stored in DataContainer.
 * Two AsyncTasks do the network work off the UI thread and update views in onPostExecute. The menu
 * key toggles a full-screen popup menu built on first use, and back closes that popup before
 * leaving.
 */
package com.rt.main.trade;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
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

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/******************************************************************************
 * 手机充值
 * 
 ******************************************************************************
 */
public class MobilephoneActivity extends Activity {

	/**
	 * Binds the input fields, fills the amount list and wires the back and submit handlers. Font
	 * scaling over the whole decor view runs last, so it reaches every view set up before it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mobile_phone);
		
		TextView titleTV=(TextView)findViewById(R.id.headTitle);
		titleTV.setText("赢点卡-手机充值");
		
		phoneNo1Edt=(EditText)findViewById(R.id.phoneNo1);
		phoneNo2Edt=(EditText)findViewById(R.id.phoneNo2);
		
		/************************************************************************
		 * 充值金额下拉列表
		 *********************************************************************** 
		 */
		Spinner s1=(Spinner)findViewById(R.id.supplyMoneyList);
		// The spinner shows the strings of supplyArray. The selected string is posted unchanged as
		// "money", e.g. "100".
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,this.supplyArray);
		s1.setAdapter(adapter);

		/***********************************************************************
		 * 返回
		 **********************************************************************
		 */
		TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		/***********************************************************************
		 * 手机充值
		 *********************************************************************** 
		 */
		Button mobilePhoneSubmit1 = (Button) findViewById(R.id.mobilePhoneSubmit1);
		mobilePhoneSubmit1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Checks run in order: login, then matching numbers, then non-empty. Equality is
				// tested before trimming, so " 13800000000" and "13800000000" fail as a mismatch.
				// Two identical all-space entries pass the match but are rejected by the trimmed
				// empty check.
				if(DataContainer.isLoginSuccess==false){
					comUtils.showLong("请先登录");
				}else{
					String phoneNo1 = phoneNo1Edt.getText().toString();
				    String phoneNo2 = phoneNo2Edt.getText().toString();
				    
				    if(phoneNo1.equals(phoneNo2)==false){
				    	comUtils.showLong("手机号与确认号不一致，请确认!");
				    	return;
				    }
				    
					if (phoneNo1.trim().equals(""))
					{
						comUtils.showLong("请输入手机号码!");
					}
					else
					{
						Spinner s1=(Spinner)findViewById(R.id.supplyMoneyList);
						String moneyYuan=s1.getSelectedItem().toString();
						
						EditText validateEdt=(EditText)findViewById( R.id.validateCode);
						String validateCode=validateEdt.getText().toString();
						// The waiting dialog opened here is closed in
						// ReadJSONFeedTask.onPostExecute, whatever the response.
						comUtils.waitingDialogShow("正在验证手机号码，请稍等...");
						
						String url = "http://" + Config.ip + "/front/mobile/trade.do?method=phoneValidate";
						
						// Form fields for the validation post; the number is sent untrimmed, as
						// typed.
						Properties pdata = new Properties();
						pdata.setProperty("phoneNo",phoneNo1);
						pdata.setProperty("money",moneyYuan);
						pdata.setProperty("validateCode",validateCode);
						 
						new ReadJSONFeedTask(pdata).execute(url);
					}
				}
			}
		});
		
		ViewGroup vg=(ViewGroup)this.getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
	}

	/**
	 * Runs each time the activity becomes visible, including after returning from the payment
	 * screen or the speech recognizer, so a fresh captcha is loaded every time.
	 */
	protected void onResume() {
		changeValidate(null);
		
		if(DataContainer.isLoginSuccess==false){
			comUtils.showShort("请先登录");
		}
		super.onResume();
	}

	/**
	 * Takes a View so a layout click can call it; internal callers pass null.
	 */
	public void changeValidate(View view) {

		// The session id is appended as a ";jsessionid=" path parameter on the captcha image URL.
		String url = "http://" + Config.ip + "/front/mobile/_validate.jsp;jsessionid="+DataContainer.sessionid;

		new ReadValidateTask().execute(url);
	}

	/**
	 * 捕获菜单弹出事件
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the popup is showing. Otherwise it falls through to the
		// default handling at the end.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && popupWindow != null
				&& popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The popup and its menu view are built once, on the first menu press, and reused on
			// later presses.
			if (popupWindow == null || myView == null) {
				mainLayout = findViewById(R.id.main);
				myView = (ViewGroup) getLayoutInflater().inflate(
						R.layout.menu_view, null);
				// Sized from the display width and visible height stored in DataContainer.
				popupWindow = new PopupWindow(myView,
						DataContainer.disWidth, DataContainer.disHeightVisible);
				popupWindow.setAnimationStyle(R.style.pop_fade_style);
				IndexUtils indexUtils = new IndexUtils(this, myView,
						popupWindow);
				indexUtils.initIndex();
			}
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				// Shown at the top-left corner, anchored to the main layout's window.
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 语音识别输入手机号码
	 * @param v
	 */
	public void microphoneClick1(View v) {
		//创建调用语音识别服务的intent  
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);  
        //制定语音识别的语言模型为"自由形式"  
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);  
        // Request code 1 routes the recognizer result to the first number field in
        // onActivityResult.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,Config.microphoneShow);  
          
        //启动语音识别服务  
        startActivityForResult(intent,1);  
	}
	
	//返回语音识别的intent，包含了语音转换成的文字
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  

         // Request code 1 fills phoneNo1Edt. Spaces are removed from each candidate, and the first
         // candidate that is exactly 11 digits is used. For example, "138 0000 0000" becomes
         // "13800000000" and is taken. If no candidate qualifies, the first candidate is used with
         // only its spaces removed, even if it holds non-digits.
         if(requestCode == 1 && resultCode == RESULT_OK) {  

                 //从list中取出返回值  
                 List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);  
                 //没有11位数字结果时使用第一个结果
                 String fisrtStr=list.get(0).replace(" ", "");
                 boolean isOk=false;
                 
                 for(String curStr:list){
                	 curStr=curStr.replace(" ", "");
                	 if(curStr.length()!=11)
                		 continue;
                	 
                	 try {
         		        // The pattern also accepts an empty string, but the length check above has
         		        // already required 11 characters.
         		        boolean isNum = curStr.matches("^[0-9]*$");
         		        if(isNum){
         		        	this.phoneNo1Edt.setText(curStr);
         		        	isOk=true;
         		        	break;
         		        }
         		    } catch (Exception e) {
         		    	e.printStackTrace();
         		    	continue;
         		    }
                	 
                 }
                 
                 if(isOk==false){
                	 phoneNo1Edt.setText(fisrtStr);
                 }
         }
         
         // Same selection as above, for request code 2 and the confirmation field phoneNo2Edt.
         if(requestCode == 2 && resultCode == RESULT_OK) {  

             //从list中取出返回值  
             List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);  
             //没有11位数字结果时使用第一个结果
             String fisrtStr=list.get(0).replace(" ", "");
             boolean isOk=false;
             
             for(String curStr:list){
            	 curStr=curStr.replace(" ", "");
            	 if(curStr.length()!=11)
            		 continue;
            	 
            	 try {
     		        boolean isNum = curStr.matches("^[0-9]*$");
     		        if(isNum){
     		        	this.phoneNo2Edt.setText(curStr);
     		        	isOk=true;
     		        	break;
     		        }
     		    } catch (Exception e) {
     		    	e.printStackTrace();
     		    	continue;
     		    }
            	 
             }
             
             if(isOk==false){
            	 phoneNo2Edt.setText(fisrtStr);
             }
     }
         
        super.onActivityResult(requestCode, resultCode, data);  
    }
	
	public void microphoneClick2(View v) {
		//创建调用语音识别服务的intent  
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);  
        //制定语音识别的语言模型为"自由形式"  
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);  
        // Request code 2 routes the result to the confirmation field.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,Config.microphoneShow);  
          
        //启动语音识别服务  
        startActivityForResult(intent,2);  
	}

	/***********************************************************************
	 * 验证手机号码并进入支付
	 *********************************************************************** 
	 */
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Form fields built in the submit handler and posted unchanged.
		 */
		private Properties pdata;
		
		public ReadJSONFeedTask(Properties pdata) {
			this.pdata=pdata;
		}
		
		/**
		 * Posts the form to urls[0] and returns the response body as a string for onPostExecute.
		 */
		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			
			String result = hcPost.postPage(urls[0], this.pdata);
			return result;
		}

		/**
		 * Runs on the UI thread. After any response that parses, the server's responseComment is
		 * shown. A responseCode of 1 opens the payment screen; any other code reloads the captcha.
		 * A parse or missing-key failure lands in the catch below.
		 */
		protected void onPostExecute(String result) {
			 comUtils.waitingDialogClose();
			
			try {
				// Transform the String into a JSONObject
				JSONObject jsonObj = new JSONObject(result);
				
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment=jsonObj.getString("responseComment");
				comUtils.showShort(responseComment);
				
				if (responseCode==1) {
					
					
					String phoneNo1 = phoneNo1Edt.getText().toString();
					String strOrderID =jsonObj.getString("strOrderID");
					// The amount in fen is read as a long; the yuan amounts stay as the server's
					// strings and are only passed on for display.
					long payMoneyFeng=jsonObj.getLong("payMoneyFeng");
					String payMoneyYuan=jsonObj.getString("payMoneyYuan");
					String orderMoneyYuan=jsonObj.getString("orderMoneyYuan");
					String feeMoneyYuan=jsonObj.getString("feeMoneyYuan");
					
					Bundle bundle = new Bundle();
					bundle.putString("tradeTypeStr","手机充值");
					
					bundle.putLong("payMoneyFeng", payMoneyFeng);
					bundle.putString("payMoneyYuan", payMoneyYuan);
					bundle.putString("orderMoneyYuan", orderMoneyYuan);
					bundle.putString("feeMoneyYuan",feeMoneyYuan);
					
					bundle.putString("strOrderID", strOrderID);
					// The number is trimmed here, unlike the value posted for validation.
					bundle.putString("number", phoneNo1.trim());
					bundle.putString("merchantNo", "YOUR_MERCHANT_NO");
					bundle.putString("terminalNo", "YOUR_TERMINAL_NO");
					bundle.putString("tradeType", "106");
					bundle.putString("curType", "001");
					bundle.putString("returnUrl", "");
					// The payment screen receives the result screen's class name. The keys
					// payMoneyYuan, orderMoneyYuan, feeMoneyYuan, strOrderID and number match the
					// ones MobilephoneSucActivity reads.
					bundle.putString("returnActivityClass", "com.rt.main.trade.MobilephoneSucActivity");
					
					String sign="";
					bundle.putString("sign",sign);
					
					Intent payIntent = new Intent(MobilephoneActivity.this.getBaseContext(),PayInputActivity.class);
					payIntent.putExtras(bundle);
					MobilephoneActivity.this.startActivity(payIntent);
					
				} else {
					// A failed validation needs a new captcha code, so a new image is fetched.
					changeValidate(null);
				}

			} catch (Exception e) {
				// The exception's message is both logged and shown as a long toast.
				Log.v("AnJson", e.getLocalizedMessage());
				comUtils.showLong(e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Downloads the captcha image in the background and sets it into validateImg on the UI thread.
	 */
	private class ReadValidateTask extends AsyncTask<String, Void, Bitmap> {
		protected Bitmap doInBackground(String... urls) {
			HttpConnection httpConn = new HttpConnection();
			return httpConn.downloadImage(urls[0]);
		}

		protected void onPostExecute(Bitmap result) {
			ImageView validateImg = (ImageView) findViewById(R.id.validateImg);
			validateImg.setImageBitmap(result);
		}
	}
	
	/**
	 * Created at field initialisation with this activity; it supplies the toasts and the waiting
	 * dialog.
	 */
	private CommonUtils comUtils=new CommonUtils(this);
	
	private EditText phoneNo1Edt;
	private EditText phoneNo2Edt;
	
	/**
	 * Amounts are strings so the spinner can show them and the submit handler can post them as is.
	 */
	private String[] supplyArray = new String[] {"50","100","200","300"};
	
	/**
	 * Popup state stays null until the first menu key press.
	 */
	private ViewGroup myView=null;
	private PopupWindow popupWindow=null;
	private View mainLayout=null;//主窗口
}
