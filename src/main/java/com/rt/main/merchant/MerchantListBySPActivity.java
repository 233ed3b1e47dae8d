/*
 * Lists discount merchants from a server and lets the user narrow them by trade, sub-trade tag,
 * area and search text. onCreate wires the views, starts the first merchant query and loads the
 * trade and area choice lists in background tasks. Each filter choice updates one of the shared
 * filter fields and calls queryMerchantListBySearch. That method, onRefresh and onMore all rebuild
 * the shared request parameters through initCondition and start a ReadJSONFeedTask. The task's
 * reply sets the paging fields and footer text, then passes the parsed rows through mUIHandler,
 * which appends them to dataMapList behind the list adapter. Menu and back keys, voice input and
 * three navigation buttons round out the screen.
 */
package com.rt.main.merchant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import com.rt.utils.MyAdapter3;
import com.rt.utils.MyAdapter5;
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

public class MerchantListBySPActivity extends Activity implements
		OnPullDownListener, OnItemClickListener {

	/**
	 * Built at field initialisation with this activity; used for the choice-list fetches, toasts
	 * and the waiting dialog.
	 */
	private CommonUtils comUtils = new CommonUtils(this);

	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;

	private PullDownView mPullDownView;
	private ListView mListView;
	/**
	 * Rows shown by the merchant list adapter. Only mUIHandler appends to it; a new query or a
	 * refresh clears it first.
	 */
	private List<Map<String, String>> dataMapList = new ArrayList<Map<String, String>>();
	/**
	 * Rows parsed from the latest merchant reply. A new list is made for every reply before it is
	 * handed to mUIHandler.
	 */
	private List<Map<String, String>> dataMapList1 = new ArrayList<Map<String, String>>();
	private MyAdapter5 myAdapter = null;
	private Handler handler;
	private Button btn1;
	private Button btn2;
	private Button btn4;

	private View btn1View;
	private View btn2View;
	private View btn4View;

	private Button bBtn1;
	private Button bBtn2;
	private Button bBtn3;

	// 行业选项
	private List<Map<String, Object>> vocationMapList = new ArrayList<Map<String, Object>>();
	private List<String> vocationNameList = new ArrayList<String>();
	/**
	 * Sub-trade entries parallel to vocationNameList2. Index 0 is the synthetic "全部" entry that
	 * carries the parent trade id.
	 */
	private List<Map<String, Object>> vocationMapList2 = new ArrayList<Map<String, Object>>();
	private List<String> vocationNameList2 = new ArrayList<String>();
	private CornerListView sVocation = null; // 行业Listview
	private CornerListView sVocation2 = null; // 行业子类Listview

	// 区域选项
	private List<String> areaIdList = new ArrayList<String>(); // 区域ID
	private List<String> areaNameList = new ArrayList<String>(); // 区域名称
	private CornerListView sArea = null;
	/**
	 * Filter values sent by initCondition. The "all" entries of each choice list set their value
	 * to the empty string.
	 */
	private String vocationId = "";
	private String tagId = "";
	private String areaId = "";
	private String searchKey = "";

	private MyAdapter3 myAdapter3Vocation1 = null;
	private MyAdapter3 myAdapter3Vocation2 = null;
	private MyAdapter3 myAdapter3Area = null;

	String url = "http://" + Config.ip
			+ "/front/mobile/merchant.do?method=queryMerchantSPListBySearch";
	/**
	 * Request parameters shared by all merchant queries and rebuilt by initCondition before each
	 * one. Each ReadJSONFeedTask clones it, so a later rebuild cannot change a request that is
	 * already in flight.
	 */
	private Properties pdata = new Properties();

	/**
	 * Last page number the server reported. initCondition asks for pageNo + 1, so resetting it to
	 * 0 requests page 1.
	 */
	private int pageNo;
	private int pageCount;
	private boolean hasNextPage;

	/**
	 * 查询状态：<br/>
	 * 0：新查询<br/>
	 * 1：加载更多中<br/>
	 * 2：刷新中
	 */
	private int QueryStatus = Constant.QueryStatues_ALL;
	/** 最后发出的商户查询；只有它的结果进入列表 */
	private ReadJSONFeedTask currentTask;

	private EditText searchKeyEdit = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchant_list_by_sp);
		TextView headTitle = (TextView) findViewById(R.id.headTitle);
		headTitle.setText("赢点卡-特惠商户");
		TextView head = (TextView) findViewById(R.id.NavigateBack);
		head.setText("首页");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// The filters start empty, so the first query returns merchants of every trade, area and
		// search text.
		vocationId = "";
		areaId = "";
		searchKey = "";

		btn1 = (Button) findViewById(R.id.btn1);
		btn2 = (Button) findViewById(R.id.btn2);
		btn4 = (Button) findViewById(R.id.btn4);
		searchKeyEdit = (EditText) findViewById(R.id.searchKeyEdit);
		// Each touch listener returns false, so the touch is not consumed and the button's click
		// handler still runs.
		btn1.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});
		btn2.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});
		btn4.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});

		bBtn1 = (Button) findViewById(R.id.btnB1);
		bBtn2 = (Button) findViewById(R.id.btnB2);
		bBtn3 = (Button) findViewById(R.id.btnB3);

		bBtn1.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});
		bBtn2.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});
		bBtn3.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});

		btn1View = findViewById(R.id.btn1View);
		btn2View = findViewById(R.id.btn2View);
		btn4View = findViewById(R.id.btn4View);

		sVocation = (CornerListView) findViewById(R.id.vocationList1);
		sVocation2 = (CornerListView) findViewById(R.id.vocationList2);
		sArea = (CornerListView) findViewById(R.id.areaList);

		myAdapter3Vocation1 = new MyAdapter3(this, vocationNameList);
		myAdapter3Vocation2 = new MyAdapter3(this, vocationNameList2);
		myAdapter3Area = new MyAdapter3(this, areaNameList);
		sVocation.setAdapter(myAdapter3Vocation1);
		sVocation2.setAdapter(myAdapter3Vocation2);
		sArea.setAdapter(myAdapter3Area);

		TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});

		mPullDownView = (PullDownView) findViewById(R.id.merchant_list_by_sp);
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Subtracts one from the list position before indexing dataMapList, so position 1
				// opens the first merchant. The detail screen receives the id, the name and this
				// class name.
				Map<String, String> map = dataMapList.get(arg2 - 1);
				Intent secondIntent = new Intent(getBaseContext(),
						MerchantDetailsSPActivity.class);
				Bundle b = new Bundle();
				b.putString("id", map.get("id"));
				b.putString("merchantName", map.get("merchant_name"));
				b.putString("sourceClass",
						MerchantListBySPActivity.class.getName());
				secondIntent.putExtras(b);
				startActivity(secondIntent);
			}
		});

		myAdapter = new MyAdapter5(this, dataMapList);
		mListView.setAdapter(myAdapter);
		// 当数据填充到了一屏，是否自动滚动到下一页
		mPullDownView.enableAutoFetchMore(true, 1);
		// 显示尾部
		mPullDownView.setShowFooter();
		// 显示头部
		mPullDownView.setShowHeader();

		// This query starts before the trade and area lists have loaded, so it runs with the empty
		// filters set above.
		queryMerchantListBySearch();

		sVocation.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Index 0 of vocationMapList is the synthetic "行业" entry with an empty vocationId.
				// Choosing it drops both the trade and the tag filter and queries at once.
				Map<String, Object> map = vocationMapList.get(arg2);
				vocationId = (String) map.get("vocationId");
				String nameShow = (String) map.get("vocationName");

				myAdapter3Vocation1.setSelectPostion(arg2);
				myAdapter3Vocation1.notifyDataSetChanged();

				if (vocationId.equals("")) {
					tagId = "";
					// 清空数据
					vocationNameList2.clear();
					myAdapter3Vocation2.notifyDataSetChanged();

					// Labels longer than three characters are cut to three plus "..", so "ABCDE"
					// shows as "ABC..".
					if (nameShow.length() <= 3) {
						btn1.setText(nameShow);
					} else {
						btn1.setText(nameShow.substring(0, 3) + "..");
					}

					// 隐藏行业选项
					btn1View.setVisibility(View.GONE);
					// 查询
					queryMerchantListBySearch();
				} else {
					// 清空数据
					vocationNameList2.clear();
					myAdapter3Vocation2.notifyDataSetChanged();

					String urlVocation2 = "http://"
							+ Config.ip
							+ "/front/mobile/merchant.do?method=queryMerchantSPVocationTag";
					Properties pdataVocation2 = new Properties();
					pdataVocation2.setProperty("vocationId", vocationId);
					pdataVocation2.setProperty("vocationName", nameShow);
					new ReadJSONFeedTaskVocation2(pdataVocation2)
							.execute(urlVocation2);
				}
			}
		});

		String urlVocation = "http://" + Config.ip
				+ "/front/mobile/merchant.do?method=queryMerchantSPVocation";
		new ReadJSONFeedTaskVocation().execute(urlVocation);

		sVocation2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				myAdapter3Vocation2.setSelectPostion(arg2);

				Map<String, Object> map = vocationMapList2.get(arg2);
				// The "全部" entry stores the parent trade id under tagId. Picking it filters by
				// trade (vocationId = that id, tagId empty); picking any other tag filters by the
				// tag alone and clears vocationId. The two are never set together here.
				Object isVocation1Obj = map.get("isVocation1");
				// 判断是否是第一个【全部】
				if (isVocation1Obj != null
						&& ((Boolean) isVocation1Obj).booleanValue() == true) {
					vocationId = (String) map.get("tagId");
					tagId = "";
				} else {
					tagId = (String) map.get("tagId");
					vocationId = "";
				}
				String nameShow = (String) map.get("tagName");

				if (nameShow.length() <= 3) {
					btn1.setText(nameShow);
				} else {
					btn1.setText(nameShow.substring(0, 3) + "..");
				}

				// 隐藏行业选项
				btn1View.setVisibility(View.GONE);
				// 查询
				queryMerchantListBySearch();
			}
		});

		sArea.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// areaIdList and areaNameList share indexes. Index 0 is the "区域" entry with an
				// empty id, which removes the area filter.
				areaId = areaIdList.get(arg2);
				String nameShow = areaNameList.get(arg2);

				myAdapter3Area.setSelectPostion(arg2);
				myAdapter3Area.notifyDataSetChanged();

				if (nameShow.length() <= 3) {
					btn2.setText(nameShow);
				} else {
					btn2.setText(nameShow.substring(0, 3) + "..");
				}

				// 隐藏区域选项
				btn2View.setVisibility(View.GONE);
				// 查询
				queryMerchantListBySearch();
			}
		});

		String urlArea = "http://" + Config.ip
				+ "/front/mobile/merchant.do?method=queryMerchantSPArea";
		new ReadJSONFeedTaskArea().execute(urlArea);

		// 线程,为拉动刷新用
		handler = new Handler();

		ViewGroup vg = (ViewGroup) this.getWindow().getDecorView();
		// Runs last, after every view in the layout has been found and set up.
		AdjustFontSize.changeViewSize(vg);
	}

	/**
	 * 查询按钮click。[查询]
	 * 
	 * @param view
	 */
	public void searchClick(View view) {
		EditText searchKeyEdit = (EditText) findViewById(R.id.searchKeyEdit);
		// Once trimmed, the text is stored URL-encoded as UTF-8, and that encoded form is what
		// initCondition sends. The button label keeps the raw text.
		searchKey = searchKeyEdit.getText().toString().trim();
		String searchKeyShow = searchKey;

		try {
			if (searchKey != null) {
				searchKey = URLEncoder.encode(searchKey, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// An empty key restores the default label "搜索". One to three characters are shown whole;
		// longer keys are cut to three plus "..".
		if (searchKeyShow.length() <= 3) {
			if (searchKeyShow.length() == 0) {
				btn4.setText("搜索");
			} else {
				btn4.setText(searchKeyShow);
			}
		} else {
			btn4.setText(searchKeyShow.substring(0, 3) + "..");
		}

		// 隐藏搜索框
		btn4View.setVisibility(View.GONE);
		// 查询
		queryMerchantListBySearch();
	}

	/**
	 * Clears the box and then reuses searchClick, so the label returns to "搜索" and a query runs
	 * with an empty search key.
	 */
	public void searchResetClick(View view) {
		EditText searchKeyEdit = (EditText) findViewById(R.id.searchKeyEdit);
		searchKeyEdit.setText("");
		searchClick(view);
	}

	/**
	 * 行业按钮click
	 * 
	 * @param v
	 */
	public void btn1Client(View v) {
		// Acts as a toggle between the merchant list and this button's panel. While the list is
		// hidden, any of the three buttons restores it and closes all panels, instead of switching
		// panels. The open panel's button is shown in red.
		if (this.mPullDownView.getVisibility() == View.GONE) {
			this.mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		} else {
			this.mPullDownView.setVisibility(View.GONE);
			btn1View.setVisibility(View.VISIBLE);
			btn2View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn1.setTextColor(Color.RED);
			btn2.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		}
	}

	/**
	 * 区域按钮click
	 * 
	 * @param v
	 */
	public void btn2Client(View v) {
		if (this.mPullDownView.getVisibility() == View.GONE) {
			this.mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		} else {
			this.mPullDownView.setVisibility(View.GONE);
			btn2View.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn2.setTextColor(Color.RED);
			btn1.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		}
	}

	/**
	 * 搜索按钮click
	 * 
	 * @param v
	 */
	public void btn4Client(View v) {
		if (this.mPullDownView.getVisibility() == View.GONE) {
			this.mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn4View.setVisibility(View.GONE);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
			btn4.setTextColor(Color.BLACK);
		} else {
			this.mPullDownView.setVisibility(View.GONE);
			btn4View.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
			btn2View.setVisibility(View.GONE);
			btn4.setTextColor(Color.RED);
			btn1.setTextColor(Color.BLACK);
			btn2.setTextColor(Color.BLACK);
		}
	}

	/**
	 * 初始化查询条件
	 */
	private void initCondition() {
		// Cleared first, so no key from an earlier request carries over.
		pdata.clear();
		// Requests the page after the last one reported: 0 after a reset gives "1", and a reported
		// page 2 gives "3".
		pdata.setProperty("pageNo", (pageNo + 1) + "");
		pdata.setProperty("vocationId", vocationId);
		pdata.setProperty("tagId", tagId);
		pdata.setProperty("areaId", areaId);
		pdata.setProperty("searchText", searchKey);
	}

	private void queryMerchantListBySearch() {
		// Status ALL tells the reply handler to close the filter panels and append the rows like a
		// page of "more".
		QueryStatus = Constant.QueryStatues_ALL;
		mPullDownView.setVisibility(View.VISIBLE);
		dataMapList.clear();
		myAdapter.notifyDataSetChanged();

		// The footer shows a waiting message until the reply replaces it with the page count or an
		// error.
		mPullDownView.notifyDidMore("正在查询，请稍等...");
		pageNo = 0;

		initCondition();

		new ReadJSONFeedTask(pdata).execute(url);
	}

	@Override
	public void onRefresh() {
		// Runs through the handler on the UI thread, where the adapter is changed and where pageNo,
		// pdata and QueryStatus are only ever written.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dataMapList.clear();
				myAdapter.notifyDataSetChanged();

				// Unlike a new query, the panels and footer are left as they are. The reply goes
				// down the Refresh branch, which also ends the pull gesture.
				pageNo = 0;
				initCondition();

				QueryStatus = Constant.QueryStatues_Refresh;
				new ReadJSONFeedTask(pdata).execute(url);
			}
		});
	}

	@Override
	public void onMore() {
		handler.post(new Runnable() {
			public void run() {
				// Neither clears the list nor resets pageNo, so this requests the page after the
				// last one received, and its rows are appended.
				initCondition();

				QueryStatus = Constant.QueryStatues_More;
				new ReadJSONFeedTask(pdata).execute(url);
			}
		});
	}

	/**
	 * Both data messages append in the same way. A null or empty list leaves the adapter
	 * untouched, and WHAT_DID_LOAD_DATA does nothing.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				break;
			case WHAT_DID_REFRESH:
			case WHAT_DID_MORE:
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					List<Map<String, String>> strings = (List<Map<String, String>>) msg.obj;
					if (!strings.isEmpty()) {
						dataMapList.addAll(strings);
						myAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
		};
	};

	/**
	 * Posts the merchant query; the reply decides the footer text and is routed by QueryStatus
	 * into the shared list. A reply of a query that a newer one has replaced is dropped.
	 */
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {

		private Properties pdata;

		/**
		 * Runs on the main thread when the task is made, so taking this task as currentTask makes
		 * any earlier task stale before this one executes.
		 */
		public ReadJSONFeedTask(Properties pdata) {
			this.pdata = (Properties) pdata.clone();
			currentTask = this;
		}

		/**
		 * Posts the cloned parameters to the query URL and returns the raw response body for
		 * onPostExecute.
		 */
		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], this.pdata);
			return result;
		}

		protected void onPostExecute(String result) {
			if (currentTask != this) {
				return;
			}
			try {
				// A result that is not valid JSON, or a missing key, throws here or below. The
				// catch then shows the connection-failure footer and ends any pull refresh.
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");

				// A nonzero responseCode is taken as success. Zero shows the server's
				// responseComment in the footer instead.
				if (responseCode != 0) {
					pageNo = jsonObj.getInt("pageNo");
					hasNextPage = jsonObj.getBoolean("hasNextPage");
					pageCount = jsonObj.getInt("pageCount");

					dataMapList1 = new ArrayList<Map<String, String>>();
					JSONArray jsonArray = new JSONArray(jsonObj
							.getString("merchants"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// Every field is read with getString, so one merchant that lacks a key
						// makes the whole page fail through the catch below.
						String id = jsonObject.getString("id");
						String picUrl = jsonObject.getString("picUrl");
						String address = jsonObject.getString("address");
						String merchant_name = jsonObject
								.getString("merchant_name");
						String is_nice = jsonObject.getString("is_nice");
						String telephone = jsonObject.getString("telephone");
						String cheapInfo = jsonObject.getString("cheapInfo");

						Map<String, String> map = new HashMap<String, String>();
						map.put("id", id);
						map.put("picUrl", picUrl);
						map.put("address", address);
						map.put("merchant_name", merchant_name);
						map.put("is_nice", is_nice);
						map.put("telephone", telephone);
						map.put("cheapInfo", cheapInfo);

						dataMapList1.add(map);
					}

					// The shown page is capped at pageCount. With pageNo 3 and pageCount 3, 4 > 3
					// shows 3; with pageNo 2 and pageCount 3 it shows 2; with an empty result of 0
					// pages it shows 0.
					int pageNoShow = 0;
					if ((pageNo + 1) > pageCount) {
						pageNoShow = pageCount;
					} else {
						pageNoShow = pageNo;
					}

					// The footer says the end is reached when hasNextPage is false, and otherwise
					// invites loading more, with "page/total" in both cases.
					if (!hasNextPage) {
						mPullDownView.notifyDidMore("已经到结尾了 [第" + pageNoShow
								+ "页/共" + pageCount + "页]");
					} else {
						mPullDownView.notifyDidMore("显示更多信息 [第" + pageNoShow
								+ "页/共" + pageCount + "页]");
					}

					// QueryStatus was set by this request, the last one started.
					switch (QueryStatus) {
					case Constant.QueryStatues_ALL:
						// 隐藏各btn选项框
						btn1.setTextColor(Color.BLACK);
						btn2.setTextColor(Color.BLACK);
						btn4.setTextColor(Color.BLACK); // 搜索按钮
						btn1View.setVisibility(View.GONE);
						btn2View.setVisibility(View.GONE);
						btn4View.setVisibility(View.GONE);
						// 下面与case1共用，就不break了
					case Constant.QueryStatues_More:
						Message msg2 = mUIHandler.obtainMessage(WHAT_DID_MORE);
						// Each reply sends its own dataMapList1, which the handler copies with addAll.
						msg2.obj = dataMapList1;
						msg2.sendToTarget();
						break;
					// A refresh also tells the pull-down view that it has finished, so its header
					// resets.
					case Constant.QueryStatues_Refresh:
						Message msg3 = mUIHandler
								.obtainMessage(WHAT_DID_REFRESH);
						msg3.obj = dataMapList1;
						msg3.sendToTarget();
						mPullDownView.RefreshComplete();
						break;
					}
				} else {
					mPullDownView.notifyDidMore(responseComment);
					mPullDownView.RefreshComplete();
				}
			} catch (Exception e) {
				Log.v("AnJson", "" + e.getMessage());
				mPullDownView.notifyDidMore("连接服务器失败，请稍后再试");
				mPullDownView.RefreshComplete();
			}
		}
	}

	/**
	 * Loads the area choices once, from onCreate. Rows are appended without clearing, after a
	 * leading "区域" entry with an empty id.
	 */
	private class ReadJSONFeedTaskArea extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			return comUtils.readJSONFeed(urls[0]);
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");

				// Success uses the same nonzero-responseCode rule as the merchant query. Failures
				// and parse errors only raise a short toast.
				if (responseCode != 0) {
					areaNameList.add("区域");
					areaIdList.add("");

					JSONArray jsonArray = new JSONArray(jsonObj
							.getString("areas"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String areaId = jsonObject.getString("area_id");
						String areaName = jsonObject.getString("area_name");

						areaNameList.add(areaName);
						areaIdList.add(areaId);
					}

					myAdapter3Area.notifyDataSetChanged();
				} else {
					comUtils.showShort(responseComment);
				}
			} catch (Exception e) {
				Log.v("AnJson", "" + e.getLocalizedMessage());
				comUtils.showShort("连接服务器失败，请稍后再试");
			}
		}
	}

	/**
	 * Loads the top-level trade list once. Names go to the adapter's list and id/name maps go to a
	 * parallel list at the same indexes.
	 */
	private class ReadJSONFeedTaskVocation extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... urls) {
			return comUtils.readJSONFeed(urls[0]);
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");

				if (responseCode != 0) {
					// The synthetic first entry has an empty id; the trade list click handler
					// treats that as "no trade filter".
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("vocationId", "");
					map.put("vocationName", "行业");

					vocationMapList.add(map);
					vocationNameList.add("行业");

					JSONArray jsonArray = new JSONArray(jsonObj
							.getString("vocations"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String vocationId = jsonObject.getString("vocation_id");
						String vocationName = jsonObject
								.getString("vocation_name");

						vocationNameList.add(vocationName);

						Map<String, Object> map1 = new HashMap<String, Object>();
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
	 * Fetches the tags of one trade. The parameters carry the trade id and name, which are reused
	 * for the "全部" entry.
	 */
	private class ReadJSONFeedTaskVocation2 extends AsyncTask<String, Void, String> {

		private Properties pdata;

		public ReadJSONFeedTaskVocation2(Properties pdata) {
			// The dialog opens as soon as the task is made and closes first thing in
			// onPostExecute, so it also closes when the reply fails to parse.
			comUtils.waitingDialogShow();
			this.pdata = pdata;
		}

		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], this.pdata);
			return result;
		}

		protected void onPostExecute(String result) {
			comUtils.waitingDialogClose();

			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");

				if (responseCode != 0) {
					// 清空数据
					vocationMapList2.clear();
					vocationNameList2.clear();

					Map<String, Object> map = new HashMap<String, Object>();
					// The "全部" entry keeps the parent trade id and name under the tag keys and is
					// marked with isVocation1.
					map.put("tagId", pdata.get("vocationId"));
					map.put("tagName", pdata.get("vocationName"));
					map.put("isVocation1", true);

					vocationNameList2.add("全部");
					vocationMapList2.add(map);

					JSONArray jsonArray = new JSONArray(jsonObj
							.getString("vocationTags"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String tagId = jsonObject.getString("tagId");
						String tagName = jsonObject.getString("tagName");

						Map<String, Object> map1 = new HashMap<String, Object>();
						map1.put("tagId", tagId);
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

	@Override
	protected void onDestroy() {
		Log.d(getClass().getSimpleName(), getClass().getSimpleName()
				+ " onDestroy! HashCode=" + this.hashCode() + " TaskId="
				+ this.getTaskId());

		// Empties every shared list behind the adapters before the activity goes away.
		dataMapList.clear();
		vocationMapList.clear();
		vocationNameList.clear();
		vocationMapList2.clear();
		vocationNameList2.clear();
		areaIdList.clear();
		areaNameList.clear();

		super.onDestroy();
	}

	/**
	 * Each bottom button opens another merchant screen; the filters here are not passed along.
	 */
	public void btnB1Client(View v) {
		Intent intent = new Intent(this, MerchantListBySearchActivity.class);
		startActivity(intent);
	}

	public void btnB2Client(View v) {
		Intent intent = new Intent(this, MerchantPositionSPActivity.class);
		startActivity(intent);
	}

	public void btnB3Client(View v) {
		Intent intent = new Intent(this, MerchantPositionActivity.class);
		startActivity(intent);
	}

	/**
	 * The merchant list is given the anonymous listener set up in onCreate, so list clicks are
	 * handled there.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;

	// 监听Menu键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// 屏蔽返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
				&& popupWindow.isShowing()) {
			popupWindow.dismiss();

			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The popup is built once on the first menu press, sized from DataContainer's stored
			// display size, and later presses toggle it.
			if (popupWindow == null || myView == null) {
				mainLayout = findViewById(R.id.main);
				myView = (ViewGroup) this.getLayoutInflater().inflate(
						R.layout.menu_view, null);
				popupWindow = new PopupWindow(myView, DataContainer.disWidth,
						DataContainer.disHeightVisible);
				// 动画效果
				popupWindow.setAnimationStyle(R.style.pop_fade_style);
				IndexUtils index = new IndexUtils(this, myView, popupWindow);
				index.initIndex();
			}
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}

			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Any other back press starts MainTabActivity through finishActivity.
			finishActivity();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	private void finishActivity() {
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
	}

	/**
	 * Sent as the "code" extra to the voice screen and matched again in onNewIntent.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 2123232;

	/**
	 * 语音识别
	 * @param v
	 */
	public void microphoneClick(View v) {
		// The recognised text is read in onNewIntent when an intent arrives with this code and a
		// "value" extra.
		Intent intent = new Intent(this, MicrophoneActivity.class);
		intent.putExtra("sourceClass", MerchantListBySPActivity.class.getName());
		intent.putExtra("code", VOICE_RECOGNITION_REQUEST_CODE);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			Bundle b = intent.getExtras();
			if (b == null) {
				super.onNewIntent(intent);
				return;
			}

			// Bundle.getInt gives 0 when "code" is absent, so such intents fall into the default
			// case and are ignored.
			int code = b.getInt("code");

			switch (code) {
			case VOICE_RECOGNITION_REQUEST_CODE:
				String result = b.getString("value");
				// Every occurrence of "搜索" is removed from the spoken text before it fills the
				// box. searchClick then runs with a null view, which it never reads.
				if (result.contains("搜索")) {
					result = result.replaceAll("搜索", "");
				}
				searchKeyEdit.setText(result);
				searchClick(null);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			// Any failure, such as a missing "value", is only printed. super.onNewIntent still
			// runs afterwards.
			e.printStackTrace();
		}

		super.onNewIntent(intent);
	}

}
