/*
 * Shows the function list tab, whose rows open AboutActivity, switch the parent tab host to the
 * settings tab, or call CommonUtils.goOut. Tab switching goes through MainTabActivity's static
 * mTabHost and btn0, so this screen relies on running inside that tab host. The Menu key handling
 * matches IndexActivity, while Back returns to the home tab instead of leaving.
 */
package com.rt.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;

import com.rt.main.about.AboutActivity;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;

public class MoreActivity extends Activity {
	
	/**
	 * Used only by the exit row.
	 */
	private CommonUtils comUtils = new CommonUtils(this);
	
	/**
	 * Null until the first Menu press, then reused for every toggle.
	 */
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		// 设置头
		TextView headTitle = (TextView) findViewById(R.id.headTitle);
		headTitle.setText("赢点卡-功能列表");


		// TableRow aboutRow
		TableRow aboutRow = (TableRow) findViewById(R.id.aboutRow);
		aboutRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		
		// TableRow settingRow
		TableRow settingRow = (TableRow) findViewById(R.id.settingRow);
		settingRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The literal must equal MainTabActivity's Setting_TAB tag; that tab has no radio
				// button, so the bottom bar selection is left as it is.
				MainTabActivity.mTabHost.setCurrentTabByTag("Setting_TAB");
			}
		});
		
		// TableRow goOutRow
		TableRow goOutRow = (TableRow) findViewById(R.id.goOutRow);
		goOutRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				comUtils.goOut();
			}
		});
		
		ViewGroup vg = (ViewGroup)getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			boolean result = false;
			// Back closes an open popup first; only when no popup is showing does it fall through
			// to the home-tab branch below.
			if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
					&& popupWindow.isShowing()) {
	              
	                popupWindow.dismiss();
	                result = true;
	        
	        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
	            
	                if (popupWindow == null || myView == null) {
	                	mainLayout = this.findViewById(R.id.main);
	                    myView = (ViewGroup) this.getLayoutInflater().inflate(
	                            R.layout.menu_view, null);
	                    // Sized from DataContainer at first creation only, so later screen values
	                    // are not picked up.
	                    popupWindow = new PopupWindow(myView, DataContainer.disWidth, DataContainer.disHeightVisible);
	                    popupWindow.setAnimationStyle(R.style.pop_fade_style);
	                    
	                    
	            		
	            		IndexUtils indexUtils = new IndexUtils(this,myView, popupWindow);
	            		indexUtils.initIndex();
	                }
	                
	                if (popupWindow.isShowing()) {
	                    popupWindow.dismiss();
	                } else {
	                	 popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);  
	                    popupWindow.update(); 
	                }
	                result = true;
	        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	// Back is consumed here rather than finishing the activity. Checking btn0 also
	        	// fires MainTabActivity.onCheckedChanged, which selects A_TAB again.
	        	MainTabActivity.mTabHost.setCurrentTabByTag("A_TAB");
	        	MainTabActivity.btn0.setChecked(true);
	        	result = true;
	        } else {
	            result = super.onKeyDown(keyCode, event);
	        }
	        return result;
		}
}
