/*
 * Checks the label, buttons, tags and amounts that OrderNormalAdapter gives one row for each
 * status combination, and that row actions in OrderList and OrderStoreList change orders on the
 * ShopServer. The table test builds rows straight from OrderStoreBeanOut objects and rewrites
 * tuikuanSet in mySystemPre before each case. The action tests go through real activities: they
 * click buttons on freshly built row views, confirm the latest AlertDialog and poll the server's
 * data. The helpers render a hidden view as "-", so each case compares as one string joined by
 * "|".
 */
package com.evdevel.ahg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.adapter.OrderNormalAdapter;
import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.ManageFragment;
import com.evdevel.ahg.ui.OrderList;
import com.evdevel.ahg.ui.OrderStoreList;
import com.evdevel.ahg.ui.PayCenter;
import com.evdevel.ahg.utils.OrderStoreBeanIn;
import com.evdevel.ahg.utils.OrderStoreBeanOut;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order rows' buttons and labels by status, and each row action reaching the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

	@Test
	public void rowShowsTheButtonsAndLabelsOfItsStatus() {
		Application app = RuntimeEnvironment.getApplication();
		// The expected paid line is the layout's own default title plus the money, so it follows
		// whatever text the layout holds; only status 1 and a finished refund replace that title.
		String paid = ((TextView) LayoutInflater.from(app).inflate(R.layout.order_normal_item, null)
				.findViewById(R.id.order_normal_weit_pay_title)).getText() + "HK$10.00";
		// Columns after the three inputs: label, left button "text:tag", right button, buy-again
		// tag, delete tag, refund mark, then title and money. For example, case 2/1/1 (refund
		// pending) hides the refund button and shows the refund mark.
		Object[][] cases = { // status, refundStatus, overSeaRefundSwitch, what the row shows
				{ 1, 0, 1, "待付款|取消訂單:cancelOrder|去付款:goPay|-|-|-|應付總額：HK$10.00" },
				{ 2, 0, 1, "待發貨|申請退款:goMoneyBack|查看物流:checkExpress|buyAgain|-|-|" + paid },
				{ 2, 0, 0, "待發貨|-|查看物流:checkExpress|buyAgain|-|-|" + paid },
				{ 2, 1, 1, "待發貨|-|查看物流:checkExpress|buyAgain|-|check|" + paid },
				{ 2, 2, 1, "交易已取消|-|-|buyAgain|-|-|退款金額：HK$4.00" },
				{ 8, 0, 1, "待收貨|查看物流:checkExpress|確認收貨:sureOrder|buyAgain|-|-|" + paid },
				{ 9, 0, 1, "已簽收|-|去評價:goComment|buyAgain|deleteOrder|-|" + paid },
				{ 25, 0, 1, "已完成|-|-|buyAgain|deleteOrder|-|" + paid },
				{ 26, 0, 1, "交易取消|-|-|buyAgain|deleteOrder|-|" + paid },
				{ 99, 0, 1, "訂單關閉|-|-|buyAgain|-|-|" + paid } };
		for (Object[] c : cases) {
			// The switch changes the row: with 0, a status 2 order gets no refund button.
			app.getSharedPreferences("mySystemPre", 0).edit().putString("tuikuanSet", "{\"overSeaRefundSwitch\":" + c[2] + "}").commit();
			OrderStoreBeanOut order = new OrderStoreBeanOut();
			order.order_id = 7;
			order.order_statue = (Integer) c[0];
			order.refundStatus = (Integer) c[1];
			order.order_total_money = "10.00";
			order.refundMoney = "4.00";
			order.trade_list.add(new OrderStoreBeanIn());
			List<OrderStoreBeanOut> list = new ArrayList<OrderStoreBeanOut>();
			list.add(order);
			// The adapter gets null as its third argument and the row gets no parent.
			View row = new OrderNormalAdapter(app, list, null).getView(0, null, null);
			// The assertion message names the case, for example "status 2/1/1".
			assertEquals("status " + c[0] + "/" + c[1] + "/" + c[2], c[3],
					text(row, R.id.order_normal_statue) + "|" + button(row, R.id.orderBtn_left) + "|" + button(row, R.id.orderBtn_right) + "|"
							+ tag(row, R.id.orderBtn_again) + "|" + (shown(row, R.id.order_store_deleteBox) ? tag(row, R.id.order_store_delete) : "-")
							+ "|" + (shown(row, R.id.back_money_check) ? "check" : "-") + "|" + text(row, R.id.order_normal_weit_pay_title)
							+ text(row, R.id.order_normal_weit_pay_money));
		}
	}

	@Test
	public void mailOrderActionsReachTheStandIn() throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		// The server's tuikuanSet is copied in because the refund button shows only with the
		// switch on, as the table above shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", 0).edit()
				.putString("tuikuanSet", server.data().getJSONObject("tuikuanSet").toString()).commit();
		ListView list = open(OrderList.class, "0");

		press(list, 5003, R.id.orderBtn_left); // 申請退款
		confirm();
		// A refund request leaves the order at refundStatus 1 on the server.
		AppTestSupport.waitFor(() -> server.find("orders", 5003).optInt("refundStatus") == 1);

		press(list, 5004, R.id.orderBtn_left); // 查看物流
		AppTestSupport.waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("順豐速運"));

		press(list, 5005, R.id.orderBtn_right); // 去評價
		// The comment dialog's view is the text field that the confirm button sends.
		ShadowAlertDialog comment = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) comment.getView()).setText("很好用");
		confirm();
		AppTestSupport.waitFor(() -> server.find("orders", 5005).optInt("status") == 25);
		assertEquals("很好用", server.find("orders", 5005).optString("comment"));

		// Waits until the list itself shows 5005 at status 25, since press finds rows in the
		// current adapter and the delete box shows only for statuses such as 9, 25 and 26.
		AppTestSupport.waitFor(() -> status(list, 5005) == 25);
		press(list, 5005, R.id.order_store_delete);
		confirm();
		AppTestSupport.waitFor(() -> server.find("orders", 5005) == null);

		press(list, 5003, R.id.orderBtn_again); // 再次購買
		Intent cart = waitForStarted();
		assertEquals(ManageFragment.class.getName(), cart.getComponent().getClassName());
		assertEquals("cart", cart.getStringExtra("tabTo"));
		assertEquals(2, server.find("carts", 112).optInt("quantity"));
	}

	@Test
	public void storeOrderIsPaidThroughPayCenterOrCancelled() throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		// OrderStoreList is used through open, so it is an OrderList subclass on tab "1".
		ListView list = open(OrderStoreList.class, "1");

		press(list, 5001, R.id.orderBtn_right); // 去付款
		assertEquals(PayCenter.class.getName(), waitForStarted().getComponent().getClassName());
		SharedPreferences pay = RuntimeEnvironment.getApplication().getSharedPreferences("orderPayInfo", 0);
		// PayCenter is handed the order through orderPayInfo, with payWay "store".
		assertEquals(5001, new JSONObject(pay.getString("orderInfo", "")).getInt("id"));
		assertEquals("store", pay.getString("payWay", ""));

		press(list, 5001, R.id.orderBtn_left); // 取消訂單
		confirm();
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
		// A cancelled order ends at status 26, labelled "交易取消" in the table.
		assertEquals(26, server.find("orders", 5001).optInt("status"));
	}

	private static ListView open(Class<? extends OrderList> screen, String tab) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("orderTypeIndex", tab);
		ListView list = (ListView) Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.order_list_view);
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Gives -1 when the order is not listed.
	 */
	private static int position(ListView list, int orderId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((OrderStoreBeanOut) list.getAdapter().getItem(i)).order_id == orderId) {
				return i;
			}
		}
		return -1;
	}

	private static int status(ListView list, int orderId) {
		int i = position(list, orderId);
		// -1 for an order that is not listed keeps a status poll waiting.
		return i < 0 ? -1 : ((OrderStoreBeanOut) list.getAdapter().getItem(i)).order_statue;
	}

	/** Clicks a button of the order's row as the list shows it now. */
	private static void press(ListView list, int orderId, int button) {
		list.getAdapter().getView(position(list, orderId), null, list).findViewById(button).performClick();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static Intent waitForStarted() {
		Intent[] started = new Intent[1];
		// getNextStartedActivity hands each Intent out once, so the lambda stores it in the array
		// as it tests it.
		AppTestSupport.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String button(View row, int id) {
		// Shows "text:tag" with the tag under tag_OrderOpWay, or "-" when the button is hidden.
		return shown(row, id) ? text(row, id) + ":" + row.findViewById(id).getTag(R.id.tag_OrderOpWay) : "-";
	}

	private static String tag(View row, int id) {
		return shown(row, id) ? String.valueOf(row.findViewById(id).getTag(R.id.tag_OrderOpWay)) : "-";
	}
}
