/*
 * Robolectric tests drive the search list and the special-offer list against a CardServer that
 * setUp starts and tearDown stops, asserting on row counts, footer texts, filter button labels and
 * the intents the lists start. The static helpers count merchant rows, read and tap the footer,
 * fake a pull-down gesture, pick rows in filter panels and replay the voice-search round trip
 * through MicrophoneActivity; MerchantNearbyTest reuses them too. Lists fill from server replies
 * rather than at once, so most checks go through waitFor. Each test stops the server and pulls
 * last, so the failure path runs after every other step.
 */
package com.rt.main.merchant;

import static com.rt.main.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rt.main.R;
import com.rt.main.TestSupport;
import com.rt.main.setting.MicrophoneActivity;
import com.solo.pulldown.PullDownView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cardserver.CardServer;

/** The contracted-merchant and special-offer lists (filters, search, voice, paging, refresh, details). */
@RunWith(RobolectricTestRunner.class)
public class MerchantListTest {
	/**
	 * Backend the activities talk to; each test gets a fresh one, and each test also stops it
	 * mid-run to reach the connection-failure path.
	 */
	private CardServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.backend();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Merchant rows of a PullDownView's list, without its header and footer. */
	static int rows(ListView lv) {
		// getCount includes the header and footer, so a page of 10 merchants shown as 12 positions
		// gives 12 - 1 - 1 = 10.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static View footer(ListView lv) {
		// The footer is read as the adapter's last position, so this holds only while the list has
		// a footer after its rows.
		return lv.getAdapter().getView(lv.getCount() - 1, null, lv);
	}

	static String footerText(ListView lv) {
		return ((TextView) footer(lv).findViewById(R.id.pulldown_footer_text)).getText().toString();
	}

	static void waitFooter(ListView lv, String text) {
		// Footer texts carry the page counter, so matching the exact text also confirms which page
		// has arrived.
		waitFor(() -> footerText(lv).equals(text));
	}

	/** Loads the next page by tapping the footer, and waits for its text. */
	static void more(ListView lv, String text) {
		footer(lv).performClick();
		waitFooter(lv, text);
	}

