/*
 * Drives the bargain screens under Robolectric against the ShopServer that AppTestSupport starts,
 * one activity at a time. Each test calls start, which resets the server data, logs a seeded user
 * in and writes the server's systemSet into preferences; only then are screens built. To move
 * between screens, next takes the intent the previous screen started and builds the activity from
 * that exact intent. detail opens a bargain record and polls until the record and its
 * recommendations are drawn. BargainRulesTest imports start, text, shown and detail, so changes to
 * them affect both classes.
 */
package com.evdevel.ahg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.CutOrderDetail;
import com.evdevel.ahg.ui.CutOrderPost;
import com.evdevel.ahg.ui.CutOrderZiti;
import com.evdevel.ahg.ui.CutPostWay;
import com.evdevel.ahg.ui.CutPriceList;
import com.evdevel.ahg.ui.ProDetailTuijianDetail;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The bargain flow from the goods list to the detail, and all recommendations. */
@RunWith(RobolectricTestRunner.class)
public class BargainJobTest {

	/** Fresh stand-in, the user logged in, and the system settings kept as the launcher keeps them. */
	static ShopServer start(String phone, String password) throws Exception {
		// The server data is reset before the login, so the login runs against freshly seeded
		// users.
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login(phone, password);
		// The systemSet object goes into the mySystemPre preferences as a JSON string; commit
		// writes it synchronously, so a screen built on the next line already finds it.
		RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", 0).edit()
				.putString("systemSet", server.data().getJSONObject("systemSet").toString()).commit();
		return server;
	}

	/**
	 * Throws ClassCastException if the id belongs to a view that is not a TextView.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
	 */
	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Opens the detail of a bargain record and waits for the record and its recommendations. */
	static CutOrderDetail detail(String record) {
		// The record id travels as the "info" extra; setup() takes the activity through create,
		// start and resume before polling begins.
		CutOrderDetail d = Robolectric.buildActivity(CutOrderDetail.class, new Intent().putExtra("info", record)).setup().get();
		// a frame per step: with the choreographer paused, layout (and the replies queued behind it) waits for the clock
		AppTestSupport.waitFor(() -> {
			// Each poll moves the main looper clock a further 16 ms, on top of the step that
			// waitFor itself takes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// Done once the title is filled and either the recommendation grid exists or the whole
			// recommendation section is hidden. This stops a record without recommendations from
			// running into the 10 s timeout.
			return !text(d, R.id.proTitle).isEmpty() && (d.findViewById(R.id.home_remaipro_item) != null || !shown(d, R.id.recormend));
		});
		return d;
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
		// the next start, or null.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// Building from the started intent carries its extras into the new activity, just as a
		// real start would.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	@Test
	public void bargainGoodsListThenPickupOrMail() throws Exception {
		start("91234567", "abc123");
		CutPriceList list = Robolectric.buildActivity(CutPriceList.class, new Intent().putExtra("cutPriceId", "3")).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.logistics_view);
		// The adapter is set only once the server's goods list has arrived, so its presence means
		// the list is loaded.
		AppTestSupport.waitFor(() -> rows.getAdapter() != null);
		ListAdapter adapter = rows.getAdapter();
		assertEquals(2, adapter.getCount());
		View first = adapter.getView(0, null, rows);
		assertEquals("修護精華液30ml 價值HK$320.00", ((TextView) first.findViewById(R.id.cut_item_title)).getText() + " "
				+ ((TextView) first.findViewById(R.id.cut_item_value)).getText());
		// The row view built by the adapter is passed as the clicked view, with position 0 and id
		// 0.
		rows.performItemClick(first, 0, 0);

		CutPostWay way = next(list, CutPostWay.class);
		way.findViewById(R.id.zhiyou).performClick();
		Intent mail = shadowOf(way).getNextStartedActivity();
		assertEquals(CutOrderPost.class.getName(), mail.getComponent().getClassName());
		// The mail screen gets proId 2, cutPriceId 3, type 1 and the goods title, all joined into
		// one string for a single comparison.
		assertEquals("2 3 1 修護精華液30ml", mail.getStringExtra("proId") + " " + mail.getStringExtra("cutPriceId") + " "
				+ mail.getStringExtra("type") + " " + mail.getStringExtra("title"));
		// Rebuilding CutPostWay from the mail intent gives it the same extras, so the pickup path
		// can be checked with the same goods; pickup is expected to pass type "0".
		CutPostWay again = Robolectric.buildActivity(CutPostWay.class, mail).setup().get();
		again.findViewById(R.id.ziti).performClick();
		assertEquals("0", next(again, CutOrderZiti.class).getIntent().getStringExtra("type"));
	}

