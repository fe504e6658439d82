/*
 * Table-driven checks of the member centre, plan payment and order-finish screens against
 * ShopServer. Each case calls MemberJobTest.start again for a new login and settings, edits server
 * data or stored preferences, builds a screen and waits for its asynchronous result. sdkAnswers
 * injects Alipay's answer by posting to the screen's private myHandler. The payment call each pay
 * way makes is checked by capturing System.out and searching it for the GET line.
 */
package com.evdevel.ahg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.HuiyuanCenter;
import com.evdevel.ahg.ui.PayCenterHuiyuan;
import com.evdevel.ahg.ui.PayFinish;
import com.evdevel.ahg.ui.ProDetailTuijianDetail;
import com.evdevel.ahg.ui.TakeFinish;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules of the member, payment and finish screens: renewal countdown, plan choice, pay ways, Alipay statuses, add to cart from the finish grids. */
@RunWith(RobolectricTestRunner.class)
public class MemberPayRulesTest {

	/**
	 * Test-only: delivers an Alipay payV2 answer with this status to the screen, as its pay thread
	 * does. (A Robolectric shadow of PayTask cannot be used: instrumenting PayTask fails in ASM.)
	 */
	static void sdkAnswers(Activity screen, String status) throws Exception {
		// Reflection ties this helper to the private field name myHandler; if the field is
		// renamed, every caller fails with NoSuchFieldException.
		Field handler = screen.getClass().getDeclaredField("myHandler");
		handler.setAccessible(true);
		Map<String, String> result = new HashMap<>();
		// Only resultStatus is set, the one key these cases vary.
		result.put("resultStatus", status);
		((Handler) handler.get(screen)).obtainMessage(2, result).sendToTarget();
	}

	/**
	 * Delegates to MemberJobTest.text, so both classes read views the same way.
	 */
	static String text(Activity screen, int id) {
		return MemberJobTest.text(screen, id);
	}

	@Test
	public void renewalNoteFollowsDaysLeftAgainstNowtime() throws Exception {
		// time left, userVipSwitch (null: no stored settings) -> status text, button, renew box
		Object[][] cases = {
				{Duration.ofDays(7).plusMinutes(5), 1, "港颜VIP会员", "", View.GONE},
				{Duration.ofDays(7).minusMinutes(5), 1, "7天后即將到期，將無法享受VIP專屬優惠", "立即續費", View.VISIBLE},
				{Duration.ofDays(1).plusHours(1), 0, "2天后即將到期，將無法享受VIP專屬優惠", "立即續費", View.GONE},
				{Duration.ofHours(23), 1, "即将到期，將無法享受VIP專屬優惠", "立即續費", View.VISIBLE},
				{Duration.ofDays(4).plusHours(1), null, "5天后即將到期，將無法享受VIP專屬優惠", "立即續費", View.GONE}};
		// Worked: 1 day 1 hour left shows 2 days and 4 days 1 hour shows 5, so part days round up.
		// At 7 days minus 5 minutes the note shows 7 days; at 7 days plus 5 minutes there is no
		// note. Under one day the text has no number. The renew box shows only when userVipSwitch
		// is 1, and it stays hidden when the settings are cleared.
		for (Object[] c : cases) {
			ShopServer server = MemberJobTest.start("98765432", "vip888");
			// The end time is relative to the real clock just before the screen loads. The
			// five-minute margins keep the 7-day cases on their side of the boundary despite the
			// delay of the load.
			ShopServer.put(server.find("users", 2), "memberEndTime", ShopServer.time(System.currentTimeMillis() + ((Duration) c[0]).toMillis()));
			// null clears mySystemPre entirely, so the screen has no stored systemSet; any other
			// value is stored with the case's userVipSwitch.
			if (c[1] == null)
				RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", Context.MODE_PRIVATE).edit().clear().commit();
			else
				RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", Context.MODE_PRIVATE).edit()
						.putString("systemSet", ShopServer.put(server.data().getJSONObject("systemSet"), "userVipSwitch", c[1]).toString()).commit();
			HuiyuanCenter screen = Robolectric.buildActivity(HuiyuanCenter.class).setup().get();
			// The validity text is filled from the member data, so waiting for it keeps the status
			// text from being read before the load.
			AppTestSupport.waitFor(() -> text(screen, R.id.huiyuan_valid_time).endsWith("到期"));
			// The label puts the duration and the switch into each failure message so the cases
			// can be told apart.
			String label = c[0] + " " + c[1];
			assertEquals(label, c[2], text(screen, R.id.user_type));
			// An empty expected button text skips this check; only the first case uses it.
			if (!c[3].equals(""))
				assertEquals(label, c[3], text(screen, R.id.huiyuan_open_btn));
			assertEquals(label, c[4], screen.findViewById(R.id.open_huiyuan_box).getVisibility());
			assertTrue(label, text(screen, R.id.fanLiAlertRule).startsWith("會員購買會員價商品享專屬折扣"));
		}
	}

