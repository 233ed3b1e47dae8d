/*
 * Wires up twelve image buttons in a layout that may sit inside a PopupWindow. initIndex sizes
 * each to a btnWidth square and makes its click start an Activity or switch MainTabActivity's tab
 * (btn7 and btn8 only after login), then dismiss any popup. It also makes each button's touch call
 * changeSizeEvent, which shows a cropped, shrunken copy of the icon while pressed. The isBigBtn
 * flags are shared between changeSizeEvent and a ScrollView listener that restores any icon still
 * shrunk when a finger lifts. A leftward swipe over myView also dismisses the popup.
 */
package com.rt.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.rt.main.MainTabActivity;
import com.rt.main.R;
import com.rt.main.merchant.MerchantListBySPActivity;
import com.rt.main.merchant.MerchantListBySearchActivity;
import com.rt.main.merchant.MerchantPositionActivity;
import com.rt.main.merchant.MerchantPositionSPActivity;
import com.rt.main.merchant.NewsActivity;
import com.rt.main.trade.GgsyfActivity;
import com.rt.main.trade.MobilephoneActivity;
import com.rt.main.trade.ZshActivity;

public class IndexUtils {
	/**
	 * Supplies the context for every Intent and the Resources that icons are decoded and restored
	 * from.
	 */
	private Activity activity;
	/**
	 * Root of the layout; all twelve buttons and the ScrollView are looked up in it.
	 */
	private View myView;
	/**
	 * Copied from DataContainer.btnWidth at construction, so later changes to that field do not
	 * reach this instance.
	 */
	private int btnWidth;
	/**
	 * Shows the login prompt when btn7 or btn8 is tapped while logged out.
	 */
	private CommonUtils comUtils;
	/**
	 * May be null when the layout is not in a popup; every dismiss is guarded by a null check.
	 */
	private PopupWindow popupWindow;

	public IndexUtils(Activity activity, View myView, PopupWindow popupWindow) {
		super();
		this.activity = activity;
		this.myView = myView;
		this.btnWidth = DataContainer.btnWidth;
		this.comUtils = new CommonUtils(activity);
		this.popupWindow = popupWindow;
	}

