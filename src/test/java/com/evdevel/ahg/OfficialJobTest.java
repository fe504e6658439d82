/*
 * Drives the official-message screens against the ShopServer from AppTestSupport, polling with
 * AppTestSupport.waitFor because the screens load asynchronously. The first test reads the unread
 * count from /msg0, opens MessageList, clicks a message and builds OfficilaDetail from the
 * captured Intent. The other two seed message 99 with 25 goods through message99, then page its
 * grid with the pull drag gesture. Shared state lives in two SharedPreferences files: "userInfo"
 * holds the token and the chosen message id and type, and "mySystemPre" holds the settings that
 * systemSet copies from the server. goods and first skip null adapter items.
 */
package com.evdevel.ahg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;

import com.evdevel.ahg.bean.OfficialDetailBean;
import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.MessageList;
import com.evdevel.ahg.ui.OfficilaDetail;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bell's message list opens an official message's goods, paged in OfficilaDetail. */
@RunWith(RobolectricTestRunner.class)
public class OfficialJobTest {

	@Test
	public void messageListMarksReadAndOpensTheOfficialGoods() throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences user = app.getSharedPreferences("userInfo", 0);
		// Before the list is opened the unread count is 2; the wait below expects 0 once
		// MessageList has shown its rows, which is how marking as read is checked.
		assertEquals(2, get("/msg0?userId=1&token=" + user.getString("token", "")).getInt("count"));