	@Test
	public void chosenOrSinglePlanGoesToPaymentWithItsIdAndMoney() throws Exception {
		MemberJobTest.start("91234567", "abc123");
		HuiyuanCenter screen = Robolectric.buildActivity(HuiyuanCenter.class).setup().get();
		LinearLayout plans = (LinearLayout) screen.findViewById(R.id.huiyuan_type_box);
		AppTestSupport.waitFor(() -> plans.getChildCount() == 3);
		// Clicking the second plan's item box selects it, so the button sends id 2 and money 79
		// instead of the default plan.
		plans.getChildAt(1).findViewById(R.id.huiyuan_item_box).performClick();
		screen.findViewById(R.id.huiyuan_open_btn).performClick();
		Intent pay = shadowOf(screen).getNextStartedActivity();
		assertEquals("2 79", pay.getStringExtra("userVipConfId") + " " + pay.getStringExtra("userVipConfMoney"));

		ShopServer server = MemberJobTest.start("91234567", "abc123");
		// vipConfs is replaced before the screen is built. The single monthly plan, with
		// defaultFlag 1, must be shown and sent without a click.
		server.data().put("vipConfs", new JSONArray().put(new JSONObject("{\"id\":1,\"combo\":\"month\",\"money\":\"29\",\"defaultFlag\":1}")));
		HuiyuanCenter single = Robolectric.buildActivity(HuiyuanCenter.class).setup().get();
		LinearLayout one = (LinearLayout) single.findViewById(R.id.huiyuan_type_box);
		AppTestSupport.waitFor(() -> one.getChildCount() == 1);
		assertEquals("會員月卡", ((android.widget.TextView) one.getChildAt(0).findViewById(R.id.huiyuan_type)).getText().toString());
		single.findViewById(R.id.huiyuan_open_btn).performClick();
		pay = shadowOf(single).getNextStartedActivity();
		assertEquals("1 29", pay.getStringExtra("userVipConfId") + " " + pay.getStringExtra("userVipConfMoney"));
	}

