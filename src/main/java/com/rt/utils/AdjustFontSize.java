/*
 * Sizes and colors text across a view tree according to the screen. A base size, derived once from
 * the longer screen side, is applied by changeViewSize as it recurses through nested ViewGroups,
 * with fixed offsets for particular IDs. changeViewColor walks the tree the same way to set one
 * text color, and changeBackEvent tints a pressed Button.
 */
package com.rt.utils;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rt.main.R;

/**
 * 根据屏幕尺寸调整控件字体大小与颜色
 */
public class AdjustFontSize {
	/**
	 * Computed once when the class first loads, so DataContainer.disWidth and disHeight must be
	 * set before then; later changes are ignored, and if both are still 0 the value is the floor
	 * of 15.
	 */
	private static int adjustFontSize = adjustFontSize(DataContainer.disWidth,
			DataContainer.disHeight);
	
	public static void changeViewSize(ViewGroup viewGroup) {
		if (viewGroup != null) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View v = viewGroup.getChildAt(i);
				if (v instanceof ViewGroup) {
					changeViewSize((ViewGroup) v);
				} else if (v instanceof Button) {
					if (v.getId() == R.id.radio_button0) {
						((Button) v).setTextSize(adjustFontSize - 3);
					} else if (v.getId() == R.id.radio_button1) {
						((Button) v).setTextSize(adjustFontSize - 3);
					} else if (v.getId() == R.id.radio_button2) {
						((Button) v).setTextSize(adjustFontSize - 3);
					} else if (v.getId() == R.id.radio_button3) {
						((Button) v).setTextSize(adjustFontSize - 3);
					} else if (v.getId() == R.id.radio_button4) {
						((Button) v).setTextSize(adjustFontSize - 3);
					} else {
						((Button) v).setTextSize(adjustFontSize);
					}
				} else if (v instanceof TextView) {
					if (v.getId() == R.id.headTitle) {
						((TextView) v).setTextSize(adjustFontSize + 3);
					} else if (v.getId() == R.id.indextext1
							|| v.getId() == R.id.indextext2
							|| v.getId() == R.id.indextext3
							|| v.getId() == R.id.indextext4
							|| v.getId() == R.id.indextext5
							|| v.getId() == R.id.indextext6
							|| v.getId() == R.id.indextext7
							|| v.getId() == R.id.indextext8
							|| v.getId() == R.id.indextext9
							|| v.getId() == R.id.indextext10
							|| v.getId() == R.id.indextext11
							|| v.getId() == R.id.indextext12) {
						((TextView) v).setTextSize(adjustFontSize - 1);
					} else {
						((TextView) v).setTextSize(adjustFontSize);
					}
				}
			}
		}
	}

	/**
	 * 根据显示大小计算字体大小
	 * 
	 * @param fontWidth
	 * @param fontHeight
	 * @return fontSize
	 */
	public static int adjustFontSize(int fontWidth, int fontHeight) {
		// Example: 1920x1080 uses 1920, so 3*1920/320 = 18; 1280x720 gives 12, which the check
		// below raises to 15.
		int longerSide=fontWidth <= fontHeight ? fontHeight : fontWidth;
		int fontSizeRate = (int) (3.0F * longerSide / 320.0F);
		if (fontSizeRate < 15) {
			fontSizeRate = 15;
		}
		return fontSizeRate;
	}
	
	public static void changeViewColor(ViewGroup viewGroup,int color) {
		if (viewGroup != null) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View v = viewGroup.getChildAt(i);
				if (v instanceof ViewGroup) {
					changeViewColor((ViewGroup) v,color);
				} else if (v instanceof TextView) {
					// Views with these three IDs keep their own color; every other TextView,
					// Buttons included, takes the given one.
					if (v.getId() == R.id.headTitle
							|| v.getId() == R.id.NavigateBack
							|| v.getId() == R.id.rightBtn) {
						
					} else {
						((TextView) v).setTextColor(color);
					}
				}
			}
		}
	}
	
	/**
	 * Casts v to Button, so it must only be attached to Buttons. ACTION_DOWN applies the tint and
	 * ACTION_UP resets to transparent; other actions, ACTION_CANCEL included, leave it unchanged.
	 */
	public static void changeBackEvent(View v,MotionEvent event){
		Button btn = (Button) v;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			btn.setBackgroundColor(Color.parseColor("#20000000"));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			btn.setBackgroundColor(Color.TRANSPARENT);
		}
	}
}
