/*
 * Rules of the two checkouts, often table-driven. The server's data or routes are changed, then
 * the shown amounts, the picker round trips and the orders the server records are checked. Picker
 * round trips take three helpers in order: open taps a view, checks the picker class and request
 * code the screen used, and builds the picker from that intent; pick taps a row; answer passes the
 * finished picker's result code and intent back to the caller. store logs in and waits for a
 * loaded pickup checkout. mail does not log in, so callers log in first.
 */
package com.evdevel.ahg;

import static com.evdevel.ahg.CheckoutJobTest.started;
import static com.evdevel.ahg.CheckoutJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.AddNewAddress;
import com.evdevel.ahg.ui.AddressAdministration;
import com.evdevel.ahg.ui.ConfirmOrderByself;
import com.evdevel.ahg.ui.ConfirmOrderPost;
import com.evdevel.ahg.ui.CouponCardSel;
import com.evdevel.ahg.ui.LoginActivity;
import com.evdevel.ahg.ui.ManageFragment;
import com.evdevel.ahg.ui.PayCenter;
import com.evdevel.ahg.ui.RealNameList;
import com.evdevel.ahg.ui.RealNameTestify;
import com.evdevel.ahg.ui.SelectCouponList;
import com.evdevel.ahg.ui.StoreSel;

