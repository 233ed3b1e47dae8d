/*
 * Displays the outcome of a utility-bill payment from strings in the launching intent's extras,
 * filling five text views, and gives the same Back and Menu popup handling as the check screen.
 */
package com.rt.main.trade;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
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

public class GgsyfSucActivity extends Activity {
    private CommonUtils comUtils = new CommonUtils(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ggsyf_suc);
        
		TextView mHeadTitle = (TextView) findViewById(R.id.headTitle);
    	mHeadTitle.setText("公共事业费缴费结果");
        
    	// Requires the launching intent to carry extras; a key that is missing yields null, which
    	// setText shows as empty text.
    	Bundle bundle = this.getIntent().getExtras();
    	// responseComment is read from the same bundle as the amounts, so whoever starts this
    	// screen must put it there for the result line to show.
    	String responseComment = bundle.getString("responseComment");
		String payMoneyYuan =  bundle.getString("payMoneyYuan");
		String orderMoneyYuan = bundle.getString("orderMoneyYuan");
		String feeMoneyYuan = bundle.getString("feeMoneyYuan");
		String strOrderID = bundle.getString("strOrderID");
		
		TextView responseCommentTV = (TextView) findViewById(R.id.responseComment);
		TextView strOrderIDTV = (TextView) findViewById(R.id.strOrderID);
		TextView payMoneyYuanTV = (TextView) findViewById(R.id.payMoneyYuan);
		TextView orderMoneyYuanTV = (TextView) findViewById(R.id.orderMoneyYuan);
		TextView feeMoneyYuanTV = (TextView) findViewById(R.id.feeMoneyYuan);
		
		responseCommentTV.setText(responseComment);
		strOrderIDTV.setText(strOrderID);
		payMoneyYuanTV.setText(payMoneyYuan);
		orderMoneyYuanTV.setText(orderMoneyYuan);
		feeMoneyYuanTV.setText(feeMoneyYuan);
    	
    	TextView mNavigateBack = (TextView) findViewById(R.id.NavigateBack);
        mNavigateBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        
        // Runs after every text has been set, so the resized views already hold their final
        // content.
        ViewGroup vg = (ViewGroup)this.getWindow().getDecorView();
    	AdjustFontSize.changeViewSize(vg);
    }

	/**
	 * Built together on the first Menu press and reused after that.
	 */
	private ViewGroup myView = null;
    private PopupWindow popupWindow = null;
    private View mainLayout = null;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       	// Back closes a showing popup first; otherwise it goes to super.onKeyDown.
       	if(keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()){
       		popupWindow.dismiss();
            return true;
       	}else if(keyCode == KeyEvent.KEYCODE_MENU){
       		// The menu popup is sized from DataContainer's display width and visible height and
       		// filled by IndexUtils only once.
       		if (popupWindow == null || myView == null) {
           		mainLayout = findViewById(R.id.main);
           		myView = (ViewGroup)getLayoutInflater().inflate(R.layout.menu_view, null);
           		popupWindow = new PopupWindow(myView, DataContainer.disWidth, DataContainer.disHeightVisible);
           		popupWindow.setAnimationStyle(R.style.pop_fade_style);
           		
           		IndexUtils indexUtils = new IndexUtils(this, myView, popupWindow);
           		indexUtils.initIndex();
   			}
           	// A second Menu press closes the popup instead of showing it again.
           	if (popupWindow.isShowing()) {
   				popupWindow.dismiss();
   			}else {
   				  popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
   				  popupWindow.update();
   			}
       		return true;
       	}
        return super.onKeyDown(keyCode, event);
    }
}
