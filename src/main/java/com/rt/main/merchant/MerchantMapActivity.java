/*
 * Shows merchants on a map, either one merchant pinned from a details screen or up to 20 nearby
 * merchants around the device's own location. The source extra, read by common() from both
 * onCreate and onNewIntent, selects the mode to draw and the screen that the back key and back
 * link reopen. The map manager is shared from MainTabActivity: onResume starts it and registers
 * locationListener, onPause unregisters the listener and stops the manager. The listener removes
 * itself after its first callback, and the position button requests another fix the same way. The
 * menu key toggles a popup menu built on first use.
 */
package com.rt.main.merchant;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.rt.main.MainTabActivity;
import com.rt.main.R;
import com.rt.utils.AdjustFontSize;
import com.rt.utils.CommonUtils;
import com.rt.utils.CustomItemizedOverlay;
import com.rt.utils.DataContainer;
import com.rt.utils.IndexUtils;

import java.util.List;
import java.util.Map;

/**
 * 显示坐标点：商户定位、当前位置定位(将当前位置设置为center)
 */
public class MerchantMapActivity extends MapActivity {
	private CommonUtils comUtils = new CommonUtils(this);
	private int source = 0; // 0:初始化值，1：精选，2非精选（MerchantDetailsActivity），3精选，4非精选（MerchantPositionActivity）
	// 地图参数
	private Drawable marker;
	private CustomItemizedOverlay overlay;
	private MapView mMapView;
	/**
	 * Screen reopened by the back link and back key. It is set only for sources 1 to 4, so other
	 * values leave it as it was, null at first.
	 */
	private Class clazzSource;
	private BMapManager bMapManager;
	private TextView positionBtn;
	private TextView headTitle;
	/**
	 * Taken by reference from a static list on the position screen and read only in modes 3 and 4.
	 */
	private List<Map<String, String>> merchantGpslist;

	// 定位参数
	private double latMerchant = 0.0;
	private double lngMerchant = 0.0;
	private double latMyposiont = 0.0;
	private double lngMyposiont = 0.0;
	private GeoPoint pointMerchant;
	private GeoPoint pointMyposiont;
	private MapController mMapController;
	private MyLocationOverlay mLocationOverlay;
	/**
	 * When true, the next location fix recentres the map. The single-merchant modes clear it so
	 * the merchant stays centred.
	 */
	private boolean isPointToCenter = true;

	private Handler handler = null;