	/** Pulls the list down far past its header and lets go. */
	static void pull(PullDownView pd) {
		// All four events share one down time, so the view takes them as one gesture.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// x stays at 100 while y goes 10, 310, 610, 910 in 50 ms steps, ending far below any
			// header height before the UP.
			pd.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, 10 + 300 * i, 0));
		}
	}

	/** A filter panel's row, once the panel has its rows. */
	static void pick(Activity a, int panel, int position, int size) {
		ListView lv = (ListView) a.findViewById(panel);
		// Panels fill after the click that opens them, so this waits until the adapter holds
		// exactly size rows before tapping one.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == size);
		lv.performItemClick(null, position, 0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The list has started MicrophoneActivity, which hands the recognised words back to the list's onNewIntent. */
	static void speak(Activity list, ActivityController<?> c, String words) {
		// getNextStartedActivity consumes the intent, so the list's microphone click must be the
		// last thing that started an activity.
		MicrophoneActivity mic = Robolectric.buildActivity(MicrophoneActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		mic.microphoneClick(null);
		Intent rec = shadowOf(mic).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.getAction());
		// The recognizer request is answered with RESULT_OK and the words as the single recognised
		// result.
		shadowOf(mic).receiveResult(rec, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words))));
		// The microphone screen's own next started intent is delivered to the list through
		// newIntent, as a relaunch carrying the words.
		c.newIntent(shadowOf(mic).getNextStartedActivity());
	}

	@Test
	public void searchListPagesRefreshesSearchesFiltersAndOpensDetails() {
		ActivityController<MerchantListBySearchActivity> c = Robolectric.buildActivity(MerchantListBySearchActivity.class).setup();
		MerchantListBySearchActivity a = c.get();
		PullDownView pd = (PullDownView) a.findViewById(R.id.merchant_list_by_search);
		ListView lv = pd.getListView();
		// The first page shows 10 of the merchants, out of two pages.
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		assertEquals(10, rows(lv));
		// a second tap on the footer before the reply asks for no page more
		footer(lv).performClick();
		// While the page request is pending, the footer shows its loading text, and the second tap
		// leaves this unchanged.
		assertEquals("正在加载...", footerText(lv));
		more(lv, "已经到结尾了 [第2页/共2页]");
		// 15 rows after both pages, so the second page held 5.
		assertEquals(15, rows(lv));
		lv.performItemClick(null, 12, 0); // row 12 under the header
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(MerchantDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("112", details.getStringExtra("merchantViewId"));
		assertEquals(MerchantListBySearchActivity.class.getName(), details.getStringExtra("sourceClass"));
		// Pulling reloads from page one, so the rows drop back to 10 and the header tip resets.
		pull(pd);
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		assertEquals(10, rows(lv));
		assertEquals("下拉可以刷新", text(a, R.id.head_tipsTextView));

		a.microphoneClick(null);
		speak(a, c, "搜索 全聚德");
		waitFor(() -> rows(lv) == 1);
		assertEquals("全聚德", text(a, R.id.searchKeyEdit));
		// A three-character keyword shows whole on the search button.
		assertEquals("全聚德", text(a, R.id.btn4));
		((TextView) a.findViewById(R.id.searchKeyEdit)).setText("庆丰包子");
		a.searchClick(null);
		waitFooter(lv, "已经到结尾了 [第1页/共1页]");
		// A four-character keyword is cut to its first three characters plus "..", as the label
		// shows.
		assertEquals("庆丰包..", text(a, R.id.btn4));
		// Resetting brings back the unfiltered first page and the button's default label.
		a.searchResetClick(null);
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		assertEquals("搜索", text(a, R.id.btn4));

		a.btn1Client(null);
		// Opening the trade panel hides the list until a row in the second panel is picked.
		assertEquals(View.GONE, pd.getVisibility());
		// The top panel has 6 rows and the chosen trade's sub-panel 2; the pick narrows the list
		// to 4 rows.
		pick(a, R.id.vocationList1, 2, 6); // 购物百货 [2]
		pick(a, R.id.vocationList2, 1, 2); // 商场
		waitFor(() -> rows(lv) == 4);
		assertEquals(View.VISIBLE, pd.getVisibility());
		assertEquals("商场", text(a, R.id.btn1));
		a.btn2Client(null);
		pick(a, R.id.areaList, 3, 5); // 朝阳区
		// The area filter combines with the trade filter, leaving 1 row.
		waitFor(() -> rows(lv) == 1);
		a.btn3Client(null);
		pick(a, R.id.merchantCircleList, 1, 5); // 王府井
		// With the circle added nothing matches, so the footer shows the empty-result text instead
		// of a page counter.
		waitFooter(lv, "没有找到符合条件的商户");
		assertEquals(0, rows(lv));
		assertEquals("王府井", text(a, R.id.btn3));

		server.stop(); // a refresh without the server ends, and says so
		pull(pd);
		waitFor(() -> text(a, R.id.head_tipsTextView).equals("下拉可以刷新"));
		// On this screen the failure is reported by a toast.
		assertEquals("连接服务器失败，请稍后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void specialOfferListPagesSearchesFiltersByTradeTagAndAreaAndOpensDetails() {
		ActivityController<MerchantListBySPActivity> c = Robolectric.buildActivity(MerchantListBySPActivity.class).setup();
		MerchantListBySPActivity a = c.get();
		PullDownView pd = (PullDownView) a.findViewById(R.id.merchant_list_by_sp);
		ListView lv = pd.getListView();
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		more(lv, "已经到结尾了 [第2页/共2页]");
		// 13 rows after two pages, so the second page held 3.
		assertEquals(13, rows(lv));
		// Position 5 opens the special-offer details screen with the offer's id and name as
		// extras.
		lv.performItemClick(null, 5, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(MerchantDetailsSPActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("205", details.getStringExtra("id"));
		assertEquals("优衣库（东方广场店）", details.getStringExtra("merchantName"));
		pull(pd);
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		assertEquals(10, rows(lv));

		a.microphoneClick(null);
		speak(a, c, "搜索火锅");
		// The spoken phrase has no space here, yet the label still shows only the keyword, as in
		// the other test.
		waitFooter(lv, "已经到结尾了 [第1页/共1页]");
		assertEquals(1, rows(lv));
		assertEquals("火锅", text(a, R.id.btn4));
		((TextView) a.findViewById(R.id.searchKeyEdit)).setText("王府井");
		a.searchClick(null);
		// A typed keyword searches the same way, finding 2 offers.
		waitFor(() -> rows(lv) == 2);
		a.searchResetClick(null);
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		((TextView) a.findViewById(R.id.searchKeyEdit)).setText("火锅");
		a.searchClick(null);
		a.searchResetClick(null); // before the search's reply: only the reset's rows show
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		assertEquals(10, rows(lv));

		a.btn1Client(null);
		// This panel has 5 top rows; the sub-panel's first row keeps the whole trade, giving 6
		// rows with the trade's name on the button.
		pick(a, R.id.vocationList1, 1, 5); // 美食
		pick(a, R.id.vocationList2, 0, 4); // 全部
		waitFor(() -> rows(lv) == 6);
		assertEquals("美食", text(a, R.id.btn1));
		a.btn1Client(null);
		// Only the second panel is picked here, because it still holds the chosen trade's 4 tags;
		// one of them narrows the list to 2.
		pick(a, R.id.vocationList2, 2, 4); // 甜品
		waitFor(() -> rows(lv) == 2);
		a.btn1Client(null);
		pick(a, R.id.vocationList1, 0, 5); // 行业: no trade or tag filter
		waitFooter(lv, "显示更多信息 [第1页/共2页]");
		assertEquals("行业", text(a, R.id.btn1));
		a.btn2Client(null);
		pick(a, R.id.areaList, 3, 5); // 朝阳区
		// An area alone leaves 3 offers, and position 2 among them is offer 211.
		waitFor(() -> rows(lv) == 3);
		lv.performItemClick(null, 2, 0);
		assertEquals("211", shadowOf(a).getNextStartedActivity().getStringExtra("id"));

		server.stop(); // a refresh without the server ends, and says so
		pull(pd);
		// Unlike the search list, this screen reports the failure in its footer.
		waitFooter(lv, "连接服务器失败，请稍后再试");
		assertEquals("下拉可以刷新", text(a, R.id.head_tipsTextView));
	}
}