	/**
	 * Call once after construction; each findViewById result is used without a null check, so all
	 * twelve buttons and scrollviewID must exist in myView.
	 */
	public void initIndex() {
		final ImageButton btn1 = (ImageButton) myView.findViewById(R.id.btn1);
		// Writing into the existing LayoutParams needs the button to already have them from a
		// parent layout; the square size takes effect on the next layout pass.
		btn1.getLayoutParams().width = btnWidth;
		btn1.getLayoutParams().height = btnWidth;
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						MerchantListBySPActivity.class);
				activity.startActivity(intent);
				// Closes the popup, if any, after starting the Activity; every click listener
				// below ends the same way.
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		// Shrinks the icon on press and restores it on release; the resource passed must be the
		// one the ScrollView listener restores for this button, here a2.
		btn1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a2);
				// Returning false leaves the event unconsumed, so the button still processes it
				// and the click listener can fire; returning true would block onClick.
				return false;
			}
		});

		final ImageButton btn2 = (ImageButton) myView.findViewById(R.id.btn2);
		btn2.getLayoutParams().width = btnWidth;
		btn2.getLayoutParams().height = btnWidth;
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						MerchantListBySearchActivity.class);
				activity.startActivity(intent);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// a10 must match the btn2 entry in the ScrollView listener.
				changeSizeEvent(v, event, R.drawable.a10);
				return false;
			}
		});

		final ImageButton btn3 = (ImageButton) myView.findViewById(R.id.btn3);
		btn3.getLayoutParams().width = btnWidth;
		btn3.getLayoutParams().height = btnWidth;
		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, NewsActivity.class);
				activity.startActivity(intent);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn3.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a1);
				return false;
			}
		});

		final ImageButton btn4 = (ImageButton) myView.findViewById(R.id.btn4);
		btn4.getLayoutParams().width = btnWidth;
		btn4.getLayoutParams().height = btnWidth;
		btn4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						MerchantPositionSPActivity.class);
				activity.startActivity(intent);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn4.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a13);
				return false;
			}
		});

		final ImageButton btn5 = (ImageButton) myView.findViewById(R.id.btn5);
		btn5.getLayoutParams().width = btnWidth;
		btn5.getLayoutParams().height = btnWidth;
		btn5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						MerchantPositionActivity.class);
				activity.startActivity(intent);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn5.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a5);
				return false;
			}
		});

		final ImageButton btn6 = (ImageButton) myView.findViewById(R.id.btn6);
		btn6.getLayoutParams().width = btnWidth;
		btn6.getLayoutParams().height = btnWidth;
		btn6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches tabs instead of starting an Activity; MainTabActivity.btn1 and mTabHost
				// are static and must be non-null when this runs.
				MainTabActivity.btn1.setChecked(true);
				MainTabActivity.mTabHost.setCurrentTabByTag("B_TAB");
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn6.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a8);
				return false;
			}
		});

		final ImageButton btn7 = (ImageButton) myView.findViewById(R.id.btn7);
		btn7.getLayoutParams().width = btnWidth;
		btn7.getLayoutParams().height = btnWidth;
		btn7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-out users are sent to B_TAB with a prompt instead of C_TAB, so C_TAB is
				// reached from here only once isLoginSuccess is true.
				if (!DataContainer.isLoginSuccess) {
					MainTabActivity.btn1.setChecked(true);
					MainTabActivity.mTabHost.setCurrentTabByTag("B_TAB");
					comUtils.showLong("请先登录");
				} else {
					MainTabActivity.btn2.setChecked(true);
					MainTabActivity.mTabHost.setCurrentTabByTag("C_TAB");
				}
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn7.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a9);
				return false;
			}
		});

		final ImageButton btn8 = (ImageButton) myView.findViewById(R.id.btn8);
		btn8.getLayoutParams().width = btnWidth;
		btn8.getLayoutParams().height = btnWidth;
		btn8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same login gate as btn7, leading to D_TAB with btn3 checked.
				if (!DataContainer.isLoginSuccess) {
					MainTabActivity.btn1.setChecked(true);
					MainTabActivity.mTabHost.setCurrentTabByTag("B_TAB");
					comUtils.showLong("请先登录");
				} else {
					MainTabActivity.btn3.setChecked(true);
					MainTabActivity.mTabHost.setCurrentTabByTag("D_TAB");
				}
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn8.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a7);
				return false;
			}
		});

		final ImageButton btn9 = (ImageButton) myView.findViewById(R.id.btn9);
		btn9.getLayoutParams().width = btnWidth;
		btn9.getLayoutParams().height = btnWidth;
		btn9.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MobilephoneActivity.class);
				activity.startActivity(intent);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn9.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a3);
				return false;
			}
		});

		final ImageButton btn10 = (ImageButton) myView
				.findViewById(R.id.btn10);
		btn10.getLayoutParams().width = btnWidth;
		btn10.getLayoutParams().height = btnWidth;
		btn10.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GgsyfActivity.class);
				activity.startActivity(intent);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn10.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a11);
				return false;
			}
		});

		final ImageButton btn11 = (ImageButton) myView
				.findViewById(R.id.btn11);
		btn11.getLayoutParams().width = btnWidth;
		btn11.getLayoutParams().height = btnWidth;
		btn11.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ZshActivity.class);
				activity.startActivity(intent);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn11.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a12);
				return false;
			}
		});

		final ImageButton btn12 = (ImageButton) myView
				.findViewById(R.id.btn12);
		btn12.getLayoutParams().width = btnWidth;
		btn12.getLayoutParams().height = btnWidth;
		btn12.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the other tab switches, this selects the tab before checking its radio
				// button.
				MainTabActivity.mTabHost.setCurrentTabByTag("MORE_TAB");
				MainTabActivity.btn4.setChecked(true);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		btn12.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeSizeEvent(v, event, R.drawable.a6);
				return false;
			}
		});

		ScrollView scrollviewID = (ScrollView) myView
				.findViewById(R.id.scrollviewID);
		// Restores any icon still shrunk when a finger lifts inside the scroll area, for example
		// after a scroll takes the gesture from a pressed button, which then gets ACTION_CANCEL
		// instead of the ACTION_UP that changeSizeEvent handles.
		scrollviewID.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Each restore uses the same drawable that the button's touch listener passes
					// to changeSizeEvent.
					if (isBigBtn1) {
						isBigBtn1 = false;
						btn1.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a2));
					}
					if (isBigBtn2) {
						isBigBtn2 = false;
						btn2.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a10));
					}
					if (isBigBtn3) {
						isBigBtn3 = false;
						btn3.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a1));
					}
					if (isBigBtn4) {
						isBigBtn4 = false;
						btn4.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a13));
					}
					if (isBigBtn5) {
						isBigBtn5 = false;
						btn5.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a5));
					}
					if (isBigBtn6) {
						isBigBtn6 = false;
						btn6.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a8));
					}
					if (isBigBtn7) {
						isBigBtn7 = false;
						btn7.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a9));
					}
					if (isBigBtn8) {
						isBigBtn8 = false;
						btn8.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a7));
					}
					if (isBigBtn9) {
						isBigBtn9 = false;
						btn9.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a3));
					}
					if (isBigBtn10) {
						isBigBtn10 = false;
						btn10.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a11));
					}
					if (isBigBtn11) {
						isBigBtn11 = false;
						btn11.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a12));
					}
					if (isBigBtn12) {
						isBigBtn12 = false;
						btn12.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.a6));
					}
				}
				// Returning false lets the ScrollView keep handling the touch, so scrolling still
				// works.
				return false;
			}
		});
		// Detects a leftward swipe across the layout and closes the popup.
		myView.setOnTouchListener(new View.OnTouchListener() {
			// Per-listener state: the x coordinate of the last ACTION_DOWN in myView's
			// coordinates, truncated to int.
			int lastX = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getX();
					break;
				case MotionEvent.ACTION_UP:
					// Dismisses only on a leftward move of more than 100 pixels: down at x=400 and
					// up at 250 gives 150 and closes; up at 350 gives 50 and does not; rightward
					// moves give negative values.
					if (lastX - event.getX() > 100 && popupWindow != null) {
						popupWindow.dismiss();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Each flag is true while its button shows the shrunken bitmap: set by changeSizeEvent on
	 * ACTION_DOWN, cleared by the button's own ACTION_UP or by the ScrollView listener.
	 */
	private boolean isBigBtn1 = false;
	private boolean isBigBtn2 = false;
	private boolean isBigBtn3 = false;
	private boolean isBigBtn4 = false;
	private boolean isBigBtn5 = false;
	private boolean isBigBtn6 = false;
	private boolean isBigBtn7 = false;
	private boolean isBigBtn8 = false;
	private boolean isBigBtn9 = false;
	private boolean isBigBtn10 = false;
	private boolean isBigBtn11 = false;
	private boolean isBigBtn12 = false;

	/**
	 * Handles touches on the twelve buttons; v must be an ImageButton and imgInt the drawable it
	 * normally shows. Actions other than ACTION_DOWN and ACTION_UP do nothing.
	 */
	private void changeSizeEvent(View v, MotionEvent event, int imgInt) {
		ImageButton imgBtn = (ImageButton) v;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The icon is decoded afresh on every press, at its density-scaled pixel size.
			Bitmap bitmapOrg = BitmapFactory.decodeResource(
					activity.getResources(), imgInt);
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			// The icon must be more than 10 pixels in each dimension, otherwise the crop size is
			// zero or negative and createBitmap throws.
			int newWidth = width - 10;
			int newHeight = height - 10;
			// 计算缩放比例
			float scaleWidth = ((float) newWidth) / width;
			// For a 100x100 icon both factors are 90/100 = 0.9.
			float scaleHeight = ((float) newHeight) / height;
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// 得到新的图片
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 5, 5, newWidth,
					newHeight, matrix, true);
			// 把bitmap转换成drawable
			BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
			imgBtn.setImageDrawable(bmd);

			// Records which button is shrunk so the ScrollView listener can restore it if this
			// button never sees ACTION_UP; unknown IDs set no flag.
			switch (imgBtn.getId()) {
			case R.id.btn1:
				isBigBtn1 = true;
				break;
			case R.id.btn4:
				isBigBtn4 = true;
				break;
			case R.id.btn2:
				isBigBtn2 = true;
				break;
			case R.id.btn5:
				isBigBtn5 = true;
				break;
			case R.id.btn3:
				isBigBtn3 = true;
				break;
			case R.id.btn6:
				isBigBtn6 = true;
				break;
			case R.id.btn7:
				isBigBtn7 = true;
				break;
			case R.id.btn8:
				isBigBtn8 = true;
				break;
			case R.id.btn9:
				isBigBtn9 = true;
				break;
			case R.id.btn10:
				isBigBtn10 = true;
				break;
			case R.id.btn11:
				isBigBtn11 = true;
				break;
			case R.id.btn12:
				isBigBtn12 = true;
				break;
			default:
				break;
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Reloads the original drawable rather than undoing the scale, dropping the shrunken
			// bitmap.
			imgBtn.setImageDrawable(activity.getResources().getDrawable(imgInt));

			// Clears the flag so the ScrollView listener does not reset this icon again.
			switch (imgBtn.getId()) {
			case R.id.btn1:
				isBigBtn1 = false;
				break;
			case R.id.btn4:
				isBigBtn4 = false;
				break;
			case R.id.btn2:
				isBigBtn2 = false;
				break;
			case R.id.btn5:
				isBigBtn5 = false;
				break;
			case R.id.btn3:
				isBigBtn3 = false;
				break;
			case R.id.btn6:
				isBigBtn6 = false;
				break;
			case R.id.btn7:
				isBigBtn7 = false;
				break;
			case R.id.btn8:
				isBigBtn8 = false;
				break;
			case R.id.btn9:
				isBigBtn9 = false;
				break;
			case R.id.btn10:
				isBigBtn10 = false;
				break;
			case R.id.btn11:
				isBigBtn11 = false;
				break;
			case R.id.btn12:
				isBigBtn12 = false;
				break;
			default:
				break;
			}
		}
	}
}
