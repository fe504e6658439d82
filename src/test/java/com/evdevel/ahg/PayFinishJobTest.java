/*
 * order creates an order with a PUT to /order/add and stores it in orderPayInfo (and stores
 * orderStoreId for store orders), which is where PayCenter reads it. pay drives PayCenter twice:
 * the first try ends with the failure toast and leaves the order at status 1; after
 * MemberPayRulesTest.sdkAnswers feeds "9000", the center finishes, and the finish screen is built
 * from the Intent it started. addFirstToCart then uses that screen's recommended grid. The tests
 * pay a mail order in full and a store order's deposit, and the store flow ends in
 * OrderStoreDetail.
 */
package com.evdevel.ahg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.OrderStoreDetail;
import com.evdevel.ahg.ui.PayCenter;
import com.evdevel.ahg.ui.PayFinish;
import com.evdevel.ahg.ui.TakeFinish;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Paying a new order in PayCenter (unpaid under Robolectric, then paid by test-only code), then the finish screen's goods grid. */
@RunWith(RobolectricTestRunner.class)
public class PayFinishJobTest {

	/** Creates the order on the stand-in as the checkouts do and keeps it in orderPayInfo as they do. */
	static JSONObject order(String payWay, String query) throws Exception {
		SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
		// The query is appended as given, so callers pass it already encoded; the token comes from
		// the login done before.
		HttpURLConnection put = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.baseurl) + "/order/add?userId=1&"
				+ query + "&token=" + user.getString("token", "")).openConnection();
		put.setRequestMethod("PUT");
		try (InputStream in = put.getInputStream(); Scanner body = new Scanner(in, "UTF-8")) {
			JSONObject order = new JSONObject(body.useDelimiter("\\A").next()).getJSONObject("order");
			// nowType "confirmOrder" and payWay are set together with the order, as PayCenter
			// expects to find them.
			RuntimeEnvironment.getApplication().getSharedPreferences("orderPayInfo", 0).edit().putString("orderInfo", order.toString())
					.putString("nowType", "confirmOrder").putString("payWay", payWay).commit();
			// Only store orders record orderStoreId.
			if (payWay.equals("store"))
				user.edit().putInt("orderStoreId", order.getInt("id")).commit();
			return order;
		}
	}

	/** Pays through PayCenter with the payment way at row: the SDK answers unpaid under Robolectric, then (test-only) paid. */
	static <T extends Activity> T pay(ShopServer server, JSONObject order, int row, Class<T> finish) throws Exception {
		PayCenter center = Robolectric.buildActivity(PayCenter.class).setup().get();
		LinearLayout ways = (LinearLayout) center.findViewById(R.id.payList);
		// Waits for the three payment ways; row chooses one, and its option view is clicked before
		// the pay button.
		AppTestSupport.waitFor(() -> ways.getChildCount() == 3);
		ways.getChildAt(row).findViewById(R.id.payByAlipay).performClick();
		center.findViewById(R.id.shouldPayMoney).performClick();
		AppTestSupport.waitFor(() -> "支付失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// A failed payment starts no next screen and leaves the order unpaid on the server.
		assertEquals(null, shadowOf(center).getNextStartedActivity());
		assertEquals(1, server.find("orders", order.getInt("id")).getInt("status"));

		MemberPayRulesTest.sdkAnswers(center, "9000");
		AppTestSupport.waitFor(center::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(center).getNextStartedActivity();
		assertEquals(finish.getName(), next.getComponent().getClassName());
		// The finish screen is built from the Intent PayCenter started, so it gets the same
		// extras.
		return Robolectric.buildActivity(finish, next).setup().get();
	}

	/** Adds the first recommended goods (2, one already in the cart line 102) to the cart from the grid. */
	static void addFirstToCart(ShopServer server, Activity screen) {
		GridView grid = (GridView) screen.findViewById(R.id.finish_tuijian);
		AppTestSupport.waitFor(() -> grid.getAdapter() != null);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.search_result_cart).performClick();
		AppTestSupport.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, server.find("carts", 102).optInt("quantity"));
	}

	@Test
	public void mailOrderPaidThenGoodsAddedFromTheFinishGrid() throws Exception {
		ShopServer server = MemberJobTest.start("91234567", "abc123");
		JSONObject order = order("post", "cartids=111&addressId=55&remarks=&userCouponId=&rebateValue=0.0&storeType=2&member=0&vipOrder=0");
		PayFinish finish = pay(server, order, 0, PayFinish.class);
		// The expected text uses Java's double formatting of actualPrice, so the screen must print
		// the same form.
		assertEquals("實付：HK$" + order.getDouble("actualPrice"), MemberJobTest.text(finish, R.id.finish_money));
		// Row 0 is recorded as paymentType 1, and the test expects the order's status to read 1
		// after paying.
		assertEquals("1 1", server.data().getJSONArray("orderPayments").getJSONObject(0).getInt("paymentType") + " " + server.find("orders", order.getInt("id")).getInt("status"));
		addFirstToCart(server, finish);
	}

	@Test
	public void storeOrderDepositPaidThenGridAndOrderDetail() throws Exception {
		ShopServer server = MemberJobTest.start("91234567", "abc123");
		JSONObject order = order("store", "cartids=101&addressId=55&userCouponId=&storeId=1&remarks=&storeType=1&rebateCardId=&rebateValue=0.0&member=0&vipOrder=0");
		TakeFinish finish = pay(server, order, 1, TakeFinish.class);
		assertEquals("已付：HK$" + order.getDouble("depositPrice"), MemberJobTest.text(finish, R.id.finish_money));
		JSONObject payment = server.data().getJSONArray("orderPayments").getJSONObject(0);
		// Row 1 is recorded as paymentType 2, with the deposit as the amount paid.
		assertEquals(2, payment.getInt("paymentType"));
		assertEquals(order.getDouble("depositPrice"), payment.getDouble("money"), 0.001);
		addFirstToCart(server, finish);

		// The finish screen's order button opens OrderStoreDetail for the same order.
		finish.findViewById(R.id.to_order).performClick();
		Intent next = shadowOf(finish).getNextStartedActivity();
		OrderStoreDetail detail = Robolectric.buildActivity(OrderStoreDetail.class, next).setup().get();
		AppTestSupport.waitFor(() -> MemberJobTest.text(detail, R.id.order_no).equals("訂單號：" + order.optString("orderNo")));
		// The store order still reads as awaiting payment after its deposit, with its store's
		// name.
		assertEquals("待付款 旺角店", MemberJobTest.text(detail, R.id.order_status) + " " + MemberJobTest.text(detail, R.id.store_name));
		assertEquals("定金：HK$" + order.getDouble("depositPrice"), MemberJobTest.text(detail, R.id.pay_money));
	}
}
