/*
 * Table-driven checks of the rules behind the bargain screens. Each row calls start again, so
 * server edits made with ShopServer.put never leak into the next row. Some rows change the
 * server's data before a screen is opened, and the screen must reflect the change. Some steps read
 * or write the activities' private fields (kouling, responseToken, myHandler, storeList) through
 * ReflectionHelpers, so renaming those fields breaks these tests.
 */
package com.evdevel.ahg;

import static com.evdevel.ahg.BargainJobTest.detail;
import static com.evdevel.ahg.BargainJobTest.shown;
import static com.evdevel.ahg.BargainJobTest.start;
import static com.evdevel.ahg.BargainJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.evdevel.ahg.rollviewpager.RollPagerView;
import com.evdevel.ahg.rollviewpager.hintview.ColorPointHintView;
import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.CutOrderDetail;
import com.evdevel.ahg.ui.CutOrderZiti;
import com.evdevel.ahg.ui.LoginActivity;
import com.evdevel.ahg.ui.ProDetailTuijianDetail;
import com.evdevel.ahg.ui.StoreSel;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules the bargain screens rest on, each table over the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class BargainRulesTest {

	@Test
	public void progressAmountCutAndStatusOfEachRecord() throws Exception {
		// the success popup's light turns for ever: its frames must wait for the clock
		ShadowChoreographer.setPaused(true);
		// start comes after pausing the choreographer; the 16 ms steps in detail() are what let
		// frames run from then on.
		start("91234567", "abc123");
		// record, progress, amount text, status text (0 leaves the in-progress box)
		String[][] table = {{"7001", "60", "已砍192.0元，還剩128.00元", ""}, {"7002", "5", "已砍21.0元，還剩399.00元", "很抱歉，該商品已被砍完"},
				{"7003", "100", "已砍320.0元，還剩0.00元", "恭喜妳！砍價成功"}};
		// Three records cover the three states: 7001 still running, 7002 sold out, 7003 fully cut
		// (100 %, 0.00 left).
		for (String[] row : table) {
			CutOrderDetail d = detail(row[0]);
			// Each assertion carries the record id as its message, so a failure names the row.
			assertEquals(row[0], row[1], String.valueOf(((ProgressBar) d.findViewById(R.id.sale_progress)).getProgress()));
			assertEquals(row[0], row[2], text(d, R.id.kanjia_price));
			// The in-progress box is expected exactly when the status text is empty, which here is
			// only record 7001.
			assertEquals(row[0], row[3].isEmpty(), shown(d, R.id.cut_in_box));
			if (!row[3].isEmpty())
				assertEquals(row[0], row[3], text(d, R.id.cut_status_text));
			// The success alert is expected only for 7003.
			assertEquals(row[0], row[0].equals("7003"), shown(d, R.id.cutSuccessAlert));
		}
	}

	@Test
	public void luckyBubbleFromTheThresholdAndSwitch() throws Exception {
		// lucky, luckySwitch, bubble shown, lucky text (record 7001 is 60 % cut, 4 cuts missing)
		Object[][] table = {{0.6, 0, true, true}, {0.7, 0, true, false}, {0.6, 1, false, true}};
		for (Object[] row : table) {
			// Each row resets the server and logs in again, so the threshold edit below applies to
			// that row alone.
			ShopServer server = start("91234567", "abc123");
			// ShopServer.put returns the object it changed, which lets the two edits on cutPrices
			// 3 nest.
			ShopServer.put(ShopServer.put(server.find("cutPrices", 3), "lucky", row[0]), "luckySwitch", row[1]);
			CutOrderDetail d = detail("7001");
			assertEquals(row[2], shown(d, R.id.bubble));
			assertEquals(row[2], shown(d, R.id.xruiIcon));
			assertEquals(row[3], text(d, R.id.bubbleText).equals("哇哦，天降祥瑞！點擊查看進度>>"));
			// A hidden bubble can't be tapped, so those rows stop after the visibility checks.
			if (!(Boolean) row[2])
				continue;
			d.findViewById(R.id.bubble).performClick();
			// Moves the clock 700 ms past the tap before the popup is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
			assertEquals(row[3], shown(d, R.id.tianjiangAlert));
			if ((Boolean) row[3])
				assertEquals("04", text(d, R.id.cutLackFirst) + text(d, R.id.cutLackSecond));
		}
	}

	@Test
	public void koulingTakesTheCodeBetweenTheMarkersAndSharesWithoutWeChat() throws Exception {
		start("98765432", "vip888");
		CutOrderDetail d = detail("7002");
		// Opening record 7002 fills kouling with that record's code.
		assertEquals("GY000000007002", ReflectionHelpers.getField(d, "kouling"));
		// token, code kept (a token without a closing marker within 18 characters gives none)
		String[][] table = {{"無口令", ""}, {"口令$gy$ABCDEFGHIJKLMNOPQRSTUVWXYZ", ""}, {"口令$gy$ABCDEFGHIJKLMN$gy$幫我砍", "ABCDEFGHIJKLMN"}};
		// Cleared first, so rows that must leave no code read as empty; only the last row writes
		// one.
		ReflectionHelpers.setField(d, "kouling", "");
		for (String[] row : table) {
			// The reply is planted as a StringBuilder holding {"result":0,"data":token}; message 3
			// to the screen's handler makes it parse that reply.
			ReflectionHelpers.setField(d, "responseToken", new StringBuilder(new JSONObject().put("result", 0).put("data", row[0]).toString()));
			((Handler) ReflectionHelpers.getField(d, "myHandler")).sendEmptyMessage(3);
			// Lets the handler message run before kouling is read.
			AppTestSupport.idle();
			assertEquals(row[0], row[1], ReflectionHelpers.getField(d, "kouling"));
		}
		// shareWay 1 shares a mini-program card; WeChat is not installed under Robolectric
		d.findViewById(R.id.inviteBtn).performClick();
		d.findViewById(R.id.shareTianjiang).performClick();
		// The share box expected after inviteBtn is not left showing after shareTianjiang here.
		assertFalse(shown(d, R.id.cart_numAlert));
	}

	@Test
	public void recommendationPagesOfSixAndHintOnlyForSeveral() throws Exception {
		// goods kept on shelf (besides the bargain goods 2), first page, last page, hint, "see all"
		Object[][] table = {{new int[] {1, 3, 4}, 3, 3, false, false}, {new int[] {1, 3, 4, 5, 6, 8, 9, 10}, 6, 2, true, false}};
		for (Object[] row : table) {
			ShopServer server = start("91234567", "abc123");
			for (JSONObject g : server.all("goods"))
				ShopServer.put(g, "dropFlag", java.util.Arrays.stream((int[]) row[0]).anyMatch(id -> id == g.optInt("id")) ? 0 : 1);
			CutOrderDetail d = detail("7001");
			RollPagerView pager = (RollPagerView) d.findViewById(R.id.for_you_tuijian);
			assertEquals(row[1], ((GridView) pager.findViewById(R.id.home_remaipro_item)).getAdapter().getCount());
			// A drag from x 10 to x 400; the page it leads to is compared with the table's
			// last-page count.
			pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 10, 0));
			assertEquals(row[2], ((GridView) pager.findViewById(R.id.home_remaipro_item)).getAdapter().getCount());
			boolean hint = false;
			for (int i = 0; i < pager.getChildCount(); i++)
				hint |= pager.getChildAt(i) instanceof ColorPointHintView;
			assertEquals(row[3], hint);
			assertEquals(row[4], shown(d, R.id.toAllTuijian));
		}
		ShopServer server = start("91234567", "abc123");
		for (JSONObject g : server.all("goods"))
			ShopServer.put(g, "dropFlag", g.optInt("id") == 2 ? 0 : 1);
		assertFalse(shown(detail("7001"), R.id.recormend));
		// without stored settings the recommendations still show
		start("91234567", "abc123");
		// start has just written the settings; clearing them afterwards lets the detail open with
		// none stored.
		RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", 0).edit().clear().commit();
		CutOrderDetail plain = detail("7001");
		assertEquals(6, ((GridView) plain.findViewById(R.id.for_you_tuijian).findViewById(R.id.home_remaipro_item)).getAdapter().getCount());
	}

	@Test
	public void addToCartResultsInTheRecommendationGrid() throws Exception {
		// result, change made on the stand-in after the grid has loaded, alert shown
		String[][] table = {{"3", "stock 2", "庫存不足"}, {"4", "limit 2", "超過門店自提的限量6件"}, {"5", "stock 0", "對不起，該商品已搶光"},
				{"400", "login again", null}};
		for (String[] row : table) {
			ShopServer server = start("91234567", "abc123");
			ProDetailTuijianDetail all = Robolectric.buildActivity(ProDetailTuijianDetail.class, new Intent().putExtra("goodInfoId", "2")).setup().get();
			GridView grid = (GridView) all.findViewById(R.id.tuijian_grid);
			AppTestSupport.waitFor(() -> grid.getAdapter() != null);
			if (row[1].startsWith("stock"))
				ShopServer.put(server.find("goods", 1), "warestock1", Integer.parseInt(row[1].substring(6)));
			else if (row[1].startsWith("limit"))
				ShopServer.put(server.data().getJSONObject("systemSet"), "storeLimitNum", 2);
			else
				AppTestSupport.login("91234567", "abc123");
			grid.getAdapter().getView(0, null, grid).findViewById(R.id.search_result_cart).performClick();
			if (row[2] == null) {
				// Result 400 is expected to clear the stored user instead of showing an alert.
				AppTestSupport.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("user", "").isEmpty());
				continue;
			}
			AppTestSupport.waitFor(() -> shown(all, R.id.error_alert));
			assertEquals(row[0], row[2], text(all, R.id.error_alert));
			// Moving the clock 2100 ms must hide the alert again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			assertFalse(row[0], shown(all, R.id.error_alert));
		}
	}

	@Test
	public void pickupLoggedOutLogsInAndWithoutStoreOrPersonAsksForThem() throws Exception {
		Intent in = new Intent().putExtra("proId", "2").putExtra("title", "修護精華液30ml").putExtra("imgPath", "http://localhost/img/g2.jpg")
				.putExtra("cutPriceId", "3").putExtra("type", "0");
		// No login has happened yet in this test, so the pickup screen must send the user to
		// LoginActivity.
		CutOrderZiti out = Robolectric.buildActivity(CutOrderZiti.class, in).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
		// afterLogin/whichClass set to buyCart is what the screen leaves for the login screen to
		// use afterwards.
		assertEquals("buyCart", out.getSharedPreferences("afterLogin", 0).getString("whichClass", ""));

		// This user has no default store and no pickup person, as the wait below expects.
		start("92345678", "pass333");
		CutOrderZiti ziti = Robolectric.buildActivity(CutOrderZiti.class, in).setup().get();
		AppTestSupport.waitFor(() -> text(ziti, R.id.store_address).equals("請選擇提貨門店") && shown(ziti, R.id.no_person_box)
				&& ((JSONArray) ReflectionHelpers.getField(ziti, "storeList")).length() > 0);
		ziti.findViewById(R.id.creatOrder).performClick();
		Intent picker = shadowOf(ziti).getNextStartedActivityForResult().intent;
		assertEquals(StoreSel.class.getName(), picker.getComponent().getClassName());
		assertNotNull(picker.getStringExtra("storeList"));
		// Code 8 answers the picker. The address arrives with <b> tags, and the shown text is
		// expected without them.
		shadowOf(ziti).receiveResult(picker, 8, new Intent().putExtra("storeId", "1").putExtra("address", "<b>旺角店</b>-香港九龍旺角西洋菜南街2號"));
		assertEquals("旺角店-香港九龍旺角西洋菜南街2號", text(ziti, R.id.store_address));
		ziti.findViewById(R.id.creatOrder).performClick();
		// With a store chosen but still no person, submit is expected to stop with a toast.
		assertEquals("請先填寫提貨人信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickupWithoutTheStoreListOrWithStoreMinusOneOpensThePicker() throws Exception {
		ShopServer server = start("98765432", "vip888");
		// Breaking the store-list route leaves the screen with no list.
		server.breakRoute("GET", "/address/userstorelist", true);
		Intent in = new Intent().putExtra("proId", "2").putExtra("title", "修護精華液30ml").putExtra("imgPath", "http://localhost/img/g2.jpg")
				.putExtra("cutPriceId", "3").putExtra("type", "0");
		CutOrderZiti ziti = Robolectric.buildActivity(CutOrderZiti.class, in).setup().get();
		AppTestSupport.waitFor(() -> text(ziti, R.id.person_name).equals("李小美"));
		// Gives the failed store-list call time to finish before the picker is opened.
		AppTestSupport.idle();
		ziti.findViewById(R.id.to_select_store).performClick();
		Intent picker = shadowOf(ziti).getNextStartedActivityForResult().intent;
		// With the list call broken, the picker receives an empty JSON array "[]".
		assertEquals(StoreSel.class.getName() + " []", picker.getComponent().getClassName() + " " + picker.getStringExtra("storeList"));
		// storeId "-1" is the picker's answer for no store chosen, so the next submit must open
		// the picker again.
		shadowOf(ziti).receiveResult(picker, 8, new Intent().putExtra("storeId", "-1").putExtra("address", "請選擇提貨門店"));
		ziti.findViewById(R.id.creatOrder).performClick();
		assertEquals(StoreSel.class.getName(), shadowOf(ziti).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
