/*
 * Drives the cart tab of ManageFragment into the two checkouts and checks the orders the server
 * records. Ticking cart lines and tapping settle stores the chosen ids in the myCartIdPre
 * preference cartIdSel and starts ConfirmOrderByself or ConfirmOrderPost; a checkout can also be
 * opened from that preference alone. After the order is sent, the test waits for PayCenter, then
 * resumes screens to see where they go next. CheckoutRulesTest reuses the text and started
 * helpers. started drains the queue of started intents, so each call reports only the starts since
 * the previous call.
 */
package com.evdevel.ahg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.ConfirmOrderByself;
import com.evdevel.ahg.ui.ConfirmOrderPost;
import com.evdevel.ahg.ui.ManageFragment;
import com.evdevel.ahg.ui.OrderGoodList;
import com.evdevel.ahg.ui.OrderStoreDetail;
import com.evdevel.ahg.ui.PayCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The cart tab settles into the store-pickup and mail checkouts; the goods list of a checkout. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobTest {

	@Test
	public void pickupLinesFromTheCartBecomeADepositOrder() throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		ActivityController<ManageFragment> manage = Robolectric.buildActivity(ManageFragment.class,
				new Intent(RuntimeEnvironment.getApplication(), ManageFragment.class).putExtra("tabTo", "cart")).setup();
		ViewGroup groups = (ViewGroup) manage.get().findViewById(R.id.cart_group_box);
		// The seeded cart makes three groups; the first is the pickup group and the other two feed
		// the mail checkout.
		AppTestSupport.waitFor(() -> groups.getChildCount() == 3);
		ListView pickup = (ListView) groups.getChildAt(0).findViewById(R.id.cart_group_list);
		tick(pickup, 0);
		tick(pickup, 1);
		// Ticking two pickup lines totals 718.00.
		assertEquals("合計：HK$718.00", text(manage.get(), R.id.cart_total));
		manage.get().findViewById(R.id.cart_settle).performClick();
		Intent settle = shadowOf(manage.get()).getNextStartedActivity();
		assertEquals(ConfirmOrderByself.class.getName(), settle.getComponent().getClassName());
		ActivityController<ConfirmOrderByself> screen = Robolectric.buildActivity(ConfirmOrderByself.class, settle).setup();
		ConfirmOrderByself order = screen.get();
		// Settle stored the ticked lines' ids, comma-separated in tick order, which is how the
		// checkout learns its lines.
		assertEquals("101,102", RuntimeEnvironment.getApplication().getSharedPreferences("myCartIdPre", 0).getString("cartIdSel", ""));
		AppTestSupport.waitFor(() -> text(order, R.id.goods_num).equals("共3件") && text(order, R.id.person_name).equals("陳大文")
				&& text(order, R.id.store_address).startsWith("旺角店"));
		// deposit 30% of 718 − coupon 20 − card 5% = 662.10 → 198.63 + 3% fee; the rest is paid at the store
		assertEquals("HK$204.59", text(order, R.id.depositPrice));
		// The balance is 662.10 − 198.63 = 463.47, with no fee on it; the fee applies only to the
		// deposit: 198.63 × 1.03 = 204.59.
		assertEquals("HK$463.47", text(order, R.id.store_pay_money));
		assertEquals("—HK$20.0", text(order, R.id.selCouponMoney));
		assertEquals("—5%商品總價", text(order, R.id.selCouponCardMoney));

		// The first submit only shows the warm tip; closing it is what sends the order.
		order.findViewById(R.id.order_submit).performClick();
		assertEquals(View.VISIBLE, order.findViewById(R.id.warm_tip_bg).getVisibility());
		order.findViewById(R.id.close_warm_tip).performClick();
		// Polled with started, which drains every pending start, so a PayCenter start is not
		// missed among the others.
		AppTestSupport.waitFor(() -> started(order, PayCenter.class));
		assertEquals("store", order.getSharedPreferences("orderPayInfo", 0).getString("payWay", ""));
		JSONArray orders = server.list("orders");
		JSONObject made = orders.getJSONObject(orders.length() - 1);
		assertEquals(1, made.getInt("storeType"));
		// The server stores the deposit exactly as shown, so the delta is 0.
		assertEquals(204.59, made.getDouble("depositPrice"), 0);
		// Coming back after the pay step, the checkout is expected to open the order detail and
		// finish itself.
		screen.pause().resume();
		assertTrue(started(order, OrderStoreDetail.class) && order.isFinishing());

		manage.pause().resume();
		// Resuming the cart tab reloads it, and the pickup group is then expected to list 2 lines.
		AppTestSupport.waitFor(() -> groups.getChildCount() == 3
				&& ((ListView) groups.getChildAt(0).findViewById(R.id.cart_group_list)).getAdapter().getCount() == 2);
	}

	@Test
	public void mailLinesFromTheCartBecomeAMailOrder() throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		ManageFragment manage = Robolectric.buildActivity(ManageFragment.class,
				new Intent(RuntimeEnvironment.getApplication(), ManageFragment.class).putExtra("tabTo", "cart")).setup().get();
		ViewGroup groups = (ViewGroup) manage.findViewById(R.id.cart_group_box);
		AppTestSupport.waitFor(() -> groups.getChildCount() == 3);
		tick((ListView) groups.getChildAt(1).findViewById(R.id.cart_group_list), 0);
		// One line from each of the two other groups, which the mail checkout shows as two
		// warehouse boxes.
		tick((ListView) groups.getChildAt(2).findViewById(R.id.cart_group_list), 0);
		ConfirmOrderPost order = (ConfirmOrderPost) next(manage, R.id.cart_settle, ConfirmOrderPost.class);
		ViewGroup boxes = (ViewGroup) order.findViewById(R.id.cangku_box);
		AppTestSupport.waitFor(() -> boxes.getChildCount() == 2 && text(order, R.id.addressName).equals("陳大文")
				&& text(order, R.id.realnameInfo).length() > 0);
		// The real-name line shows the ID number with all but its first four and last four
		// characters masked.
		assertEquals("陳大文  4403**********1234", text(order, R.id.realnameInfo));
		assertEquals("香港倉", ((TextView) boxes.getChildAt(0).findViewById(R.id.warehouseName)).getText().toString());
		// 189 + 399 − coupon 20 + 3% of the goods as cross-border fee; no freight over 300, both goods duty free
		assertEquals("HK$585.64", text(order, R.id.confirmOrderPrice));

		order.findViewById(R.id.creatOrder).performClick();
		order.findViewById(R.id.close_warm_tip).performClick();
		AppTestSupport.waitFor(() -> started(order, PayCenter.class));
		assertEquals("post", order.getSharedPreferences("orderPayInfo", 0).getString("payWay", ""));
		assertTrue(order.isFinishing());
		// After the mail order, MyApplication is expected to report the cart as changed.
		assertTrue(((MyApplication) order.getApplication()).isCartChange());
		JSONArray orders = server.list("orders");
		// The last order on the server is expected to carry shipWay 3.
		assertEquals(3, orders.getJSONObject(orders.length() - 1).getInt("shipWay"));
	}

	@Test
	public void goodsListOfAMailBoxShowsMemberPrices() throws Exception {
		AppTestSupport.server();
		AppTestSupport.login("98765432", "vip888");
		// The cart ids are written straight into the preference, so the checkout opens without
		// going through the cart tab.
		RuntimeEnvironment.getApplication().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", "211,212").commit();
		ConfirmOrderPost order = Robolectric.buildActivity(ConfirmOrderPost.class).setup().get();
		ViewGroup boxes = (ViewGroup) order.findViewById(R.id.cangku_box);
		// Waits for the single box and its item count of 5.
		AppTestSupport.waitFor(() -> boxes.getChildCount() == 1 && text(boxes, R.id.goods_num).equals("共5件"));
		OrderGoodList list = (OrderGoodList) next(order, R.id.many_good, OrderGoodList.class);
		ListView rows = (ListView) list.findViewById(R.id.pro_list);
		AppTestSupport.waitFor(() -> rows.getAdapter() != null);
		assertEquals(2, rows.getAdapter().getCount());
		View vip = rows.getAdapter().getView(0, null, rows), plain = rows.getAdapter().getView(1, null, rows);
		// The member row joins warehouse, title, price, discount and quantity; the plain row shows
		// price and quantity and hides the discount view.
		assertEquals("香港倉 修護精華液30ml HK$270.0 會員9.0折 x2", row(vip));
		assertEquals("HK$42.0 x3", text(plain, R.id.order_good_price) + " " + text(plain, R.id.order_good_num));
		assertEquals(View.GONE, plain.findViewById(R.id.order_good_vip).getVisibility());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Same lookup as the Activity overload, but within a row or box view, which is needed for
	 * adapter views that are not attached to an activity.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String row(View v) {
		return text(v, R.id.order_good_warehouse) + " " + text(v, R.id.order_good_title) + " " + text(v, R.id.order_good_price) + " "
				+ text(v, R.id.order_good_vip) + " " + text(v, R.id.order_good_num);
	}

	/**
	 * Passes the adapter's row view and the list's item id, as a real tap on that row would.
	 */
	static void tick(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** Clicks the view and builds the Activity it starts, which must be of that class. */
	static Activity next(Activity from, int id, Class<? extends Activity> type) {
		from.findViewById(id).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Whether one of the Activities started since the last look is of that class. */
	static boolean started(Activity from, Class<?> type) {
		boolean found = false;
		for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null;) {
			found |= intent.getComponent().getClassName().equals(type.getName());
		}
		return found;
	}
}
