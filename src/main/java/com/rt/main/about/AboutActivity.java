/*
 * Shows a static about screen inside the app's tab layout. On creation it hides the title bar,
 * sets the heading, makes the back label finish the activity and rescales fonts across the whole
 * window. call(View) dials a fixed number through CommonUtils. The Menu key builds a full-screen
 * popup menu on first use and then toggles it, while Back closes that popup when it is showing.
 */
package com.rt.main.about;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rt.main.R;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;

/**
 * 关于
 *
 */
public class AboutActivity extends Activity { 

	private CommonUtils comUtils  = new CommonUtils(this);
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* 隐藏标题栏 */
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Comes after the window-feature request, because features must be requested before
		// content is set.
		setContentView(R.layout.about);
		
		TextView head = (TextView) findViewById(R.id.headTitle);
		head.setText("赢点卡-关于");
		TextView back = (TextView) findViewById(R.id.NavigateBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		/* 调整字体大小 */
		ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		// Starting from the decor view means every view in the window is rescaled, the header
		// included.
		AdjustFontSize.changeViewSize(vg);
	}
	
	/* 免费拨打 */
	public void call(View view)
	{
		comUtils.call(view, "4000000000");
	}

	
	/* 点击Menu键弹出菜单 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// True marks the key as consumed; only the last branch lets the default handling decide.
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}else if(keyCode ==  KeyEvent.KEYCODE_MENU){
			// The popup is inflated and wired once, then reused on every later Menu press.
			if(popupWindow == null || myView == null){
				mainLayout = this.findViewById(R.id.main);
				LayoutInflater mLayoutInflater = this.getLayoutInflater();
				myView = (ViewGroup)mLayoutInflater.inflate(R.layout.menu_view, null);
				// Sized from the display width and visible height held in DataContainer, so it
				// covers the usable screen.
				popupWindow = new PopupWindow(myView,DataContainer.disWidth,DataContainer.disHeightVisible);
				popupWindow.setAnimationStyle(R.style.pop_fade_style); 
				IndexUtils indexUtils = new IndexUtils(this,myView,popupWindow);
				indexUtils.initIndex();
			}
			if(popupWindow.isShowing()){
				popupWindow.dismiss();
			}else{
				// Anchored to R.id.main at offset 0,0, the top-left corner.
				popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
