/*
 * Robolectric tests for the nearby merchant and special-offer screens, both details screens and
 * the map screen. Each test starts its own CardServer, which tearDown stops, and where position
 * matters it calls tabs() and sets the LocationManager's last known GPS fix before building the
 * activity. Helpers set that fix, count the pins of the first CustomItemizedOverlay on a MapView,
 * build MerchantMapActivity from the intent a screen has just started, and build a merchant
 * details screen from extras. The list helpers come from MerchantListTest. getNextStartedActivity
 * consumes each intent, so each check on a started screen reads the one from the click just before
 * it.
 */
package com.rt.main.merchant;

import static com.rt.main.TestSupport.tabs;
import static com.rt.main.TestSupport.waitFor;
import static com.rt.main.merchant.MerchantListTest.more;
import static com.rt.main.merchant.MerchantListTest.pick;
import static com.rt.main.merchant.MerchantListTest.rows;
import static com.rt.main.merchant.MerchantListTest.text;
import static com.rt.main.merchant.MerchantListTest.waitFooter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.rt.main.R;
import com.rt.main.TestSupport;
import com.rt.utils.CustomItemizedOverlay;
import com.solo.pulldown.PullDownView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cardserver.CardServer;

/** Nearby merchants and special offers by location, both details screens and the map. */
@RunWith(RobolectricTestRunner.class)
public class MerchantNearbyTest {
	private CardServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/** The device's last known position, set through Android's LocationManager. */
	static void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// Only the GPS provider gets this fix, stamped with the current wall-clock time.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	static int pins(MapView mv) {
		// Only the first CustomItemizedOverlay is counted; a map without one gives 0.
		for (Overlay o : mv.getOverlays()) {
			if (o instanceof CustomItemizedOverlay) {
				return ((CustomItemizedOverlay) o).size();
			}
		}
		return 0;
	}

	/** Starts the map the screen has asked for. */
	static MerchantMapActivity openMap(Activity from, int source, String title) {
		Intent toMap = shadowOf(from).getNextStartedActivity();
		// A missing source extra reads as 0; the screens send 1 (merchant details), 2 (offer
		// details), 3 (nearby merchants) and 4 (nearby offers).
		assertEquals(source, toMap.getIntExtra("source", 0));
		MerchantMapActivity map = Robolectric.buildActivity(MerchantMapActivity.class, toMap).setup().get();
		assertEquals(title, text(map, R.id.headTitle));
		return map;
	}

	static MerchantDetailsActivity details(String id, String name) {
		// sourceClass names the list the details screen returns to, which the NavigateBack check
		// relies on.
		return Robolectric.buildActivity(MerchantDetailsActivity.class, new Intent().putExtra("merchantViewId", id)
				.putExtra("merchantName", name).putExtra("sourceClass", MerchantListBySearchActivity.class.getName())).setup().get();
	}

	@Test
	public void nearbyMerchantsByTierAndTradePageOpenDetailsAndTheNearest20OnTheMap() throws Exception {
		StringBuilder far = new StringBuilder(); // 4 km north: only in the widest tier
		for (int i = 0; i < 10; i++) {
			// i keeps the ten ids and names distinct; every row has the same far coordinates.
			far.append("\nmerchant|9" + i + "|远处商户" + i + "|5|3|3|39.9400|116.4090|010-1|/upload/merchant/9.png|远处|");
		}
		server = TestSupport.backend(TestSupport.data() + far);
		tabs();
		// The fix is set before the activity is built, so the first lookup already finds it.
		fix(39.9040, 116.4090);
		MerchantPositionActivity a = Robolectric.buildActivity(MerchantPositionActivity.class).setup().get();
		PullDownView pd = (PullDownView) a.findViewById(R.id.merchantList);
		ListView lv = pd.getListView();
		waitFooter(lv, "已经到结尾了 [第1页/共1页]");
		// The narrowest tier holds 4 merchants in one page.
		assertEquals(4, rows(lv));
		// Position 1 is the first row under the header; 0 m means that merchant sits at the fix.
		assertEquals("距离：0米", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.distance)).getText().toString());
		a.btn2Client(null);
		// The next tier widens to 9 merchants.
		waitFor(() -> rows(lv) == 9);
		a.btn3Client(null);
		waitFooter(lv, "显示更多信息 [第1页/共3页]");
		more(lv, "显示更多信息 [第2页/共3页]");
		more(lv, "已经到结尾了 [第3页/共3页]");
		// The widest tier has 23 rows over 3 pages (10 + 10 + 3): the 13 merchants of the default
		// data plus the ten far ones.
		assertEquals(23, rows(lv));
		lv.performItemClick(null, 2, 0); // nearest first: 北京饭店 0 m, 东来顺饭庄 477 m
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals("102", details.getStringExtra("merchantViewId"));
		assertEquals(MerchantPositionActivity.class.getName(), details.getStringExtra("sourceClass"));

		a.findViewById(R.id.mapBtn).performClick();
		MerchantMapActivity map = openMap(a, 3, text(a, R.id.headTitle));
		// The map gets source 3 and the list's title, and shows 20 pins for the 23 rows.
		assertEquals(20, pins((MapView) map.findViewById(R.id.mapView)));
		map.findViewById(R.id.NavigateBack).performClick();
		// Going back from this map starts the nearby merchant screen again.
		assertEquals(MerchantPositionActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		a.btn4Client(null);
		pick(a, R.id.vocationList1, 1, 6); // 餐饮美食 [3]
		pick(a, R.id.vocationList2, 2, 3); // 快餐小吃
		waitFor(() -> rows(lv) == 2);
		// A four-character trade name is cut to three characters plus "..", as on the search list.
		assertEquals("快餐小..", text(a, R.id.btn4));
		// pulling down locates again: nothing of that trade near the new position
		fix(39.9830, 116.3160);
		MerchantListTest.pull(pd);
		// With no match, the footer gives the empty-result text, naming the 5000 m radius.
		waitFooter(lv, "附近5000米内没有商户");
		assertEquals(0, rows(lv));

		server.stop(); // a refresh without the server ends, and says so
		MerchantListTest.pull(pd);
		waitFooter(lv, "连接服务器失败，请稍后再试");
		// A failed refresh is reported in the footer and resets the header tip.
		assertEquals("下拉可以刷新", text(a, R.id.head_tipsTextView));
	}

	@Test
	public void nearbySpecialOffersByTierAndTagPageOpenDetailsAndMap() throws Exception {
		server = TestSupport.backend();
		tabs();
		fix(39.9040, 116.4090);
		MerchantPositionSPActivity a = Robolectric.buildActivity(MerchantPositionSPActivity.class).setup().get();
		ListView lv = ((PullDownView) a.findViewById(R.id.merchantList)).getListView();
		// The first tier shows 4 offers.
		waitFor(() -> rows(lv) == 4);
		a.btn2Client(null);
		waitFooter(lv, "已经到结尾了 [第1页/共1页]");
		// The second tier shows 10 offers in a single page.
		assertEquals(10, rows(lv));
		a.btn2Client(null);
		a.btn3Client(null); // before the first tier's reply: only the last tier's rows show
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		more(lv, "已经到结尾了 [第2页/共2页]");
		// The widest tier has 12 offers over two pages.
		assertEquals(12, rows(lv));
		// Position 12 is the last of those rows, offer 211.
		lv.performItemClick(null, 12, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(MerchantDetailsSPActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("211", details.getStringExtra("id"));
		a.findViewById(R.id.mapBtn).performClick();
		// The map gets source 4; all 12 offers get a pin, fewer than the 20 the merchant map
		// stopped at.
		assertEquals(12, pins((MapView) openMap(a, 4, text(a, R.id.headTitle)).findViewById(R.id.mapView)));

		a.btn4Client(null);
		pick(a, R.id.vocationList1, 1, 5); // 美食
		pick(a, R.id.vocationList2, 3, 4); // 自助餐
		// This trade's sub-panel has 4 rows, and the chosen tag leaves 2 offers.
		waitFor(() -> rows(lv) == 2);
		assertEquals("自助餐", text(a, R.id.btn4));
		a.btn4Client(null);
		pick(a, R.id.vocationList1, 0, 5); // 行业: no trade or tag filter
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		assertEquals("行业", text(a, R.id.btn4));
	}

	@Test
	public void merchantDetailsShowMoreShopsDialAndOpenTheMap() throws Exception {
		server = TestSupport.backend();
		MerchantDetailsActivity d = details("104", "庆丰包子铺");
		LinearLayout shops = (LinearLayout) d.findViewById(R.id.container1);
		waitFor(() -> shops.getChildCount() > 0);
		// Ten shops appear at first, so the button sits at index 50.
		assertEquals(10 * 5 + 1, shops.getChildCount()); // five views a shop, then the button
		Button more = (Button) shops.getChildAt(50);
		assertEquals("点击查看更多门店", more.getText().toString());
		more.performClick();
		assertEquals(View.GONE, more.getVisibility());
		// The hidden button stays in the layout, so 12 shops give 61 children, with the button
		// last at index 60.
		assertEquals(12 * 5 + 1, shops.getChildCount());
		// Index 57 = 5 × 11 + 2, the third view of the twelfth shop.
		assertEquals("店名：庆丰包子铺（天坛店）", ((TextView) shops.getChildAt(57)).getText().toString());
		// Within a shop's five views, the fifth dials and the fourth opens that shop's map.
		shops.getChildAt(59).performClick();
		assertEquals("tel:010-65120012", shadowOf(d).getNextStartedActivity().getData().toString());
		shops.getChildAt(58).performClick();
		Intent shopMap = shadowOf(d).getNextStartedActivity();
		assertEquals("39.88", shopMap.getStringExtra("lat"));
		assertEquals("庆丰包子铺（天坛店）", shopMap.getStringExtra("merchantName"));
		d.findViewById(R.id.linkPhone).performClick();
		Intent dial = shadowOf(d).getNextStartedActivity();
		// The header phone link uses ACTION_DIAL with a tel: URI.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-810-1234", dial.getData().toString());
		d.findViewById(R.id.merchantAddr).performClick();
		Intent toMap = shadowOf(d).getNextStartedActivity();
		// The address opens the map with source 1 and the coordinates as string extras.
		assertEquals(1, toMap.getIntExtra("source", 0));
		assertEquals("39.906", toMap.getStringExtra("lat"));
		assertEquals("116.4", toMap.getStringExtra("lng"));
		d.findViewById(R.id.NavigateBack).performClick();
		assertEquals(MerchantListBySearchActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		// Going back starts the screen named by sourceClass and finishes the details screen.
		assertTrue(d.isFinishing());

		server.stop(); // without the server the details screen says so
		details("104", "庆丰包子铺");
		// The details load asynchronously, so the test waits for the failure toast.
		waitFor(() -> "连接服务器失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void specialOfferDetailsShowPictureDialAndOpenTheMap() throws Exception {
		server = TestSupport.backend();
		MerchantDetailsSPActivity d = Robolectric.buildActivity(MerchantDetailsSPActivity.class, new Intent()
				.putExtra("id", "203").putExtra("merchantName", "好利来蛋糕")
				.putExtra("sourceClass", MerchantListBySPActivity.class.getName())).setup().get();
		ImageView picture = (ImageView) d.findViewById(R.id.imgv);
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 96); // the server's picture
		// The label is the prefix given as escapes, followed by the offer's text.
		assertEquals("\u4f18\u60e0\uff1a" + "生日蛋糕8.8折", text(d, R.id.cheapInfo));
		d.findViewById(R.id.linkPhone).performClick();
		assertEquals("tel:010-65131155", shadowOf(d).getNextStartedActivity().getData().toString());
		d.findViewById(R.id.merchantAddr).performClick();
		Intent toMap = shadowOf(d).getNextStartedActivity();
		// Offer details open the map with source 2.
		assertEquals(2, toMap.getIntExtra("source", 0));
		assertEquals("39.905", toMap.getStringExtra("lat"));
		assertEquals("116.399", toMap.getStringExtra("lng"));
		d.findViewById(R.id.NavigateBack).performClick();
		assertEquals(MerchantListBySPActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertTrue(d.isFinishing());
	}

	/** A tap just above the map's centre, where the pin of a point at the centre is drawn. */
	static void tapCentre(MapView mv) {
		long t = SystemClock.uptimeMillis();
		// Only an ACTION_UP is sent, placed 10 px above the map's centre.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, mv.getWidth() / 2, mv.getHeight() / 2 - 10, 0));
		// Idling the main looper runs work the tap posts, so a dialog it opens exists before the
		// caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapShowsTheMerchantsPinLocatesMeAndGoesBack() throws Exception {
		server = TestSupport.backend();
		tabs();
		fix(39.9040, 116.4090);
		MerchantDetailsActivity d = details("104", "庆丰包子铺");
		// Waits until the details reply has filled the address before tapping it.
		waitFor(() -> text(d, R.id.merchantAddr).length() > 0);
		d.findViewById(R.id.merchantAddr).performClick();
		MerchantMapActivity map = openMap(d, 1, "庆丰包子铺");
		// Opening the map toasts the merchant's address.
		assertEquals("东城区王府井大街138号", ShadowToast.getTextOfLatestToast());
		MapView mv = (MapView) map.findViewById(R.id.mapView);
		// The merchant's map has a single pin, with a tap near the centre opening a dialog of its
		// name and address.
		assertEquals(1, pins(mv));
		tapCentre(mv); // the device's position has not moved a merchant's map
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("庆丰包子铺", shadowOf(pin).getTitle().toString());
		assertEquals("东城区王府井大街138号", shadowOf(pin).getMessage().toString());

		map.findViewById(R.id.positionBtn).performClick();
		// Locating adds a MyLocationOverlay once a position is found.
		waitFor(() -> mv.getOverlays().stream().anyMatch(o -> o instanceof MyLocationOverlay));
		tapCentre(mv); // centred on the device now, 800 m from the pin
		// assertSame shows that the tap opened no new dialog.
		assertSame(pin, ShadowAlertDialog.getLatestAlertDialog());

		map.findViewById(R.id.NavigateBack).performClick();
		assertEquals(MerchantDetailsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both NavigateBack and the back key start the details screen again.
		assertEquals(MerchantDetailsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}
}
