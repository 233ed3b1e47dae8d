/*
 * Hosts the main screen as a TabHost of six activity tabs, driven by five radio buttons that act
 * as a bottom bar. onCreate records the screen size into DataContainer, starts the Baidu map
 * manager, builds the tab intents and tabs, and selects the home tab. The tab host and buttons are
 * public static so other tab activities, such as MoreActivity, can switch tabs. It also opens
 * NewsActivity on a notification launch, marks the first run as done and starts the update check.
 */
package com.rt.main;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKLocationManager;
import com.rt.main.account.BalanceQueryActivity;
import com.rt.main.account.LoginActivity;
import com.rt.main.account.TradeListActivity;
import com.rt.main.merchant.NewsActivity;
import com.rt.main.setting.SettingActivity;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.DataContainer;
import com.welrevik.UpdateAppActivity;

public class MainTabActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener{
	/**
	 * MoreActivity uses "A_TAB" and "Setting_TAB" as literal strings, so renaming these tags
	 * breaks it.
	 */
	private static final String A_TAB = "A_TAB";
	private static final String B_TAB = "B_TAB";
	private static final String C_TAB = "C_TAB";
	private static final String D_TAB = "D_TAB";
	private static final String MORE_TAB = "MORE_TAB";
	private static final String Setting_TAB = "Setting_TAB";

	/**
	 * Static so other activities can reach them; they are assigned in onCreate and stay null
	 * before it runs.
	 */
	public static TabHost mTabHost;
	public static RadioButton btn0;
	public static RadioButton btn1;
	public static RadioButton btn2;
	public static RadioButton btn3;
	public static RadioButton btn4;
	private CommonUtils comUtils = new CommonUtils(this);
	
	public static BMapManager bMapManager;
	
	/**
	 * Called once from onCreate; it enables both the network and the GPS location providers on the
	 * shared static manager.
	 */
	public void initMap(){
      bMapManager = new BMapManager(this);
      bMapManager.init("YOUR_BAIDU_MAP_KEY",null);
      bMapManager.getLocationManager().enableProvider(MKLocationManager.MK_NETWORK_PROVIDER);
      bMapManager.getLocationManager().enableProvider(MKLocationManager.MK_GPS_PROVIDER);
      bMapManager.getLocationManager().setNotifyInternal(1, 3);
	}

    /**
     * 声明每个主要界面的意图
     */
    public Intent index,balanceQuery,moreActivity, login, tradeList, setting;

	@Override
    protected void onNewIntent(Intent intent) {
		try {
			String isNotification = intent.getExtras().getString("notification");
	    	if (isNotification != null && isNotification.equals("true")) {
				Intent intent1 = new Intent(MainTabActivity.this, NewsActivity.class);
				startActivity(intent1);
			} 
		} catch (Exception e) {
		}
		
		super.onNewIntent(intent);
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	Log.v("CrashTest", "MainTabActivity create");
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.maintabs);
		
		// Full display size in pixels, which IndexActivity and MoreActivity use to size their
		// views and menu popups.
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DataContainer.disWidth = metrics.widthPixels;
        DataContainer.disHeight = metrics.heightPixels;
        
        // 布局完成后再读取可见高度
        final View visibleView = findViewById(android.R.id.tabhost);
        // The tab host's height is known only after layout, so it is read one second later; until
        // then disHeightVisible keeps its previous value.
        new Handler().postDelayed(new Runnable() {
        	public void run() {
        		DataContainer.disHeightVisible = visibleView.getHeight();
        	}
        }, 1000);

		initMap();

		btn0 = (RadioButton) findViewById(R.id.radio_button0);
		btn1 = (RadioButton) findViewById(R.id.radio_button1);
		btn2 = (RadioButton) findViewById(R.id.radio_button2);
		btn3 = (RadioButton) findViewById(R.id.radio_button3);
		btn4 = (RadioButton) findViewById(R.id.radio_button4);

        // 初始化intent
        index                       = new Intent(this, IndexActivity.class);
        balanceQuery                       = new Intent(this, BalanceQueryActivity.class);
        moreActivity                   = new Intent(this, MoreActivity.class);
        login                       = new Intent(this, LoginActivity.class);
        tradeList                       = new Intent(this, TradeListActivity.class);
        setting                       = new Intent(this, SettingActivity.class);

