/*
 * Drives the member centre, its history and savings lists and the plan payment screen under
 * Robolectric against a ShopServer. Before each screen is built, start logs a user in and writes
 * the server's systemSet into the mySystemPre preferences. Each test builds an activity, waits for
 * its asynchronous load, then checks views, clicks and the next started intent. ShopServer records
 * are changed between steps to force a reload or a failure, and read back afterwards to check what
 * a call stored.
 */
package com.evdevel.ahg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.HuiyuanCenter;
import com.evdevel.ahg.ui.HuiyuanEarning;
import com.evdevel.ahg.ui.HuiyuanHistory;
import com.evdevel.ahg.ui.PayCenterHuiyuan;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The member centre, its two record lists and paying for a plan, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobTest {

	/** Logs in and stores the system settings as the app's start does. */
	static ShopServer start(String phone, String password) throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login(phone, password);
		// commit writes synchronously, so the settings are on disk before the caller builds its
		// next screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", Context.MODE_PRIVATE).edit()
				.putString("systemSet", server.data().getJSONObject("systemSet").toString()).commit();
		return server;
	}

	/**
	 * Fails with a ClassCastException if the id names a view that is not a TextView, and with a
	 * NullPointerException if the screen has no view with that id.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void memberCentreShowsSummaryPlansRulesAndOpensPayment() throws Exception {
		// In this data, user 91234567 is not a member, so the centre shows the join prompt and
		// hides the history box.
		ShopServer server = start("91234567", "abc123");
		HuiyuanCenter screen = Robolectric.buildActivity(HuiyuanCenter.class).setup().get();
		LinearLayout plans = (LinearLayout) screen.findViewById(R.id.huiyuan_type_box);
		// Plan rows appear only after the load finishes, so all three must be present before any
		// view is read.
		AppTestSupport.waitFor(() -> plans.getChildCount() == 3);
		assertEquals("陳大文", text(screen, R.id.huiyuanName));
		assertEquals("暫未開通VIP·港顏專屬會員期待您的加入", text(screen, R.id.user_type));
		assertEquals("立即開通", text(screen, R.id.huiyuan_open_btn));
		assertEquals(View.GONE, screen.findViewById(R.id.huiyuan_history_box).getVisibility());
		assertEquals("會員年卡", ((TextView) plans.getChildAt(2).findViewById(R.id.huiyuan_type)).getText().toString());

		// The rule link shows the fanLiPointTipAlert layer and fills its rule text.
		screen.findViewById(R.id.huiyuan_rule).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fanLiPointTipAlert).getVisibility());
		assertTrue(text(screen, R.id.fanLiAlertRule).startsWith("會員購買會員價商品享專屬折扣"));

		// Renaming user 1 on the server and then refreshing shows that the centre reloads from the
		// server instead of keeping its first result.
		ShopServer.put(server.find("users", 1), "nickname", "陳先生");
		SmartRefreshLayout refresh = (SmartRefreshLayout) screen.findViewById(R.id.refreshLayout);
		refresh.autoRefresh();
		AppTestSupport.waitFor(() -> text(screen, R.id.huiyuanName).equals("陳先生"));
		server.breakRoute("GET", "/member/getmembercenter", true);
		refresh.autoRefresh();
		// Checking isRefreshing right after autoRefresh makes the later wait prove that the
		// failure path ends the refresh, not that one never started.
		assertTrue(refresh.isRefreshing());
		AppTestSupport.waitFor(() -> !refresh.isRefreshing()); // a failed refresh ends too

		// No plan was clicked, so the intent carries the default plan's id "3" and money "199",
		// both as string extras.
		screen.findViewById(R.id.huiyuan_open_btn).performClick();
		Intent pay = shadowOf(screen).getNextStartedActivity();
		assertEquals(PayCenterHuiyuan.class.getName(), pay.getComponent().getClassName());
		assertEquals("3 199", pay.getStringExtra("userVipConfId") + " " + pay.getStringExtra("userVipConfMoney"));
	}

	@Test
	public void historyListsTheMembersRecordsAndIsEmptyForOthers() throws Exception {
		// User 98765432 has two history records, read here from row 1 of the adapter.
		start("98765432", "vip888");
		HuiyuanHistory screen = Robolectric.buildActivity(HuiyuanHistory.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.logistics_view);
		// The adapter is set only once the records arrive, so a non-null adapter marks the end of
		// the load.
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// getView with a null convertView inflates a new row, so its texts can be read whether or
		// not the ListView has laid it out.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("會員年卡 會員費：HK$199 開通方式：續費", ((TextView) row.findViewById(R.id.history_type)).getText() + " "
				+ ((TextView) row.findViewById(R.id.history_fee)).getText() + " " + ((TextView) row.findViewById(R.id.history_way)).getText());

		// Logging in again as the non-member in the same test gives a user with no records: the
		// list is hidden and the no-message box shows.
		start("91234567", "abc123");
		HuiyuanHistory empty = Robolectric.buildActivity(HuiyuanHistory.class).setup().get();
		AppTestSupport.waitFor(() -> empty.findViewById(R.id.no_message_box).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, empty.findViewById(R.id.logistics_view).getVisibility());
	}

	@Test
	public void savingsListTheMembersOrdersAndIsEmptyForOthers() throws Exception {
		start("98765432", "vip888");
		HuiyuanEarning screen = Robolectric.buildActivity(HuiyuanEarning.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.logistics_view);
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
		// This member has three orders with savings; row 0 holds the order number and the amount
		// saved.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("訂單號：S2024060100011 會員省HK$64.00", ((TextView) row.findViewById(R.id.earn_order_no)).getText() + " "
				+ ((TextView) row.findViewById(R.id.earn_money)).getText());

		// The other user has no orders with savings, so only the empty box is expected.
		start("91234567", "abc123");
		HuiyuanEarning empty = Robolectric.buildActivity(HuiyuanEarning.class).setup().get();
		AppTestSupport.waitFor(() -> empty.findViewById(R.id.no_message_box).getVisibility() == View.VISIBLE);
	}

	@Test
	public void payingForAPlanFailsAsUnpaidUnderTheHost() throws Exception {
		// Under Robolectric the payment ends in the failure toast. The server still keeps a
		// memberPayments entry, and user 1 stays at userType 0.
		ShopServer server = start("91234567", "abc123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayCenterHuiyuan.class).putExtra("userVipConfId", "2")
				.putExtra("userVipConfMoney", "79");
		PayCenterHuiyuan screen = Robolectric.buildActivity(PayCenterHuiyuan.class, intent).setup().get();
		LinearLayout ways = (LinearLayout) screen.findViewById(R.id.payList);
		// This user is offered three payment ways; the third row's name is checked below.
		AppTestSupport.waitFor(() -> ways.getChildCount() == 3);
		assertEquals("HK$79", text(screen, R.id.payOrderMoney));
		assertEquals("微信支付", ((TextView) ways.getChildAt(2).findViewById(R.id.payWayName)).getText().toString());

		screen.findViewById(R.id.shouldPayMoney).performClick();
		AppTestSupport.waitFor(() -> "支付失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject payment = server.data().getJSONArray("memberPayments").getJSONObject(0);
		// The first memberPayments entry is expected to hold plan 2, paymentType 1 and status 0,
		// so no earlier payment may exist in this data.
		assertEquals("2 1 0", payment.getInt("userVipConfId") + " " + payment.getInt("paymentType") + " " + payment.getInt("status"));
		assertEquals(0, server.find("users", 1).optInt("userType"));
	}
}