	private List<Overlay> list;
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				latMyposiont = location.getLatitude();
				lngMyposiont = location.getLongitude();
				// GeoPoint takes whole millionths of a degree, so latitude 31.5 becomes 31500000;
				// the cast drops any further digits.
				pointMyposiont = new GeoPoint((int) (latMyposiont * 1E6),
						(int) (lngMyposiont * 1E6));
				if (isPointToCenter) { // 当局部刷新该方法时就不要提示和重新center
					mMapController.setCenter(pointMyposiont); // 把中心点移动到当前位置
				}
			} else {
				comUtils.showLong("\u5b9a\u4f4d\u5f53\u524d\u4f4d\u7f6e\u5931\u8d25");
			}
			// Because the listener removes itself after every callback, each registration yields
			// one fix; position() registers it again for a new one.
			bMapManager.getLocationManager().removeUpdates(this);// 只获取一次
		}
	};

	public void initMap() {
		// Reuses the static manager held by MainTabActivity instead of creating one.
		bMapManager = MainTabActivity.bMapManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(getClass().getSimpleName(), getClass().getSimpleName()
				+ " onCreate! HashCode=" + hashCode() + " TaskId="
				+ this.getTaskId() + "; Source:" + source);

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.merchant_map);

		headTitle = (TextView) findViewById(R.id.headTitle);
		positionBtn = (TextView) findViewById(R.id.positionBtn);
		initMap();
		// initMap must run first so that the shared manager is the one passed in here.
		super.initMapActivity(bMapManager);

		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true); // 启用内置缩放控件
		mMapView.setDrawOverlayWhenZooming(true);

		mMapView.invalidate(); // 刷新地图

		// 导入地图覆盖物
		list = mMapView.getOverlays();

		// 在地图上显示一根图钉
		marker = getResources().getDrawable(R.drawable.mark);

		// 覆盖物类
		overlay = new CustomItemizedOverlay(marker, this);

		// 地图中心点
		mMapController = mMapView.getController();
		mMapController.setZoom(18); // 设置地图zoom级别

		// 定位当前位置MyLocationOverlay
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mLocationOverlay.enableCompass(); // 打开指南针

		// Runs only after the controller, marker overlay and location overlay exist, since both
		// modes use them.
		common(this.getIntent());

		// 返回按钮
		TextView navigateBack = (TextView) this.findViewById(R.id.NavigateBack);
		navigateBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Starts clazzSource without finishing this activity.
				Intent intent = new Intent(MerchantMapActivity.this,
						clazzSource);
				startActivity(intent);
			}
		});

		// 定位按钮
		positionBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				position();
			}
		});

		// Created on the main thread, so the runnables posted by position() run there.
		handler = new Handler();

		// 动态调整字号
		ViewGroup vg = (ViewGroup) getWindow().getDecorView();
		AdjustFontSize.changeViewSize(vg);
	}

	/**
	 * 如果Activity启动模式为singleInstance，不会新建Activity；如果为：singleTask，singleTop，也不会新建Activity，为前两种提供
	 * 
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.d(getClass().getName(),
				"MerchantMapActivity onNewIntent! HashCode=" + hashCode()
						+ " TaskId=" + this.getTaskId() + "; Source:" + source);

		// Clears the previous intent's pins before common() adds the new ones to the same overlay.
		overlay.clear();
		common(intent);

		super.onNewIntent(intent);
	}

	private void common(Intent intent) {
		try {
			// 获取查询参数
			source = intent.getExtras().getInt("source");
			String headTitleStr = "";
			// Sources 1 and 2 leave the title empty here; the second switch sets it to the
			// merchant name.
			switch (source) {
			case 1:
				clazzSource = MerchantDetailsActivity.class;
				break;
			case 2:
				clazzSource = MerchantDetailsSPActivity.class;
				break;
			case 3:
				headTitleStr = "\u8d62\u70b9\u5361-\u5468\u8fb9\u5546\u6237[\u7279\u7ea6]";
				clazzSource = MerchantPositionActivity.class;
				merchantGpslist = MerchantPositionActivity.dataMapList;
				break;
			case 4:
				headTitleStr = "\u8d62\u70b9\u5361-\u5468\u8fb9\u5546\u6237[\u7279\u60e0]";
				clazzSource = MerchantPositionSPActivity.class;
				merchantGpslist = MerchantPositionSPActivity.dataMapList;
				break;
			}

			switch (source) {
			case 1:
			case 2:
				// Single-merchant mode turns off own-location tracking and removes its overlay, so
				// later fixes do not pull the centre away from the pin.
				isPointToCenter = false; // 禁用定位当前位置
				mLocationOverlay.disableMyLocation(); // 禁用当前位置显示
				if (list.contains(mLocationOverlay)) {
					list.remove(mLocationOverlay);
				}

				String merchantName = (String) intent.getExtras().get(
						"merchantName");
				String merchantAddr = (String) intent.getExtras().get(
						"merchantAddr");
				// Only lat is checked; when it is present, lng is read as well.
				if (intent.getExtras().get("lat") != null) {
					latMerchant = Double.valueOf(intent.getExtras().get("lat")
							.toString());
					lngMerchant = Double.valueOf(intent.getExtras().get("lng")
							.toString());
				}
				pointMerchant = new GeoPoint((int) (latMerchant * 1E6),
						(int) (lngMerchant * 1E6));
				headTitleStr = merchantName;
				// Same 10-character cut as the details screen: "abcdefghijkl" becomes
				// "abcdefghij...".
				if (merchantName.length() > 10) {
					headTitleStr = merchantName.substring(0, 10) + "...";
				}
				comUtils.showLong(merchantAddr);
				// add overlay item to display it in target geopoint
				OverlayItem overlayItem = new OverlayItem(pointMerchant,
						merchantName, merchantAddr);
				overlay.addOverlay(overlayItem);
				// The overlay object is added once; a new intent only replaces its items.
				if (!list.contains(overlay)) {
					list.add(overlay);
				}
				mMapController.setCenter(pointMerchant); // 把中心点移动到商户位置
				break;
			case 3:
			case 4:
				// 定位前的默认中心点（纬度, 经度）
				GeoPoint pointCur = new GeoPoint(31270059, 121513519);
				mMapController.setCenter(pointCur);
				isPointToCenter = true;

				mLocationOverlay.enableMyLocation();// 启用当前位置
				if (!list.contains(mLocationOverlay)) {
					list.add(mLocationOverlay);
				}

				comUtils.showLong("\u53ea\u663e\u793a\u79bb\u4f60\u6700\u8fd1\u768420\u4e2a\u5546\u6237\u6807\u5fd7");
				int i = 0;
				// The counter is checked after each add, so the loop stops once 20 pins are added.
				for (Map<String, String> map : merchantGpslist) {
					String merchantName1 = map.get("merchantName");
					String merchantAddr1 = map.get("merchantAddr");
					String lat = map.get("lat_b_str");
					String lng = map.get("lng_b_str");

					// Double.valueOf throws on a missing or malformed coordinate. The catch then
					// shows an error, so the title and the overlay registration below are skipped,
					// while pins already added stay on the overlay.
					GeoPoint point = new GeoPoint(
							(int) (Double.valueOf(lat) * 1E6),
							(int) (Double.valueOf(lng) * 1E6));
					OverlayItem overlayItem1 = new OverlayItem(point,
							merchantName1, merchantAddr1);
					overlay.addOverlay(overlayItem1);
					if (++i >= 20) {
						break;
					}
				}
				if (!list.contains(overlay)) {
					list.add(overlay);
				}
				break;
			}

			// Sources outside 1 to 4 reach this line with an empty title.
			headTitle.setText(headTitleStr);
		} catch (Exception e) {
			comUtils.showLong("\u7cfb\u7edf\u6709\u70b9\u95ee\u9898\uff0c\u91cd\u542f\u8f6f\u4ef6\u8bd5\u8bd5");
		}
	}

	@Override
	protected void onPause() {
		// The listener is unregistered before the manager stops so no fix arrives while paused;
		// the null check covers a manager that MainTabActivity never set.
		Log.d(getClass().getName(), "MerchantMapActivity onPause! HashCode="
				+ hashCode() + " TaskId=" + this.getTaskId() + "; Source:"
				+ source);

		// 移除当前定位监听
		if (bMapManager != null) {
			bMapManager.getLocationManager()
					.removeUpdates(locationListener);

			// stop bmapmanager
			bMapManager.stop();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.e("Map", "MerchantMapActivity onResume! HashCode=" + hashCode()
				+ " TaskId=" + this.getTaskId() + "; source:" + source);

		// start bmapmanager
		if (bMapManager != null) {
			// Restarts the shared manager and registers the listener again, which asks for a fresh
			// one-shot fix on every resume.
			bMapManager.start();
			// 注册当前定位监听事件
			bMapManager.getLocationManager().requestLocationUpdates(
					locationListener);
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.e("Map", "MerchantMapActivity onDestroy! HashCode=" + hashCode()
				+ " TaskId=" + this.getTaskId());

		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Always false, since this screen draws only pins and no routes.
		return false;
	}

	// 重新定位当前位置
	private void position() {
		// The new thread only posts to handler, so all map calls run on the main thread. Stopping
		// and restarting the manager before registering again requests a fresh one-shot fix; any
		// exception clears isPointToCenter and shows a toast.
		new Thread() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							isPointToCenter = true; // 标记当前位置定位
							mLocationOverlay.enableMyLocation();// 启用当前位置
							if (!list.contains(mLocationOverlay)) {
								list.add(mLocationOverlay);
							}
							bMapManager.getLocationManager().removeUpdates(
									locationListener);
							bMapManager.stop();
							bMapManager.start();
							// 注册当前定位监听事件
							bMapManager.getLocationManager()
									.requestLocationUpdates(locationListener);
						} catch (Exception e) {
							isPointToCenter = false; // 标记为失败
							comUtils.showShort("\u5b9a\u4f4d\u5931\u8d25,\u518d\u8bd5\u8bd5");
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Popup menu state, built on the first menu key press and reused afterwards.
	 */
	private ViewGroup myView = null;
	private PopupWindow popupWindow = null;
	private View mainLayout = null;

	// 当点击手机按钮时触发这个事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
				&& popupWindow.isShowing()) {
			popupWindow.dismiss();
			b = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (popupWindow == null || myView == null) {
					mainLayout = findViewById(R.id.main);// 获取PopupWindow的依赖：mainLayout

					myView = (ViewGroup) getLayoutInflater().inflate(
							R.layout.menu_view, null);
					popupWindow = new PopupWindow(myView,
							DataContainer.disWidth,
							DataContainer.disHeightVisible);
					popupWindow.setAnimationStyle(R.style.pop_fade_style);

					IndexUtils indexUtils = new IndexUtils(this, myView,
							popupWindow);
					indexUtils.initIndex();
				}

				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					popupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY,
							0, 0);
					popupWindow.update();
				}
				b = true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back reopens clazzSource without finishing this activity, unlike the details
				// screen.
				Log.v("Map", clazzSource.toString());
				Intent intent = new Intent(this, clazzSource);
				startActivity(intent);
				b = true;
			} else {
				b = super.onKeyDown(keyCode, event);
			}
		}
		return b;
	}
}