        btn0.setOnCheckedChangeListener(this);
		btn1.setOnCheckedChangeListener(this);
		btn2.setOnCheckedChangeListener(this);
		// Buttons 2 and 3 need a logged-in user. Without a login the click is undone, button 1 is
		// checked and the login tab is shown with a toast. With a login the click itself switches
		// the tab, because onCheckedChanged handles only buttons 0 and 1.
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!DataContainer.isLoginSuccess){
					((RadioButton) v).setChecked(false);
					btn1.setChecked(true);
					mTabHost.setCurrentTabByTag(B_TAB);
					comUtils.showLong("请先登录");
					return;
				}
				mTabHost.setCurrentTabByTag(C_TAB);
			}
		});
		btn3.setOnCheckedChangeListener(this);
		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!DataContainer.isLoginSuccess){
					((RadioButton) v).setChecked(false);
					btn1.setChecked(true);
					mTabHost.setCurrentTabByTag(B_TAB);
					comUtils.showLong("请先登录");
					return;
				}
				mTabHost.setCurrentTabByTag(D_TAB);
			}
		});
		btn4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTabByTag(MORE_TAB);
			}
		});
		// This must run before btn0.setChecked(true): checking the button calls onCheckedChanged,
		// which uses mTabHost, and mTabHost is assigned inside setupIntent.
		setupIntent();
		
		btn0.setChecked(true);
		mTabHost.setCurrentTab(0);
		// With no connection the user is told so and sent to the network settings; startup
		// continues either way.
		if (!comUtils.isConn()) {
			comUtils.showLong("亲，网络连接不可用,请进行网络相关设置");
			comUtils.setNetworkMethod();
		}
		
		
	// 获取启动意图传递过来的数据
				String isNotification = getIntent().getExtras()
						.getString("notification");
				// The extras are read without a null check; SplashActivity and the notification
				// intent both set "notification", so launches through them carry extras.
				if (isNotification != null && isNotification.equals("true")) {
					Intent intent = new Intent(MainTabActivity.this, NewsActivity.class);
					startActivity(intent);
				}
		
		ViewGroup vg = (ViewGroup)getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
		
		// 把启动状态改成false
		SharedPreferences appPrefs = getSharedPreferences("com.rt.main_preferences", MODE_PRIVATE);
		// SplashActivity reads this "false" value to skip the guide screen on later launches;
		// commit writes it synchronously.
		SharedPreferences.Editor prefsEditor = appPrefs.edit();
		prefsEditor.putString("isFirstRun", "false");// 第一次运行转换为false
		prefsEditor.commit();
		
		//调用版本更新
		UpdateAppActivity updateAppActivity = new UpdateAppActivity(this);
		updateAppActivity.update();
	}

    @Override
    protected void onResume() {
    	
        super.onResume();
    }

    /**
     * Unchecked events are ignored, and only buttons 0 and 1 switch tabs here.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				mTabHost.setCurrentTabByTag(A_TAB);
				break;
			case R.id.radio_button1:
				mTabHost.setCurrentTabByTag(B_TAB);
				break;
			}
		}
	}

    /**
     * 添加所有标签页
     */
    private void setupIntent() {
        // Tabs are added in order, so the index 0 used in onCreate is A_TAB. Setting_TAB has no
        // radio button and is reached only through MoreActivity; it reuses the "more" label and
        // icon.
        mTabHost = getTabHost();
        mTabHost.addTab(buildTabSpec(A_TAB, R.string.main_home,
                R.drawable.icon_1_n, index));
        mTabHost.addTab(buildTabSpec(B_TAB, R.string.main_news,
                R.drawable.icon_2_n, login));
        mTabHost.addTab(buildTabSpec(C_TAB, R.string.main_manage_date,
                R.drawable.icon_3_n, balanceQuery));
        mTabHost.addTab(buildTabSpec(D_TAB, R.string.main_friends,
                R.drawable.icon_4_n, tradeList));
        mTabHost.addTab(buildTabSpec(MORE_TAB, R.string.more,
                R.drawable.icon_5_n, moreActivity));
        mTabHost.addTab(buildTabSpec(Setting_TAB, R.string.more,
                R.drawable.icon_5_n, setting));
    }

    /**
     * 自定义底部表签样式
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
            final Intent content) {
        // Each tab shows the activity started by its intent, labelled from a string resource with
        // an icon drawable.
        return mTabHost
                .newTabSpec(tag)
                .setIndicator(getString(resLabel),
                        getResources().getDrawable(resIcon))
                .setContent(content);
    }
}
