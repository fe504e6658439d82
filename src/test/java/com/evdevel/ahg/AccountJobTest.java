/*
 * Robolectric tests for the account tab of ManageFragment, run against the ShopServer returned by
 * AppTestSupport.server(). They cover login from the tab and the login screen's checks. They check
 * that logged-out entries store a "whichClass" key in the "afterLogin" preferences, which the next
 * successful login uses to choose the screen to open and then removes. They also check the entry
 * grid and its bubbles, the member box, the list screens the entries open, and logout. start()
 * keeps the tab's controller so tests can pause and resume the tab to make it show new server data
 * or a new login.
 */
package com.evdevel.ahg;

import static com.evdevel.ahg.AppTestSupport.idle;
import static com.evdevel.ahg.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.bean.UserItemBean;
import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.AfterBuyCenter;
import com.evdevel.ahg.ui.CouponCardCenter;
import com.evdevel.ahg.ui.CouponPointCenter;
import com.evdevel.ahg.ui.DiscountCoupon;
import com.evdevel.ahg.ui.LoginActivity;
import com.evdevel.ahg.ui.ManageFragment;
import com.evdevel.ahg.ui.MyCollect;
import com.evdevel.ahg.ui.OrderList;
import com.evdevel.ahg.ui.OrderStoreList;
import com.evdevel.ahg.ui.PersonageMessage;
import com.evdevel.ahg.ui.SetList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account tab in ManageFragment, the login screen and the screens its entries open. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

	/**
	 * This is the controller of the last tab built by start(). Tests call pause().resume() on it
	 * to make the tab reload, and destroy it between rounds.
	 */
	private ActivityController<ManageFragment> tab;

	/** Starts the launcher and waits until the account tab shows with the stored system settings. */
	private ManageFragment start() {
		tab = Robolectric.buildActivity(ManageFragment.class).setup();
		ManageFragment main = tab.get();
		// start() returns only once the system settings are stored in "mySystemPre" and the name
		// view exists. Tests that clear that entry first make this wait for freshly fetched
		// settings.
		waitFor(() -> main.getSharedPreferences("mySystemPre", 0).contains("systemSet")
				&& main.findViewById(R.id.userManName) != null);
		idle();
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Each call takes the next recorded started intent off the application's queue, so an intent
	 * is consumed once. The call returns null when nothing was started.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps a view and returns the activity it started, created and resumed. */
	private static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
		from.findViewById(id).performClick();
		Intent intent = started();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Building from the recorded intent passes its extras to the new screen.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Types into the real login screen and taps the button. */
	private static void typeLogin(LoginActivity login, String phone, String password) {
		((EditText) login.findViewById(R.id.login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/**
	 * Collects the item names in adapter order and appends "name=bubble " for items with a
	 * non-empty bubble. Callers clear the builder before each poll, so repeated polls don't pile
	 * up.
	 */
	private static List<String> grid(Activity main, StringBuilder bubbles) {
		ListAdapter adapter = ((android.widget.GridView) main.findViewById(R.id.user_item_list)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			UserItemBean item = (UserItemBean) adapter.getItem(i);
			names.add(item.itemName);
			if (item.itemBubble != null && !item.itemBubble.isEmpty())
				bubbles.append(item.itemName).append('=').append(item.itemBubble).append(' ');
		}
		return names;
	}

	@Test
	public void logsInFromTheTabAndSeesItFill() {
		AppTestSupport.server();
		ManageFragment main = start();
		assertEquals("登錄/注冊", text(main, R.id.userManName));
		LoginActivity login = open(main, R.id.userManName, LoginActivity.class);

		// An empty phone number is refused with a toast at once, so no wait is needed. The wrong
		// password needs the server's reply, hence the waitFor below.
		typeLogin(login, "", "abc123");
		assertEquals("請輸入手機號碼", ShadowToast.getTextOfLatestToast());
		typeLogin(login, "91234567", "wrong");
		waitFor(() -> "手機號或密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		typeLogin(login, "91234567", "abc123");
		// Success finishes the login screen. Tapping the name before logging in makes the profile
		// open next.
		waitFor(login::isFinishing);
		// the name was tapped, so the profile opens after the login
		assertEquals(PersonageMessage.class.getName(), started().getComponent().getClassName());

		// Resuming the tab makes it reload with the new session.
		tab.pause().resume();
		waitFor(() -> text(main, R.id.collectNum).equals("3"));
		assertEquals("陳大文", text(main, R.id.userManName));
		assertEquals("2", text(main, R.id.couponNum));
		assertEquals("1", text(main, R.id.wait_fukuan_num));
		assertEquals(View.VISIBLE, main.findViewById(R.id.wait_fukuan_num).getVisibility());
		assertEquals("25.5", text(main, R.id.couponPoint1));
	}

	@Test
	public void loggedOutEntriesRecordTheirKeyAndLoginOpensIt() throws Exception {
		AppTestSupport.server();
		ManageFragment main = start();
		SharedPreferences afterLogin = main.getSharedPreferences("afterLogin", 0);
		// Each row pairs an entry's view id with the key it must store while logged out.
		Object[][] entries = { { R.id.couponPointCenter1, "fanlizhi" }, { R.id.couponCardCenter, "youhuika" },
				{ R.id.user_shouhou, "buyCart" }, { R.id.toCoupon, "DiscountCoupon" }, { R.id.toCollect, "MyCollect" },
				{ R.id.user_to_allorder, "OrderList_0" }, { R.id.user_daifukuan, "OrderList_1" },
				{ R.id.user_daifahuo, "OrderList_2" }, { R.id.user_daishouhuo, "OrderList_3" },
				{ R.id.user_daipingjia, "OrderList_4" }, { R.id.user_to_zitiorder, "OrderStoreList" },
				{ R.id.user_daifukuan1, "OrderStoreList1" }, { R.id.user_daidabao, "OrderStoreList2" },
				{ R.id.user_daiquhuo, "OrderStoreList3" }, { R.id.user_yiwancheng, "OrderStoreList4" },
				{ R.id.userHeadPic, "PersonageMessage" }, { R.id.news_icon, "MessageList" } };
		for (Object[] e : entries) {
			main.findViewById((Integer) e[0]).performClick();
			// The key is the assertion message, so a failure names the entry.
			assertEquals((String) e[1], LoginActivity.class.getName(), started().getComponent().getClassName());
			assertEquals(e[1], afterLogin.getString("whichClass", ""));
		}

		// what the login screen opens for a recorded key ("" = nothing, back to the tab)
		String[][] after = { { "OrderList_3", OrderList.class.getName(), "3" },
				{ "OrderStoreList", OrderStoreList.class.getName(), "0" },
				{ "OrderStoreList2", OrderStoreList.class.getName(), "2" },
				{ "buyCart", ManageFragment.class.getName(), null }, { "", "", null } };
		// Each row holds the stored key, the class expected to open, and the expected
		// "orderTypeIndex" extra, or null for none. The key "" starts nothing, and started() then
		// returns null, compared here as "".
		for (String[] a : after) {
			afterLogin.edit().putString("whichClass", a[0]).commit();
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			typeLogin(login, "91234567", "abc123");
			waitFor(login::isFinishing);
			Intent next = started();
			assertEquals(a[1], next == null ? "" : next.getComponent().getClassName());
			if (a[2] != null)
				assertEquals(a[2], next.getStringExtra("orderTypeIndex"));
			if (a[0].equals("buyCart"))
				assertEquals("cart", next.getStringExtra("tabTo"));
			// A successful login removes the key, so a later login opens nothing extra.
			assertFalse(afterLogin.contains("whichClass"));
		}
		// The login also stores the user JSON under "user" in "userInfo".
		assertEquals("陳大文", new JSONObject(main.getSharedPreferences("userInfo", 0).getString("user", "")).getString("nickname"));
	}

	@Test
	public void gridDropsSwitchedOffEntriesAndTheMessageBubbleLandsOnTheMessageCentre() throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		List<String> all = Arrays.asList("抽獎", "足跡", "實名認證", "邀請好友", "提貨地址", "客服中心", "幫助中心", "消息中心",
				"企業大宗採購", "供應商合作");
		int[][] flags = { { 0, 1 }, { 1, 0 }, { 0, 0 } }; // openInviteFlag, openLuckDrawFlag
		for (int[] f : flags) {
			// This changes the server's settings, so the next start() fetches these flags.
			JSONObject set = server.data().getJSONObject("systemSet");
			set.put("openInviteFlag", f[0]).put("openLuckDrawFlag", f[1]);
			// Clearing the cached settings makes start() wait for the new ones instead of
			// returning on stale ones.
			RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", 0).edit().clear().commit();
			ManageFragment main = start();
			List<String> expected = new ArrayList<>(all);
			if (f[0] == 0)
				expected.remove("邀請好友");
			if (f[1] == 0)
				expected.remove("抽獎");
			// For flags {1, 0}, the lucky-draw entry is gone and the expected bubbles are only
			// "消息中心=2 ".
			String expectedBubbles = (f[1] == 1 ? "抽獎=new " : "") + "消息中心=2 ";
			StringBuilder bubbles = new StringBuilder();
			waitFor(() -> grid(main, bubbles.delete(0, bubbles.length())).equals(expected)
					&& bubbles.toString().equals(expectedBubbles));
			// Each round builds a new ManageFragment, so the old one is torn down first.
			tab.pause().stop().destroy();
		}
	}

	@Test
	public void gridKeepsItsTenEntriesWithUnreadableSettingsAndWhenItsViewIsRebuilt() throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		// With the settings route broken and the cached settings unparsable ("{"), the grid must
		// still show all ten entries.
		server.breakRoute("GET", "/systemset/detail", true);
		RuntimeEnvironment.getApplication().getSharedPreferences("mySystemPre", 0).edit().putString("systemSet", "{").commit();
		List<String> all = Arrays.asList("抽獎", "足跡", "實名認證", "邀請好友", "提貨地址", "客服中心", "幫助中心", "消息中心",
				"企業大宗採購", "供應商合作");
		ManageFragment main = start();
		StringBuilder bubbles = new StringBuilder();
		waitFor(() -> grid(main, bubbles.delete(0, bubbles.length())).equals(all) && bubbles.toString().equals("消息中心=2 "));

		android.app.Fragment user = main.getFragmentManager().findFragmentById(R.id.manage_content);
		// Detaching and attaching with commitNow rebuilds the fragment's view right away, and the
		// refilled grid must match the first one.
		main.getFragmentManager().beginTransaction().detach(user).commitNow();
		main.getFragmentManager().beginTransaction().attach(user).commitNow();
		waitFor(() -> grid(main, bubbles.delete(0, bubbles.length())).equals(all) && bubbles.toString().equals("消息中心=2 "));
	}

	@Test
	public void memberBoxFollowsUserTypeAndWarnsBeforeExpiry() throws Exception {
		ShopServer server = AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		ManageFragment main = start();
		// A logged-in user without membership gets the open-membership button and the ordinary
		// user type.
		waitFor(() -> text(main, R.id.tuishou_btn).equals("立即開通"));
		assertEquals("普通用戶", text(main, R.id.user_type));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tuishou_box).getVisibility());
		assertEquals("折扣优惠享不停", text(main, R.id.tuishou_note));

		// a member whose membership ends in 5 days, with a new rebate card
		AppTestSupport.login("98765432", "vip888");
		// The second account's membership ends within days, so after the reload the tab shows the
		// renew state and a dialog.
		tab.pause().resume();
		waitFor(() -> text(main, R.id.tuishou_btn).equals("立即續費"));
		assertEquals("會員用戶", text(main, R.id.user_type));
		assertEquals("即將到期", text(main, R.id.tuishou_note));
		assertEquals(View.VISIBLE, main.findViewById(R.id.huiyuanImgIcon).getVisibility());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		// Confirming the dialog opens the rebate card screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(CouponCardCenter.class.getName(), started().getComponent().getClassName());

		// 30 days left: no renewal note
		server.find("users", 2).put("memberEndTime", ShopServer.time(System.currentTimeMillis() + 30 * 86400000L));
		// With the end time 30 days away, the reload shows the view state and hides the note.
		tab.pause().resume();
		waitFor(() -> text(main, R.id.tuishou_btn).equals("點擊查看"));
		assertEquals(View.GONE, main.findViewById(R.id.tuishou_note).getVisibility());
	}

	@Test
	public void entriesOpenTheirListsAndLogoutFromSettingsResetsTheTab() throws Exception {
		AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		ManageFragment main = start();
		waitFor(() -> text(main, R.id.collectNum).equals("3"));
		// Each row holds the entry id, the screen it opens and the row count expected in that
		// screen's logistics_view list.
		Object[][] lists = { { R.id.toCollect, MyCollect.class, 3 }, { R.id.toCoupon, DiscountCoupon.class, 4 },
				{ R.id.couponCardCenter, CouponCardCenter.class, 2 }, { R.id.couponPointCenter1, CouponPointCenter.class, 2 },
				{ R.id.user_shouhou, AfterBuyCenter.class, 1 } };
		for (Object[] l : lists) {
			@SuppressWarnings("unchecked")
			Activity screen = open(main, (Integer) l[0], (Class<Activity>) l[1]);
			ListView view = (ListView) screen.findViewById(R.id.logistics_view);
			// The adapter is set only once the data arrives, so the count is read after this wait.
			waitFor(() -> view.getAdapter() != null);
			assertEquals(l[1].toString(), l[2], view.getAdapter().getCount());
		}
		assertEquals("陳大文", text(open(main, R.id.userHeadPic, PersonageMessage.class), R.id.personage_name));

		SetList set = open(main, R.id.setting_icon, SetList.class);
		set.findViewById(R.id.set_logout).performClick();
		assertTrue(set.isFinishing());
		// The default "x" separates a cleared empty token from a missing key.
		assertEquals("", main.getSharedPreferences("userInfo", 0).getString("token", "x"));
		// After logout, resuming the tab shows the logged-out state: the login label, zero counts
		// and hidden badges.
		tab.pause().resume();
		idle();
		assertEquals("登錄/注冊", text(main, R.id.userManName));
		assertEquals("0", text(main, R.id.collectNum));
		assertEquals(View.GONE, main.findViewById(R.id.wait_fukuan_num).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.user_type).getVisibility());

		// a user with no favourites sees the empty box
		AppTestSupport.login("92345678", "pass333");
		MyCollect empty = Robolectric.buildActivity(MyCollect.class).setup().get();
		waitFor(() -> empty.findViewById(R.id.no_message_box).getVisibility() == View.VISIBLE);
		// An empty favourites list shows the empty box and never sets an adapter.
		assertNull(((ListView) empty.findViewById(R.id.logistics_view)).getAdapter());
	}
}
