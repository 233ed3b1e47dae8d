/*
 * Shows a paged list of messages fetched by HTTP POST from the merchant message endpoint inside a
 * pull-down list view. onCreate wires the views and calls executeMM, which clears the list and
 * runs ReadJSONFeedTask for the first request; that task appends rows straight into dataMapList
 * and records the paging fields. Reaching the list end triggers onMore, which asks for page
 * pageNo+1 through ReadJSONFeedTaskMore; that task hands its rows to mUIHandler, which appends
 * them. dataMapList and the three paging fields are shared by both tasks and the handler. The menu
 * key toggles a popup menu that is built on first use.
 */
package com.rt.main.merchant;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rt.main.R;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;
import com.rt.utils.MyAdapter4;
import com.rt.utils.httpclient.HttpClientPostSession;
import com.solo.pulldown.PullDownView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends Activity implements PullDownView.OnPullDownListener,AdapterView.OnItemClickListener{
	private CommonUtils comUtils = new CommonUtils(this);
	private PullDownView mPullDownView;
	private ListView mListView;
	private Button rightBtn;
	
	/**
	 * Backing list that myAdapter reads from. It is only cleared and appended in place, never
	 * replaced, so the adapter keeps the same reference; every change must be followed by
	 * notifyDataSetChanged.
	 */
	private List<Map<String, String>> dataMapList = new ArrayList<Map<String, String>>();
	private MyAdapter4 myAdapter=null;
	private String url = "http://"+Config.ip+"/front/mobile/merchant.do?method=queryMobileMessage";
	/**
	 * Last page number reported by the server. It starts at 0, so an onMore before any response
	 * asks for page 1.
	 */
	private int pageNo;
	/**
	 * Both this flag and pageCount are overwritten from each successful response and drive the
	 * footer text.
	 */
	private boolean hasNextPage;
	private int pageCount;//总页数

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news);
		TextView titleTV = (TextView) findViewById(R.id.headTitle);
		titleTV.setText("赢点卡-最新活动");

		rightBtn = (Button) findViewById(R.id.rightBtn);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				executeMM();
			}
		});
		TextView navigateBack = (TextView) findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		mPullDownView = (PullDownView) findViewById(R.id.news);
		mPullDownView.setOnPullDownListener(this);
    	
		mListView = mPullDownView.getListView();

        myAdapter = new MyAdapter4(this,dataMapList);
        
        mListView.setAdapter(myAdapter);
        
		// Lets the pull-down view fetch more by itself at the list end, which calls onMore.
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.setShowFooter();
		mPullDownView.setHideHeader();
		//获取列表
		executeMM();
		
		// Run after setContentView so the font adjustment walks the whole inflated view tree from
		// the decor view down.
		ViewGroup vg=(ViewGroup) this.getWindow().getDecorView();
    	AdjustFontSize.changeViewSize(vg);
		
	}
	/**
	 * Restarts the list from scratch. The rows are cleared and the adapter is notified before the
	 * request, so old rows vanish at once. No pageNo property is sent, unlike onMore.
	 */
	private void executeMM(){

		dataMapList.clear();
		myAdapter.notifyDataSetChanged();

		Properties pdata = new Properties();
		new ReadJSONFeedTask(pdata).execute(url);
		
	}
	
	/**
	 * Created as a field of the activity, so it is bound to the main thread and handleMessage can
	 * touch the adapter. Only WHAT_DID_MORE does any work; a null or empty list leaves the rows as
	 * they are.
	 */
	private Handler mUIHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA: {
				break;
			}
			case WHAT_DID_REFRESH: {
				break;
			}
			case WHAT_DID_MORE:{
				if(msg.obj!=null){
					List<Map<String, String>> newList = (List<Map<String, String>>)msg.obj;
					if(newList.isEmpty()==false){
						
						dataMapList.addAll(newList);
						myAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	private static final int WHAT_DID_LOAD_DATA = 0;

	private static final int WHAT_DID_REFRESH = 1;

	private static final int WHAT_DID_MORE = 2;

	/**
	 * Does nothing; the header that would start a refresh is hidden in onCreate.
	 */
	@Override
	public void onRefresh() {
	}

	//上拉  加载更多
	@Override
	public void onMore() {
		// Reads pageNo when the thread runs. For example, after page 2 has loaded, pageNo is 2 and
		// the request carries pageNo "3".
		new Thread(new Runnable(){
			public void run() {
				Properties pdata = new Properties();
				pdata.setProperty("pageNo",""+(pageNo+1));
				new ReadJSONFeedTaskMore(pdata).execute(url);
			}
		}).start();
	}

	/**
	 * Popup menu state, built lazily on the first menu key press and reused afterwards.
	 */
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// While the menu popup is showing, back only closes it and consumes the event. Otherwise
		// back falls through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && popupWindow!= null && popupWindow.isShowing()){
			popupWindow.dismiss();
            return true;
        }
		//菜单键
		else if(keyCode == KeyEvent.KEYCODE_MENU){
			// Builds the popup once, sized to the stored display width and visible height.
			// IndexUtils receives the popup so it can set up the menu entries.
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
			// The menu key toggles the popup: it closes it if it is open and otherwise shows it at
			// the top-left of the main layout.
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
	 * Runs the first-page request. doInBackground posts off the UI thread, and onPostExecute
	 * parses the reply on the UI thread, adding rows directly to dataMapList.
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
            try{
            	JSONObject jsonObj= new JSONObject(result);
            	int responseCode = jsonObj.getInt("responseCode");
            	String responseComment = jsonObj.getString("responseComment");
            	// A responseCode of 0 puts the server's comment in the footer and returns early,
            	// leaving the paging fields and rows untouched.
            	if(responseCode==0){
            		mPullDownView.notifyDidMore(responseComment);
            		return;
            	}
            	
            	pageNo = jsonObj.getInt("pageNo");
            	hasNextPage = jsonObj.getBoolean("hasNextPage");
            	pageCount = jsonObj.getInt("pageCount");
            	
                // The message list is taken as a string and parsed again into an array.
                JSONArray jsonArray = new JSONArray(jsonObj.getString("msgList"));
                // Each entry becomes a map with the keys id, title, content and createDate. If a
                // key is missing, getString throws and the loop stops in the catch, so entries
                // already added stay in the list.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String title = jsonObject.getString("title");
                    String content = jsonObject.getString("content");
                    String createDate = jsonObject.getString("createDate");

                	Map<String, String> map = new HashMap<String, String>();   
                	map.put("id",id);   
                	map.put("title",title);   
                	map.put("content",content);
                	map.put("createDate",createDate);
                	dataMapList.add(map);
                }
                myAdapter.notifyDataSetChanged();
                
              }catch(Exception e){
                  // Parse or network errors are only logged. The footer below is still set, using
                  // whatever paging values were stored before.
                  Log.v("AnJson",""+e.getMessage());
                }
            
            //准备更多信息
            int pageNoShow = pageNo+1>pageCount?pageCount:pageNo;
			// pageNoShow is capped at pageCount once pageNo+1 passes it. With pageNo 1 and
			// pageCount 3 it shows 1; with pageNo 5 and pageCount 3 it shows 3. The footer reads
			// "reached the end" when there is no next page, and "show more" otherwise.
			if(!hasNextPage)
				mPullDownView.notifyDidMore("已经到结尾了 [第"+pageNoShow+"页/共"+pageCount+"页]");
			else
				mPullDownView.notifyDidMore("显示更多信息 [第"+pageNoShow+"页/共"+pageCount+"页]");
        }
    }
	
	/**
	 * Fetches one more page. Unlike the first-page task, it collects rows in its own list and
	 * passes them through mUIHandler, and on any exception it puts a connection-failure message in
	 * the footer.
	 */
	private class ReadJSONFeedTaskMore extends AsyncTask<String, Void,String> {
		private Properties pdata;
		public ReadJSONFeedTaskMore(Properties pdata){
			this.pdata = pdata;
		}
        protected String doInBackground(String... urls){  
        	HttpClientPostSession hcPost = new HttpClientPostSession();
			String result =hcPost.postPage(urls[0], pdata);
			return result;
        }
        protected void onPostExecute(String result){
            try{
            	JSONObject jsonObj= new JSONObject(result);
            	int responseCode = jsonObj.getInt("responseCode");
            	String responseComment = jsonObj.getString("responseComment");
            	if(responseCode==0){
            		mPullDownView.notifyDidMore(responseComment);
            		return;
            	}
            	
            	// Updating pageNo here is what makes the next onMore ask for the page after this
            	// one.
            	pageNo = jsonObj.getInt("pageNo");
            	hasNextPage = jsonObj.getBoolean("hasNextPage");
            	pageCount = jsonObj.getInt("pageCount");
            	
            	List<Map<String, String>> moreDataMapList = new ArrayList<Map<String, String>>();
            	
                JSONArray jsonArray = new JSONArray(jsonObj.getString("msgList"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String title = jsonObject.getString("title");
                    String content = jsonObject.getString("content");
                    String createDate = jsonObject.getString("createDate");

                	Map<String, String> map = new HashMap<String, String>();   
                	map.put("id",id);   
                	map.put("title",title);   
                	map.put("content",content);
                	map.put("createDate",createDate);
                	moreDataMapList.add(map);
                }
                
              //准备更多信息
                int pageNoShow = pageNo+1>pageCount?pageCount:pageNo;
    			// The footer is updated before the rows are queued, so the new text can appear a
    			// moment before the appended rows.
    			if(!hasNextPage)
    				mPullDownView.notifyDidMore("已经到结尾了 [第"+pageNoShow+"页/共"+pageCount+"页]");
    			else
    				mPullDownView.notifyDidMore("显示更多信息 [第"+pageNoShow+"页/共"+pageCount+"页]");
    			
                // The message is bound to mUIHandler and queued, so the rows are appended on a
                // later pass of the main loop as WHAT_DID_MORE.
                Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE); 
                msg.obj = moreDataMapList;
                msg.sendToTarget();
              }catch(Exception e){
                  Log.v("AnJson",""+e.getMessage());
                  mPullDownView.notifyDidMore("连接服务器失败，请稍后再试");
                }
            
            
        }
    }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
}
