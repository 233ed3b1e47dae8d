/*
 * Lists merchants near the device's location in pages, filtered by a distance choice and an
 * optional two-level industry filter. Location comes from the map manager taken from
 * MainTabActivity: onResume or a pull-down refresh starts updates, the listener takes one fix, and
 * queryMerchantListByGPS builds the request through initCondition and starts a ReadJSONFeedTask.
 * That task parses the reply into maps and passes them through mUIHandler, which appends to or
 * replaces the static dataMapList shown by the adapter, as QueryStatus decides. Two more tasks
 * load the industry lists, and picking a leaf industry or a distance button reruns the query from
 * page one.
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
import com.rt.utils.MyAdapter2;
import com.rt.utils.MyAdapter3;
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
 * 
 * 类名称：MerchantPositionActivity 类描述：附近商户-根据GPS获取商户位置
 */
public class MerchantPositionActivity extends Activity implements
		PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
	private String tag = "MerchantPositionActivity";
	private Button btn1;
	private Button btn2;
	private Button btn3;
	private Button btn4;
	private Button bBtn1;
	private Button bBtn2;
	private Button bBtn3;
	private PullDownView mPullDownView;
	private ListView mListView;
	private CommonUtils comUtils = new CommonUtils(this);
	// 是否获取数据成功
	private boolean isGetDataSucflag = false;

	private static final int WHAT_DID_LOAD_DATA = 0;
	/**
	 * WHAT_DID_REFRESH makes mUIHandler clear the list before adding a reply's rows; WHAT_DID_MORE
	 * only adds them.
	 */
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;

	// 显示更多
	private int pageNo;// 页号
	// 是否还有下一页
	private boolean hasNextPage;
	// 共有多少页
	private int pageCount;

	/**
	 * Static, so it outlives this activity instance; MyAdapter2 displays it, the row click reads
	 * it, and onDestroy clears it.
	 */
	public static List<Map<String, String>> dataMapList = new ArrayList<Map<String, String>>();
	/**
	 * Each successful reply builds a new list here and hands it to mUIHandler through Message.obj.
	 */
	private List<Map<String, String>> dataMapList1 = new ArrayList<Map<String, String>>();;
	String urlGPSList = "http://" + Config.ip
			+ "/front/mobile/merchant.do?method=queryMerchantListByGPS";

	private MyAdapter2 myAdapter = null;

	private BMapManager bMapManager;

	/**
	 * Both stay 0.0 until the first fix, and queryMerchantListByGPS treats a latitude of 0 as not
	 * yet located.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * Sent as-is to the server: btn1, btn2 and btn3 set it to 1, 2 and 3.
	 */
	private int distance = 1;

	/**
	 * vocationMapList and vocationNameList are filled in the same order, so one click position
	 * indexes both; the second pair does the same for the sub-industry list.
	 */
	private List<Map<String, Object>> vocationMapList = new ArrayList<Map<String, Object>>();
	private List<String> vocationNameList = new ArrayList<String>();
	private List<Map<String, Object>> vocationMapList2 = new ArrayList<Map<String, Object>>();
	private List<String> vocationNameList2 = new ArrayList<String>();

	private CornerListView sVocation = null;
	private CornerListView sVocation2 = null;
	/**
	 * Empty until an industry is chosen; it is sent as the vocationId parameter of every merchant
	 * query.
	 */
	private String vocationId = "";

	private MyAdapter3 myAdapter3Vocation1 = null;
	private MyAdapter3 myAdapter3Vocation2 = null;

	/**
	 * Request parameters rebuilt by initCondition; ReadJSONFeedTask clones them, so a rebuild does
	 * not alter a request already in flight.
	 */
	private Properties pdata = new Properties();
	private int QueryStatus = Constant.QueryStatues_ALL;// 查询状态，0：重新查询；1：显示更多；2：下拉刷新
	private ReadJSONFeedTask currentTask;// 最后发出的商户查询；只有它的结果进入列表
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
	 */
	private Handler handler = null;

	public void initMap() {
		// Can be null; onResume and onPause check for that before using it.
		bMapManager = MainTabActivity.bMapManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchant_position);
		TextView headTitle = (TextView) findViewById(R.id.headTitle);
		headTitle.setText("赢点卡-周边商户[特约]");
		TextView h_tv_navigateBack = (TextView) findViewById(R.id.NavigateBack);
		h_tv_navigateBack.setText("首页");

		initMap();
		btn1 = (Button) findViewById(R.id.btn1);
		btn1.setTextColor(Color.RED);
		btn2 = (Button) findViewById(R.id.btn2);
		btn3 = (Button) findViewById(R.id.btn3);
		btn4 = (Button) findViewById(R.id.btn4);// 行业
		// Each touch listener returns false, so the button still gets its normal click handling
		// after AdjustFontSize reacts to the touch.
		btn1.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});
		btn2.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});
		btn3.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});
		btn4.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});

		bBtn1 = (Button) findViewById(R.id.btnB1);
		bBtn2 = (Button) findViewById(R.id.btnB2);
		bBtn3 = (Button) findViewById(R.id.btnB3);
		bBtn1.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});
		bBtn2.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});
		bBtn3.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				AdjustFontSize.changeBackEvent(v, event);
				return false;
			}
		});

		// 下接可更多的ListView初始化
		mPullDownView = (PullDownView) findViewById(R.id.merchantList);

		mPullDownView.setOnPullDownListener(this);
		// 获得ListView对象
		mListView = mPullDownView.getListView();
		// Row positions here are one ahead of dataMapList indices, so position 1 opens the first
		// merchant.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Map<String, String> map = dataMapList.get(position - 1);
				Intent intent = new Intent(getBaseContext(), MerchantDetailsActivity.class);
				intent.putExtra("merchantViewId", map.get("merchantViewId"));
				intent.putExtra("merchantName", map.get("merchantName"));
				intent.putExtra("sourceClass", "com.rt.main.merchant.MerchantPositionActivity");
				startActivity(intent);

			}
		});
		myAdapter = new MyAdapter2(this, dataMapList);
		mListView.setAdapter(myAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();
		// 地图查看商户分布情况
		TextView mapBtn = (TextView) findViewById(R.id.mapBtn);
		mapBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MerchantPositionActivity.this, MerchantMapActivity.class);
				intent.putExtra("source", 3);
				startActivity(intent);
			}
		});

		btn1View = findViewById(R.id.btn1View);
		sVocation = (CornerListView) findViewById(R.id.vocationList1);
		sVocation2 = (CornerListView) findViewById(R.id.vocationList2);

		myAdapter3Vocation1 = new MyAdapter3(this, vocationNameList);
		myAdapter3Vocation2 = new MyAdapter3(this, vocationNameList2);

		sVocation.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 is the leading 行业 entry with an empty vocationId, added before the
				// server's industries.
				Map<String, Object> vocationMap = vocationMapList.get(position);
				int sonVocationCount = (Integer) vocationMap.get("sonVocationCount");
				// vocationId is taken before the branch, so a parent with children already becomes
				// the filter even if no child is then picked.
				vocationId = (String) vocationMap.get("vocationId");
				String vocationName = (String) vocationMap.get("vocationName");
				myAdapter3Vocation1.setSelectPostion(position);
				myAdapter3Vocation1.notifyDataSetChanged();
				// A leaf industry queries at once from page one; one with children instead loads
				// its sub-list and waits for a pick there.
				if (sonVocationCount == 0) {
					vocationNameList2.clear();
					sVocation2.setAdapter(myAdapter3Vocation2);
					// Longer labels are cut: a five-character name shows its first three
					// characters followed by "..".
					if (vocationName.length() <= 3) {
						btn4.setText(vocationName);
					} else {
						btn4.setText(vocationName.substring(0, 3) + "..");
					}
					btn1View.setVisibility(View.GONE);
					QueryStatus = Constant.QueryStatues_ALL;
					queryMerchantListByGPS();
				} else {
					vocationNameList2.clear();
					sVocation2.setAdapter(myAdapter3Vocation2);
					String urlVocation2 = "http://" + Config.ip + "/front/mobile/merchant.do?method=queryVocation2";
					Properties pdataVocation2 = new Properties();
					pdataVocation2.setProperty("vocationId", vocationId);
					// A fresh Properties is passed, since this task keeps the reference instead of
					// cloning it.
					new ReadJSONFeedTaskVocation2(pdataVocation2).execute(urlVocation2);
				}
			}
		});

		String urlVocation = "http://" + Config.ip + "/front/mobile/merchant.do?method=queryVocation1";
		// Runs once per activity creation; its reply appends to the first-level lists without
		// clearing them.
		new ReadJSONFeedTaskVocation().execute(urlVocation);

		sVocation2.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				myAdapter3Vocation2.setSelectPostion(position);
				// Child entries carry no sonVocationCount, so every pick here is final and queries
				// from page one.
				Map<String, Object> vocationMap2 = vocationMapList2.get(position);
				vocationId = (String) vocationMap2.get("vocationId");
				String vocationName = (String) vocationMap2.get("vocationName");
				if (vocationName.length() <= 3) {
					btn4.setText(vocationName);
				} else {
					btn4.setText(vocationName.substring(0, 3) + "..");
				}
				btn1View.setVisibility(View.GONE);
				QueryStatus = Constant.QueryStatues_ALL;
				queryMerchantListByGPS();
			}
		});

		// 单击左上角返回
		TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finishActivity();
			}
		});

		handler = new Handler();

		ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
	}

	public void btn1Client(View v) {
		// Each distance button first brings the list back if the industry panel was showing in its
		// place.
		if (mPullDownView.getVisibility() == View.GONE) {
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
		}
		btn1.setTextColor(Color.RED);
		btn2.setTextColor(Color.BLACK);
		btn3.setTextColor(Color.BLACK);
		// Set before queryMerchantListByGPS so that initCondition puts the new value into the
		// request.
		distance = 1;
		QueryStatus = Constant.QueryStatues_ALL;
		queryMerchantListByGPS();
	}

	public void btn2Client(View v) {
		if (mPullDownView.getVisibility() == View.GONE) {
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
		}
		btn2.setTextColor(Color.RED);
		btn1.setTextColor(Color.BLACK);
		btn3.setTextColor(Color.BLACK);
		distance = 2;
		QueryStatus = Constant.QueryStatues_ALL;
		queryMerchantListByGPS();
	}

	public void btn3Client(View v) {
		if (mPullDownView.getVisibility() == View.GONE) {
			mPullDownView.setVisibility(View.VISIBLE);
			btn1View.setVisibility(View.GONE);
		}
		btn3.setTextColor(Color.RED);
		btn1.setTextColor(Color.BLACK);
		btn2.setTextColor(Color.BLACK);
		distance = 3;
		QueryStatus = Constant.QueryStatues_ALL;
		queryMerchantListByGPS();
	}

	public void btn4Client(View v) {
		// Toggles between the merchant list and the industry panel; btn4 is red while the panel is
		// shown.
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

	private View btn1View;

	@Override
	protected void onDestroy() {
		Log.e("Map", "MerchantPositionActivity onDestroy! HashCode=" + this.hashCode() + " TaskId=" + this.getTaskId());
		// dataMapList is static, so it is emptied here to keep its rows from carrying over to a
		// later instance.
		dataMapList.clear();
		myAdapter.notifyDataSetChanged();
		dataMapList.clear();
		super.onDestroy();
	};

	@Override
	protected void onResume() {
		// 启动定位
		if (!isGetDataSucflag && bMapManager != null) {
			// Once a query has succeeded, coming back to the activity does not start location
			// again; after onRefresh resets the flag it does. ALL makes the reply append to the
			// list that queryMerchantListByGPS clears.
			QueryStatus = Constant.QueryStatues_ALL;
			bMapManager.start();
			bMapManager.getLocationManager().requestLocationUpdates(locationListener);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// 销毁定位
		if (bMapManager != null) {
			// Location is stopped on every pause, whatever isGetDataSucflag holds.
			bMapManager.getLocationManager().removeUpdates(locationListener);
			bMapManager.stop();
		}
		super.onPause();
	}

	private void initCondition() {
		// Clearing first drops keys from an earlier build. pageNo holds the last page the server
		// returned, so a new query (pageNo 0) asks for page 1, and after page 2 arrives onMore
		// asks for page 3.
		pdata.clear();
		pdata.setProperty("pageNo", (pageNo + 1) + "");// 页号
		pdata.setProperty("lat", String.valueOf(latitude));
		pdata.setProperty("lng", String.valueOf(longitude));
		pdata.setProperty("distance", distance + "");
		pdata.setProperty("vocationId", vocationId);

	}

	private void queryMerchantListByGPS() {
		mPullDownView.setVisibility(View.VISIBLE);
		btn4.setTextColor(Color.BLACK);
		// 初始化List数据和刷新列表
		if (latitude == 0) {
			// Before the first fix nothing is sent; the footer only shows a waiting message, and
			// the location listener calls this method again once a fix arrives.
			mPullDownView.notifyDidMore("正在定位，请稍等...");
			return;
		} else {
			// Clearing before the request makes the later WHAT_DID_MORE append act as a
			// replacement. QueryStatus is left as the caller set it, so a query started by the fix
			// after onRefresh still completes as a refresh.
			dataMapList.clear();
			myAdapter.notifyDataSetChanged();
			mPullDownView.notifyDidMore("正在查询，请稍等...");
			pageNo = 0;
			initCondition();
			new ReadJSONFeedTask(pdata).execute(urlGPSList);
		}
	}

	/**
	 * <p>
	 * 类描述：查询周边商户列表网络连接JSON任务
	 * </p>
	 */
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		private Properties pdata;

		public ReadJSONFeedTask(Properties pdata) {
			// Properties inherits Hashtable's clone, which copies the entries, and the values are
			// Strings, so later rebuilds of the shared pdata do not reach this request.
			this.pdata = (Properties) pdata.clone();
			// The last task created becomes current: after tapping btn1 then btn3 quickly, the
			// first reply is dropped if it arrives after the second task was made.
			currentTask = this;
		}

		@Override
		protected String doInBackground(String... urls) {
			HttpClientPostSession hcPost = new HttpClientPostSession();
			String result = hcPost.postPage(urls[0], pdata);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A reply of a query that a newer one has replaced is dropped.
			if (currentTask != this) {
				return;
			}
			try {
				JSONObject jsonObj = new JSONObject(result);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				// A nonzero responseCode is the branch that reads a page; zero shows
				// responseComment in the footer and ends any refresh.
				if (responseCode != 0) {
					// pageNo is overwritten with the server's page number, and initCondition adds
					// one to it for the next onMore.
					pageNo = jsonObj.getInt("pageNo");
					hasNextPage = jsonObj.getBoolean("hasNextPage");
					pageCount = jsonObj.getInt("pageCount");

					dataMapList1 = new ArrayList<Map<String, String>>();
					JSONArray jsonArray = new JSONArray(jsonObj.getString("merchantGPSList"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String merchantViewId = jsonObject.getString("merchant_view_id");
						String merchantName = jsonObject.getString("merchant_name");
						String imageAddress = jsonObject.getString("image_address");
						String merchantAddr = jsonObject.getString("merchant_addr");
						// The server's distance text for this merchant, stored unchanged; inside
						// this loop it shadows the distance field.
						String distance = jsonObject.getString("distance");
						String linkPhone = jsonObject.getString("link_phone");
						String lat_b_str = jsonObject.getString("lat");
						String lng_b_str = jsonObject.getString("lng");
						Map<String, String> map = new HashMap<String, String>();
						map.put("merchantViewId", merchantViewId);
						map.put("merchantName", merchantName);
						map.put("imageAddress", imageAddress);
						map.put("merchantAddr", merchantAddr);
						map.put("distance", distance);
						map.put("linkPhone", linkPhone);
						map.put("lat_b_str", lat_b_str);
						map.put("lng_b_str", lng_b_str);
						dataMapList1.add(map);
					}
					// Only a parsed reply sets this, and that stops onResume and later fixes from
					// starting another location query.
					isGetDataSucflag = true;
					int pageNoShow;
					// The shown page is capped at pageCount: with pageNo 4 and pageCount 3 it
					// shows 3, with pageNo 2 it shows 2.
					if (pageNo + 1 > pageCount) {
						pageNoShow = pageCount;
					} else {
						pageNoShow = pageNo;
					}
					if (!hasNextPage) {
						mPullDownView.notifyDidMore("已经到结尾了 " + ("[第" + (pageNoShow) + "页/共" + pageCount + "页]"));
					} else {
						mPullDownView.notifyDidMore("显示更多信息 " + ("[第" + (pageNoShow) + "页/共" + pageCount + "页]"));
					}
					// Full queries and more-pages both append, since a full query has already
					// cleared the list; a refresh replaces the rows and closes the pull-down
					// header.
					switch (QueryStatus) {
					case Constant.QueryStatues_ALL:
					case Constant.QueryStatues_More:
						Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
						msg.obj = dataMapList1;
						msg.sendToTarget();
						break;
					case Constant.QueryStatues_Refresh:
						Message msgRefresh = mUIHandler
								.obtainMessage(WHAT_DID_REFRESH);
						msgRefresh.obj = dataMapList1;
						msgRefresh.sendToTarget();
						mPullDownView.RefreshComplete();
						break;
					}
				} else {
					mPullDownView.notifyDidMore(responseComment);
					mPullDownView.RefreshComplete();
				}
			} catch (Exception e) {
				// Any exception during parsing, such as a reply that is not JSON or lacks a key,
				// ends up here and also ends a refresh.
				Log.v("AnJson", "" + e.getLocalizedMessage());
				mPullDownView.notifyDidMore("连接服务器失败，请稍后再试");
				mPullDownView.RefreshComplete();
			}
		}
	}

	/**
	 * <p>
	 * 类描述：查询行业列表任务
	 * </p>
	 */
	private class ReadJSONFeedTaskVocation extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// Fetched through CommonUtils.readJSONFeed with no parameters, unlike the POSTs that
			// the other two tasks send.
			String answerJson = comUtils.readJSONFeed(urls[0]);
			return answerJson;
		}

		@Override
		protected void onPostExecute(String itemsJson) {
			try {
				JSONObject jsonObj = new JSONObject(itemsJson);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				if (responseCode != 0) {
					// The leading 行业 entry has an empty id and no children, so picking it sets
					// vocationId back to "" and queries again.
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
						// The display list shows the child count in brackets, so a name with 4
						// children gets "  [4]" appended; vocationMapList keeps the bare name that
						// btn4 shows.
						if (sonVocationCount == 0) {
							vocationNameList.add(vocationName);
						} else {
							vocationNameList.add(vocationName + "  [" + sonVocationCount + "]");
						}
						map1.put("vocationId", vocationId);
						map1.put("vocationName", vocationName);
						map1.put("sonVocationCount", sonVocationCount);
						vocationMapList.add(map1);
					}
					sVocation.setAdapter(myAdapter3Vocation1);
					myAdapter3Vocation1.notifyDataSetChanged();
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
	 * <p>
	 * 类描述：查询行业列表任务
	 * </p>
	 */
	private class ReadJSONFeedTaskVocation2 extends AsyncTask<String, Void, String> {
		private Properties pdata;

		public ReadJSONFeedTaskVocation2(Properties pdata) {
			// Built inside the click handler, so the dialog shows before the request starts;
			// onPostExecute closes it before any parsing can fail.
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
		protected void onPostExecute(String itemsJson) {
			comUtils.waitingDialogClose();
			try {
				JSONObject jsonObj = new JSONObject(itemsJson);
				int responseCode = jsonObj.getInt("responseCode");
				String responseComment = jsonObj.getString("responseComment");
				if (responseCode != 0) {
					// 先清空后赋值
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
	public void onRefresh() {
		Log.v(tag, "onRefresh");
		// The thread only posts to handler, so the location restart itself runs on the UI thread.
		new Thread() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							// Resetting the flag lets the next fix run queryMerchantListByGPS, and
							// Refresh makes its reply replace the rows and close the header. A
							// null bMapManager throws here and shows the retry message.
							isGetDataSucflag = false;
							QueryStatus = Constant.QueryStatues_Refresh;
							// 销毁定位
							bMapManager.getLocationManager().removeUpdates(locationListener);
							bMapManager.stop();
							// 启动定位
							bMapManager.start();
							bMapManager.getLocationManager().requestLocationUpdates(locationListener);
						} catch (Exception exception) {
							comUtils.showShort("刷新失败，再试试");
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onMore() {
		// Posted to handler like onRefresh; pageNo is whatever the last accepted reply set.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// This reuses the shared pdata with the current filters and the next page number,
				// on the UI thread like every other query.
				// Setting QueryStatus to 1 makes the result append to the list.
				initCondition();
				QueryStatus = Constant.QueryStatues_More;
				new ReadJSONFeedTask(pdata).execute(urlGPSList);
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// After clearing, WHAT_DID_REFRESH falls through to WHAT_DID_MORE, so both add the
			// reply's rows; an empty reply adds nothing and skips notifyDataSetChanged.
			case WHAT_DID_REFRESH:
				dataMapList.clear();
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
		}
	};

	/**
	 * 百度定位
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		/**
		 * 如果监听的坐标发生变化，则重新定位用户地理位置。
		 */
		public void onLocationChanged(Location location) {
			// Acts only while no query has succeeded; since the listener removes itself after
			// handling a fix, another query needs location to be started again.
			if (!isGetDataSucflag) {
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					queryMerchantListByGPS();
				} else {
					comUtils.showLong("定位当前位置失败");
				}
				bMapManager.getLocationManager().removeUpdates(locationListener);
			}
		}
	};

	public void btnB1Client(View v) {
		Intent intent = new Intent(this, MerchantListBySPActivity.class);
		startActivity(intent);
	}

	public void btnB2Client(View v) {
		Intent intent = new Intent(this, MerchantPositionSPActivity.class);
		startActivity(intent);
	}

	public void btnB3Client(View v) {
		Intent intent = new Intent(this, MerchantListBySearchActivity.class);
		startActivity(intent);
	}

	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back first closes an open menu popup; only when none is showing does it go to the home
		// tab.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The popup is built on the first menu press and reused; later presses toggle it.
			if (popupWindow == null || myView == null) {
				mainLayout = findViewById(R.id.main);
				myView = (ViewGroup) getLayoutInflater().inflate(R.layout.menu_view, null);
				popupWindow = new PopupWindow(myView, DataContainer.disWidth, DataContainer.disHeightVisible);
				popupWindow.setAnimationStyle(R.style.pop_fade_style);
				IndexUtils indexUtils = new IndexUtils(MerchantPositionActivity.this, myView, popupWindow);
				indexUtils.initIndex();
			}
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
		} else {
			// Keys handled above leave flag true, which consumes them.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 返回主页
	 */
	private void finishActivity() {
		// Returns to the home tab by starting MainTabActivity.
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
	}
}