	@Test
	public void storePickupBargainStartsThenMailTwinShowsTheServersRefusal() throws Exception {
		ShopServer server = start("98765432", "vip888");
		Intent in = new Intent().putExtra("proId", "2").putExtra("title", "修護精華液30ml").putExtra("imgPath", "http://localhost/img/g2.jpg")
				.putExtra("cutPriceId", "3");
		CutOrderZiti ziti = Robolectric.buildActivity(CutOrderZiti.class, new Intent(in).putExtra("type", "0")).setup().get();
		// Waits for both the default store and the pickup person, because creatOrder needs both
		// before it creates a record.
		AppTestSupport.waitFor(() -> text(ziti, R.id.store_address).startsWith("銅鑼灣店") && text(ziti, R.id.person_name).equals("李小美"));
		ziti.findViewById(R.id.creatOrder).performClick();
		AppTestSupport.waitFor(ziti::isFinishing);
		CutOrderDetail detail = next(ziti, CutOrderDetail.class);
		// The detail's "info" extra is the id of the new record, which is looked up in the
		// server's cutRecords.
		JSONObject record = server.find("cutRecords", detail.getIntent().getStringExtra("info"));
		assertEquals("2 57 0", record.getInt("storeId") + " " + record.getInt("addressId") + " " + record.getInt("cutType"));

		// Same goods and cutPriceId, but by mail. The server already holds this user's record for
		// the goods, so the expected toast is the server's refusal.
		CutOrderPost post = Robolectric.buildActivity(CutOrderPost.class, new Intent(in).putExtra("type", "1")).setup().get();
		AppTestSupport.waitFor(() -> text(post, R.id.address_detail).equals("香港新界沙田大學道2號"));
		post.findViewById(R.id.creatOrder).performClick();
		AppTestSupport.waitFor(() -> "您已發起過該商品的砍價".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bargainDetailShowsProgressHelpersCountdownAndShares() throws Exception {
		start("91234567", "abc123");
		CutOrderDetail d = detail("7001");
		// The amount text follows from the price: 320 − 192 = 128.00 left.
		assertEquals("修護精華液30ml 已砍192.0元，還剩128.00元 已砍5/100件", text(d, R.id.proTitle) + " " + text(d, R.id.kanjia_price) + " "
				+ text(d, R.id.hasCutNum));
		// The countdown's hours part may read 19 or 20; the message shows the actual text on
		// failure.
		assertTrue(text(d, R.id.kanjia_time), text(d, R.id.kanjia_time).matches("還剩(19|20):\\d\\d:\\d\\d到期"));
		assertTrue(shown(d, R.id.cut_in_box));

		ListView helpers = (ListView) d.findViewById(R.id.cut_records);
		// The helper list first shows 5 rows; lookMore brings it to 6 and hides its own box.
		assertEquals(5, helpers.getAdapter().getCount());
		assertTrue(shown(d, R.id.lookMoreBox));
		d.findViewById(R.id.lookMore).performClick();
		assertEquals(6, helpers.getAdapter().getCount());
		assertEquals(View.GONE, d.findViewById(R.id.lookMoreBox).getVisibility());

		d.findViewById(R.id.inviteBtn).performClick();
		ClipboardManager clip = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text wraps the record's code between $gy$ markers; the same code is what
		// BargainRulesTest reads from the kouling field.
		assertEquals("複製這段口令$gy$GY000000007001$gy$打開APP幫我砍價", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(shown(d, R.id.cart_numAlert));
		d.findViewById(R.id.goInviteBtn).performClick();
		// goInviteBtn hands the share to the system chooser rather than to a named app.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).getNextStartedActivity().getAction());

		d.findViewById(R.id.look_other).performClick();
		// look_other leads back to the goods list of the record's cutPriceId.
		assertEquals("3", next(d, CutPriceList.class).getIntent().getStringExtra("cutPriceId"));
	}

	@Test
	public void allRecommendationsFromTheDetailThenAddToCart() throws Exception {
		ShopServer server = start("91234567", "abc123");
		CutOrderDetail d = detail("7001");
		assertTrue(shown(d, R.id.toAllTuijian));
		d.findViewById(R.id.toAllTuijian).performClick();

		ProDetailTuijianDetail all = next(d, ProDetailTuijianDetail.class);
		GridView grid = (GridView) all.findViewById(R.id.tuijian_grid);
		AppTestSupport.waitFor(() -> grid.getAdapter() != null);
		// The full recommendation grid holds 25 goods with the seeded data.
		assertEquals(25, grid.getAdapter().getCount());
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.search_result_cart).performClick();
		AppTestSupport.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, server.find("carts", 101).getInt("quantity"));
	}
}
