/*
 * Opens OrderList on tab "3" for a logged-in user and confirms receipt of order 5004 through its
 * row button and the dialog. It then checks that the server sets status 9 and that tab 4 lists the
 * order next to 5005. row builds a fresh row view to read the label the adapter gives.
 */
package com.evdevel.ahg;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.OrderList;
import com.evdevel.ahg.utils.OrderStoreBeanOut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mail order list on the "待收貨" tab, confirming receipt, then the "待評價" tab. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobTest {

	@Test
	public void confirmedOrderMovesFromToReceiveToToComment() throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		// The tab index is passed as a String extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderList.class).putExtra("orderTypeIndex", "3");
		OrderList screen = Robolectric.buildActivity(OrderList.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.order_list_view);
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
		assertEquals("5004 待收貨", row(list, 0));

		// A null convertView makes the adapter inflate a new row, whose buttons act on the order
		// at that position.
		View received = list.getAdapter().getView(0, null, list).findViewById(R.id.orderBtn_right);
		assertEquals("確認收貨", ((TextView) received).getText().toString());
		received.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The emptied list must also show the no-message box.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_message_box).getVisibility());
		// Status 9 is the one OrderRulesTest expects to be labelled "已簽收".
		assertEquals(9, server.find("orders", 5004).optInt("status"));

		screen.findViewById(R.id.order_tab4).performClick();
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("5005 已簽收", row(list, 0));
		assertEquals("5004 已簽收", row(list, 1));
	}

	/** The order id and the status text that row shows. */
	static String row(ListView list, int position) {
		// Reads the id from the adapter item and the status label from a newly inflated row.
		View row = list.getAdapter().getView(position, null, list);
		return ((OrderStoreBeanOut) list.getAdapter().getItem(position)).order_id + " "
				+ ((TextView) row.findViewById(R.id.order_normal_statue)).getText();
	}
}
