/*
 * Robolectric tests of the logged-in flows: login, balance, trade lists, phone, fuel-card and bill
 * top-ups, the pay screen, and behaviour with the backend stopped. setUp starts a fresh
 * CardServer, which clears login state, and builds the tab host whose static fields login updates.
 * The private helpers at the end drive each screen as a user would. login fills the form and waits
 * for the static flag. captcha flushes queued AsyncTasks and asks the backend for the code it
 * issued to the current session. pay goes from an order intent to the result screen. Background
 * results are awaited by polling the main looper with waitFor.
 */
package com.rt.main.account;

import static com.rt.main.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rt.main.MainTabActivity;
import com.rt.main.R;
import com.rt.main.TestSupport;
import com.rt.main.pay.PayInputActivity;
import com.rt.main.trade.GgsyfActivity;
import com.rt.main.trade.GgsyfCheckActivity;
import com.rt.main.trade.MobilephoneActivity;
import com.rt.main.trade.ZshActivity;
import com.rt.utils.DataContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cardserver.CardServer;

/** Login, balance and trades; phone, fuel-card and bill top-ups; pay; a stopped backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountPayTest {
	/**
	 * Card numbers from the backend data. CARD1 with 123456 logs into an account holding CARD1
	 * (1000.00) and CARD2 (20.00). CARD3 with 888888 holds one card.
	 */
	private static final String CARD1 = "9601010000000000011", CARD2 = "9601010000000000029",
			CARD3 = "9601010000000000037";
	private CardServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.backend();
		// The tab host must exist, because a successful login switches MainTabActivity.mTabHost to
		// C_TAB.
		TestSupport.tabs();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginRemembersNameShowsPasswordResetsRefusesAndOpensBalanceTab() {
		// The saved name is written before the screen is built, since the screen reads it into the
		// name field when it is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.rt.main_preferences", Context.MODE_PRIVATE).edit()
				.putString("loginNamePref", CARD3).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText name = (EditText) login.findViewById(R.id.loginNameEdt);
		EditText pwd = (EditText) login.findViewById(R.id.passwordEdt);
		assertEquals(CARD3, name.getText().toString());

		CheckBox show = (CheckBox) login.findViewById(R.id.showPasswordChk);
		// Checking shows the password in plain text. Unchecking masks it again.
		show.performClick();
		assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		show.performClick();
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

		pwd.setText("1");
		login.findViewById(R.id.resetBtn).performClick();
		// Reset clears both fields. The joined text is empty only if each field is.
		assertEquals("", name.getText().toString() + pwd.getText());
		login.findViewById(R.id.loginBtn).performClick();
		// A login with both fields empty is refused with this toast.
		assertEquals("用户名或密码为空，请确认！", ShadowToast.getTextOfLatestToast());

		name.setText(CARD1);
		pwd.setText("000000");
		// A wrong password shows the backend's message in the result view and leaves the flag
		// false. The typed name is still saved as the remembered login name.
		login.findViewById(R.id.loginBtn).performClick();
		TextView result = (TextView) login.findViewById(R.id.result);
		waitFor(() -> result.getText().length() > 0);
		assertEquals("卡号或密码错误", result.getText().toString());
		assertFalse(DataContainer.isLoginSuccess);
		assertEquals(CARD1, login.getSharedPreferences("com.rt.main_preferences", Context.MODE_PRIVATE).getString("loginNamePref", ""));

		pwd.setText("123456");
		login.findViewById(R.id.loginBtn).performClick();
		// The right password sets the static flag and fills cardNoList with both cards of the
		// account, in order. It also switches the tabs to C_TAB with btn2 checked.
		waitFor(() -> DataContainer.isLoginSuccess);
		assertEquals(Arrays.asList(CARD1, CARD2), DataContainer.cardNoList);
		assertEquals("C_TAB", MainTabActivity.mTabHost.getCurrentTabTag());
		assertTrue(MainTabActivity.btn2.isChecked());

		// voice input: the first 19-digit number starting 96 wins, else the first match as heard
		login.microphoneClick(null);
		// The speech request is started for a result. Its intent is kept so both answers below can
		// be delivered against it.
		Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		shadowOf(login).receiveResult(asked, Activity.RESULT_OK, heard("一 二", "9601 0100 0000 0000 029"));
		// The second match, once its spaces are removed, is the 19-digit CARD2 starting 96, so it
		// wins over the first.
		assertEquals(CARD2, name.getText().toString());
		login.microphoneClick(null);
		shadowOf(login).receiveResult(asked, Activity.RESULT_OK, heard("一 二", "12345"));
		// With no such number, the first match is used with its spaces removed.
		assertEquals("一二", name.getText().toString());
	}

	@Test
	public void balanceQueriesOnFirstVisitAndOnRefresh() {
		Robolectric.buildActivity(BalanceQueryActivity.class).setup();
		// Opening the balance screen without login only shows the please-log-in toast.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		login(CARD1, "123456");
		ActivityController<BalanceQueryActivity> c = Robolectric.buildActivity(BalanceQueryActivity.class).setup();
		ViewGroup rows = (ViewGroup) c.get().findViewById(R.id.container1);
		waitFor(() -> rows.getChildCount() > 0);
		// The first card gives number, balance, status, expiry and a blank line. The second gives
		// number, balance and a blank line. Together that makes 8 rows.
		assertEquals(Arrays.asList("赢点卡卡号：" + CARD1, "余额：1000.00元", "状态：正常", "有效期：2027-12-31", "",
				CARD2, "余额：20.00元", ""), texts(rows));
		c.pause().resume(); // later visits do not query by themselves
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		c.get().findViewById(R.id.rightBtn).performClick();
		// The right button queries again, showing a progress dialog until the answer arrives.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Still 8 rows, so a refresh replaces the rows instead of appending to them.
		assertEquals(8, rows.getChildCount());
	}

	@Test
	public void tradesOfTheOnlyCardOrOfTheCardChosen() {
		login(CARD3, "888888");
		TradeListActivity one = Robolectric.buildActivity(TradeListActivity.class).setup().get();
		assertEquals(CARD3, ((TextView) one.findViewById(R.id.cardNoTV)).getText().toString());
		// With a single card the number is shown as text and the card spinner is gone.
		assertEquals(View.GONE, one.findViewById(R.id.cardNoList).getVisibility());
		List<String> rows = query(one);
		// One trade gives seven labelled lines and a blank line.
		assertEquals(Arrays.asList("序号：1", "交易类型：中石化油卡预充值", "交易金额：505.00", "订单金额：500.00", "手续费：5.00",
				"交易日期：2025-03-20 20:11:09", "备注：加油卡：1000113100000000123", ""), rows);

		login(CARD1, "123456");
		TradeListActivity several = Robolectric.buildActivity(TradeListActivity.class).setup().get();
		Spinner cards = (Spinner) several.findViewById(R.id.cardNoList);
		assertEquals(View.VISIBLE, cards.getVisibility());
		assertEquals(View.GONE, several.findViewById(R.id.cardNoTV).getVisibility());
		// With several cards the spinner replaces the text and lists both cards of the account.
		assertEquals(2, cards.getCount());
		assertEquals("交易类型：缴公共事业费", query(several).get(1)); // newest first, no remark row
		cards.setSelection(1);
		rows = query(several);
		// After choosing the second card, the query returns one trade of 8 rows with its remark at
		// index 6.
		assertEquals(8, rows.size());
		assertEquals("备注：庆丰包子铺", rows.get(6));
	}

	@Test
	public void phoneTopUpChecksNumbersThenOpensPay() {
		login(CARD1, "123456");
		MobilephoneActivity phone = Robolectric.buildActivity(MobilephoneActivity.class).setup().get();
		// The last argument is the amount spinner position. Position 1 gives 100.00 here and
		// position 0, used in other tests, gives 50.00.
		submitPhone(phone, "13800138000", "13800138001", 1);
		assertEquals("手机号与确认号不一致，请确认!", ShadowToast.getTextOfLatestToast());
		submitPhone(phone, " ", " ", 1);
		// A single space counts as no number.
		assertEquals("请输入手机号码!", ShadowToast.getTextOfLatestToast());
		submitPhone(phone, "13912345678", "13912345678", 1);
		Intent pay = next(phone);
		assertEquals(PayInputActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("106", pay.getStringExtra("tradeType"));
		assertEquals("13912345678", pay.getStringExtra("number"));
		assertEquals("100.00", pay.getStringExtra("payMoneyYuan"));
		// The order carries trade type 106 and the number. The amount comes both as the string
		// 100.00 and as the long payMoneyFeng 10000, that is 100.00 times 100.
		assertEquals(10000, pay.getLongExtra("payMoneyFeng", 0));
	}

	@Test
	public void fuelCardTopUpChecksCardNumberThenPays() {
		login(CARD1, "123456");
		ZshActivity zsh = Robolectric.buildActivity(ZshActivity.class).setup().get();
		((EditText) zsh.findViewById(R.id.clientName)).setText("张三");
		((EditText) zsh.findViewById(R.id.clientPhone)).setText("13800138000");
		// Each row holds the card number, its confirmation and the expected toast: a mismatch, an
		// 18-digit number, and a number not starting with 10001131.
		String[][] refused = { { "1000113100000000456", "1000113100000000457", "加油卡卡号不一致" },
				{ "100011310000000045", "100011310000000045", "加油卡卡号长度必须是19位" },
				{ "2000113100000000456", "2000113100000000456", "加油卡卡号必须是以\"10001131\"开头" } };
		for (String[] r : refused) {
			((EditText) zsh.findViewById(R.id.jykNo)).setText(r[0]);
			((EditText) zsh.findViewById(R.id.jykNoAgain)).setText(r[1]);
			// submit is the screen's handler, called with a null view.
			zsh.submit(null);
			assertEquals(r[2], ShadowToast.getTextOfLatestToast());
		}
		((EditText) zsh.findViewById(R.id.jykNo)).setText("1000113100000000456");
		((EditText) zsh.findViewById(R.id.jykNoAgain)).setText("1000113100000000456");
		((EditText) zsh.findViewById(R.id.validateCode)).setText(captcha());
		zsh.submit(null);
		Intent pay = next(zsh);
		// The fuel-card order is marked zshjyk. Paying from card position 0 leads to
		// ZshSucActivity.
		assertEquals("zshjyk", pay.getStringExtra("tradeTypeRemark"));
		Activity done = pay(pay, 0, "123456", null);
		assertEquals("com.rt.main.trade.ZshSucActivity", done.getClass().getName());
		// The 3.00 fee is 1% of the 300.00 order, as 5.00 is of 500.00 in CARD3's trade, so 303.00
		// is paid.
		assertEquals(Arrays.asList("1000113100000000456", "303.00元", "300.00元", "3.00元"),
				texts(done, R.id.number, R.id.payMoneyYuan, R.id.orderMoneyYuan, R.id.feeMoneyYuan));
	}

	@Test
	public void billsAddedByBarcodeListedClearedAndOrdered() {
		login(CARD1, "123456");
		ActivityController<GgsyfActivity> c = Robolectric.buildActivity(GgsyfActivity.class).setup();
		GgsyfActivity bills = c.get();
		bills.submit(null);
		// Submitting with no barcode is refused with this toast.
		assertEquals("请输入条形码", ShadowToast.getTextOfLatestToast());
		GgsyfCheckActivity check = addBill(bills, "1101202503000123");
		// One bill gives four rows: fee type, barcode, amount and a blank line.
		waitFor(() -> ((ViewGroup) check.findViewById(R.id.container1)).getChildCount() == 4);
		assertEquals(Arrays.asList("总笔数：1", "账单总金额：56.80元"), texts(check, R.id.itemsCount, R.id.totalPriceYuan));
		assertEquals(Arrays.asList("费种：水费", "条形码：1101202503000123", "金额：56.80元", ""),
				texts((ViewGroup) check.findViewById(R.id.container1)));
		check.clear(null);
		waitFor(() -> "账单已清空".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing empties the rows and resets the count to 0.
		assertEquals(0, ((ViewGroup) check.findViewById(R.id.container1)).getChildCount());
		assertEquals("总笔数：0", ((TextView) check.findViewById(R.id.itemsCount)).getText().toString());

		c.pause().resume(); // back on the barcode screen for the next bill
		// Only this bill remains after the clear, so the order's 128.50 is this bill alone.
		GgsyfCheckActivity check2 = addBill(bills, "2201202503000456");
		((EditText) check2.findViewById(R.id.validateCode)).setText(captcha());
		check2.submit(null);
		Intent pay = next(check2);
		// Bill orders carry trade type 102 and no fee, so paid and ordered amounts are both
		// 128.50.
		assertEquals("102", pay.getStringExtra("tradeType"));
		Activity done = pay(pay, 0, "123456", null);
		assertEquals("com.rt.main.trade.GgsyfSucActivity", done.getClass().getName());
		assertEquals(Arrays.asList("128.50元", "128.50元"), texts(done, R.id.payMoneyYuan, R.id.orderMoneyYuan));
	}

	@Test
	public void payRetriesOnWrongCaptchaFailsOnLowBalanceAndPaysFromTheCard() {
		login(CARD1, "123456");
		MobilephoneActivity phone = Robolectric.buildActivity(MobilephoneActivity.class).setup().get();
		// Spinner position 0 makes a 50.00 phone order.
		submitPhone(phone, "13912345678", "13912345678", 0);
		Intent order = next(phone);

		Activity low = pay(order, 1, "654321", "0000x"); // the 20.00 card for 50.00, after a wrong captcha
		assertEquals("com.rt.main.trade.MobilephoneSucActivity", low.getClass().getName());
		// CARD2 holds only 20.00, so the 50.00 payment is refused. The flow still ends on the
		// result screen, with the refusal as its comment.
		assertEquals("卡内余额不足（余额20.00元，应付50.00元）",
				((TextView) low.findViewById(R.id.responseComment)).getText().toString());

		// The same order intent is paid again from CARD1: 1000.00 minus 50.00 leaves 950.00.
		Activity done = pay(order, 0, "123456", null);
		assertEquals("com.rt.main.trade.MobilephoneSucActivity", done.getClass().getName());
		assertEquals(Arrays.asList("支付成功，卡内余额950.00元", "13912345678", "50.00元", "50.00元", "0.00元"),
				texts(done, R.id.responseComment, R.id.number, R.id.payMoneyYuan, R.id.orderMoneyYuan, R.id.feeMoneyYuan));
		// The result screen shows the order id that came in the order intent.
		assertEquals(order.getStringExtra("strOrderID"), texts(done, R.id.strOrderID).get(0));

		BalanceQueryActivity balance = Robolectric.buildActivity(BalanceQueryActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) balance.findViewById(R.id.container1);
		waitFor(() -> rows.getChildCount() > 0);
		assertEquals("余额：950.00元", texts(rows).get(1));
		List<String> trades = query(Robolectric.buildActivity(TradeListActivity.class).setup().get());
		// The newest trade, first after a query, is the 50.00 phone top-up. Index 1 holds its type
		// and index 2 its amount.
		assertEquals(Arrays.asList("交易类型：手机充值", "交易金额：50.00"), trades.subList(1, 3));
	}

	@Test
	public void backendDownGivesFailureMessagesNotCrashes() {
		login(CARD1, "123456");
		MobilephoneActivity phone = Robolectric.buildActivity(MobilephoneActivity.class).setup().get();
		submitPhone(phone, "13912345678", "13912345678", 0);
		// The pay screen, with its password and captcha filled, is set up while the server still
		// runs, so only the submit meets the stopped backend.
		PayInputActivity pay = Robolectric.buildActivity(PayInputActivity.class, next(phone)).setup().get();
		((EditText) pay.findViewById(R.id.passwordEdt)).setText("123456");
		((EditText) pay.findViewById(R.id.validateCode)).setText(captcha());
		BalanceQueryActivity balance = Robolectric.buildActivity(BalanceQueryActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) balance.findViewById(R.id.container1);
		waitFor(() -> rows.getChildCount() > 0);
		server.stop();
		balance.findViewById(R.id.rightBtn).performClick();
		// A failed refresh clears the rows and closes the progress dialog.
		waitFor(() -> rows.getChildCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("连接服务器失败，请稍后再试", ShadowToast.getTextOfLatestToast());

		// Clearing recorded toasts makes each wait end only on the next failure message.
		ShadowToast.reset();
		pay.findViewById(R.id.payBtnSubmit).performClick();
		waitFor(() -> "连接服务器失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The pay screen stays open after the failure.
		assertFalse(pay.isFinishing());

		ShadowToast.reset();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginNameEdt)).setText(CARD1);
		((EditText) login.findViewById(R.id.passwordEdt)).setText("123456");
		login.findViewById(R.id.loginBtn).performClick();
		// Login with the backend down ends on the same failure toast.
		waitFor(() -> "连接服务器失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- the screens' own paths, shared by the tests ----

	private void login(String card, String pwd) {
		// The static flag is cleared first so the wait below ends on this login, not on an earlier
		// one.
		DataContainer.isLoginSuccess = false;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginNameEdt)).setText(card);
		((EditText) login.findViewById(R.id.passwordEdt)).setText(pwd);
		login.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> DataContainer.isLoginSuccess);
	}

	private void submitPhone(MobilephoneActivity phone, String no1, String no2, int money) {
		((EditText) phone.findViewById(R.id.phoneNo1)).setText(no1);
		((EditText) phone.findViewById(R.id.phoneNo2)).setText(no2);
		((Spinner) phone.findViewById(R.id.supplyMoneyList)).setSelection(money);
		((EditText) phone.findViewById(R.id.validateCode)).setText(captcha());
		// The caller checks the result through the latest toast or the next started intent.
		phone.findViewById(R.id.mobilePhoneSubmit1).performClick();
	}

	private GgsyfCheckActivity addBill(GgsyfActivity bills, String barcode) {
		((EditText) bills.findViewById(R.id.txm)).setText(barcode);
		((EditText) bills.findViewById(R.id.validateCode)).setText(captcha());
		bills.submit(null);
		// The check screen is built from the intent the bill screen starts.
		return Robolectric.buildActivity(GgsyfCheckActivity.class, next(bills)).setup().get();
	}

	/** Pays on the pay screen (a wrong captcha first when given) and opens the result screen it leads to. */
	private Activity pay(Intent order, int card, String pwd, String wrongCaptcha) {
		// Each call builds a new pay screen from the order intent, so one order can be paid
		// several times.
		PayInputActivity pay = Robolectric.buildActivity(PayInputActivity.class, order).setup().get();
		((Spinner) pay.findViewById(R.id.ydcardNoSpinner)).setSelection(card);
		EditText code = (EditText) pay.findViewById(R.id.validateCode);
		if (wrongCaptcha != null) {
			// This call only lets the screen's pending captcha load finish. The wrong code typed
			// next must bring the captcha error dialog and leave the screen open.
			captcha();
			code.setText(wrongCaptcha);
			pay.findViewById(R.id.payBtnSubmit).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("验证码错误，请重新输入", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertFalse(pay.isFinishing());
		}
		((EditText) pay.findViewById(R.id.passwordEdt)).setText(pwd);
		code.setText(captcha()); // the one the screen loaded, or reloaded after the wrong one
		pay.findViewById(R.id.payBtnSubmit).performClick();
		// A successful submit starts the result screen and finishes the pay screen. The result
		// class is then loaded by name so whichever result activity it is can be built.
		Intent result = next(pay);
		assertTrue(pay.isFinishing());
		try {
			return Robolectric.buildActivity(Class.forName(result.getComponent().getClassName())
					.asSubclass(Activity.class), result).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<String> query(TradeListActivity trades) {
		ViewGroup rows = (ViewGroup) trades.findViewById(R.id.container1);
		// Emptying the rows first makes the wait below end only when the new answer has arrived.
		rows.removeAllViews();
		trades.findViewById(R.id.rightBtn).performClick();
		waitFor(() -> rows.getChildCount() > 0);
		return texts(rows);
	}

	/** The code of the captcha the screens loaded last (after every load queued so far has run). */
	private String captcha() {
		// Draining first lets any queued captcha load finish, so the backend's code, looked up by
		// session id, is the one the screen now holds.
		TestSupport.drainTasks();
		return server.captchaOf(DataContainer.sessionid);
	}

	private static Intent next(Activity a) {
		Intent[] next = new Intent[1];
		// Each poll consumes the intent it pulls, so the one-slot array keeps the non-null one for
		// the return.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	private static Intent heard(String... matches) {
		// A speech result with the matches, in order, under EXTRA_RESULTS.
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(matches)));
	}

	private static List<String> texts(ViewGroup g) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++) {
			// Each child is read as a TextView. A child of another type would throw
			// ClassCastException.
			out.add(((TextView) g.getChildAt(i)).getText().toString());
		}
		return out;
	}

	private static List<String> texts(Activity a, int... ids) {
		List<String> out = new ArrayList<String>();
		for (int id : ids) {
			// The texts come back in the order of the ids given.
			out.add(((TextView) a.findViewById(id)).getText().toString());
		}
		return out;
	}
}
