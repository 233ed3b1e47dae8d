/*
 * Shows a paged list of nearby merchants with special offers, filtered by a distance band and an
 * optional category or tag. A one-shot location fix from the map manager shared by MainTabActivity
 * fills latitude and longitude. queryMerchantListSPByGPS then resets paging, builds pdata through
 * initCondition and starts ReadJSONFeedTask. That task's onPostExecute parses the reply and hands
 * the rows to mUIHandler, which fills the static dataMapList that the adapter displays.
 * QueryStatus is set before each request and decides whether a reply replaces the list or is
 * appended to it. Only the task held in currentTask may apply its reply, and the two vocation
 * tasks fill the category and tag lists that feed back into the merchant query.
 */
package com.rt.main.merchant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.rt.main.MainTabActivity;
import com.rt.main.R;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.Constant;
import com.rt.utils.CornerListView;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;
import com.rt.utils.MyAdapter3;
import com.rt.utils.MyAdapter6;
import com.rt.utils.httpclient.HttpClientPostSession;
import com.solo.pulldown.PullDownView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类说明：商户列表
 */
public class MerchantPositionSPActivity extends Activity implements PullDownView.OnPullDownListener,
		 OnItemClickListener {
	/**
	 * Message codes for mUIHandler: WHAT_DID_LOAD_DATA is ignored, WHAT_DID_REFRESH clears the
	 * list before adding rows, and WHAT_DID_MORE only adds rows.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	private CommonUtils comUtils=new CommonUtils(MerchantPositionSPActivity.this);
	
	private Button bBtn1,bBtn2,bBtn3;
	/**
	 * Set true after the first successful merchant reply. While it is false, onResume starts
	 * location updates and the listener acts on a fix. onRefresh sets it back to false so the next
	 * fix runs a query again.
	 */
	private boolean isGetDataSucflag=false;
	
	/***list增加更多***/
	public static List<Map<String, String>> dataMapList = new ArrayList<Map<String, String>>(); 
	/**
	 * Rows of the latest reply only. A new list is built for each reply, so a message already sent
	 * keeps its own rows.
	 */
	private List<Map<String, String>> dataMapList1 = new ArrayList<Map<String, String>>();
	/**
	 * btn1 to btn3 pick the distance band; btn4 opens the category panel and shows the chosen
	 * category or tag name.
	 */
	private Button btn1,btn2,btn3,btn4;
	  /**
	   * Panel holding the two category lists; it is shown in place of the merchant list and hidden
	   * again when a query starts.
	   */
	  private View btn1View; 
	private PullDownView mPullDownView;
	private ListView mListView;
	/**
	 * Paged merchant query, sent by ReadJSONFeedTask as a POST with the parameters from pdata.
	 */
	String urlGPSList = "http://" + Config.ip+ "/front/mobile/merchant.do?method=queryMerchantSPListByGPS";
	private MyAdapter6 myAdapter=null;
	/**
	 * These stay 0 until the first location fix. queryMerchantListSPByGPS treats a latitude of 0
	 * as no fix yet and sends nothing.
	 */
	double latitude = 0,longitude = 0; 
	/**
	 * distance is the band 1 to 3 set by btn1Client to btn3Client. pageNo is the last page the
	 * server returned; initCondition asks for pageNo+1, so resetting it to 0 requests page 1.
	 */
	private int distance=1,pageNo,pageCount;//默认距离档位1
	private boolean hasNextPage;
	
	//查询大类
	private List<Map<String,Object>> vocationMapList=new ArrayList<Map<String,Object>>();
	/**
	 * Kept in step with vocationMapList: the label at index i belongs to the map at index i, and
	 * the click handler looks the map up by the clicked index.
	 */
	private List<String> vocationNameList=new ArrayList<String>();
	//查询小类
	private List<Map<String,Object>> vocationMapList2=new ArrayList<Map<String,Object>>();
	/**
	 * Same pairing for the tag list. After a successful tag load, index 0 is the "全部" row that
	 * stands for the whole selected top category.
	 */
	private List<String> vocationNameList2=new ArrayList<String>();
	//大小类查询条件
	private CornerListView sVocation=null,sVocation2=null;
	/**
	 * An empty string means no filter. initCondition sends both values as they are with every
	 * merchant query.
	 */
	private String vocationId="",tagId="";
		//行业适配器
		private MyAdapter3 myAdapter3Vocation1=null,myAdapter3Vocation2=null;
	
	/**
	 * Shared request parameters, rebuilt by initCondition before each merchant query.
	 * ReadJSONFeedTask clones them, so a later rebuild does not change a request that is already
	 * running.
	 */
	private Properties pdata = new Properties();
	/**
	 * Read in onPostExecute when the reply arrives. It chooses between appending the rows and
	 * replacing the list, with the refresh path also ending the pull-down.
	 */
	private int QueryStatus = Constant.QueryStatues_ALL;
	/** 最后发出的商户查询；只有它的结果进入列表 */
	private ReadJSONFeedTask currentTask;
	
	private Handler handler = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchant_position_sp);
		((TextView) findViewById(R.id.headTitle)).setText("赢点卡-周边商户[特惠]");
		((TextView) findViewById(R.id.NavigateBack)).setText("首页");
		// Only picks up the map manager shared by MainTabActivity. The listener passed in is not
		// stored; location updates are started in onResume.
		initMap(locationListener);
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  // 屏幕宽度（像素）
	

		btn1 = (Button) findViewById(R.id.btn1);
		btn1.setTextColor(Color.RED);// 默认选中第一个距离按钮
		btn2 = (Button) findViewById(R.id.btn2);
		btn3 = (Button) findViewById(R.id.btn3);
		btn4 = (Button) findViewById(R.id.btn4);
		
		// Each touch listener returns false, so the click still fires after AdjustFontSize handles
		// the press feedback.
		btn1.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				AdjustFontSize.changeBackEvent(v,ev);
				return false;
			}
		});
		btn2.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				AdjustFontSize.changeBackEvent(v,ev);
				return false;
			}
		});
		btn3.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				AdjustFontSize.changeBackEvent(v,ev);
				return false;
			}
		});
		btn4.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				AdjustFontSize.changeBackEvent(v,ev);
				return false;
			}
		});
		bBtn1 = (Button) findViewById(R.id.btnB1);
		bBtn2= (Button) findViewById(R.id.btnB2);
		bBtn3= (Button) findViewById(R.id.btnB3);
		bBtn1.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				AdjustFontSize.changeBackEvent(v,ev);
				return false;
			}
		});
		bBtn2.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				AdjustFontSize.changeBackEvent(v,ev);
				return false;
			}
		});
		bBtn3.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				AdjustFontSize.changeBackEvent(v,ev);
				return false;
			}
		});
		
		
		/******************************************************************************/
		// 商户列表
		mPullDownView = (PullDownView) findViewById(R.id.merchantList);
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
		// Opens the merchant details screen with the row's id and name, and passes this class name
		// as sourceClass.
		mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int index, long arg3){
				 // The index is shifted by one because the pull-down list counts a header row at
				 // position 0. The header row is added as not selectable, so it is never tapped here.
				 Map<String, String> map = dataMapList.get(index-1);
					Intent intent = new Intent(getBaseContext(),MerchantDetailsSPActivity.class);
					intent.putExtra("id", map.get("id"));
					intent.putExtra("merchantName", map.get("merchantName"));
					intent.putExtra("sourceClass", "com.rt.main.merchant.MerchantPositionSPActivity");
					startActivity(intent);
			}
		});
		
		// 初始化数据
		myAdapter=new MyAdapter6(MerchantPositionSPActivity.this,dataMapList);
		mListView.setAdapter(myAdapter);
		
		// 设置更新时显示的界面
		mPullDownView.enableAutoFetchMore(true, 1);// 自动装载更多
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();
		
		/**地图定位列表**/
		TextView mapBtn = (TextView) findViewById(R.id.mapBtn);
		// Opens the map screen with source 4.
		mapBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MerchantPositionSPActivity.this,MerchantMapActivity.class);
				intent.putExtra("source", 4);
				startActivity(intent);
			}
		});
		
		/**********行业查询************/
		btn1View= findViewById(R.id.btn1View);
		sVocation=(CornerListView) findViewById(R.id.vocationList1);
		sVocation2= (CornerListView) findViewById(R.id.vocationList2);
		
		//行业信息
		myAdapter3Vocation1=new MyAdapter3(MerchantPositionSPActivity.this,vocationNameList);
		myAdapter3Vocation2=new MyAdapter3(MerchantPositionSPActivity.this,vocationNameList2);
		sVocation.setAdapter(myAdapter3Vocation1);
		sVocation2.setAdapter(myAdapter3Vocation2);
		
		// Handles a top category pick. The first row, "行业" with an empty id, means all categories:
		// it clears the tag list and queries at once. Any other row only loads its tags, and the
		// merchant list is queried again when a tag is picked.
		sVocation.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1,int index, long arg3){
				
				//选择行业点击事件
				Map<String,Object> vocationMap=vocationMapList.get(index);
				
				vocationId=(String) vocationMap.get("vocationId");
				String vocationName=(String) vocationMap.get("vocationName");
				
				myAdapter3Vocation1.setSelectPostion(index);
				myAdapter3Vocation1.notifyDataSetChanged();
				
				if(vocationId.equals("")){
					//如果全部，则查询所有
					tagId="";
					vocationNameList2.clear();
					myAdapter3Vocation2.notifyDataSetChanged();
					// Names longer than 3 characters are cut to their first 3 characters plus
					// "..". For example, a 5-character name shows 3 characters followed by "..".
					if ( vocationName.length()<=3){
						btn4.setText(vocationName);
					}else{
						btn4.setText(vocationName.substring(0, 3)+"..");
					}
					
					btn1View.setVisibility(View.GONE);
					QueryStatus = Constant.QueryStatues_ALL;
					queryMerchantListSPByGPS();
					
				}else{
					//如果非全部，显示其第二类查询分类
					
					vocationNameList2.clear();
					myAdapter3Vocation2.notifyDataSetChanged();
					
					//根据vocationId查询对应类别类型
					String urlVocation2= "http://" + Config.ip+ "/front/mobile/merchant.do?method=queryMerchantSPVocationTag";
					Properties pdataVocation2 = new Properties();
					//行业id
					pdataVocation2.setProperty("vocationId", vocationId);
					pdataVocation2.setProperty("vocationName", vocationName);
					// The id and name travel with the request so that its reply can build the "全部"
					// row for this category.
					new ReadJSONFeedTaskVocation2(pdataVocation2).execute(urlVocation2);

				}
			}
		});
		//查询大类信息
		String urlVocation = "http://" + Config.ip+ "/front/mobile/merchant.do?method=queryMerchantSPVocation";
		// Runs once per onCreate. The reply only appends to the category lists, which start empty
		// for each new instance.
		new ReadJSONFeedTaskVocation().execute(urlVocation);
		
		
		//查询小类信息
		sVocation2.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1,int index, long arg3){
				
				myAdapter3Vocation2.setSelectPostion(index);
				
				//选择tag点击事件
				Map<String,Object> vocationMap2=vocationMapList2.get(index);
				 Object isVocation1Obj=vocationMap2.get("isVocation1");
				 if(isVocation1Obj!=null && (Boolean)isVocation1Obj){
					 // "全部"项：按大类查询
					 vocationId=(String) vocationMap2.get("tagId");
					 tagId="";
						
					}else{
						 tagId=(String) vocationMap2.get("tagId");
						 vocationId="";
					}
				String nameShow=(String) vocationMap2.get("tagName");
				if ( nameShow.length()<=3){
					btn4.setText(nameShow);
				}else{
					btn4.setText(nameShow.substring(0, 3)+"..");
				}
				btn1View.setVisibility(View.GONE);
				QueryStatus = Constant.QueryStatues_ALL;
				queryMerchantListSPByGPS();
			}
});
//添加返回按钮监听
		TextView tvBack = (TextView) findViewById(R.id.NavigateBack);
		// The back label goes to MainTabActivity through finishActivity.
		tvBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishActivity();
			}
		});

		
		// Created on the UI thread, so the runnables that onRefresh and onMore post to it run
		// there.
		handler = new Handler();

		ViewGroup vg = (ViewGroup)getWindow().getDecorView();
		// Scales the sizes of the whole view tree after the layout is set.
		AdjustFontSize.changeViewSize(vg);
	}
	
	/**
	 * Distance band 1: brings the list back if the category panel hid it, highlights btn1 and
	 * queries again from page 1. btn2Client and btn3Client do the same for bands 2 and 3.
	 */
	public void btn1Client(View v){
		if (mPullDownView.getVisibility() == View.GONE) {
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
		} 
		btn1.setTextColor(Color.RED);
		btn2.setTextColor(Color.BLACK);
		btn3.setTextColor(Color.BLACK);
		
		
		distance = 1;
		QueryStatus = Constant.QueryStatues_ALL;
		queryMerchantListSPByGPS();
	}
	public void btn2Client(View v){
		if (mPullDownView.getVisibility() == View.GONE) {
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
		} 
		btn2.setTextColor(Color.RED);
		btn1.setTextColor(Color.BLACK);
		btn3.setTextColor(Color.BLACK);
		distance = 2;
		QueryStatus = Constant.QueryStatues_ALL;
		queryMerchantListSPByGPS();
	}
	public void btn3Client(View v){
		if (mPullDownView.getVisibility() == View.GONE) {
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
		} 
		btn3.setTextColor(Color.RED);
		btn1.setTextColor(Color.BLACK);
		btn2.setTextColor(Color.BLACK);
		distance = 3;
		QueryStatus = Constant.QueryStatues_ALL;
		queryMerchantListSPByGPS();
	}
	/**
	 * Switches between the merchant list and the category panel. Red text on btn4 marks the panel
	 * as open.
	 */
	public void btn4Client(View v){//显示/隐藏行业选择
		if (mPullDownView.getVisibility() == View.GONE) {
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn4.setTextColor(Color.BLACK);
		} else {
			mPullDownView.setVisibility(View.GONE);
			btn1View.setVisibility(View.VISIBLE);
			btn4.setTextColor(Color.RED);
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.e("Map","MerchantPositionSPActivity onDestroy! HashCode="+hashCode()+" TaskId="+getTaskId());
		// dataMapList is static, so clearing it here keeps old rows from showing in the next
		// instance; the adapter is told before the activity goes.
		dataMapList.clear();
		myAdapter.notifyDataSetChanged();
		dataMapList.clear();
			 super.onDestroy();
		 }
	
	 @Override
	 protected void onResume() {
		 // Location is requested only until a query has succeeded. After that, resuming keeps the
		 // current list as it is.
		 if (!isGetDataSucflag && bMapManager != null) { 
			 bMapManager.start();
			 bMapManager.getLocationManager().requestLocationUpdates(locationListener);
		 }
		 super.onResume();
	 }
	 
	 
	 private BMapManager bMapManager;
	 
	 //定位数据更新
	 public void initMap(LocationListener locationListener) {
			bMapManager = MainTabActivity.bMapManager;
		}
	 
	 @Override  
	 protected void onPause() {
        // Stops location updates and the shared manager while paused. onResume starts them again
        // only if no data has loaded yet.
        if (bMapManager != null) {
        	bMapManager.getLocationManager().removeUpdates(locationListener);
            bMapManager.stop();
         }
        super.onPause();
	 }
	 
	 /**
	  * 获取地图位置数据的监听器
	  */
	private final LocationListener locationListener = new LocationListener() {
		// Acts only while no data has loaded. It stores the fix and runs the query, then
		// unregisters itself, so one fix gives one query. A null location shows a failure toast
		// and still unregisters.
		public void onLocationChanged(Location location) {
			if(!isGetDataSucflag){
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					queryMerchantListSPByGPS();
				} else {
					comUtils.showLong("定位当前位置失败");
				}
				bMapManager.getLocationManager().removeUpdates(this);
			}
		}
	}; 

	/**
	 * Rebuilds pdata from the current fields and asks for the page after pageNo. For example, with
	 * pageNo 2 after page 2 arrived, it requests page 3.
	 */
	private void initCondition() {
		     pdata.clear();
			 //分页条件
		 	 pdata.setProperty("pageNo", "" + (pageNo+1));
		 	//经纬度
		 	pdata.setProperty("lat", String.valueOf(latitude));
			pdata.setProperty("lng", String.valueOf(longitude));
			pdata.setProperty("distance", ""+distance);
			pdata.setProperty("vocationId", vocationId);
			pdata.setProperty("tagId", tagId);
	 }

	 /**
	  * 查询商户列表----周边商户
	  */
	 private void queryMerchantListSPByGPS() {
			 // Clears the rows and resets to page 1 before sending. With no fix yet, it only shows
			 // a waiting message; the location listener starts the query when a fix arrives.
			 mPullDownView.setVisibility(View.VISIBLE);
			 btn4.setTextColor(Color.BLACK);
			 	if(latitude == 0){
					  mPullDownView.notifyDidMore("正在定位，请稍等...");
				 }else{	
					 dataMapList.clear();
					 myAdapter.notifyDataSetChanged();
			
					mPullDownView.notifyDidMore("正在查询，请稍等...");
					 pageNo = 0;
					 initCondition();
					 
					 new ReadJSONFeedTask(pdata).execute(urlGPSList);
				 }
	 }
	 
	 /**
	     * 下拉刷新
	     * 
	     */
	    public void onRefresh() {
	    	// The thread only posts the work back to the UI thread. QueryStatus stays Refresh, so
	    	// the query started by the next fix returns through WHAT_DID_REFRESH and ends the
	    	// pull-down.
	    	new Thread() {
	    		public void run() {
		    		handler.post(new Runnable() {
		    			public void run() {
		    				try{
		    					isGetDataSucflag=false;
		    					 QueryStatus = Constant.QueryStatues_Refresh;
		    					bMapManager.getLocationManager().removeUpdates(locationListener);
		    					bMapManager.stop();
		    					
		    					bMapManager.start();
		    					bMapManager.getLocationManager().requestLocationUpdates(locationListener);
		    				}catch(Exception ex){
		    					comUtils.showShort("刷新失败，再试试");
		    				}
		    			}});
	    		}}.start();	    		
	    }
		
		/**
	     * 加载更多
	     * 
	     */
	    public void onMore() {
	    	// pageNo is not reset here, so initCondition asks for the next page and the reply is
	    	// appended to the current rows.
	    	handler.post(new Runnable() {
	    	public void run() {
				// This runs on the UI thread, like every other query, so pdata and QueryStatus are
				// only written there.
				initCondition();
		    	QueryStatus = Constant.QueryStatues_More;
		    	new ReadJSONFeedTask(pdata).execute(urlGPSList);
	    	}});
	    }

	 /**
	  * 适配器监听
	  */
	 public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

	 }
 
	 
	
	    //搜索查询
		public void btnB2Client(View v) {
			// Each bottom button starts another merchant screen and leaves this one running.
			Intent intent = new Intent(this,MerchantListBySearchActivity.class);
			startActivity(intent);
		}
		public void btnB1Client(View v) {
			Intent intent = new Intent(this,MerchantListBySPActivity.class);
			startActivity(intent);
		}
		
		public void btnB3Client(View v) {
			Intent intent = new Intent(this,MerchantPositionActivity.class);
			startActivity(intent);
		}
	
		private ViewGroup myView = null;
		private PopupWindow popupWindow = null;
		private View mainLayout = null;
		
	    @Override  
		public boolean onKeyDown(int keyCode, KeyEvent event) {  
			// Back first closes an open menu popup. Menu builds the popup on first use and then
			// toggles it, and Back otherwise goes to MainTabActivity. The handled keys return
			// true; any other key goes to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK  && popupWindow != null && popupWindow.isShowing()){
			    popupWindow.dismiss();
			  }else if  (keyCode == KeyEvent.KEYCODE_MENU){
				if (popupWindow == null || myView == null) {
					mainLayout = findViewById(R.id.main); 
					myView =(ViewGroup) getLayoutInflater().inflate(R.layout.menu_view, null); 
					
	                    // The popup is sized from the screen dimensions stored in DataContainer.
	                    popupWindow = new PopupWindow(myView,DataContainer.disWidth,DataContainer.disHeightVisible);
	                    popupWindow.setAnimationStyle(R.style.pop_fade_style);
	                    
	                    IndexUtils indexUtils =new IndexUtils(this, myView, popupWindow);
						indexUtils.initIndex();
				}
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                	popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
                	popupWindow.update();
                }
			}else if  (keyCode == KeyEvent.KEYCODE_BACK){
				finishActivity();
			}else {
			  return super.onKeyDown(keyCode, event);
			}
			return true;
	}
	   

	    /**
	     * Starts MainTabActivity without calling finish on this activity.
	     */
	    private void finishActivity() {
			Intent intent = new Intent(this,MainTabActivity.class);
			startActivity(intent);
		}
	
	 /***retrieving data from the server***/
	 private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
	    /**
	     * Private copy of the parameters taken when the task is built.
	     */
	    private Properties pdata;
	    
		/**
		 * Must be built on the UI thread: it registers itself as currentTask, which makes any
		 * earlier task drop its reply.
		 */
		public ReadJSONFeedTask(Properties pdata) {
			this.pdata = (Properties) pdata.clone();
			currentTask = this;
		}

		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], pdata);
			return result;
			
		}
  
		protected void onPostExecute(String result) {
			// A reply of a query that a newer one has replaced is dropped.
			if (currentTask != this) {
				return;
			}
			try {
				// A non-zero responseCode means success, with pageNo, hasNextPage, pageCount and
				// the mspGPSList array. Any missing field or a result that is not valid JSON ends
				// in the catch, which shows a connection error and ends the refresh.
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				if (responseCode != 0) {
					pageNo = jsonObj.getInt("pageNo");
					hasNextPage = jsonObj.getBoolean("hasNextPage");
					pageCount = jsonObj.getInt("pageCount");
					
					dataMapList1 = new ArrayList<Map<String, String>>();
					JSONArray jsonArray = new JSONArray(jsonObj.getString("mspGPSList"));
					for (int i = 0; i < jsonArray.length();i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String id = jsonObject.getString("id");
						String merchantName = jsonObject.getString("merchant_name");
						String imageAddress = jsonObject.getString("picUrl");
						String merchantAddr = jsonObject.getString("address");
						String distance = jsonObject.getString("distance");
						String linkPhone = jsonObject.getString("telephone");
						String lat_b_str = jsonObject.getString("lat");
						String lng_b_str = jsonObject.getString("lng");
						String cheapInfo = jsonObject.getString("cheapInfo");
						
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", id);
						map.put("merchantName", merchantName);
						map.put("imageAddress", imageAddress);
						map.put("merchantAddr", merchantAddr);
						map.put("distance", distance);
						map.put("linkPhone", linkPhone);
						map.put("lat_b_str", lat_b_str);
						map.put("lng_b_str", lng_b_str);
						map.put("cheapInfo", cheapInfo);
						dataMapList1.add(map);
					}
					isGetDataSucflag = true;
					// Page label: if pageNo+1 is more than pageCount, pageCount is shown,
					// otherwise pageNo. For example, pageNo 3 of 3 gives 4>3 and shows 3, and
					// pageNo 2 of 3 shows 2.
					int pageNoShow=0;
					if ((pageNo+1)>pageCount){
						pageNoShow=pageCount;
					}else{
						pageNoShow=pageNo;
					}
					//提示是否显示更多
					if (!hasNextPage) {
						mPullDownView.notifyDidMore("已经到结尾了 ["+"第"+ pageNoShow+"页/共"+pageCount+"页]");
					} else {
						mPullDownView.notifyDidMore("显示更多信息 ["+"第"+ pageNoShow+"页/共"+pageCount+"页]");
					}
					
					// ALL and More both send WHAT_DID_MORE and so append. For ALL the list is
					// already empty, because queryMerchantListSPByGPS cleared it before sending.
					switch (QueryStatus) {  
		        	case Constant.QueryStatues_ALL: //按钮选择
		    			Message msgFirst = mUIHandler.obtainMessage(WHAT_DID_MORE);  
		    			// Each reply sends its own dataMapList1, which the handler copies with addAll.
		    			msgFirst.obj = dataMapList1;  
		    			msgFirst.sendToTarget();  
		        		break;
	        	   case Constant.QueryStatues_More: //加载更多
	    			Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);  
	    			msg.obj = dataMapList1;  
	    			msg.sendToTarget();  
	        		break;
	        	   case Constant.QueryStatues_Refresh: //刷新
	        		   //清除全部数据		   
		    			Message msg1 = mUIHandler.obtainMessage(WHAT_DID_REFRESH);  
		    			msg1.obj = dataMapList1;  
		    			msg1.sendToTarget(); 	// 通知界面显示刷新到数据
		    			mPullDownView.RefreshComplete();//通知控件，数据刷新到结果
	        	   break;	        
		        }  
				   
				}else {
					mPullDownView.notifyDidMore(responseComment);
					mPullDownView.RefreshComplete();
				}
			} catch (Exception e) {
				Log.v("AnJson", "" + e.getLocalizedMessage());
				mPullDownView.notifyDidMore("连接服务器失败，请稍后再试");
				mPullDownView.RefreshComplete();
			}
		}
	 }
	 
	 //大小类别查询
	 /***retrieving data from the server***/
	 private class ReadJSONFeedTaskVocation extends AsyncTask<String, Void, String> {
	    
		/**
		 * Reads the top category list through CommonUtils.readJSONFeed; no parameters are sent.
		 */
		protected String doInBackground(String... urls) {
			
			return comUtils.readJSONFeed(urls[0]);
		}
 
		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				if (responseCode != 0) {
					// Row 0 is a fixed "行业" entry with an empty id, which the click handler treats
					// as all categories.
					Map<String,Object> map=new HashMap<String,Object>();
					map.put("vocationId", "");
					map.put("vocationName", "行业");
					vocationMapList.add(map);
					
					vocationNameList.add("行业");
					JSONArray jsonArray = new JSONArray(jsonObj.getString("vocations"));
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String vocationId = jsonObject.getString("vocation_id");
						String vocationName = jsonObject.getString("vocation_name");
						vocationNameList.add(vocationName);
						Map<String,Object> map1=new HashMap<String,Object>();
						map1.put("vocationId", vocationId);
						map1.put("vocationName", vocationName);
						vocationMapList.add(map1);
						
					}
					
					myAdapter3Vocation1.notifyDataSetChanged();
					
					
				} else {
					comUtils.showShort(responseComment);
				}
			} catch (Exception e) {
				e.printStackTrace();
				comUtils.showShort("连接服务器失败，请稍后再试");
			}
		}
	 }
	 
	 
	 /**
	     * 大小类别，大类查询时tag数据
	     * 
	     */
	    private class ReadJSONFeedTaskVocation2 extends AsyncTask<String, Void, String> {
		    private Properties pdata;
		    public ReadJSONFeedTaskVocation2(Properties pdata) {
				// Shows the waiting dialog as soon as the task is built. onPostExecute closes it
				// first, before any parsing, so it closes on every path.
				comUtils.waitingDialogShow();
				this.pdata = pdata;
			}
		    
			@Override
			protected String doInBackground(String... urls) {
				HttpClientPostSession hcPost = new HttpClientPostSession();
				String result = hcPost.postPage(urls[0], pdata);
				return result;
			}
	  
			@Override
			protected void onPostExecute(String result) {
				comUtils.waitingDialogClose();
				try {
					JSONObject jsonObj = new JSONObject(result);
					int responseCode = jsonObj.getInt("responseCode");
					String responseComment = jsonObj.getString("responseComment");
					if (responseCode != 0) {
						// On success the tag lists are replaced. On failure they stay as the click
						// handler left them, already cleared.
						vocationMapList2.clear();
						vocationNameList2.clear();
						
						// 默认项"全部"，对应所选大类
						Map<String,Object> map=new HashMap<String,Object>();
						// The "全部" row carries the top category's id under tagId and its name
						// under tagName. Picking it therefore sets vocationId and labels btn4 with
						// the category name.
						map.put("tagId",pdata.get("vocationId"));
						map.put("tagName", pdata.get("vocationName"));
						map.put("isVocation1", true);
						vocationNameList2.add("全部");
						vocationMapList2.add(map);
						
						JSONArray jsonArray = new JSONArray(jsonObj.getString("vocationTags"));
							for (int i = 0; i < jsonArray.length(); i++) {

								JSONObject jsonObject = jsonArray.getJSONObject(i);
								
								String tagId = jsonObject.getString("tagId");
								String tagName= jsonObject.getString("tagName");
								
								Map<String,Object> map1=new HashMap<String,Object>();
								map1.put("tagId",tagId);
								map1.put("tagName", tagName);
								vocationNameList2.add(tagName);
								vocationMapList2.add(map1);
							}
					
						myAdapter3Vocation2.notifyDataSetChanged();
						
					} else {
						comUtils.showShort(responseComment);
					}
				} catch (Exception e) {
					Log.v("AnJson", "" + e.getMessage());
					comUtils.showShort("连接服务器失败，请稍后再试");
				}
			}
		 }
	
	 
	 private Handler mUIHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Runs on the UI thread, where dataMapList and the adapter are changed.
				switch (msg.what) {
				case WHAT_DID_LOAD_DATA:
					break;
				case WHAT_DID_REFRESH://刷新
						dataMapList.clear();
						// 清空后继续追加新数据

				    case WHAT_DID_MORE:
						// A null or empty page adds no rows and skips the adapter update.
						if (msg.obj != null) {
							List<Map<String, String>> strings = (List<Map<String, String>>) msg.obj;
							if (!strings.isEmpty()) {
								dataMapList.addAll(strings);

								// 通知列表刷新
								myAdapter.notifyDataSetChanged();
								
							}

						}
						break;
					default:
						break;
					}
					
				 }
		 };
}
