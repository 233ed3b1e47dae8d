/*
 * Shows a three-page first-run guide in a ViewFlipper with one dot per page. Horizontal flings
 * turn the pages, and a button on the last page leaves for the tabbed main screen. onCreate builds
 * each page and its dot in the same pass, so page i and dot i share an index. showDots repaints
 * the dots from the flipper's displayed child after every page change. dispatchTouchEvent feeds
 * each touch to the gesture detector before normal dispatch, so flings are seen even over child
 * views.
 */
package com.rt.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ViewFlipper;

/***
 * 首次运行的向导界面，左右滑动翻页，最后一页进入主界面
 */
public class MyGuideViewActivity extends Activity {
	private ViewFlipper guidePages;
	private ImageView[] dots;
	private GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myguide);

		guidePages = (ViewFlipper) findViewById(R.id.guidePages);
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		int[] pages = { R.layout.item01, R.layout.item02, R.layout.item03 };
		dots = new ImageView[pages.length];
		for (int i = 0; i < pages.length; i++) {
			guidePages.addView(getLayoutInflater().inflate(pages[i], null));
			dots[i] = new ImageView(this);
			dots[i].setPadding(10, 0, 10, 0);
			group.addView(dots[i]);
		}
		showDots();

		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The down event may be missing; with no start point there is no distance to
				// measure, so the fling is ignored.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				int current = guidePages.getDisplayedChild();
				// A leftward drag of more than 50 px moves forward and a rightward one moves back.
				// For example, dx = -120 on page 0 of 3 shows page 1, but the same fling on page 2
				// does nothing, so the flipper never wraps.
				if (dx < -50 && current < guidePages.getChildCount() - 1) {
					guidePages.showNext();
				} else if (dx > 50 && current > 0) {
					guidePages.showPrevious();
				} else {
					return false;
				}
				showDots();
				return true;
			}
		});
	}

	// 当前页的圆点高亮
	private void showDots() {
		int current = guidePages.getDisplayedChild();
		for (int i = 0; i < dots.length; i++) {
			dots[i].setImageResource(i == current ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	// 最后一页的按钮：进入主界面
	public void startApp(View view) {
		Intent intent = new Intent(this, MainTabActivity.class);
		intent.putExtra("notification", "false");// 标记非通知启动
		startActivity(intent);
		// Finishing removes the guide from the back stack, so Back from the main screen does not
		// return to it.
		finish();
	}
}
