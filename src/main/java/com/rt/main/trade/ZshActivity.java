/*
 * Collects a fuel-card number (typed twice), a client name and phone, a top-up amount from a fixed
 * list and a captcha, checks the card number locally, and posts the form to the server to create
 * an order. ReadValidateTask reloads the captcha image with the session id in its URL on each
 * resume and after each failed order. When the reply has responseCode 1, ReadJSONFeedTask puts the
 * server's amounts and order id, with the card number, into a Bundle and opens PayInputActivity,
 * naming ZshSucActivity as the activity to return to. Two speech-input buttons fill the
 * card-number fields, and the menu key toggles a popup menu that is built on first use.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class ZshActivity extends Activity
{
	private CommonUtils comUtils = new CommonUtils(this);
	
	/**
	 * Amounts offered in the spinner; the selected string is sent unchanged as orderMoneyYuan.
	 */
	private String[] supplyArray = {"300","500","1000"};
	
	/**
	 * myView, popupWindow and mainLayout are created together on the first menu key press and
	 * reused afterwards.
	 */
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;
	
	private EditText jykNoEdt;
	private EditText jykNoAgainEdt;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zsh);
		
		 ((TextView)this.findViewById(R.id.headTitle)).setText("赢点卡-中石化油卡预充值");

		jykNoEdt = (EditText)this.findViewById(R.id.jykNo);
		jykNoAgainEdt = (EditText)this.findViewById(R.id.jykNoAgain);
		
		TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Spinner s1 = (Spinner) findViewById(R.id.supplyMoneyList);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, supplyArray);
		s1.setAdapter(adapter);
		
		ViewGroup vg = (ViewGroup) getWindow().getDecorView(); 
		AdjustFontSize.changeViewSize(vg);
	}
	
	/**
	 * Requests a new captcha image; the jsessionid path parameter ties the image to the same
	 * server session that the order post runs under. Also called with null from onResume and after
	 * a failed order.
	 */
	public void changeValidate(View view)
	{
		String url = "http://"+ Config.ip +"/front/mobile/_validate.jsp;jsessionid=" + DataContainer.sessionid;
		new ReadValidateTask().execute(url);
	}
	
	/**
	 * Stops with a toast when not logged in, then runs the card checks in order: both entries
	 * equal, exactly 19 characters, starting with 10001131. The first failure is shown and the
	 * method returns before any network call. Example: 1000113100000000000 passes all three, while
	 * 2000113100000000000 fails only the prefix check.
	 */
	public void submit(View view)
	{
		if (!DataContainer.isLoginSuccess )
		{
			comUtils.showLong("请先登录");
		}
		else
		{
			Spinner s1 = (Spinner) findViewById(R.id.supplyMoneyList);
			String clientName = ((EditText)this.findViewById(R.id.clientName)).getText().toString().trim();
			String clientPhone = ((EditText)this.findViewById(R.id.clientPhone)).getText().toString().trim();
			String jykNo = jykNoEdt.getText().toString().trim();
			String jykNoAgain = jykNoAgainEdt.getText().toString().trim();
			String orderMoneyYuan = s1.getSelectedItem().toString().trim();
			
			if (!jykNo.equals(jykNoAgain))
			{
				comUtils.showShort("加油卡卡号不一致");
				return;
			}
			
			if (jykNo.length() != 19)
			{
				comUtils.showShort("加油卡卡号长度必须是19位");
				return;
			}
			
			if (jykNo.indexOf("10001131") != 0)
			{
				comUtils.showShort("加油卡卡号必须是以\"10001131\"开头");
				return;
			}
			
			
			String validateCode = ((EditText)this.findViewById(R.id.validateCode)).getText().toString();
			
			// The waiting dialog stays up until ReadJSONFeedTask.onPostExecute closes it.
			comUtils.waitingDialogShow("正在生成订单，请稍等...");
			
			String url = "http://"+ Config.ip +"/front/mobile/trade.do?method=addZshClientinfo";
			Properties pdata = new Properties();
			
			// Only the client name is URL-encoded before posting; if encoding threw, the raw name
			// would be sent. The other fields go as typed.
			try
			{
				clientName = URLEncoder.encode(clientName,"utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			pdata.setProperty("clientName", clientName);
			pdata.setProperty("clientPhone", clientPhone);
			pdata.setProperty("jykNo", jykNo);
			pdata.setProperty("orderMoneyYuan", orderMoneyYuan);
			pdata.setProperty("validateCode", validateCode);
			
			new ReadJSONFeedTask(pdata).execute(url);
		}
	}
	
	@Override
	protected void onResume()
	{
		// Refreshing here means that coming back from payment or from speech input shows a fresh
		// captcha image.
		changeValidate(null);
		
		if (!DataContainer.isLoginSuccess )
		{
			comUtils.showShort("请先登录");
		}
		
		super.onResume();
	}
	
	/**
	 * Posts the order form off the UI thread, then on the UI thread turns the JSON reply into
	 * either a payment hand-off or a captcha refresh.
	 */
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String>
	{
		private Properties pdata;
		
		public ReadJSONFeedTask(Properties pdata)
		{
			this.pdata = pdata;
		}
		
		protected String doInBackground(String... urls)
		{
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0],pdata);
			return result;
		}

		protected void onPostExecute(String result)
		{
			comUtils.waitingDialogClose();

			try
			{
				// A reply that is not JSON or lacks one of the keys read here lands in the catch
				// below and is shown as a long toast; the captcha is not refreshed on that path.
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");

				// The server's message is shown whatever the response code.
				comUtils.showShort(responseComment);

				
				if (responseCode == 1)
				{
					// The card number is read again from the field when the reply arrives, not
					// taken from the posted data.
					String jykNo = ((EditText)findViewById(R.id.jykNo)).getText().toString();
				    
				    
					String strOrderID = jsonObj.getString("strOrderID");
					long payMoneyFeng = jsonObj.getLong("payMoneyFeng");
					String payMoneyYuan = jsonObj.getString("payMoneyYuan");
					String orderMoneyYuan = jsonObj.getString("orderMoneyYuan");
					String feeMoneyYuan = jsonObj.getString("feeMoneyYuan");
					
					Bundle bundle = new Bundle();
					bundle.putString("tradeTypeStr", "中石化油卡预充值");
					bundle.putLong("payMoneyFeng", payMoneyFeng);
					bundle.putString("payMoneyYuan", payMoneyYuan);
					bundle.putString("orderMoneyYuan", orderMoneyYuan);
					bundle.putString("feeMoneyYuan", feeMoneyYuan);
					bundle.putString("strOrderID", strOrderID);
					bundle.putString("number",jykNo.trim());
					
					// Fixed payment parameters for PayInputActivity; returnActivityClass names
					// ZshSucActivity, which reads the amounts, order id and number from its
					// extras.
					bundle.putString("merchantNo", "YOUR_MERCHANT_NO");
					bundle.putString("terminalNo", "YOUR_TERMINAL_NO");
					bundle.putString("tradeType", "101");
					bundle.putString("curType", "001");
					
					bundle.putString("returnUrl", "");
					bundle.putString("returnActivityClass", "com.rt.main.trade.ZshSucActivity");
					bundle.putString("tradeTypeRemark", "zshjyk");
					
					Intent payIntent = new Intent(getBaseContext(),PayInputActivity.class);
					payIntent.putExtras(bundle);
					startActivity(payIntent);
					
					
				}
				else
				{
					// Any code other than 1 loads a new captcha, so the next submit carries a code
					// for a fresh image.
					changeValidate(null);
				}
			}
			catch (Exception e)
			{
				Log.v("AnJson", e.getLocalizedMessage());
				comUtils.showLong(e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Downloads the captcha bitmap in the background and passes the result straight to
	 * validateImg.
	 */
	private class ReadValidateTask extends AsyncTask<String, Void, Bitmap>
	{
		protected Bitmap doInBackground(String... urls)
		{
			HttpConnection httpConn = new HttpConnection();
			return httpConn.downloadImage(urls[0]);
		}

		protected void onPostExecute(Bitmap result)
		{
			ImageView validateImg = (ImageView) findViewById(R.id.validateImg);
			validateImg.setImageBitmap(result);
		}
	}
	
	
	/**
	 * Back closes a showing popup and consumes the key. Menu builds the popup on first use, sized
	 * from the display values in DataContainer, then toggles it. Other keys, and back with no
	 * popup showing, go to the default handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && 
			popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (popupWindow == null || myView == null)
			{
				mainLayout = this.findViewById(R.id.main);
				myView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.menu_view, null);
				popupWindow = new PopupWindow(myView, DataContainer.disWidth,DataContainer.disHeightVisible);
				
				popupWindow.setAnimationStyle(R.style.pop_fade_style);
				IndexUtils indexUtils = new IndexUtils(this,myView,popupWindow);
				indexUtils.initIndex();
			}
			if (popupWindow.isShowing())
			{
				popupWindow.dismiss();
			}
			else
			{
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	//加油卡卡号语音录入
	public void microphoneClick1(View v)
	{
		// Request code 1 makes onActivityResult fill the first card field; microphoneClick2 uses 2
		// for the confirmation field.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Config.microphoneShow);
		startActivityForResult(intent, 1);
	}
	
	//确认加油卡卡号语音录入
	public void microphoneClick2(View v)
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Config.microphoneShow);
		startActivityForResult(intent, 2);
	}  	
    	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    // Takes the first recognition candidate that is all digits once spaces are removed; if
	    // none is, the first candidate with its spaces removed is used anyway. Example: for ["card
	    // 1", "1000 1131"] the first fails the digit pattern and the second becomes "10001131";
	    // with only ["card 1"], "card1" is set.
	    if (requestCode == 1 && resultCode == RESULT_OK) 
	    {    
	        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);  
	        String firstStr=(matches.get(0)).replace(" ", "");
	        boolean isOk=false;	
	        for(String match : matches)  
	        {	  
	        	String s1 = match.replace( " ",""); 	     
	        	try
	        	{
	        		boolean isNum = s1.matches("^[0-9]*$");  
        	    	  if(isNum==true){ 
        	    		  jykNoEdt.setText(s1);
        	    		  isOk=true;
        	    		  break;
        	    	  }	  
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}			   		
	        }	 	        
	        if(!isOk) 
	        {
	        	jykNoEdt.setText(firstStr);	 
	        }	        				
	    }  
	    // Same candidate selection as request code 1, writing into the confirmation field instead.
	    if (requestCode == 2 && resultCode == RESULT_OK) 
	    {    
	        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);  
	        String firstStr=(matches.get(0)).replace(" ", "");
	        boolean isOk=false;	
	        for(String match : matches) 
	        {	
	        	String s1 = match.replace( " ",""); 	     
	        	try
	        	{
	        		//正则验数字
	        		boolean isNum = s1.matches("^[0-9]*$");  
        	    	  if(isNum==true){
        	    		  jykNoAgainEdt.setText(s1);
        	    		  isOk=true;
        	    		  break;
        	    	  }	  
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}  	   			   		
	        }	 	          
	    	if(!isOk)
	     	{
	        	jykNoAgainEdt.setText(firstStr);
	     	}
	     							
	    }  
	    super.onActivityResult(requestCode, resultCode, data);  
	} 
	
}
