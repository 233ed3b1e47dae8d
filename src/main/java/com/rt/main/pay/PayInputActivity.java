/*
 * Takes payment details from the launching intent, shows them, and submits a payment with a
 * captcha, a card from a spinner and an RSA-encrypted password. Each time the screen resumes with
 * a login, changeValidate loads a fresh captcha image through ReadValidateTask. Submitting builds
 * POST properties and runs ReadJSONFeedTask behind a waiting dialog. A responseCode of 1 or -1
 * closes this screen and opens the activity named by returnActivityClass with the result; any
 * other code reloads the captcha and shows the server comment.
 */
package com.rt.main.pay;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.rt.main.R;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.DataContainer;
import com.rt.utils.HttpConnection;
import com.rt.utils.IndexUtils;
import com.rt.utils.arithmetic.RSAUtil;
import com.rt.utils.httpclient.HttpClientPostSession;

import java.util.Properties;

import org.json.JSONObject;

public class PayInputActivity extends Activity {
	private CommonUtils comUtils = new CommonUtils(this);
	/**
	 * Fully qualified class name of the activity to open after a final response, loaded with
	 * Class.forName.
	 */
	private String returnActivityClass;
	private String tradeTypeStr;
	/**
	 * Read from the extras but not used elsewhere in this class.
	 */
	private long payMoneyFeng;		//结算金额（分）
	private String payMoneyYuan;	//实际支付金额 (应付)
	private String orderMoneyYuan;	//订单金额（可能没有）
	private String feeMoneyYuan;	//手续费
	private String strOrderID;
	private String number;
	/**
	 * Request fields forwarded unchanged in the payment POST. tradeTypeRemark also chooses which
	 * amount is sent.
	 */
	private String merchantNo ,terminalNo,tradeType,curType,returnUrl , tradeTypeRemark;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_input);
		TextView titleTV = (TextView) findViewById(R.id.headTitle);
		titleTV.setText("赢点卡-支付系统");

		// Every value comes from the launching intent's extras. A missing string extra is null,
		// and the matching TextView is set to null.
		Bundle bundle = this.getIntent().getExtras();
		tradeTypeStr = bundle.getString("tradeTypeStr");
		payMoneyFeng = bundle.getLong("payMoneyFeng");
		payMoneyYuan = bundle.getString("payMoneyYuan");
		orderMoneyYuan = bundle.getString("orderMoneyYuan");
		feeMoneyYuan = bundle.getString("feeMoneyYuan");
		strOrderID = bundle.getString("strOrderID");
		number = bundle.getString("number");
		merchantNo = bundle.getString("merchantNo");
		terminalNo = bundle.getString("terminalNo");
		tradeType = bundle.getString("tradeType");
		curType = bundle.getString("curType");
		returnUrl = bundle.getString("returnUrl");
		returnActivityClass = bundle.getString("returnActivityClass");
		tradeTypeRemark = bundle.getString("tradeTypeRemark");
		
		TextView tradeTypeTV = (TextView) findViewById(R.id.tradeType);
		TextView payMoneyYuanTV = (TextView) findViewById(R.id.payMoneyYuan);
		TextView orderMoneyYuanTV = (TextView) findViewById(R.id.orderMoneyYuan);
		TextView feeMoneyYuanTV = (TextView) findViewById(R.id.feeMoneyYuan);
		TextView numberTV = (TextView) findViewById(R.id.number);

		tradeTypeTV.setText(tradeTypeStr);
		payMoneyYuanTV.setText(payMoneyYuan);
		orderMoneyYuanTV.setText(orderMoneyYuan);
		feeMoneyYuanTV.setText(feeMoneyYuan);
		numberTV.setText(number);
		
		TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
        
        //终端卡下拉框装载
        Spinner s1 = (Spinner)findViewById(R.id.ydcardNoSpinner);  
        // The spinner lists whatever DataContainer.cardNoList holds when this adapter is created.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,DataContainer.cardNoList);  
        s1.setAdapter(adapter);
        
        //支付提交按钮
        Button payBtnSubmit = (Button)findViewById(R.id.payBtnSubmit);
        // Any exception thrown while the request is being built is caught at the end of this
        // handler and shown as a long toast.
        payBtnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	try{
            		//获取验证码
            		EditText validateCodeEdt = (EditText) findViewById(R.id.validateCode);
            		String validateCode = validateCodeEdt.getText().toString();
            		//获取终端卡
            		Spinner s1 = (Spinner)findViewById(R.id.ydcardNoSpinner);
            		// With an empty card list, getSelectedItem returns null and the toString call
            		// throws into the outer catch.
            		String cardNo= s1.getSelectedItem().toString();
            		//获取密码
            		EditText editText = (EditText) findViewById(R.id.passwordEdt);
            		String password = editText.getText().toString();
            		
            		try {
            			// The password is turned into bytes with the platform default charset,
            			// encrypted by RSAUtil, then sent as a hex string. If that fails, a toast
            			// is shown and nothing is posted.
            			byte[] plainByte = password.getBytes();
        				byte[] pubCipherText = RSAUtil.encrypt(plainByte);
        				password = RSAUtil.byte2hex(pubCipherText);
        			} catch (Exception e) {
        				e.printStackTrace();
        				comUtils.showLong("密码加密处理失败");
        				return;
        			}
            		
            		
            		
            		String url = "http://"+Config.ip+"/front/mobile/trade.do?method=process";
            		Properties pdata = new Properties();
            		pdata.setProperty("strOrderID",strOrderID);
            		pdata.setProperty("merchantNo",merchantNo);
            		pdata.setProperty("terminalNo",terminalNo);
            		pdata.setProperty("tradeType",tradeType);
            		pdata.setProperty("curType",curType);
            		pdata.setProperty("validateCode",validateCode);
            		pdata.setProperty("cardNo",cardNo);
            		pdata.setProperty("password",password);
            		
            		// For the remark "zshjyk", the order amount is sent as payMoneyYuan together
            		// with the remark. For every other case, including a null remark, the payable
            		// amount is sent and no remark is added.
            		if(tradeTypeRemark != null && tradeTypeRemark.equals("zshjyk")){
            			pdata.setProperty("payMoneyYuan",orderMoneyYuan);
            			pdata.setProperty("tradeTypeRemark",tradeTypeRemark);
            		}else{
            			pdata.setProperty("payMoneyYuan",payMoneyYuan);
            		}
            		
            		// The dialog is shown before the task starts and closed first thing in
            		// onPostExecute, whatever the outcome.
            		comUtils.waitingDialogShow("正在扣款操作，请稍等...");
            		new ReadJSONFeedTask(pdata).execute(url);
            	}
            	catch(Exception e){
            		comUtils.showLong(e.getLocalizedMessage());
            	}
            }
        });
        
        ViewGroup vg=(ViewGroup) this.getWindow().getDecorView();
    	AdjustFontSize.changeViewSize(vg);

		
	}
	
	/**
	 * Runs on every return to the screen, so a new captcha is fetched each time. Without a login,
	 * only a toast is shown and no image is requested.
	 */
	@Override
	protected void onResume() {
		//判断是否登陆
		if(DataContainer.isLoginSuccess==false){
			comUtils.showShort("请先登录");
		}else{
			changeValidate(null);
		}
		super.onResume();
	}
	/**
	 * The public (View) signature fits a layout onClick handler; here it is called with null. The
	 * session id is appended as a jsessionid path parameter on the captcha URL.
	 */
	public void changeValidate(View view){
		String url = "http://"+Config.ip+"/front/mobile/_validate.jsp;jsessionid="+DataContainer.sessionid;
		new ReadValidateTask().execute(url);
	}
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK && popupWindow!= null && popupWindow.isShowing()){
			popupWindow.dismiss();
            return true;
        }
		//菜单键
		else if(keyCode == KeyEvent.KEYCODE_MENU){
			if(popupWindow==null||myView==null){
				mainLayout =findViewById(R.id.main);
				myView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.menu_view, null); // 菜单布局
				int width = DataContainer.disWidth;// 宽度
				int height = DataContainer.disHeightVisible;// 高度(不包括虚拟按键)
				popupWindow= new PopupWindow(myView, width, height);
				popupWindow.setAnimationStyle(R.style.pop_fade_style);
				IndexUtils indexUtils = new IndexUtils(this,myView,popupWindow);
				indexUtils.initIndex();
			}
			if(popupWindow.isShowing())
				popupWindow.dismiss();
			else {
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Posts the payment off the UI thread and routes the JSON reply on the UI thread.
	 */
	private class ReadJSONFeedTask extends AsyncTask<String, Void,String> {
		private Properties pdata;
		public ReadJSONFeedTask(Properties pdata){
			this.pdata = pdata;
		}
        protected String doInBackground(String... urls){  
        	HttpClientPostSession hcPost = new HttpClientPostSession();
			String result =hcPost.postPage(urls[0], pdata);
			return result;
        }
        protected void onPostExecute(String result){
        	comUtils.waitingDialogClose();
            try{
            	JSONObject jsonObj= new JSONObject(result);
            	int responseCode = jsonObj.getInt("responseCode");
            	String responseComment = jsonObj.getString("responseComment");
            	//如果扣款成功
            	if(responseCode==1){
            		// This screen is finished before the result activity starts, so back from the
            		// result does not return here. The amounts get the "元" suffix added for
            		// display.
            		PayInputActivity.this.finish();
            		String strOrderID = jsonObj.getString("strOrderID");
            		Bundle bundle = new Bundle();
    		    	bundle.putString("responseComment", responseComment);
    		    	bundle.putString("strOrderID", strOrderID);
    		    	
    		    	bundle.putString("payMoneyYuan", payMoneyYuan+"元");
    		    	bundle.putString("orderMoneyYuan", orderMoneyYuan+"元");
    		    	bundle.putString("feeMoneyYuan", feeMoneyYuan+"元");
    		    	bundle.putString("number", number);
    		    	
    		    	Intent intent = new Intent(PayInputActivity.this.getBaseContext(), Class.forName(returnActivityClass));
    				intent.putExtras(bundle);
    				startActivity(intent);
            	}
            	//如果响应指令为－1
            	else if(responseCode==-1){
            		// A responseCode of -1 goes to the same result activity, but carries only the
            		// server comment.
            		PayInputActivity.this.finish();
            		Bundle bundle = new Bundle();
    		    	bundle.putString("responseComment", responseComment);
    		    	
    		    	Intent intent = new Intent(PayInputActivity.this.getBaseContext(), Class.forName(returnActivityClass));
    				intent.putExtras(bundle);
    				startActivity(intent);
            	}
            	else{
            		//刷新验证码
            		changeValidate(null);
            		// For any other code the user stays on this screen; the captcha is reloaded
            		// and the comment is shown in a dialog.
            		comUtils.showDialog(null, responseComment);
            	}
              }catch(Exception e){
                  // A null or non-JSON reply, a missing key, or a returnActivityClass that cannot
                  // be loaded all end here with the same generic toast.
                  comUtils.showShort("连接服务器失败，请稍后再试");
                  Log.v("AnJson","" + e.getLocalizedMessage());
                }
            
        }
    }
	
	/**
	 * Downloads the captcha image in the background and sets it on validateImg on the UI thread. A
	 * null bitmap clears the image.
	 */
	private class ReadValidateTask extends AsyncTask<String, Void, Bitmap> {
		@Override  
        protected Bitmap doInBackground(String... params) {  
            HttpConnection httpConn = new HttpConnection();  
            return httpConn.downloadImage(params[0]);  
        } 
        @Override  
        protected void onPostExecute(Bitmap result) {  
            ImageView validateImg = (ImageView)findViewById(R.id.validateImg);  
            validateImg.setImageBitmap(result);  
              
        }  
    }
}
