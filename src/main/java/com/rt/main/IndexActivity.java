/*
 * Builds the home tab. It sizes the advertisement image and three spacer rows from the screen
 * width that MainTabActivity stores in DataContainer, then hands the window's views to IndexUtils
 * to fill in. The derived button width is written back to DataContainer.btnWidth for other code.
 * The Menu key lazily builds a full-screen popup from the menu_view layout, which IndexUtils also
 * sets up, and toggles it; Back closes that popup before any other key handling.
 */
package com.rt.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rt.main.about.AboutActivity;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;

import java.math.BigDecimal;

public class IndexActivity extends Activity {
	
	// 广告按钮宽度
	private int btnWidth;
	/**
	 * Built at field time with this activity; onKeyDown uses it to decide whether a key triggers
	 * the exit handling.
	 */
	private CommonUtils comUtils = new CommonUtils(this);
	
	/**
	 * These three fields stay null until the first Menu key press creates the popup, and are then
	 * reused for every later toggle.
	 */
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Log.d("CrashTest", this.getClass().getSimpleName() + " onCreate! HashCode="
	              + this.hashCode() + " TaskId=" + getTaskId());

		setContentView(R.layout.index);
		// 设置头
		TextView headTitle = (TextView) findViewById(R.id.headTitle);
		headTitle.setText("赢点卡-首页");

		// 获取屏幕尺寸
		int disWidth = DataContainer.disWidth;

		// 计算广告按钮宽度
		BigDecimal b = new BigDecimal(disWidth / 5.5);
		btnWidth = b.toBigInteger().intValue();
		DataContainer.btnWidth = btnWidth;

		// 定位界面元素
		ImageView advImageView = (ImageView) findViewById(R.id.advImageView);
		TextView textSpace0 = (TextView) findViewById(R.id.textSpace0);
		TextView textSpace1 = (TextView) findViewById(R.id.textSpace1);
		TextView textSpace2 = (TextView) findViewById(R.id.textSpace2);

		// 动态设置轮播图和三个TextView的高度
		textSpace0.getLayoutParams().height = btnWidth / 5;
		textSpace1.getLayoutParams().height = btnWidth / 5;
		textSpace2.getLayoutParams().height = btnWidth / 5;
		advImageView.getLayoutParams().height = new BigDecimal(
				btnWidth * 2.3).toBigInteger().intValue();
		// Draw View
		IndexUtils indexUtils = new IndexUtils(this,this.getWindow()
				.getDecorView(), popupWindow);
		indexUtils.initIndex();
		
		// Font resizing walks the whole decor view tree, so it runs last, after the content view
		// and the IndexUtils setup.
		ViewGroup vg = (ViewGroup)getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
	}
	
	@Override
    protected void onResume() {
        Log.d("CrashTest", "IndexActivity onResume; HashCode="
                + this.hashCode() + " TaskId=" + getTaskId());
        super.onResume();
    }
	
	// 点击按钮广告按钮，前往说明页面
	public void introduce(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			boolean result = false;
			// Back is tested first so that an open popup is closed rather than the key reaching
			// the exit or default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
					&& popupWindow.isShowing()) {
	              
	                popupWindow.dismiss();
	                result = true;
	        
	        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
	            
	                if (popupWindow == null || myView == null) {
	                	mainLayout = this.findViewById(R.id.main);
	                    myView = (ViewGroup) this.getLayoutInflater().inflate(
	                            R.layout.menu_view, null);
	                    // The popup size is read from DataContainer only when the popup is first
	                    // created, so it keeps the visible height recorded at that moment.
	                    popupWindow = new PopupWindow(myView, DataContainer.disWidth, DataContainer.disHeightVisible);
	                    popupWindow.setAnimationStyle(R.style.pop_fade_style);
	            		
	            		IndexUtils indexUtils = new IndexUtils(this,myView, popupWindow);
	            		indexUtils.initIndex();
	                }
	                
	                // Menu toggles: a second press hides the popup, and every Menu press is
	                // consumed.
	                if (popupWindow.isShowing()) {
	                    popupWindow.dismiss();
	                } else {
	                	 popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);  
	                    popupWindow.update(); 
	                }
	                result = true;
	            
	        } else if (comUtils.exit(keyCode, event)) {
	            result = true;
	        } else {
	            result = super.onKeyDown(keyCode, event);
	        }
	        return result;
		}
}