	/** Opens PayCenterHuiyuan for the quarter plan with the stand-in's payment ways. */
	static PayCenterHuiyuan planPayment(ShopServer server, String... aliases) throws Exception {
		// paymentWays is replaced before the screen is built, so it loads exactly these ways.
		// Waiting for one row per alias marks the end of the load.
		JSONArray ways = new JSONArray();
		for (String alias : aliases)
			ways.put(new JSONObject().put("type", 1).put("payAlias", alias));
		server.data().put("paymentWays", ways);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayCenterHuiyuan.class).putExtra("userVipConfId", "2")
				.putExtra("userVipConfMoney", "79");
		PayCenterHuiyuan screen = Robolectric.buildActivity(PayCenterHuiyuan.class, intent).setup().get();
		AppTestSupport.waitFor(() -> ((LinearLayout) screen.findViewById(R.id.payList)).getChildCount() == aliases.length);
		return screen;
	}

	@Test
	public void chosenPayWayPicksItsCallPaymentTypeAndSdk() throws Exception {
		// alias -> the call PayCenterHuiyuan makes; WeChat hands over and closes, Alipay's SDK answers unpaid
		String[][] cases = {{"alipaythree", "/member/thirdpayment?userId=1&userVipConfId=2&paymentType=1&"},
				{"alipay", "/member/globalpayment?userId=1&userVipConfId=2&paymentType=1&"},
				{"hkalipaythree", "/member/thirdpayment?userId=1&userVipConfId=2&paymentType=2&"},
				{"hkalipay", "/member/globalpayment?userId=1&userVipConfId=2&paymentType=2&"},
				{"wechatthree", "/member/thirdpayment?userId=1&userVipConfId=2&paymentType=3&"}};
		// System.out is swapped for a buffer to catch the request lines written there; the finally
		// block restores it even when an assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			for (String[] c : cases) {
				ShopServer server = MemberJobTest.start("91234567", "abc123");
				ShadowToast.reset();
				// Clearing the buffer and the toast for each case stops a previous case's request
				// line or toast from satisfying this one.
				log.reset();
				// hkalipay is always row 0, so the case's alias is row 1, the row whose
				// payByAlipay view is clicked.
				PayCenterHuiyuan screen = planPayment(server, "hkalipay", c[0]);
				((LinearLayout) screen.findViewById(R.id.payList)).getChildAt(1).findViewById(R.id.payByAlipay).performClick();
				screen.findViewById(R.id.shouldPayMoney).performClick();
				// For wechatthree the screen stores isHuiyuan in orderPayInfo and finishes instead
				// of showing the failure toast.
				if (c[0].equals("wechatthree")) {
					AppTestSupport.waitFor(screen::isFinishing);
					assertTrue(screen.getSharedPreferences("orderPayInfo", 0).getBoolean("isHuiyuan", false));
				} else {
					AppTestSupport.waitFor(() -> "支付失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
				}
				// Worked: aliases ending in three call thirdpayment and the others call
				// globalpayment. alipay gives paymentType 1, hkalipay 2 and wechat 3, so
				// hkalipaythree expects thirdpayment with paymentType 2. The trailing & makes each
				// expected string a prefix of the logged query.
				assertTrue(c[0], log.toString("UTF-8").contains("GET " + c[1]));
			}
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void alipayStatusDecidesSuccessPendingOrFailure() throws Exception {
		String[][] cases = {{"9000", "支付成功"}, {"8000", "支付結果確認中"}, {"4000", "支付失败，请重试"}};
		for (String[] c : cases) {
			// Each case gets a new login and screen, because a 9000 answer finishes the screen.
			PayCenterHuiyuan screen = planPayment(MemberJobTest.start("91234567", "abc123"), "alipaythree");
			// No pay button is clicked; the handler message alone produces the toast.
			sdkAnswers(screen, c[0]);
			AppTestSupport.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
			// Only 9000 closes the screen; 8000 and 4000 leave it open with their toasts.
			assertEquals(c[0], c[0].equals("9000"), screen.isFinishing());
		}
	}

	@Test
	public void cartIconsOfTheGoodsGridsAddWithoutStoredSettings() throws Exception {
		for (Class<? extends Activity> type : new Class[] {PayFinish.class, TakeFinish.class, ProDetailTuijianDetail.class}) {
			ShopServer server = MemberJobTest.start("91234567", "abc123");
			// Clearing mySystemPre shows that the cart icon works with no stored settings.
			RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", Context.MODE_PRIVATE).edit().clear().commit();
			((MyApplication) RuntimeEnvironment.getApplication()).setCartChange(false);
			RuntimeEnvironment.getApplication().getSharedPreferences("orderPayInfo", 0).edit()
					.putString("orderInfo", server.find("orders", 5001).toString()).commit();
			Activity screen = Robolectric.buildActivity(type, new Intent().putExtra("goodInfoId", "2")).setup().get();
			// ProDetailTuijianDetail uses tuijian_grid; the two finish screens share
			// finish_tuijian.
			GridView grid = (GridView) screen.findViewById(type == ProDetailTuijianDetail.class ? R.id.tuijian_grid : R.id.finish_tuijian);
			// A non-empty adapter guarantees that row 0 exists before getView is called.
			AppTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
			grid.getAdapter().getView(0, null, grid).findViewById(R.id.search_result_cart).performClick();
			AppTestSupport.waitFor(((MyApplication) screen.getApplication())::isCartChange);
			assertEquals(type.getSimpleName(), "添加成功", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void addToCartFromTheFinishGridsShowsEachResult() throws Exception {
		// result -> change to the stand-in after the grid showed goods 2, then toast / alert text
		String[][] cases = {{"0", "添加成功"}, {"3", "庫存不足"}, {"4", "超過門店自提的限量6件"}, {"5", "對不起，該商品已搶光"}, {"400", ""}};
		for (Class<? extends Activity> type : new Class[] {PayFinish.class, TakeFinish.class})
			for (String[] c : cases) {
				ShopServer server = MemberJobTest.start("91234567", "abc123");
				((MyApplication) RuntimeEnvironment.getApplication()).setCartChange(false);
				RuntimeEnvironment.getApplication().getSharedPreferences("orderPayInfo", 0).edit()
						.putString("orderInfo", server.find("orders", 5001).toString()).commit();
				Activity screen = Robolectric.buildActivity(type).setup().get();
				GridView grid = (GridView) screen.findViewById(R.id.finish_tuijian);
				AppTestSupport.waitFor(() -> grid.getAdapter() != null);
				// Each change is made after the grid has loaded goods 2, so the grid still shows
				// the item and only the add call sees the change.
				JSONObject goods = server.find("goods", 2);
				// Stock 1, storeLimitNum 1 and stock 0 produce results 3, 4 and 5. The expired
				// token produces the 400 path.
				if (c[0].equals("3"))
					ShopServer.put(goods, "warestock1", 1);
				else if (c[0].equals("4"))
					ShopServer.put(server.data().getJSONObject("systemSet"), "storeLimitNum", 1);
				else if (c[0].equals("5"))
					ShopServer.put(goods, "warestock1", 0);
				else if (c[0].equals("400"))
					screen.getSharedPreferences("userInfo", 0).edit().putString("token", "expired").commit();
				grid.getAdapter().getView(0, null, grid).findViewById(R.id.search_result_cart).performClick();
				String label = type.getSimpleName() + " " + c[0];
				View alert = screen.findViewById(R.id.log_err_hint);
				if (c[0].equals("0")) {
					AppTestSupport.waitFor(((MyApplication) screen.getApplication())::isCartChange);
					assertEquals(label, c[1], ShadowToast.getTextOfLatestToast());
					// Success is also checked on the server, where cart 102 ends with quantity 2.
					assertEquals(label, 2, server.find("carts", 102).optInt("quantity"));
				} else if (c[0].equals("400")) {
					// The 400 path clears the stored user and shows an alert dialog instead of the
					// error layer.
					AppTestSupport.waitFor(() -> screen.getSharedPreferences("userInfo", 0).getString("user", "").isEmpty());
					assertTrue(label, ShadowAlertDialog.getLatestAlertDialog().isShowing());
				} else {
					AppTestSupport.waitFor(() -> alert.getVisibility() == View.VISIBLE);
					assertEquals(label, c[1], MemberJobTest.text(screen, R.id.err_con));
					// Advancing the main looper by two seconds shows that the error layer hides
					// itself within that time.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
					assertEquals(label, View.GONE, alert.getVisibility());
				}
			}
	}
}