		MessageList messages = Robolectric.buildActivity(MessageList.class).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.logistics_view);
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// optInt with a default of -1 keeps the poll going on a reply without "count" instead of
		// throwing inside the lambda.
		AppTestSupport.waitFor(() -> get("/msg0?userId=1&token=" + user.getString("token", "")).optInt("count", -1) == 0);

		list.performItemClick(null, 2, 2); // 夏日新品上架, message 12
		// The click only records the message in userInfo and asks for OfficilaDetail; the Intent
		// is captured, not run, so the test builds that activity from it.
		Intent detail = shadowOf(messages).getNextStartedActivity();
		assertEquals(OfficilaDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("12", user.getString("offocial_id", ""));
		assertEquals("news", user.getString("offocial_type", ""));

		// The settings must be in mySystemPre before OfficilaDetail is built; the third test
		// covers the screen without them.
		systemSet(server);
		OfficilaDetail screen = Robolectric.buildActivity(OfficilaDetail.class, detail).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.official_detail_view);
		AppTestSupport.waitFor(() -> goods(grid) == 7);
		assertEquals("保濕面霜50ml", first(grid).trade_title);
	}

	@Test
	public void firstPageReplacesAndShortPageEndsLoadMore() throws Exception {
		ShopServer server = AppTestSupport.server();
		systemSet(server);
		OfficilaDetail screen = message99(server);
		GridView grid = (GridView) screen.findViewById(R.id.official_detail_view);
		SmartRefreshLayout refresh = (SmartRefreshLayout) screen.findViewById(R.id.refreshLayout);
		// The first page holds 20 of the 25 goods.
		AppTestSupport.waitFor(() -> goods(grid) == 20);

		pull(refresh, grid, -300); // a full page: the next one loads and is appended
		AppTestSupport.waitFor(() -> goods(grid) == 25);
		pull(refresh, grid, -300); // a short page ended it: nothing more is asked for
		// Checked straight after the gesture: no load was started, so there is nothing to wait
		// for.
		assertFalse(refresh.isLoading());
		pull(refresh, grid, 300); // refresh: page 1 again replaces all
		// The wait also requires the refresh to have finished, so the 20 counted are the reloaded
		// first page.
		AppTestSupport.waitFor(() -> goods(grid) == 20 && !refresh.isRefreshing());
	}

	@Test
	public void goodsShowWithoutStoredSettingsAndAFailedPageIsAskedForAgain() throws Exception {
		ShopServer server = AppTestSupport.server();
		// Clearing the file leaves the screen with no stored systemSet.
		RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", 0).edit().clear().commit();
		OfficilaDetail screen = message99(server);
		GridView grid = (GridView) screen.findViewById(R.id.official_detail_view);
		SmartRefreshLayout refresh = (SmartRefreshLayout) screen.findViewById(R.id.refreshLayout);
		AppTestSupport.waitFor(() -> goods(grid) == 20);

		// With the page route of message 99 broken, the next page fails; the grid must keep its 20
		// goods and the loader must stop.
		server.breakRoute("GET", "/msg/sys/99", true);
		pull(refresh, grid, -300);
		AppTestSupport.waitFor(() -> !refresh.isLoading());
		assertEquals(20, goods(grid));
		server.breakRoute("GET", "/msg/sys/99", false);
		pull(refresh, grid, -300); // page 2 again, not page 3
		// Reaching 25 needs page 2 to be fetched, because at 20 goods per page a third page of 25
		// goods adds nothing.
		AppTestSupport.waitFor(() -> goods(grid) == 25);
	}

	/** Opens the goods of an official message of 25 goods (two pages of 20). */
	private static OfficilaDetail message99(ShopServer server) throws Exception {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < 25; i++) {
			// Ids cycle through 1..10, so i = 10 gives 1 again and the 25 entries repeat goods.
			ids.put(i % 10 + 1);
		}
		server.list("messages").put(new JSONObject().put("id", 99).put("userId", 0).put("title", "全場精選").put("image", "http://localhost/img/m99.jpg")
				.put("goodsIds", ids).put("readBy", new JSONArray()));
		// The id and type are written where MessageList puts them, so OfficilaDetail is built
		// without Intent extras.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("offocial_id", "99")
				.putString("offocial_type", "news").commit();
		return Robolectric.buildActivity(OfficilaDetail.class).setup().get();
	}

	private static void systemSet(ShopServer server) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", 0).edit()
				.putString("systemSet", server.data().getJSONObject("systemSet").toString()).commit();
	}

	/** A finger drag of dy pixels on the refresh layout (negative = up), after scrolling the grid to that end. */
	private static void pull(SmartRefreshLayout refresh, GridView grid, int dy) {
		// An upward drag (dy < 0) first scrolls the grid to its last item so the layout can load
		// more; a downward drag scrolls to the top so it refreshes.
		grid.setSelection(dy < 0 ? grid.getCount() - 1 : 0);
		AppTestSupport.idle();
		long t = SystemClock.uptimeMillis();
		// Start heights keep every point on screen: dy = -300 moves 400, 300, 100; dy = 300 moves
		// 50, 150, 350.
		int y = dy < 0 ? 400 : 50;
		// A down, a move of a third, the full move and an up, all stamped with the same time.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, dy / 3 }, { MotionEvent.ACTION_MOVE, dy },
				{ MotionEvent.ACTION_UP, dy } };
		for (int[] m : moves) {
			MotionEvent ev = MotionEvent.obtain(t, t, m[0], 100, y + m[1], 0);
			refresh.dispatchTouchEvent(ev);
			// Each event goes back to the pool once the layout has handled it.
			ev.recycle();
		}
		AppTestSupport.idle();
	}

	private static int goods(GridView grid) {
		int n = 0;
		// Gives 0 while the grid has no adapter yet, so it can be polled before the first load.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItem(i) != null) {
				n++;
			}
		}
		return n;
	}

	private static OfficialDetailBean first(GridView grid) {
		for (int i = 0;; i++) {
			if (grid.getAdapter().getItem(i) != null) {
				return (OfficialDetailBean) grid.getAdapter().getItem(i);
			}
		}
	}

	/**
	 * Takes a path that already holds a query, since the app key is added with "&". The whole body
	 * is read as one token through the "\\A" delimiter, and every failure becomes an unchecked
	 * exception so the method can run inside waitFor lambdas.
	 */
	private static JSONObject get(String path) {
		Application app = RuntimeEnvironment.getApplication();
		try (InputStream in = new URL(app.getString(R.string.baseurl) + path + "&appkey=" + app.getString(R.string.appkey)).openStream();
				Scanner body = new Scanner(in, "UTF-8")) {
			return new JSONObject(body.useDelimiter("\\A").next());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
