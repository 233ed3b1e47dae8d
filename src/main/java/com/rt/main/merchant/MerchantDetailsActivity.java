/*
 * Shows one merchant's details and its list of shops, loaded from a server by merchant id. On
 * create and on every right-button press, executeMM opens a waiting dialog and starts
 * ReadJSONFeedTask, which posts the id in the background and, back on the UI thread, fills the
 * header fields, starts ReadImgTask for the picture and passes the parsed shop list to decorate.
 * Address and phone rows open the map screen or the dialer. The back key and the navigate-back
 * label both leave through finishActivity, and the menu key toggles a lazily built popup menu.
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
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantDetailsActivity extends Activity {

	private Button rightBtn;
	/**
	 * Sent as the only POST parameter of every details request; it is set once in onCreate from
	 * the intent.
	 */
	private String merchantViewId;
	/**
	 * Fully qualified class name of the screen to reopen when leaving, resolved by reflection in
	 * finishActivity.
	 */
	private String sourceClass;
	/**
	 * Built at field initialisation with this activity; it owns the waiting dialog that executeMM
	 * opens and onPostExecute closes.
	 */
	private CommonUtils comUtils = new CommonUtils(this);
	/**
	 * Holds the shop rows; it is emptied before each redraw so a repeated request does not stack
	 * old rows.
	 */
	private LinearLayout container = null;
	/**
	 * Points at the most recently added "more" button, or null before the first list with over ten
	 * shops.
	 */
	private Button btnMore = null;
	private ViewGroup myView = null;
	/**
	 * Created on the first menu key press together with myView and mainLayout, then reused; the
	 * back key checks it first to close the menu.
	 */
	private PopupWindow popupWindow = null;
	private View mainLayout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchant_details);
		
		Log.e("Map", "MerchantDetailsActivity onCreate! HashCode="
				+ this.hashCode() + " TaskId=" + this.getTaskId());
		
		// The intent must carry the string extras merchantViewId, merchantName and sourceClass;
		// merchantName is dereferenced right away.
		merchantViewId = (String) getIntent().getExtras().get("merchantViewId");
		String merchantName = (String) getIntent().getExtras().get("merchantName");
		// Titles longer than ten characters are cut, so a 12-character name shows its first 10
		// characters plus "...".
		if(merchantName.length()>10){
			merchantName = merchantName.substring(0, 10) + "...";
		}
		sourceClass = (String) getIntent().getExtras().get("sourceClass");
		TextView tv = (TextView) findViewById(R.id.headTitle);
		tv.setText(merchantName);
		container = (LinearLayout) findViewById(R.id.container1);
		
		rightBtn = (Button) findViewById(R.id.rightBtn);
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeMM();
			}
		});
		// The first load starts here, before the view is resized, so the waiting dialog is already
		// showing while the rest of onCreate runs.
		executeMM();
		
		final ViewGroup vg = (ViewGroup) this.getWindow().getDecorView();
		// Applied to the whole decor view once, after the layout is inflated and before any server
		// data arrives.
		AdjustFontSize.changeViewSize(vg);
		ScrollView scrollviewID = (ScrollView) findViewById(R.id.scrollviewID);
		scrollviewID.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
	            case MotionEvent.ACTION_UP: 
	            	AdjustFontSize.changeViewColor(vg, Color.BLACK);
	                break;
				}
				// Returning false leaves the event unconsumed, so the ScrollView still scrolls
				// normally.
				return false;
			}
		});
		
		TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new OnClickListener() {  
		        public void onClick(View v) { 
		        	finishActivity();
		        }
		    });
	}
	
	
	private void executeMM(){
		comUtils.waitingDialogShow();
		// The host comes from Config.ip and the request always goes over plain http.
		String url = "http://"+Config.ip+"/front/mobile/merchant.do?method=queryMerchantByid";
		Properties pdata = new Properties();
		pdata.setProperty("merchantViewId", merchantViewId);
		// Each call starts a new task, so pressing the right button again reloads and redraws
		// everything.
		new ReadJSONFeedTask(pdata).execute(url);
	}
	
	@Override
	protected void onDestroy() {
		Log.e("Map", "MerchantDetailsActivity onDestroy! HashCode="
				+ this.hashCode() + " TaskId=" + this.getTaskId());
		super.onDestroy();
	}

	/**
	 * 加载布局
	 * @param shopList 门店列表
	 * @param isMore 是否为更多按钮加载
	 * @param i 起始下标
	 */
	private void decorate(final List<Map<String, String>> shopList, boolean isMore,
			int i) {
		// Renders rows from index i onward, five views per shop. On a first call with more than
		// ten shops it stops after index 9 and adds a "more" button; that button calls back with
		// start 10. Example with 25 shops: indices 0 to 9 show as numbers 1 to 10, then the click
		// adds indices 10 to 24 below them.
		while (i < shopList.size()) {
			Map<String, String> shopMap = shopList.get(i);
			final String merchantViewIdSon = shopMap.get("merchantViewIdSon");
			final String merchantNameSon = shopMap.get("merchantNameSon");
			final String merchantAddrSon = shopMap.get("merchantAddrSon");
			final String linkPhoneSon = shopMap.get("linkPhoneSon");
			final String latSon = shopMap.get("latSon");
			final String lngSon = shopMap.get("lngSon");
			// 序号
			TextView textView = new TextView(this);
			// Numbers are one-based and continue across the "more" load because they come from the
			// list index.
			textView.setText("序号：" + (i + 1));
			textView.setTextColor(Color.BLACK);
			container.addView(textView);
			// 门店名称
			TextView textView1 = new TextView(this);
			textView1.setText("店名：" + merchantNameSon);
			textView1.setTextColor(Color.BLACK);
			container.addView(textView1);
			// 地址
			final TextView textViewM = new TextView(this);
			textViewM.setText("地址：" + merchantAddrSon + "(点击地图定位)");
			textViewM.setTextColor(Color.BLACK);
			textViewM.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The map screen opens only when both coordinates are non-blank; otherwise a
					// short toast is shown.
					if (latSon.trim().equals("") || lngSon.trim().equals("")) {
						comUtils.showShort("系统定位信息暂未生成，请稍后再试");
					} else {
						Intent intent = new Intent(
								MerchantDetailsActivity.this,
								MerchantMapActivity.class);
						intent.putExtra("merchantAddr", merchantAddrSon);
						intent.putExtra("merchantName", merchantNameSon);
						intent.putExtra("lat", latSon);
						intent.putExtra("lng", lngSon);
						intent.putExtra("source", 1);
						startActivity(intent);
					}
				}
			});
			// Tints the row blue on press and black on release; returning false lets the click
			// listener still fire.
			textViewM.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						textViewM.setTextColor(Color.BLUE);
						break;
					case MotionEvent.ACTION_UP:
						textViewM.setTextColor(Color.BLACK);
						break;
					default:
						break;
					}
					return false;
				}
			});
			container.addView(textViewM);
			// 电话
			final TextView textViewP = new TextView(this);
			textViewP.setText("电话：" + linkPhoneSon + "(点击自动拨打)");
			textViewP.setTextColor(Color.BLACK);
			textViewP.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					call(linkPhoneSon);
				}
			});
			textViewP.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						textViewP.setTextColor(Color.BLUE);
						break;
					case MotionEvent.ACTION_UP:
						textViewP.setTextColor(Color.BLACK);
						break;
					default:
						break;
					}
					return false;
				}
			});
			container.addView(textViewP);
			// 分隔行
			TextView textView2 = new TextView(this);
			textView2.setBackgroundResource(R.drawable.line);
			container.addView(textView2);

			// On a "more" load this hides the earlier button on each pass, so it disappears as
			// soon as the extra rows are drawn.
			if (isMore && btnMore != null)
				btnMore.setVisibility(View.GONE);
			// Only index 9 can add the button, so a "more" load that starts at 10 never adds a
			// second one; with exactly ten shops no button appears.
			if (i == 9 && shopList.size() > 10) {
				btnMore = new Button(this);
				btnMore.setId(100001);
				btnMore.setText("点击查看更多门店");
				btnMore.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The closure keeps the full list, so the rest is drawn without another
						// request.
						decorate(shopList, true, 10);
					}
				});
				container.addView(btnMore);
				break;
			}
			i++;
		}
	}
	
	/**
	 * 开启系统拨号窗口并拨打电话
	 * 
	 * @param phone
	 *            电话号码
	 */
	public void call(String phone) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call
		// itself.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open menu first and is consumed, so the screen stays put.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
				&& popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The popup is sized from DataContainer's screen values and built only once;
			// IndexUtils is given the view and popup to set up the menu items.
			if (popupWindow == null || myView == null) {
				mainLayout = this.findViewById(R.id.main);
				myView = (ViewGroup) this.getLayoutInflater().inflate(
						R.layout.menu_view, null);
				popupWindow = new PopupWindow(myView,
						DataContainer.disWidth,
						DataContainer.disHeightVisible);
				popupWindow.setAnimationStyle(R.style.pop_fade_style);
				IndexUtils indexUtils = new IndexUtils(this, myView,
						popupWindow);
				indexUtils.initIndex();
			}
			// The menu key toggles: a second press hides the popup.
			if (this.popupWindow.isShowing())
				popupWindow.dismiss();
			else {
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0,
						0);
				popupWindow.update();
			}
			return true;
		}

		// Back with no menu open goes through the same path as the navigate-back label instead of
		// the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void finishActivity(){
		try {
			// Opens a fresh instance of the calling screen by class name; if the name cannot be
			// resolved, only the stack trace is printed.
			Intent intent = new Intent(this, Class.forName(sourceClass));
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Runs even after a failed lookup, so the screen always closes.
		finish();       
	}
	
	/**
	 * Posts pdata to the given URL on a background thread and turns the JSON reply into views on
	 * the UI thread.
	 */
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		 
		private Properties pdata;
		
		public ReadJSONFeedTask(Properties pdata) {
			this.pdata = pdata;
		}

        /**
         * Only the first URL is used; the raw reply text is handed to onPostExecute unchanged.
         */
        protected String doInBackground(String... urls) {
        	HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], pdata);
			return result;
        }
         
        protected void onPostExecute(String result) {
        	// Closed before parsing so the dialog goes away on success and on failure alike.
        	comUtils.waitingDialogClose();
        	try {
        		JSONObject jsonObj = new JSONObject(result);
        		int responseCode = jsonObj.getInt("responseCode");
        		String responseComment = jsonObj.getString("responseComment");
        		// A nonzero responseCode takes the branch that fills the screen; zero shows
        		// responseComment as a long toast.
        		if(responseCode != 0){
        			jsonObj.getString("merchantViewId");
            		final String merchantName = jsonObj.getString("merchantName");
            		String merchantDesc = jsonObj.getString("merchantDesc");
            		String imageAddress = jsonObj.getString("imageAddress");
            		final String merchantAddr = jsonObj.getString("merchantAddr");
            		final String linkPhone = jsonObj.getString("linkPhone");
            		final String lat = jsonObj.getString("lat");
            		final String lng = jsonObj.getString("lng");
            		//获取图片地址，读取图片
            		String imgUrl = "http://"+Config.ip+imageAddress;
            		new ReadImgTask().execute(new String[]{imgUrl});
            		//商家信息设置
            		TextView merchantNameTV = (TextView) findViewById(R.id.merchantName);
            		TextView merchantDescTV = (TextView) findViewById(R.id.merchantDesc);
            		final TextView merchantAddrTV = (TextView) findViewById(R.id.merchantAddr);
            		final TextView linkPhoneTV = (TextView) findViewById(R.id.linkPhone);
            		merchantNameTV.setText(merchantName);
            		// Empty description, address or phone hides its view entirely instead of
            		// showing a bare label.
            		if(!merchantDesc.equals("")){
            			merchantDescTV.setText("介绍：" + merchantDesc);
            		}else{
            			merchantDescTV.setVisibility(View.GONE);
            		}
            		if(!merchantAddr.equals("")){
            			merchantAddrTV.setText("地址：" + merchantAddr+"(点击地图定位)");
            			merchantAddrTV.setOnClickListener(new OnClickListener() {
            				@Override
            				public void onClick(View v) {
            					if (lat.trim().equals("") || lng.trim().equals("")) {
            						comUtils.showShort("系统定位信息暂未生成，请稍后再试");
            					} else {
            						Intent intent = new Intent(
            								MerchantDetailsActivity.this,
            								MerchantMapActivity.class);
            						intent.putExtra("merchantAddr", merchantAddr);
            						intent.putExtra("merchantName", merchantName);
            						intent.putExtra("lat", lat);
            						intent.putExtra("lng", lng);
            						intent.putExtra("source", 1);
            						startActivity(intent);
            					}
            				}
            			});
            			merchantAddrTV.setOnTouchListener(new OnTouchListener() {
            				@Override
            				public boolean onTouch(View v, MotionEvent event) {
            					switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN:
            						merchantAddrTV.setTextColor(Color.BLUE);
            						break;
            					case MotionEvent.ACTION_UP:
            						merchantAddrTV.setTextColor(Color.BLACK);
            						break;
            					default:
            						break;
            					}
            					return false;
            				}
            			});
            		}else{
            			merchantAddrTV.setVisibility(View.GONE);
            		}
            		if(!linkPhone.equals("")){
            			linkPhoneTV.setText("电话：" + linkPhone+"(点击自动拨打)");
            			linkPhoneTV.setOnClickListener(new OnClickListener() {
            				@Override
            				public void onClick(View v) {
            					call(linkPhone);
            				}
            			});
            			linkPhoneTV.setOnTouchListener(new OnTouchListener() {
            				@Override
            				public boolean onTouch(View v, MotionEvent event) {
            					switch (event.getAction()) {
            					case MotionEvent.ACTION_DOWN:
            						linkPhoneTV.setTextColor(Color.BLUE);
            						break;
            					case MotionEvent.ACTION_UP:
            						linkPhoneTV.setTextColor(Color.BLACK);
            						break;
            					default:
            						break;
            					}
            					return false;
            				}
            			});
            		}else{
            			linkPhoneTV.setVisibility(View.GONE);
            		}
            		//门店信息设置
            		JSONArray jsonArray = new JSONArray(jsonObj.getString("merchantChilds"));
            		// The shop heading is made visible only when at least one shop is returned.
            		if (!(jsonArray.length() == 0)) {
						TextView shopTab = (TextView) findViewById(R.id.shopTab);
						shopTab.setText("门店信息：");
						shopTab.setVisibility(View.VISIBLE);
					}
            		List<Map<String, String>> shopList = new ArrayList<Map<String, String>>();
            		for (int i = 0; i < jsonArray.length(); i++) {
        				JSONObject jsonObject = jsonArray.getJSONObject(i);
        				String merchantViewIdSon = jsonObject.getString("merchantViewId");
        				String merchantNameSon = jsonObject.getString("merchantName");
        				String merchantAddrSon = jsonObject.getString("merchantAddr");
        				String linkPhoneSon = jsonObject.getString("linkPhone");
        				String latSon = jsonObject.getString("lat");
        				String lngSon = jsonObject.getString("lng");
        				Map<String, String> shopMap = new HashMap<String, String>();
        				shopMap.put("merchantViewIdSon", merchantViewIdSon);
        				shopMap.put("merchantNameSon", merchantNameSon);
        				shopMap.put("merchantAddrSon", merchantAddrSon);
        				shopMap.put("linkPhoneSon", linkPhoneSon);
        				shopMap.put("latSon", latSon);
        				shopMap.put("lngSon", lngSon);
        				shopList.add(shopMap);
        			}
            		// Cleared right before drawing, so an empty shop list leaves the container
            		// empty.
            		container.removeAllViews();//清除视图
            		// Starts at index 0 in first-load mode, which allows the "more" button.
            		decorate(shopList, false, 0);
        		}else{
        			comUtils.showLong(responseComment);
        		}
        	} catch (Exception e) {
        		// Any parse error, missing key or failed request ends here with one generic toast.
        		Log.v("AnJson", "" + e.getLocalizedMessage());
        		comUtils.showLong("连接服务器失败，请稍后再试");
        	}
        }
	}
	
	/**
	 * Downloads the merchant picture in the background and shows it in the imgv view.
	 */
	private class ReadImgTask extends AsyncTask<String, Void, Bitmap> {
		 
        protected Bitmap doInBackground(String... urls) {
        	HttpConnection httpConn = new HttpConnection();
        	return httpConn.downloadImage(urls[0]);
        }
         
        protected void onPostExecute(Bitmap result) {
        	ImageView imgV = (ImageView) findViewById(R.id.imgv);
        	// A null bitmap from the download falls back to the bundled logo drawable.
        	if (result != null) {
        		imgV.setImageBitmap(result);
    		} else {
    			imgV.setImageResource(R.drawable.ydlogo);
    		}
        }
	}

}