import java.time.Duration;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The checkout rules: amounts by pay mode, points, card and member tick; the pickers; /order/add results; invalid mail lines. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutRulesTest {

	@Test
	public void storeAmountsFollowPayModePointsAndMemberTick() throws Exception {
		AppTestSupport.server();
		ConfirmOrderByself order = store("101").get();
		// 398 − coupon 20 − card 5% = 358.10; deposit 30% + 3% fee now, the balance at the store
		assertEquals("定金: HK$110.65 HK$250.67", text(order, R.id.pay_way) + " " + text(order, R.id.depositPrice) + " " + text(order, R.id.store_pay_money));
		order.findViewById(R.id.pay_all_money).performClick();
		// Paying in full moves the whole amount into depositPrice and hides the store balance box.
		AppTestSupport.waitFor(() -> text(order, R.id.depositPrice).equals("HK$370.04"));
		assertEquals(View.GONE, order.findViewById(R.id.store_pay_box).getVisibility());
		order.findViewById(R.id.selCouponPointMoney).performClick();
		// The points saving of 25.5 comes straight off: 370.04 − 25.5 = 344.54.
		AppTestSupport.waitFor(() -> text(order, R.id.depositPrice).equals("HK$344.54"));
		assertEquals("—HK$25.5", text(order, R.id.confirmPointSaveMoney));
		order.findViewById(R.id.huiyuan_box).performClick();
		// member prices 179 × 2, and the year plan's 199 is paid with the order
		AppTestSupport.waitFor(() -> text(order, R.id.depositPrice).equals("HK$504.34"));
		// The member saving of 40 is (199 − 179) × 2 over the two units.
		assertEquals("HK$199.0 已享優惠 已減HK$40.0", text(order, R.id.huiyuanPrice) + " " + text(order, R.id.huiyuan_sel_status) + " "
				+ text(order, R.id.goodsPrice_huiyuan_save));
	}

	@Test
	public void storePickersAnswerTheCheckout() throws Exception {
		ShopServer server = AppTestSupport.server();
		// "do not show again" chosen for the current warm tip: submit sends the order directly
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putBoolean("notTipAgain", true)
				.putString("alertModifyTimeStore", server.data().getJSONObject("popups").getJSONObject("store").getString("modifyTime")).commit();
		ConfirmOrderByself order = store("101").get();
		// Request code 7 for the store picker; row 2 is then chosen.
		Activity stores = open(order, R.id.to_select_store, 7, StoreSel.class);
		answer(order, pick(stores, 2));
		assertEquals("尖沙咀店-香港九龍尖沙咀廣東道9號", text(order, R.id.store_address));
		Activity people = open(order, R.id.select_people_box, 1, AddressAdministration.class);
		AppTestSupport.waitFor(() -> list(people).getAdapter() != null);
		// The person picker (request 1) is loaded from the server, so the test waits for its
		// adapter before picking row 1.
		answer(order, pick(people, 1));
		AppTestSupport.waitFor(() -> text(order, R.id.person_name).equals("陳太"));
		Activity cards = open(order, R.id.selCouponCard, 6, CouponCardSel.class);
		assertEquals(1, list(cards).getAdapter().getCount());
		// picker_action finishes the card picker with no card chosen, which hides the card saving
		// box.
		cards.findViewById(R.id.picker_action).performClick();
		answer(order, cards);
		AppTestSupport.waitFor(() -> order.findViewById(R.id.orderCardSaveBox).getVisibility() == View.GONE);
		assertEquals("未使用", text(order, R.id.selCouponCardMoney));
		Activity coupons = open(order, R.id.to_select_coupon, 5, SelectCouponList.class);
		assertEquals(2, list(coupons).getAdapter().getCount());
		answer(order, pick(coupons, 1));
		// Coupon row 1 is worth 10; the wait is on special_money, and selCouponMoney shows the
		// same value without decimals.
		AppTestSupport.waitFor(() -> text(order, R.id.special_money).equals("—HK$10.0"));
		assertEquals("—HK$10", text(order, R.id.selCouponMoney));

		order.findViewById(R.id.order_submit).performClick();
		// No tip appears, because of the preferences set above, so a single submit reaches
		// PayCenter.
		AppTestSupport.waitFor(() -> started(order, PayCenter.class));
		JSONArray orders = server.list("orders");
		JSONObject made = orders.getJSONObject(orders.length() - 1);
		// The order records the picked store, person and coupon; rebateCardId is empty because no
		// card was chosen.
		assertEquals("3 56 32 ", made.getInt("storeId") + " " + made.getInt("addressId") + " " + made.getString("userCouponId") + " "
				+ made.getString("rebateCardId"));

		Intent activityGoods = new Intent(order, CouponCardSel.class).putExtra("goodsInActivity", 1).putExtra("selectCouponCardId", "")
				.putExtra("couponCardList", "[{\"id\":7,\"savePercent\":5}]");
		// Built directly from an intent that marks the goods as being in an activity; the one
		// offered card is filtered out and the empty text names the reason.
		Activity refused = Robolectric.buildActivity(CouponCardSel.class, activityGoods).setup().get();
		assertEquals(0, list(refused).getAdapter().getCount());
		assertEquals("返利卡不可用於活動商品", text(refused, R.id.picker_empty));
	}

	@Test
	public void mailPickersAddAnAddressAndARealName() throws Exception {
		ShopServer server = AppTestSupport.server();
		// Adds a mail cart line for this user before login, so the checkout has one line but the
		// user has no address.
		server.list("carts").put(new JSONObject("{\"id\":301,\"userId\":3,\"goodsId\":1,\"quantity\":1,\"shipWay\":3}"));
		AppTestSupport.login("92345678", "pass333");
		RuntimeEnvironment.getApplication().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", "301").commit();
		ActivityController<ConfirmOrderPost> screen = Robolectric.buildActivity(ConfirmOrderPost.class).setup();
		ConfirmOrderPost order = screen.get();
		AppTestSupport.waitFor(() -> order.findViewById(R.id.orderNoneAddress).getVisibility() == View.VISIBLE
				&& text(order, R.id.confirmOrderPrice).length() > 0);
		assertEquals(View.GONE, order.findViewById(R.id.realnameInfo).getVisibility());

		Activity address = open(order, R.id.orderNoneAddress, 2, AddNewAddress.class);
		address.findViewById(R.id.address_save).performClick();
		// Saving with every field empty gives the toast and keeps the screen open.
		assertEquals("請填寫完整的地址信息", ShadowToast.getTextOfLatestToast());
		int[] fields = {R.id.address_name, R.id.address_phone, R.id.address_province, R.id.address_city, R.id.address_county, R.id.address_detail};
		for (int id : fields) {
			((EditText) address.findViewById(id)).setText(id == R.id.address_name ? "張小明" : "1");
		}
		address.findViewById(R.id.address_save).performClick();
		AppTestSupport.waitFor(address::isFinishing);
		answer(order, address);
		AppTestSupport.waitFor(() -> text(order, R.id.addressName).equals("張小明"));

		Activity realName = open(order, R.id.realnameBox, 3, RealNameTestify.class);
		((EditText) realName.findViewById(R.id.real_name_name)).setText("張小明");
		((EditText) realName.findViewById(R.id.real_name_idcard)).setText("4403001990010112");
		realName.findViewById(R.id.real_name_save).performClick();
		// A 16-digit number is refused with a toast.
		assertEquals("請填寫正確的18位身份證號碼", ShadowToast.getTextOfLatestToast());
		((EditText) realName.findViewById(R.id.real_name_idcard)).setText("44030019900101567x");
		realName.findViewById(R.id.real_name_save).performClick();
		AppTestSupport.waitFor(realName::isFinishing);
		// The result is delivered while the checkout is paused and followed by resume, the order
		// Android uses for onActivityResult.
		screen.pause();
		answer(order, realName);
		screen.resume();
		AppTestSupport.waitFor(() -> text(order, R.id.realnameInfo).equals("張小明  4403**********567X"));
		Activity names = open(order, R.id.realnameBox, 4, RealNameList.class);
		AppTestSupport.waitFor(() -> list(names).getAdapter() != null);
		pick(names, 0);
		AppTestSupport.waitFor(names::isFinishing);
		// Picking a saved name finishes the list with result code 5.
		assertEquals(5, shadowOf(names).getResultCode());

		// Closing the warm tip sends the order straight away.
		order.findViewById(R.id.close_warm_tip).performClick();
		AppTestSupport.waitFor(() -> started(order, PayCenter.class));
	}

	@Test
	public void eachOrderAddResultHasItsBranch() throws Exception {
		// Each row holds the /order/add result code, a change to the server applied after the
		// checkout has loaded, and the expected error text. Rows 11 and 400 have their own checks
		// instead of an error text.
		Object[][] table = {
				{2, (Consumer<ShopServer>) s -> ShopServer.put(s.find("users", 1), "realNameStatus", 0), "對不起，您還未進行實名認證"},
				{3, (Consumer<ShopServer>) s -> ShopServer.put(s.find("addresses", 55), "userId", 9), "對不起，您選擇的地址不存在"},
				{4, (Consumer<ShopServer>) s -> ShopServer.put(s.find("carts", 111), "quantity", 30), "對不起，您選擇商品库存不足"},
				{5, (Consumer<ShopServer>) s -> ShopServer.put(s.find("goods", 8), "dropFlag", 1), "對不起，您選擇商品搶光了"},
				{6, (Consumer<ShopServer>) s -> s.list("orders").put(ShopServer.put(ShopServer.put(ShopServer.put(ShopServer.put(
						new JSONObject(), "userId", 1), "shipWay", 3), "addressId", 55), "createTime", ShopServer.time(System.currentTimeMillis()))),
						"您选择的收貨人信息今日已提交过直郵訂單"},
				{1, (Consumer<ShopServer>) s -> s.data().remove("carts"), "購物車中沒有這些商品"},
				{11, (Consumer<ShopServer>) s -> ShopServer.put(s.find("coupons", 31), "isUsed", 1), null},
				{400, (Consumer<ShopServer>) ShopServer::reset, null}};
		for (Object[] row : table) {
			int result = (Integer) row[0];
			ShopServer server = AppTestSupport.server();
			AppTestSupport.login("91234567", "abc123");
			// Built before the change, so the screen shows the old data and only the submit meets
			// the change.
			ConfirmOrderPost order = mail("111,112");
			((Consumer<ShopServer>) row[1]).accept(server);
			order.findViewById(R.id.close_warm_tip).performClick();
			// Result 11: the coupon box shows and, 1.5 s later, is gone with the coupon reset to
			// none available and the progress hidden.
			if (result == 11) {
				AppTestSupport.waitFor(() -> order.findViewById(R.id.cut_money_box).getVisibility() == View.VISIBLE);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
				AppTestSupport.waitFor(() -> text(order, R.id.selCouponMoney).equals("無可用")
						&& order.findViewById(R.id.qbOrderProgress).getVisibility() == View.GONE);
				assertEquals(View.GONE, order.findViewById(R.id.cut_money_box).getVisibility());
			} else if (result == 400) {
				AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
				// The default "x" tells a missing key apart from the empty user expected here.
				assertEquals("", order.getSharedPreferences("userInfo", 0).getString("user", "x"));
			} else {
				AppTestSupport.waitFor(() -> order.findViewById(R.id.log_err_hint).getVisibility() == View.VISIBLE);
				assertEquals(row[2], text(order, R.id.err_con));
				// After 3 s, only results 4 and 5 send the user back to ManageFragment.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				assertEquals("result " + result, result == 4 || result == 5, started(order, ManageFragment.class));
			}
		}
	}

	@Test
	public void storeCheckoutOutlivesFailedCallsAndTakesStoreMinusOneAsNoStore() throws Exception {
		ShopServer server = AppTestSupport.server();
		// Three calls fail from the start: the store list, the default rebate card and the order
		// add.
		server.breakRoute("GET", "/address/userstorelist", true);
		server.breakRoute("GET", "/v1.8/rebate/default", true);
		server.breakRoute("PUT", "/order/add", true);
		AppTestSupport.login("91234567", "abc123");
		RuntimeEnvironment.getApplication().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", "101").commit();
		ConfirmOrderByself order = Robolectric.buildActivity(ConfirmOrderByself.class).setup().get();
		AppTestSupport.waitFor(() -> text(order, R.id.person_name).equals("陳大文"));
		// Lets the failed calls finish before any picker is opened.
		AppTestSupport.idle();
		// no store list and no coupon answer: the pickers open empty
		assertEquals(0, list(open(order, R.id.order_submit, 7, StoreSel.class)).getAdapter().getCount());
		// The picker opened from the store row is taken off the queue here only so the next open
		// finds its own start.
		open(order, R.id.to_select_store, 7, StoreSel.class);
		assertEquals(0, list(open(order, R.id.to_select_coupon, 5, SelectCouponList.class)).getAdapter().getCount());
		// the points toggle is released when its coupon query fails
		order.findViewById(R.id.selCouponPointMoney).performClick();
		AppTestSupport.idle();
		order.findViewById(R.id.selCouponPointMoney).performClick();
		// The first tap's coupon query fails, so the second tap finds the toggle free and it
		// returns to its unused label.
		assertEquals("不使用", text(order, R.id.selCouponPointMoney));

		// storeId "-1" again means no store, so the next submit opens the picker (line below).
		shadowOf(order).receiveResult(new Intent(order, StoreSel.class), 8, new Intent().putExtra("storeId", "-1").putExtra("address", "請選擇提貨門店"));
		open(order, R.id.order_submit, 7, StoreSel.class);
		shadowOf(order).receiveResult(new Intent(order, StoreSel.class), 8, new Intent().putExtra("storeId", "1").putExtra("address", "<b>旺角店</b>-香港"));
		order.findViewById(R.id.close_warm_tip).performClick();
		// The button shows its submitting text at once and gets its submit label back once the
		// broken /order/add fails.
		assertEquals("正在提交...", text(order, R.id.order_submit));
		AppTestSupport.waitFor(() -> text(order, R.id.order_submit).equals("提交订单"));
	}

	@Test
	public void mailCheckoutOutlivesFailedCalls() throws Exception {
		ShopServer server = AppTestSupport.server();
		server.breakRoute("GET", "/v1.8/rebate/default", true);
		server.breakRoute("PUT", "/order/add", true);
		AppTestSupport.login("91234567", "abc123");
		RuntimeEnvironment.getApplication().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", "111,112").commit();
		ConfirmOrderPost order = Robolectric.buildActivity(ConfirmOrderPost.class).setup().get();
		// Waits for the address, then idles so the failed rebate call has finished.
		AppTestSupport.waitFor(() -> text(order, R.id.addressName).length() > 0);
		AppTestSupport.idle();
		assertEquals(0, list(open(order, R.id.selCoupon, 5, SelectCouponList.class)).getAdapter().getCount());
		order.findViewById(R.id.selCouponPointMoney).performClick();
		AppTestSupport.idle();
		order.findViewById(R.id.selCouponPointMoney).performClick();
		// As in the store checkout, the points toggle is released after its failed query.
		assertEquals("不使用", text(order, R.id.selCouponPointMoney));

		order.findViewById(R.id.close_warm_tip).performClick();
		assertEquals("正在提交...", text(order, R.id.creatOrder));
		// The order call fails, and the button must return to its submit label.
		AppTestSupport.waitFor(() -> text(order, R.id.creatOrder).equals("提交订单"));
	}

	@Test
	public void loggedOutCartAsksToLogIn() {
		// No login in this test, so the cart tab shows the login box.
		AppTestSupport.server();
		ManageFragment manage = Robolectric.buildActivity(ManageFragment.class,
				new Intent(RuntimeEnvironment.getApplication(), ManageFragment.class).putExtra("tabTo", "cart")).setup().get();
		AppTestSupport.idle();
		assertEquals(View.VISIBLE, manage.findViewById(R.id.cart_login_box).getVisibility());
		manage.findViewById(R.id.cart_login_btn).performClick();
		assertTrue(started(manage, LoginActivity.class));
		// Tapping login records buyCart under afterLogin/whichClass, as the pickup screen does.
		assertEquals("buyCart", manage.getSharedPreferences("afterLogin", 0).getString("whichClass", ""));
	}

	@Test
	public void invalidMailLinesTurnSubmitIntoGoBack() throws Exception {
		AppTestSupport.server();
		AppTestSupport.login("91234567", "abc123");
		RuntimeEnvironment.getApplication().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", "111,113").commit();
		ConfirmOrderPost order = Robolectric.buildActivity(ConfirmOrderPost.class).setup().get();
		AppTestSupport.waitFor(() -> text(order, R.id.creatOrder).equals("返回修改"));
		assertEquals(1, ((ListView) order.findViewById(R.id.confirm_order_byself_list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, order.findViewById(R.id.inviladBox).getVisibility());
		// With invalid lines the submit button only finishes the screen.
		order.findViewById(R.id.creatOrder).performClick();
		assertTrue(order.isFinishing());
	}

	/** The store checkout of these cart lines for the first user, once its amounts, person and store are shown. */
	static ActivityController<ConfirmOrderByself> store(String cartIds) throws Exception {
		AppTestSupport.login("91234567", "abc123");
		RuntimeEnvironment.getApplication().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", cartIds).commit();
		ActivityController<ConfirmOrderByself> screen = Robolectric.buildActivity(ConfirmOrderByself.class).setup();
		// Waits for the item count, the default person and the default store, so callers start
		// from a loaded screen.
		AppTestSupport.waitFor(() -> text(screen.get(), R.id.byself_item_num).length() > 0 && text(screen.get(), R.id.person_name).equals("陳大文")
				&& text(screen.get(), R.id.store_address).startsWith("旺角店"));
		return screen;
	}

	/** The mail checkout of these cart lines, once its total is shown. */
	static ConfirmOrderPost mail(String cartIds) {
		// Does not log in; the caller must log in before this call.
		RuntimeEnvironment.getApplication().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", cartIds).commit();
		ConfirmOrderPost order = Robolectric.buildActivity(ConfirmOrderPost.class).setup().get();
		AppTestSupport.waitFor(() -> ((android.view.ViewGroup) order.findViewById(R.id.cangku_box)).getChildCount() > 0
				&& text(order, R.id.addressName).length() > 0);
		return order;
	}

	/**
	 * Every picker here uses the same list id, picker_list.
	 */
	static ListView list(Activity picker) {
		return (ListView) picker.findViewById(R.id.picker_list);
	}

	/** Clicks the view, checks the request code of the picker it starts and builds the picker. */
	static Activity open(Activity from, int id, int requestCode, Class<? extends Activity> type) {
		from.findViewById(id).performClick();
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// Class and request code are joined, so a mismatch in either shows both values.
		assertEquals(type.getName() + " " + requestCode, started.intent.getComponent().getClassName() + " " + started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Taps a row of the picker's list. */
	static Activity pick(Activity picker, int position) {
		ListView list = list(picker);
		// The position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return picker;
	}

	/** Hands the finished picker's result to its caller. */
	static void answer(Activity caller, Activity picker) {
		// Fails if the picker has not finished, as it would be before it set a result.
		assertTrue(picker.isFinishing());
		// A new intent for the picker's class is enough for Robolectric to match the pending
		// request and deliver the picker's result code and data.
		shadowOf(caller).receiveResult(new Intent(caller, picker.getClass()), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}
}
