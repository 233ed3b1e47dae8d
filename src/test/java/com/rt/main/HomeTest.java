/*
 * Robolectric tests that drive the tab host, home grid, news list, notification service, more
 * screen and update check against a local CardServer backend. Each test gets a fresh backend from
 * TestSupport.backend, which also resets the static login state, and CommonUtils.mActivities is
 * cleared so the exit checks see only that test's screens. Screens are built directly with
 * Robolectric. A test asserts the intent a screen would start and then builds the next screen
 * itself. Background work is awaited by polling the main looper through TestSupport.waitFor or
 * drainTasks. Static fields such as Config.sleepTime, DataContainer.isLoginSuccess and
 * MainTabActivity's tab host and buttons are set and read directly.
 */
package com.rt.main;

import static com.rt.main.TestSupport.drainTasks;
import static com.rt.main.TestSupport.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rt.main.about.AboutActivity;
import com.rt.main.account.LoginActivity;
import com.rt.main.merchant.MerchantListBySPActivity;
import com.rt.main.merchant.MerchantListBySearchActivity;
import com.rt.main.merchant.MerchantPositionActivity;
import com.rt.main.merchant.MerchantPositionSPActivity;
import com.rt.main.merchant.NewsActivity;
import com.rt.main.setting.SettingActivity;
import com.rt.main.trade.GgsyfActivity;
import com.rt.main.trade.MobilephoneActivity;
import com.rt.main.trade.ZshActivity;
import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.DataContainer;
import com.solo.pulldown.PullDownView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cardserver.CardServer;

