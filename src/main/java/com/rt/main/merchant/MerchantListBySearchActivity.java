/*
 * Shows a searchable list of merchants that the user narrows by industry (two levels), area,
 * business circle and a text key, and pages through with pull-to-refresh and load-more. At
 * startup, onCreate fires one merchant query and three background loads for the filter lists; each
 * filter list fills a CornerListView inside a drop-down panel that the four btnNClient handlers
 * toggle. A filter pick or search updates a field, then calls queryMerchantListBySearch. That
 * method rebuilds the shared pdata through initCondition and starts a ReadJSONFeedTask. The task
 * marks itself as currentTask and drops its reply if a newer query has started; otherwise it
 * parses the merchants and hands them to mUIHandler, which appends them to dataMapList behind
 * myAdapter.
 */
package com.rt.main.merchant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rt.main.MainTabActivity;
import com.rt.main.R;
import com.rt.main.setting.MicrophoneActivity;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.Constant;
import com.rt.utils.CornerListView;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;
import com.rt.utils.MyAdapter1;
import com.rt.utils.MyAdapter3;
import com.rt.utils.httpclient.HttpClientPostSession;
import com.solo.pulldown.PullDownView;
import com.solo.pulldown.PullDownView.OnPullDownListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantListBySearchActivity extends Activity implements OnPullDownListener,OnItemClickListener{

	private String tag = "MerchantListBySearchActivity";
	/**
	 * Bound to this activity at field initialisation; used for toasts, the waiting dialog and GET
	 * requests for the filter lists.
	 */
	private CommonUtils comUtils = new CommonUtils(this);
	private Button btn1,btn2,btn3,btn4;
	private Button bBtn1,bBtn2,bBtn3;
	private View btn1View,btn2View,btn3View,btn4View;

	
	// 下拉进度条视图
	private PullDownView mPullDownView;
	// 下拉数据显示列表
	private ListView mListView;
	// 下拉明细数据Map列表
	private List<Map<String, String>> dataMapList = new ArrayList<Map<String, String>>();
	/**
	 * Refilled with a new list for each parsed reply and passed as Message.obj, so a message still
	 * in the queue keeps its own rows.
	 */
	private List<Map<String, String>> dataMapList1 = new ArrayList<Map<String, String>>(); // 临时值
	
	/**
	 * Adapter over dataMapList; code here changes that list in place and then calls
	 * notifyDataSetChanged().
	 */
	private MyAdapter1 myAdapter = null;
	// 分页信息
	private int pageNo;
	/**
	 * Like pageNo, these are copied from the last merchant reply that parsed; initCondition asks
	 * for pageNo + 1, and the footer text is built from all three.
	 */
	private int pageCount;
	private boolean hasNextPage;

	/**
	 * Kept index-aligned with vocationNameList: entry i of each describes row i of sVocation, so a
	 * click position indexes both.
	 */
	private List<Map<String, Object>> vocationMapList=new ArrayList<Map<String,Object>>();
	private List<String> vocationNameList=new ArrayList<String>();
	private List<Map<String, Object>> vocationMapList2=new ArrayList<Map<String,Object>>();
	private List<String> vocationNameList2=new ArrayList<String>();
	private CornerListView sVocation = null;
	private CornerListView sVocation2 = null;
	/**
	 * Each filter id starts empty and is sent as an empty parameter until the user picks
	 * something.
	 */
	private String vocationId = "";
	
	/**
	 * Parallel lists: position i in sArea maps to areaIdList.get(i) for the query and
	 * areaNameList.get(i) for the button label.
	 */
	private List<String> areaIdList = new ArrayList<String>();
	private List<String> areaNameList = new ArrayList<String>();
	private CornerListView sArea = null;
	private String areaId = "";
	
	private List<String> merchantCircleIdList = new ArrayList<String>();
	private List<String> merchantCircleNameList = new ArrayList<String>();
	private CornerListView sMerchantCircle = null;
	
	private String merchantCircleId = "";
	/**
	 * After searchClick this holds the URL-encoded text; the raw text is used only for the btn4
	 * label.
	 */
	private String searchKey = "";
	
	/**
	 * One adapter per drop-down list, each wrapping the matching name list that the filter tasks
	 * fill.
	 */
	private MyAdapter3 myAdapter3Vocation1 = null;
	private MyAdapter3 myAdapter3Vocation2 = null;
	private MyAdapter3 myAdapter3Area = null;
	private MyAdapter3 myAdapter3MerchantCircle = null;

	
	// 查询地址
	private String url = "http://" + Config.ip + "/front/mobile/merchant.do?method=queryMerchantListBySearch";
	// 提交查询条件
	private Properties pdata = new Properties();
	
	// Handler消息传递时，代表传递的消息标志
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	/**
	 * Read when a merchant reply arrives to choose how it is shown; set in the same UI-thread step
	 * that starts the query, so it matches the reply that passes the currentTask check.
	 */
	private int QueryStatus = Constant.QueryStatues_ALL; // 0:正常 1:加载更多 2:刷新
	private ReadJSONFeedTask currentTask; // 最后发出的商户查询；只有它的结果进入列表
	/**
	 * Created in onCreate; onRefresh and onMore post their work to it, so both need onCreate to
	 * have run first.
	 */
	private Handler handler=null;
	
	/**
	 * Wires the buttons, the four drop-down lists and the pull-down list, then starts the first
	 * merchant query and the three filter-list loads. All four run in the background and report
	 * back on the UI thread after onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchant_list_by_search);
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName()+" onCreate! "+"HashCode="+this.hashCode()+" TaskId="+this.getTaskId());

		TextView mHeadTitle = (TextView) this.findViewById(R.id.headTitle);
		mHeadTitle.setText("赢点卡-特约商户");

		TextView mNavigateText = (TextView) this.findViewById(R.id.NavigateBack);
		mNavigateText.setText("首页");
		
		vocationId="";
		areaId="";
		searchKey="";
		btn1=(Button)findViewById(R.id.btn1);
		btn2=(Button)findViewById(R.id.btn2);
		btn3=(Button)findViewById(R.id.btn3);
		btn4=(Button)findViewById(R.id.btn4);
		searchKeyEdit=(EditText)findViewById(R.id.searchKeyEdit);
		// Returning false leaves the touch unconsumed, so the button's click handler still runs
		// after the press effect.
		btn1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
	    });
		btn2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
	    });
		btn3.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
	    });

		btn4.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
	    });
		bBtn1=(Button)findViewById(R.id.btnB1);
		bBtn2=(Button)findViewById(R.id.btnB2);
		bBtn3=(Button)findViewById(R.id.btnB3);
		bBtn1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
	    });
		bBtn2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
	    });
		bBtn3.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
	    });
		btn1View=findViewById(R.id.btn1View);
		btn2View=findViewById(R.id.btn2View);
		btn3View=findViewById(R.id.btn3View);
		btn4View=findViewById(R.id.btn4View);
	
		sVocation = (CornerListView) findViewById(R.id.vocationList1);
		sArea = (CornerListView) findViewById(R.id.areaList);
		sMerchantCircle=(CornerListView) findViewById(R.id.merchantCircleList);
		TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});


		// 获取显示视图
		mPullDownView = (PullDownView) findViewById(R.id.merchant_list_by_search);
		mPullDownView.setOnPullDownListener(this);
		// 获取ListView对象
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 列表首行为下拉头部，位置需减一
				Map<String, String> dataMap = dataMapList.get(arg2-1);
				Intent intent = new Intent(getBaseContext(),MerchantDetailsActivity.class);
				intent.putExtra("merchantViewId", dataMap.get("merchantViewId"));
				intent.putExtra("merchantName", dataMap.get("merchantName"));
				intent.putExtra("sourceClass", "com.rt.main.merchant.MerchantListBySearchActivity");
				startActivity(intent);
			}
		});

		myAdapter = new MyAdapter1(this, dataMapList);
		mListView.setAdapter(myAdapter);

		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();

		// This first request uses local copies rather than the shared url and pdata, and sends
		// only vocationId, areaId and merchantName, with no pageNo or merchantCircleId.
		String url = "http://" + Config.ip + "/front/mobile/merchant.do?method=queryMerchantListBySearch";
		Properties pdata = new Properties();

		pdata.setProperty("vocationId", vocationId);
		pdata.setProperty("areaId", areaId);
		// searchKey is empty here, so encoding leaves it empty; the same encoding is repeated in
		// searchClick for typed text.
		try {
			if(searchKey!=null){
				searchKey = URLEncoder.encode(searchKey,"utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		pdata.setProperty("merchantName", searchKey);
		// The constructor records this task as currentTask, so any later merchant query will make
		// this reply be ignored.
		new ReadJSONFeedTask(pdata).execute(url);
		
		myAdapter3Vocation1 = new MyAdapter3(this, vocationNameList);
		myAdapter3Vocation2 = new MyAdapter3(this, vocationNameList2);
		myAdapter3Area =  new MyAdapter3(this, areaNameList);
		myAdapter3MerchantCircle = new MyAdapter3(this, merchantCircleNameList);
		
		// A level-1 pick either applies the industry at once or, when it has children, loads the
		// level-2 list and waits for a pick there.
		sVocation.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Map<String, Object> vocationMap=vocationMapList.get(arg2);
				// Safe to unbox, because every map in vocationMapList, including the leading
				// catch-all entry, stores an int under this key.
				int sonVocationCount = (Integer)vocationMap.get("sonVocationCount");
				vocationId=(String)vocationMap.get("vocationId");
				String vocationName=(String)vocationMap.get("vocationName");
				myAdapter3Vocation1.setSelectPostion(arg2);
				myAdapter3Vocation1.notifyDataSetChanged();
				// A leaf industry, or the leading catch-all row: empty the level-2 list, label
				// btn1, close the panel and query.
				if ( sonVocationCount == 0 ) {
					vocationNameList2.clear();
					sVocation2.setAdapter(myAdapter3Vocation2);
					// Labels longer than three characters are cut to three plus "..": "ABCDE"
					// becomes "ABC..", while "ABC" is shown whole.
					if(vocationName.length() <= 3){
						btn1.setText(vocationName);
					}else{
						btn1.setText(vocationName.substring(0, 3)+"..");
					}
					btn1View.setVisibility(View.GONE);
					queryMerchantListBySearch();
				} else {
					// vocationId already holds the parent's id here, so a query started by another
					// filter before a level-2 pick filters by the parent.
					vocationNameList2.clear();
					sVocation2.setAdapter(myAdapter3Vocation2);
					String urlVocation2 = "http://" + Config.ip + "/front/mobile/merchant.do?method=queryVocation2";
					Properties pdataVocation2 =new Properties();
					pdataVocation2.setProperty("vocationId", vocationId);
					new ReadJSONFeedTaskVocation2(pdataVocation2).execute(urlVocation2);
				}
			}
		});
		// 行业1
		String urlVocation = "http://" + Config.ip + "/front/mobile/merchant.do?method=queryVocation1";
		new ReadJSONFeedTaskVocation().execute(urlVocation);
		
		// Looked up after the level-1 listener that uses it; that listener only touches it on a
		// click, by which time this line has run.
		sVocation2=(CornerListView) findViewById(R.id.vocationList2);
		sVocation2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Takes the child's id, replacing the parent id set by the level-1 click, then
				// queries.
				myAdapter3Vocation2.setSelectPostion(arg2);
				Map<String, Object> vocationMap2=vocationMapList2.get(arg2);
				vocationId=(String)vocationMap2.get("vocationId");
				String vocationName=(String)vocationMap2.get("vocationName");
				if(vocationName.length() <= 3){
					btn1.setText(vocationName);
				}else{
					btn1.setText(vocationName.substring(0, 3)+"..");
				}
				btn1View.setVisibility(View.GONE);
				queryMerchantListBySearch();
			}
		});
		
		sArea.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the leading placeholder with an empty id, added by
				// ReadJSONFeedTaskArea.
				areaId = areaIdList.get(arg2);
				String areaName = areaNameList.get(arg2);
				myAdapter3Area.setSelectPostion(arg2);
				myAdapter3Area.notifyDataSetChanged();
				if(areaName.length() <= 3){
					btn2.setText(areaName);
				}else{
					btn2.setText(areaName.substring(0, 3)+"..");
				}
				btn2View.setVisibility(View.GONE);
				queryMerchantListBySearch();
			}
		});
		
		// 区域
		String urlArea = "http://" + Config.ip + "/front/mobile/merchant.do?method=queryArea";
		new ReadJSONFeedTaskArea().execute(urlArea);

		// Same pattern as the area list, driving merchantCircleId and the btn3 label.
		sMerchantCircle.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				merchantCircleId = merchantCircleIdList.get(arg2);
				String merchantCircleName = merchantCircleNameList.get(arg2);
				myAdapter3MerchantCircle.setSelectPostion(arg2);
				myAdapter3MerchantCircle.notifyDataSetChanged();
				if(merchantCircleName.length() <= 3){
					btn3.setText(merchantCircleName);
				}else{
					btn3.setText(merchantCircleName.substring(0, 3)+"..");
				}
				btn3View.setVisibility(View.GONE);
				queryMerchantListBySearch();
			}
		});
		
		// 商圈
		String urlMerchantCircle = "http://" + Config.ip + "/front/mobile/commercial_center.jsp";
		// Fetched by GET through comUtils.readJSONFeed from a different path than the other lists;
		// its JSON uses the keys read in ReadJSONFeedTaskMerchantCircle.
		new ReadJSONFeedTaskMerchantCircle().execute(urlMerchantCircle);
		
		handler = new Handler();

		ViewGroup  vg = (ViewGroup)MerchantListBySearchActivity.this.getWindow().getDecorView();  
		AdjustFontSize.changeViewSize(vg);

	}

	/**
	 * Reads the box, stores the encoded key, labels btn4 from the raw text (three-character cut,
	 * or the default label when empty) and starts a fresh query. The view argument is not read, so
	 * onNewIntent passes null.
	 */
	public void searchClick(View view){
		searchKey = searchKeyEdit.getText().toString().trim();
		String searchKeyShow=searchKey;
		try {
			if(searchKey!=null){
				searchKey = URLEncoder.encode(searchKey,"utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Length is measured on the raw text, not the encoded form, so the label cut matches what
		// the user typed.
		if(searchKeyShow.length() <= 3){
			if(searchKeyShow.length()==0){
				btn4.setText("搜索");
			}else{
				btn4.setText(searchKeyShow);
			}
		}else{
			btn4.setText(searchKeyShow.substring(0, 3)+"..");
		}
		btn4View.setVisibility(View.GONE);
		queryMerchantListBySearch();
	}
	
	/**
	 * Clearing the box and running the search sends an empty merchantName, which drops the text
	 * filter.
	 */
	public void searchResetClick(View view){
		EditText searchKeyEdit=(EditText)findViewById(R.id.searchKeyEdit);
		searchKeyEdit.setText(""); 
		searchClick(view);
	}

	private EditText searchKeyEdit=null;
	/**
	 * Toggles panel 1: if the list is hidden (some panel is open), every panel closes and the list
	 * returns. Otherwise the list hides and only panel 1 shows, with btn1 in red. A tap on any of
	 * the four buttons while a panel is open closes it rather than switching panels; btn2Client to
	 * btn4Client follow the same pattern.
	 */
	public void btn1Client(View v){	
		if(mPullDownView.getVisibility()==View.GONE){
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn3View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
			btn3.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		}else{
			mPullDownView.setVisibility(View.GONE);
			btn1View.setVisibility(View.VISIBLE);
			btn2View.setVisibility(View.GONE);
			btn3View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn1.setTextColor(Color.RED);
			btn2.setTextColor(Color.BLACK);
			btn3.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		}
	}
	public void btn2Client(View v){	
		if(mPullDownView.getVisibility()==View.GONE){
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn3View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
			btn3.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		}else{
			mPullDownView.setVisibility(View.GONE);
			btn2View.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn3View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn2.setTextColor(Color.RED);
			btn1.setTextColor(Color.BLACK);
			btn3.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		}	
	}
	public void btn3Client(View v){	
		if(mPullDownView.getVisibility()==View.GONE){
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn3View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
			btn3.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		}else{
			mPullDownView.setVisibility(View.GONE);
			btn3View.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn3.setTextColor(Color.RED);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		}
			
	}
	public void btn4Client(View v){	
		if(mPullDownView.getVisibility()==View.GONE){
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn3View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
			btn3.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		}else{
			mPullDownView.setVisibility(View.GONE);
			btn4View.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn3View.setVisibility(View.GONE);
			btn4.setTextColor(Color.RED);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
			btn3.setTextColor(Color.BLACK);
		}	
	}
		

	/**
	 * Refills the shared pdata from the current filter fields. Callers must set pageNo first,
	 * since the page asked for is pageNo + 1.
	 */
	private void initCondition() {
		pdata.clear();
		// After a reset pageNo is 0, so page 1 is requested; after the server has reported page 2,
		// onMore asks for page 3.
		pdata.setProperty("pageNo", "" + (pageNo + 1));
		pdata.setProperty("vocationId", vocationId);
		pdata.setProperty("areaId", areaId);
		pdata.setProperty("merchantCircleId", merchantCircleId);
		pdata.setProperty("merchantName", searchKey);
	}

	/**
	 * Starts a new search from page 1: clears the shown rows, shows the list and a waiting text in
	 * the footer, then queries. The new task becomes currentTask, so replies from older queries
	 * are dropped.
	 */
	private void queryMerchantListBySearch() {
		QueryStatus = Constant.QueryStatues_ALL; // 正常
		mPullDownView.setVisibility(View.VISIBLE);
		// Rows are cleared before the reply arrives because WHAT_DID_MORE only appends.
		dataMapList.clear();
		myAdapter.notifyDataSetChanged();
		mPullDownView.notifyDidMore("正在查询，请稍等...");
		pageNo = 0;
		// 初始化参数, 读取网络数据
		initCondition();
		new ReadJSONFeedTask(pdata).execute(url);
	}
	
	/**
	 * Pull-to-refresh: the thread only posts to handler, so the clearing and the query run on the
	 * UI thread like every other query.
	 */
	@Override
	public void onRefresh() {
		Log.v(tag, "onRefresh");
		new Thread() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// Clearing first is what makes a refresh replace the list, since
						// WHAT_DID_REFRESH appends just as WHAT_DID_MORE does.
						dataMapList.clear();
						myAdapter.notifyDataSetChanged();
						pageNo = 0;
						// 初始化参数, 读取网络数据
						initCondition();
						QueryStatus = Constant.QueryStatues_Refresh;
						new ReadJSONFeedTask(pdata).execute(url);
					}
				});
			}
		}.start();
	}

	/**
	 * Loads the next page after the last one the server reported, without clearing the rows
	 * already shown, so the reply is appended.
	 */
	@Override
	public void onMore() {
		// Posted to the UI thread, where every other query writes pdata and QueryStatus too.
		handler.post(new Runnable() {
			public void run() {
				// 初始化参数, 读取网络数据
				initCondition();
				QueryStatus = Constant.QueryStatues_More;
				new ReadJSONFeedTask(pdata).execute(url);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	/**
	 * Empties the row list and all filter lists before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		Log.d(this.getClass().getSimpleName(),this.getClass().getSimpleName()+" onDestroy! "+"HashCode="+this.hashCode()+" TaskId="+this.getTaskId());
		dataMapList.clear();
		vocationMapList.clear();
		vocationNameList.clear();
		vocationMapList2.clear();
		vocationNameList2.clear();
		areaIdList.clear();
		areaNameList.clear();
		merchantCircleIdList.clear();
		merchantCircleNameList.clear();
		super.onDestroy();
	}
    
	/**
	 * The three bottom buttons open other merchant views; nothing from the current filters is
	 * passed on.
	 */
	public void btnB1Client(View v){	
		Intent intent = new Intent(MerchantListBySearchActivity.this,MerchantListBySPActivity.class);
		startActivity(intent);
	}
	public void btnB2Client(View v){	
		Intent intent = new Intent(MerchantListBySearchActivity.this,MerchantPositionSPActivity.class);
		startActivity(intent);
	}
	public void btnB3Client(View v){	
		Intent intent = new Intent(MerchantListBySearchActivity.this,MerchantPositionActivity.class);
		startActivity(intent);
	}
	
	private ViewGroup myView =null;
	private PopupWindow popupWindow=null;
	private View mainLayout=null;
	/**
	 * Back first closes the popup menu if it is showing; Menu builds the popup on first use and
	 * then toggles it; any other Back goes to the main tab screen. Any other key goes to the
	 * default handling. Returning true marks the key as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean finished=false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && popupWindow != null   
				&& popupWindow.isShowing()){  
			popupWindow.dismiss();  
			finished=true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU){
			// Built once and reused; mainLayout is the anchor for showAtLocation and is looked up
			// at the same time.
			if(popupWindow==null || myView==null){
				mainLayout=this.findViewById(R.id.main);
				myView = (ViewGroup)getLayoutInflater().inflate(R.layout.menu_view, null);
				popupWindow = new PopupWindow(myView, DataContainer.disWidth, DataContainer.disHeightVisible);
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
			finished = true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK){
			finishActivity();
			finished = true;
		} else {
			finished = super.onKeyDown(keyCode, event);
		}
        return finished;
	}

	/**
	 * Starts MainTabActivity; this activity is not finished here.
	 */
	private void finishActivity(){
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the voice screen with this class name and a request code; the recognised text comes
	 * back through onNewIntent.
	 */
	public void microphoneClick(View v) {
		Intent serverIntent = new Intent(this, MicrophoneActivity.class);
		serverIntent.putExtra("sourceClass", "com.rt.main.merchant.MerchantListBySearchActivity");
		serverIntent.putExtra("code", VOICE_RECOGNITION_REQUEST_CODE);
		startActivity(serverIntent);
	}
	
	/**
	 * Sent as the "code" extra by microphoneClick and matched in onNewIntent.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 46735215;

	/**
	 * Handles the voice result: when the "code" extra matches, the "value" text fills the search
	 * box and the search runs. Any exception, such as a null value, is logged and swallowed, and
	 * super.onNewIntent still runs.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		try {
			Bundle bundle = intent.getExtras();
			if(bundle==null){
				super.onNewIntent(intent);  
				return; 
			}
			// getInt returns 0 when the extra is missing, which falls through to the default case.
			int code = bundle.getInt("code");
			switch (code) {
			case VOICE_RECOGNITION_REQUEST_CODE:
				String value = bundle.getString("value");
				// Every occurrence of the search button's default label word is stripped from the
				// spoken text before it is used as the key.
				if(value.contains("搜索")){
					value=value.replaceAll("搜索", "");
				}
				searchKeyEdit.setText(value);
				searchClick(null);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onNewIntent(intent);  
	}

	// 内部类,从URL读取JSON
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {

		/**
		 * A private copy of the conditions, taken at construction.
		 */
		private Properties pdata;

		public ReadJSONFeedTask(Properties pdata) {
			// Cloned so that a later initCondition, which clears and refills the shared pdata,
			// cannot change the parameters of a request still in flight.
			this.pdata = (Properties) pdata.clone();
			// Construction always happens on the UI thread, so the last task built is the only one
			// whose reply onPostExecute accepts.
			currentTask = this;
		}

		@Override
		protected String doInBackground(String... urls) {
			// Runs off the UI thread and posts the copied conditions to the merchant URL; the raw
			// response text is parsed in onPostExecute.
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], pdata);
			return  result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A reply of a query that a newer one has replaced is dropped.
			if (currentTask != this) {
				return;
			}
			try {
				// A null or malformed body, or any missing key below, throws and goes to the
				// catch, which shows a toast and ends the refresh.
				JSONObject jsonObj = new JSONObject(result);

				// 解析JSON
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				// A responseCode of 0 shows the server's comment in the footer and returns,
				// skipping the footer reset at the end.
				if (responseCode == 0) {// 出错
					mPullDownView.notifyDidMore(responseComment);
					// 刷新完成
					mPullDownView.RefreshComplete();
					return;
				}

				// pageNo now takes the server's value, so the next onMore asks for the page after
				// this one.
				pageNo = jsonObj.getInt("pageNo");
				hasNextPage = jsonObj.getBoolean("hasNextPage");
				pageCount = jsonObj.getInt("pageCount");

				// 解析JSON串
				dataMapList1 = new ArrayList<Map<String, String>>();
				JSONArray jsonArray = new JSONArray(jsonObj.getString("merchants"));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String merchantViewId = jsonObject.getString("merchantViewId");
					String merchantName = jsonObject.getString("merchantName");
					String imageAddress = jsonObject.getString("imageAddress");
					String merchantAddr = jsonObject.getString("merchantAddr");
					String linkPhone = jsonObject.getString("linkPhone");
					Map<String, String> map = new HashMap<String, String>();
					map.put("merchantViewId", merchantViewId);
					map.put("merchantName", merchantName);
					map.put("imageAddress", imageAddress);
					map.put("merchantAddr", merchantAddr);
					map.put("linkPhone", linkPhone);

					dataMapList1.add(map);
				}
				// The page shown is clamped to pageCount: with pageNo 1 and pageCount 0 it reads 0
				// of 0, and with pageNo 2 and pageCount 3 it reads 2.
				int pageNoShow;
				if (pageNo + 1 > pageCount) {
					pageNoShow = pageCount;
				} else {
					pageNoShow = pageNo;
				}
				//刷新提示信息
				if (!hasNextPage) {
					mPullDownView.notifyDidMore("已经到结尾了 [第" + pageNoShow + "页/共" + pageCount + "页]");
				} else {
					mPullDownView.notifyDidMore("显示更多信息 [第" + pageNoShow + "页/共" + pageCount + "页]");
				}
				Message msg;
				// A new search also resets the button colours and closes every panel; a load-more
				// only appends; a refresh appends to the list onRefresh already cleared and ends
				// the pull animation.
				switch (QueryStatus) {
				case Constant.QueryStatues_ALL://查询时调用
					btn1.setTextColor(Color.BLACK);
					btn2.setTextColor(Color.BLACK);
					btn3.setTextColor(Color.BLACK);
					btn4.setTextColor(Color.BLACK);
					btn1View.setVisibility(View.GONE);
					btn2View.setVisibility(View.GONE);
					btn3View.setVisibility(View.GONE);
					btn4View.setVisibility(View.GONE);
					// The rows reach dataMapList later, when mUIHandler handles the message on the
					// UI thread, not during this method.
					msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
					msg.obj = dataMapList1;
					msg.sendToTarget();
					break;
				case Constant.QueryStatues_More://加载更多时调用
					msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
					msg.obj = dataMapList1;
					msg.sendToTarget();
					break;
				case Constant.QueryStatues_Refresh://刷新时调用
					 msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
					msg.obj = dataMapList1;
					msg.sendToTarget();
					// 刷新完成
					mPullDownView.RefreshComplete();
					break;
				default:
					break;
				}

			} catch (Exception e) {
				Log.v("AnJson", "" + e.getMessage());
				comUtils.showShort("连接服务器失败，请稍后再试");
				// 刷新完成
				mPullDownView.RefreshComplete();
			}

			// 恢复提示信息
			int pageNoShow;
			// Runs after success and after an exception, but not after the responseCode 0 return.
			// After a failed parse, the footer shows the counts from the last page that did parse.
			if (pageNo + 1 > pageCount) {
				pageNoShow = pageCount;
			} else {
				pageNoShow = pageNo;
			}
			//刷新提示信息
			if (!hasNextPage) {
				mPullDownView.notifyDidMore("已经到结尾了 [第" + pageNoShow + "页/共" + pageCount + "页]");
			} else {
				mPullDownView.notifyDidMore("显示更多信息 [第" + pageNoShow + "页/共" + pageCount + "页]");
			}
		}
		
	}

	// 行业1
	private class ReadJSONFeedTaskVocation extends AsyncTask<String, Void, String>{
		/**
		 * Loads the level-1 industries once by GET and fills vocationMapList and vocationNameList;
		 * both are appended to, not cleared.
		 */
		@Override
		protected String doInBackground(String... urls) {
			return comUtils.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				if (responseCode == 0) {// 出错
					comUtils.showShort(responseComment);
				} else {
					// Leading catch-all row with an empty id and no children, so picking it clears
					// the industry filter through the leaf branch of the click handler.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("vocationId", "");
					map.put("vocationName", "行业");
					map.put("sonVocationCount", 0);
					vocationMapList.add(map);
					vocationNameList.add("行业");

					JSONArray jsonArray = new JSONArray(jsonObj.getString("vocations"));
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, Object> map1 = new HashMap<String, Object>();

						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String vocationId = jsonObject.getString("vocationId");
						String vocationName = jsonObject.getString("vocationName");
						int sonVocationCount = jsonObject.getInt("sonVocationCount");
						// Parents show their child count in brackets; the stored name stays plain,
						// and the button label uses that plain name.
						if(sonVocationCount==0){
							vocationNameList.add(vocationName);
						}else{
							vocationNameList.add(vocationName+"  ["+sonVocationCount+"]");
						}
						map1.put("vocationId", vocationId);
						map1.put("vocationName", vocationName);
						map1.put("sonVocationCount", sonVocationCount);
						vocationMapList.add(map1);
					}
					sVocation.setAdapter(myAdapter3Vocation1);
					myAdapter3Vocation1.notifyDataSetChanged();
				}
			} catch (Exception e) {
				Log.v("AnJson", "" + e.getLocalizedMessage());
				comUtils.showShort("连接服务器失败，请稍后再试");
			}
		}
		
	}
	
	// 行业2
	private class ReadJSONFeedTaskVocation2 extends AsyncTask<String, Void, String>{
        private Properties pdata;
		
        /**
         * The waiting dialog opens as the task is built on the UI thread and closes in
         * onPostExecute, whether the reply parses or not.
         */
        public ReadJSONFeedTaskVocation2(Properties pdata){
        	comUtils.waitingDialogShow();
        	this.pdata=pdata;
        }
		@Override
		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], pdata);
			return  result;
		}

		@Override
		protected void onPostExecute(String result) {
			comUtils.waitingDialogClose();
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				if (responseCode == 0) {// 出错
					comUtils.showShort(responseComment);
				} else {
					// Cleared before filling so each parent pick shows only its own children, even
					// if two loads finish one after the other.
					vocationMapList2.clear();
					vocationNameList2.clear();
					JSONArray jsonArray = new JSONArray(jsonObj.getString("vocations"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String vocationId = jsonObject.getString("vocationId");
						String vocationName = jsonObject.getString("vocationName");
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("vocationId", vocationId);
						map.put("vocationName", vocationName);
						vocationNameList2.add(vocationName);
						vocationMapList2.add(map);
					}
					sVocation2.setAdapter(myAdapter3Vocation2);
					myAdapter3Vocation2.notifyDataSetChanged();
				}
			} catch (Exception e) {
				Log.v("AnJson", "" + e.getMessage());
				comUtils.showShort("连接服务器失败，请稍后再试");
			}

		}
		
	}
	
	// 区域
	private class ReadJSONFeedTaskArea extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			return comUtils.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				if (responseCode == 0) {// 出错
					comUtils.showShort(responseComment);
				} else {
					// Leading placeholder row with an empty id, keeping areaIdList and
					// areaNameList aligned from position 0.
					areaNameList.add("区域");
					areaIdList.add("");
					JSONArray jsonArray = new JSONArray(jsonObj.getString("areaList"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String areaId = jsonObject.getString("areaId");
						String areaName = jsonObject.getString("areaName");
						areaNameList.add(areaName);
						areaIdList.add(areaId);
					}
					sArea.setAdapter(myAdapter3Area);
					myAdapter3Area.notifyDataSetChanged();
				}
			} catch (Exception e) {
				Log.v("AnJson", "" + e.getLocalizedMessage());
				comUtils.showShort("连接服务器失败，请稍后再试");
			}
		}
	}
	
	// 商圈
	private class ReadJSONFeedTaskMerchantCircle extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			return comUtils.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				if (responseCode == 0) {// 出错
					comUtils.showShort(responseComment);
				} else {
					// Same leading placeholder pattern as the area list, for business circles.
					merchantCircleNameList.add("商圈");
					merchantCircleIdList.add("");
					JSONArray jsonArray = new JSONArray(jsonObj.getString("list"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// This reply uses its own key names, unlike the camel-case keys of the
						// other lists.
						String merchantCircleId = jsonObject.getString("commercial_center_id");
						String merchantCircleName = jsonObject.getString("commercial_center_name");
						merchantCircleIdList.add(merchantCircleId);
						merchantCircleNameList.add(merchantCircleName);
					}
					sMerchantCircle.setAdapter(myAdapter3MerchantCircle);
					myAdapter3MerchantCircle.notifyDataSetChanged();
				}
			} catch (Exception e) {
				Log.v("AnJson", "" + e.getLocalizedMessage());
				comUtils.showShort("连接服务器失败，请稍后再试");
			}
		}
		
	}
	
	/**
	 * Created as the activity is constructed on the main thread, so its messages are handled on
	 * the UI thread. Refresh and load-more are handled alike: both append. Any difference between
	 * them comes from whether the list was cleared before the query.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_REFRESH:
			case WHAT_DID_MORE:
				if (msg.obj != null) {
					List<Map<String, String>> strings = (List<Map<String, String>>) msg.obj;
					// An empty page changes nothing and skips the adapter notification.
					if(!strings.isEmpty()){
						dataMapList.addAll(strings);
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