/** Tabs and home grid, news, notification, more/settings/exit, update. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The backend for the current test. setUp starts it and some tests stop or replace it midway,
	 * so tearDown stops whatever instance the field holds last.
	 */
	private CardServer server;

	@Before
	public void setUp() throws Exception {
		// Starts the backend on the shipped data and points Config.ip at its port.
		server = TestSupport.backend();
		// The registry is cleared so screens registered by an earlier test cannot break the exit
		// test's check that it ends empty.
		CommonUtils.mActivities.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the activity from an explicit intent with no extras and runs it through setup,
	 * returning the resumed instance. Screens that read extras therefore see none.
	 */
	private static <T extends Activity> T start(Class<T> c) {
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/** A finger down and up on the view, as a person taps it (press feedback, then the click). */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// DOWN and UP share the downTime t and the point (1,1) inside the view, so the view reads
		// them as one gesture. The UP comes 50 ms later, well short of a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// The view posts its click on ACTION_UP rather than running it at once. Idling the main
		// looper runs that click, so callers can assert its effect straight after tap.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String nextStarted(Activity a) {
		// Pops one intent from the shadow's started-activity queue, so each call sees only what
		// was started since the previous one. An empty queue gives null here and the chained call
		// throws.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tabsAndHomeGridOpenEveryScreenWithLoginGateAndMenuPopup() {
		// Building the tabs sets the static MainTabActivity.mTabHost and btn0 to btn4 that the
		// rest of this test reads. The tab host starts on A_TAB.
		tabs();
		assertEquals("A_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		MainTabActivity.btn2.performClick(); // balance without login
		// Without login, the balance button lands on B_TAB and keeps btn1 checked instead of btn2,
		// then shows the please-log-in toast.
		assertEquals("B_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		assertTrue(MainTabActivity.btn1.isChecked());
		assertFalse(MainTabActivity.btn2.isChecked());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		MainTabActivity.btn4.performClick();
		assertEquals("MORE_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		MainTabActivity.btn0.performClick();
		assertEquals("A_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		MainTabActivity.btn3.performClick(); // trades without login
		assertEquals("B_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		// With the static login flag set, btn3 opens D_TAB and btn2 opens C_TAB. The flag is
		// cleared again because it is static and would change the grid checks below.
		DataContainer.isLoginSuccess = true;
		MainTabActivity.btn3.performClick();
		assertEquals("D_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		MainTabActivity.btn2.performClick();
		assertEquals("C_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		DataContainer.isLoginSuccess = false;

		IndexActivity index = start(IndexActivity.class); // each grid button tapped: its screen or its tab
		// targets[i] pairs with ids[i]. A Class means tapping that button starts the activity. A
		// String means no activity starts and the shared tab host switches to that tag. Without
		// login, btn6 to btn8 all go to B_TAB and btn12 goes to MORE_TAB.
		Object[] targets = { MerchantListBySPActivity.class, MerchantListBySearchActivity.class, NewsActivity.class,
				MerchantPositionSPActivity.class, MerchantPositionActivity.class, "B_TAB", "B_TAB", "B_TAB",
				MobilephoneActivity.class, GgsyfActivity.class, ZshActivity.class, "MORE_TAB" };
		int[] ids = { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8,
				R.id.btn9, R.id.btn10, R.id.btn11, R.id.btn12 };
		// Each button gets real touch events. nextStarted consumes the intent, so the next pass
		// sees only its own, and assertNull proves a tab button starts nothing.
		for (int i = 0; i < ids.length; i++) {
			tap(index.findViewById(ids[i]));
			if (targets[i] instanceof Class) {
				assertEquals(((Class<?>) targets[i]).getName(), nextStarted(index));
			} else {
				assertNull(shadowOf(index).getNextStartedActivity());
				assertEquals(targets[i], MainTabActivity.mTabHost.getCurrentTabTag());
			}
		}
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast()); // btn7, btn8 without login
		// The last grid step, btn12 to MORE_TAB, leaves the matching bottom button btn4 checked,
		// so the grid keeps the bottom bar in step.
		assertTrue(MainTabActivity.btn4.isChecked());
		DataContainer.isLoginSuccess = true;
		// performClick is enough here because only the tab switch is checked. With login, btn7
		// goes to C_TAB and btn8 to D_TAB, the same tabs btn2 and btn3 open.
		index.findViewById(R.id.btn7).performClick();
		assertEquals("C_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		index.findViewById(R.id.btn8).performClick();
		assertEquals("D_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		// The check moves to btn3 to match D_TAB.
		assertTrue(MainTabActivity.btn3.isChecked());
		DataContainer.isLoginSuccess = false;

		// the menu key opens the grid popup on a screen, a grid button acts and closes it, the key toggles it
		NewsActivity news = start(NewsActivity.class);
		// onKeyDown is called directly with a menu DOWN event. The popup is then taken as the
		// application's latest PopupWindow.
		news.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn9).performClick();
		assertEquals(MobilephoneActivity.class.getName(), nextStarted(news));
		assertFalse(popup.isShowing());
		// The same PopupWindow instance is reused. A second menu key shows it again and a third
		// hides it.
		news.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(popup.isShowing());
		news.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(popup.isShowing());
	}

	@Test
	public void newsPagesToTheEnd() {
		NewsActivity news = start(NewsActivity.class);
		// The list sits inside a PullDownView. Its adapter is a HeaderViewListAdapter, so
		// getWrappedAdapter gives the news rows alone.
		ListView list = ((PullDownView) news.findViewById(R.id.news)).getListView();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The last adapter position is the footer. HeaderViewListAdapter returns footer views
		// themselves, so clicking this view is a click on the real footer.
		View footer = adapter.getView(adapter.getCount() - 1, null, list);
		TextView footerText = (TextView) footer.findViewById(R.id.pulldown_footer_text);
		// The first load shows page 1 of 2 with 10 rows. The second page adds 3 more, giving 13 in
		// all and the end-of-list text.
		TestSupport.waitFor(() -> footerText.getText().toString().equals("显示更多信息 [第1页/共2页]"));
		assertEquals(10, adapter.getWrappedAdapter().getCount());
		footer.performClick();
		TestSupport.waitFor(() -> footerText.getText().toString().equals("已经到结尾了 [第2页/共2页]"));
		TestSupport.waitFor(() -> adapter.getWrappedAdapter().getCount() == 13);
		View first = adapter.getView(1, null, list);
		assertEquals("五一特惠周", ((TextView) first.findViewById(R.id.title)).getText().toString());

		server.stop(); // without the server a tap on the footer ends, and says so
		// The tap comes with the server stopped.
		footer.performClick();
		// A failed load writes the connection-failure message into the footer, the same text the
		// account tests expect in toasts.
		TestSupport.waitFor(() -> footerText.getText().toString().equals("连接服务器失败，请稍后再试"));
	}

	@Test
	public void newMessageGivesOneNotificationThatOpensTheNews() throws Exception {
		// sleepTime is set to the largest int before the service is created. The test then expects
		// exactly one notification for the newest message.
		Config.sleepTime = Integer.MAX_VALUE;
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// create() runs only onCreate. The service's background check is awaited by polling the
		// notification count until it reaches 1.
		Robolectric.buildService(NotificationService.class).create();
		TestSupport.waitFor(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getNotification(0);
		// Title and text are those of the newest backend message, which is also the first row of
		// the news list.
		assertEquals("五一特惠周", shadowOf(n).getContentTitle().toString());
		assertEquals("五一期间周边特惠商户多重优惠，详见特惠商户频道。", shadowOf(n).getContentText().toString());
		// getSavedIntent recovers the intent inside the notification's PendingIntent, so the tab
		// host can be started with it as the system would.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class, open).setup();
		assertEquals(NewsActivity.class.getName(), nextStarted(c.get()));
		// The same intent delivered to an already running tab host through onNewIntent must also
		// start NewsActivity.
		c.newIntent(open);
		assertEquals(NewsActivity.class.getName(), nextStarted(c.get()));

		Robolectric.buildService(NotificationService.class).create(); // same newest message again
		// drainTasks flushes queued AsyncTasks and the looper. The count stays 1 and the very same
		// Notification object remains, so a message already notified is not posted again.
		drainTasks();
		assertEquals(1, shadowOf(nm).size());
		assertSame(n, shadowOf(nm).getNotification(0));
	}

	@Test
	public void twoNewMessagesAtOnceNotifyTheNewestAndAdvanceTheStoredId() throws Exception {
		// a backend that answers with every message newer than the stored id, here two of them
		HttpServer twoNew = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The "/" context matches every path, so any request the service makes gets this
		// two-message JSON. Port 0 in create lets the system pick a free port.
		twoNew.createContext("/", x -> {
			byte[] b = ("{\"responseCode\":1,\"responseComment\":\"有新消息\",\"msgs\":["
					+ "{\"id\":\"12\",\"title\":\"积分兑换\",\"content\":\"持卡消费满1000元可兑换精美礼品一份。\"},"
					+ "{\"id\":\"13\",\"title\":\"五一特惠周\",\"content\":\"五一期间周边特惠商户多重优惠，详见特惠商户频道。\"}]}")
					.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			// The length passed is the UTF-8 byte count, not the character count. The Chinese text
			// takes several bytes per character, so b.length is needed.
			x.sendResponseHeaders(200, b.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(b);
			}
		});
		twoNew.start();
		try {
			// The app is pointed at this server instead of the CardServer from setUp. That server
			// keeps running and tearDown stops it.
			Config.ip = "127.0.0.1:" + twoNew.getAddress().getPort();
			Config.sleepTime = Integer.MAX_VALUE;
			// A stored id of 11 makes messages 12 and 13 both newer.
			RuntimeEnvironment.getApplication().getSharedPreferences("com.rt.main_preferences", Context.MODE_PRIVATE).edit()
					.putString("notificationId", "11").commit();
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// create().destroy() starts the service and stops it at once. drainTasks then flushes
			// the AsyncTasks queued so far and the main looper before the checks.
			Robolectric.buildService(NotificationService.class).create().destroy();
			drainTasks();
			// Only one notification is posted, for the newest message 13, not one for each new
			// message.
			assertEquals(1, shadowOf(nm).size());
			assertEquals("五一特惠周", shadowOf(shadowOf(nm).getNotification(0)).getContentTitle().toString());
			// The stored id advances to 13, the newest, not 12.
			assertEquals("13", RuntimeEnvironment.getApplication().getSharedPreferences("com.rt.main_preferences", Context.MODE_PRIVATE)
					.getString("notificationId", ""));
		} finally {
			// stop(0) closes the server without waiting for open exchanges. It sits in finally so
			// a failed assertion does not leave the port bound.
			twoNew.stop(0);
		}
	}

	/** The threads running the service's own loops (their run methods). */
	private static Set<Thread> serviceThreads() {
		// A thread counts if any frame of its stack is a run method of a class nested in
		// NotificationService, whose name begins with the outer name and '$'. A thread that
		// matches in several frames is kept once, because the result is a set.
		Set<Thread> found = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement s : e.getValue()) {
				if (s.getClassName().startsWith(NotificationService.class.getName() + "$") && s.getMethodName().equals("run")) {
					found.add(e.getKey());
				}
			}
		}
		return found;
	}

	@Test
	public void destroyingTheServiceEndsItsPollingThreads() throws Exception {
		Config.sleepTime = Integer.MAX_VALUE;
		// Threads left by services from earlier tests may still be alive, so the count is taken
		// first and compared by difference.
		Set<Thread> before = serviceThreads();
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		TestSupport.waitFor(() -> serviceThreads().size() == before.size() + 2); // the polling thread and the log thread
		Set<Thread> started = serviceThreads();
		// removeAll leaves only the threads this service started.
		started.removeAll(before);
		// After destroy, each new thread must end. join waits up to 5 seconds for each before
		// isAlive is checked.
		service.destroy();
		for (Thread t : started) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void moreOpensAboutAndSettingsAndExitFinishesEveryScreen() {
		// The tabs are built first because the settings row switches the shared tab host. main is
		// also one of the screens the exit must finish.
		MainTabActivity main = tabs();
		MoreActivity more = start(MoreActivity.class);
		more.findViewById(R.id.aboutRow).performClick();
		assertEquals(AboutActivity.class.getName(), nextStarted(more));
		AboutActivity about = start(AboutActivity.class);
		ArrayList<View> found = new ArrayList<View>();
		// The hotline row is found by its visible text. Clicking it must start ACTION_DIAL with
		// the tel: URI below.
		about.getWindow().getDecorView().findViewsWithText(found, "客服热线", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());

		// The settings row switches the tab host to Setting_TAB. Robolectric starts no tab
		// content, so SettingActivity is built from that tab's content intent.
		more.findViewById(R.id.settingRow).performClick();
		assertEquals("Setting_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(shadowOf(MainTabActivity.mTabHost).getCurrentTabSpec()).getContentAsIntent()).setup().get();
		((EditTextPreference) setting.findPreference("loginNamePref")).setText("9601010000000000037");
		// A login name set through the settings preference must appear in the login screen's name
		// field, read from the shared preferences.
		LoginActivity login = start(LoginActivity.class);
		assertEquals("9601010000000000037", ((EditText) login.findViewById(R.id.loginNameEdt)).getText().toString());

		// The exit row finishes every registered screen, the tab host included, and empties
		// CommonUtils.mActivities.
		more.findViewById(R.id.goOutRow).performClick();
		for (Activity a : new Activity[] { main, more, about, setting, login }) {
			// The screen's simple name is the assertion message, so a failure names the screen
			// left unfinished.
			assertTrue(a.getClass().getSimpleName(), a.isFinishing());
		}
		assertTrue(CommonUtils.mActivities.isEmpty());

		// the back key on the home screen asks first, then finishes every screen
		IndexActivity index = start(IndexActivity.class);
		NewsActivity news = start(NewsActivity.class);
		// Back on the index screen only shows the confirm dialog. Nothing finishes until its
		// positive button is clicked and the looper runs.
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出?", shadowOf(ask).getMessage().toString());
		assertFalse(index.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(index.isFinishing());
		// The news screen finishes too, though the key went only to the index screen.
		assertTrue(news.isFinishing());
	}

	@Test
	public void updateDialogDownloadsAndPromptsInstallOnlyForAHigherVersion() throws Exception {
		tabs();
		// With the shipped data the backend version equals the installed 1.0. After the check's
		// task runs, no dialog appears.
		drainTasks();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // equal version
		server.stop();
		// The backend restarts on data whose version line is raised from 1 / 1.0 to 2 / 2.0 with a
		// change note. replace needs the exact old line text, or the data stays as it was and the
		// wait below times out.
		server = TestSupport.backend(TestSupport.data().replace("version|1|1.0|当前已是最新版本|",
				"version|2|2.0|发现新版本|修复了若干问题"));
		// External storage is marked mounted so the download can write app.apk there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainTabActivity main = tabs();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(ask).getTitle().toString());
		// The message joins the current version, the new version and the note from the data line,
		// one per line, ending with the question.
		assertEquals("当前版本：1.0\n新版本号：2.0\n修复了若干问题\n是否更新？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button swaps in a ProgressDialog, which ShadowDialog.getLatestDialog
		// returns.
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(bar.isShowing());
		// ProgressDialog is itself an AlertDialog. The wait therefore ends only when a newer
		// AlertDialog, the install prompt, replaces the bar as latest.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != bar);
		// Max and progress both equal 20480, the length of the saved file, so the bar reached its
		// end before it closed.
		assertEquals(20480, bar.getMax());
		assertEquals(20480, bar.getProgress());
		assertFalse(bar.isShowing());
		assertEquals(20480, new File(Environment.getExternalStorageDirectory(), "app.apk").length());
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否安装新的应用", shadowOf(install).getMessage().toString());
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting starts ACTION_VIEW on the saved file with the package-archive MIME type and
		// finishes the tab host.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertTrue(view.getDataString().endsWith("/app.apk"));
		assertTrue(main.isFinishing());
		// isFirstRun in the app's preferences must read "true" afterwards.
		assertEquals("true", main.getSharedPreferences("com.rt.main_preferences", Context.MODE_PRIVATE).getString("isFirstRun", ""));
	}
}
