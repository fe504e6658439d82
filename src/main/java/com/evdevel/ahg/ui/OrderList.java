/*
 * Loads the current tab's orders from /order/list with way set to orderWay and status set to
 * tabIndex. Each order becomes an OrderStoreBeanOut with its goods, and its raw JSON is kept in
 * orders at the same index. OrderNormalAdapter draws the rows and reports taps through
 * click(View). click reads the operation, the order id and the row position from view tags.
 * Depending on the operation it confirms and sends a PUT, opens PayCenter, fetches logistics or
 * asks for a comment. Replies return to myHandler under order_num, op_num, again_num or
 * express_num.
 */
package com.evdevel.ahg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.MyApplication;
import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.OrderNormalAdapter;
import com.evdevel.ahg.utils.OrderCallback;
import com.evdevel.ahg.utils.OrderStoreBeanIn;
import com.evdevel.ahg.utils.OrderStoreBeanOut;
import com.evdevel.ahg.utils.TwoZero;
import com.evdevel.ahg.utils.UiUtils;
import com.tendcloud.tenddata.TCAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's mail orders by tab ("orderTypeIndex" 0 = all, 1..4 = the status tabs), shown through
 * OrderNormalAdapter; this screen answers each action the rows report. OrderStoreList is the same
 * screen over the store-pickup orders.
 */
public class OrderList extends Activity implements OrderCallback {
	/** "post" (mail) or "store" (store pickup): the order kind asked for, and the payWay PayCenter gets. */
	protected String orderWay = "post";
	/**
	 * Used both as the screen title and as the TCAgent page name; a subclass may set its own.
	 */
	protected String pageName = "我的訂單";
	/**
	 * Five names, matched by index to the five tab views in onCreate.
	 */
	protected String[] tabNames = { "全部", "待付款", "待發貨", "待收貨", "待評價" };

	private TextView[] tabs = new TextView[5];
	private int tabIndex = 0;
	private ListView orderView;
	private LinearLayout no_message_box;
	/**
	 * This list runs parallel to orders: row i of the adapter is list.get(i) and orders.get(i).
	 */
	private List<OrderStoreBeanOut> list = new ArrayList<OrderStoreBeanOut>();
	/** The orders as the server keeps them, by row (goPay hands one to PayCenter). */
	private List<JSONObject> orders = new ArrayList<JSONObject>();

	/**
	 * Separate builders keep a logistics or operation reply from overwriting a pending order-list
	 * reply. op_num and again_num share opResponse.
	 */
	private StringBuilder response, opResponse, expressResponse;
	/**
	 * Each code is also a case label in myHandler, so each must stay a compile-time constant.
	 */
	private final int order_num = 1;
	private final int op_num = 2;
	private final int express_num = 3;
	private final int again_num = 4;
	private String baseUrl, appkey, userId, token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
		userId = pref.getString("userId", "");
		token = pref.getString("token", "");

		((TextView) findViewById(R.id.message_title_name)).setText(pageName);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		orderView = (ListView) findViewById(R.id.order_list_view);
		no_message_box = (LinearLayout) findViewById(R.id.no_message_box);
		int[] tabIds = { R.id.order_tab0, R.id.order_tab1, R.id.order_tab2, R.id.order_tab3, R.id.order_tab4 };
		for (int i = 0; i < tabs.length; i++) {
			final int index = i;
			tabs[i] = (TextView) findViewById(tabIds[i]);
			tabs[i].setText(tabNames[i]);
			tabs[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectTab(index);
					// A tab tap only recolours the tabs and reloads; the selected index goes out
					// as the status parameter.
					getOrders();
				}
			});
		}
		// The caller passes the tab as a string "0".."4"; anything else opens "全部".
		try {
			// A missing extra gives null, which parseInt rejects; the catch then sets tab 0. The
			// string "3" opens "待收貨".
			tabIndex = Integer.parseInt(getIntent().getStringExtra("orderTypeIndex"));
		} catch (Exception e) {
			tabIndex = 0;
		}
		// Only the tab is chosen here; the first load happens in onResume, which always follows
		// onCreate.
		selectTab(tabIndex < 0 || tabIndex > 4 ? 0 : tabIndex);
	}

	private void selectTab(int index) {
		tabIndex = index;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(i == index ? 0xffe31436 : 0xff333333);
		}
	}

	/** Asks for the orders of the current tab (also on return from PayCenter). */
	private void getOrders() {
		response = new StringBuilder();
		// The status is the tab index, so "全部" sends status=0.
		UiUtils.sendHttpRequest(baseUrl + "/order/list?userId=" + userId + "&way=" + orderWay + "&status=" + tabIndex
				+ "&appkey=" + appkey + "&token=" + token, order_num, "GET", response, myHandler);
	}

	/** Sends one order operation (PUT path?orderId=..); its answer reloads the list. */
	private void sendOperation(String path, int orderId, String extra, int num) {
		opResponse = new StringBuilder();
		// extra is appended as given, so it must begin with & and be URL-encoded already.
		UiUtils.sendHttpRequest(baseUrl + path + "?orderId=" + orderId + "&userId=" + userId + "&appkey=" + appkey
				+ "&token=" + token + extra, num, "PUT", opResponse, myHandler);
	}

	/** Asks before an operation that changes the order. */
	private void confirm(String question, final String path, final int orderId) {
		new AlertDialog.Builder(this).setMessage(question).setNegativeButton("取消", null)
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirmed operations reply under op_num, and a success reloads the
						// current tab.
						sendOperation(path, orderId, "", op_num);
					}
				}).show();
	}

	@Override
	public void click(View v) {
		// The adapter sets these tags. position indexes orders, and orderId goes to the server.
		String opWay = (String) v.getTag(R.id.tag_OrderOpWay);
		final int orderId = (Integer) v.getTag(R.id.tag_OrderId);
		int position = (Integer) v.getTag(R.id.tag_OrderInfo);
		if ("cancelOrder".equals(opWay)) {
			confirm("確定取消該訂單嗎？", "/order/cancel", orderId);
		} else if ("deleteOrder".equals(opWay)) {
			confirm("確定刪除該訂單嗎？", "/order/delete", orderId);
		} else if ("sureOrder".equals(opWay)) {
			confirm("確認已收到商品嗎？", "/order/confirm", orderId);
		} else if ("goMoneyBack".equals(opWay)) {
			confirm("確定申請退款嗎？", "/order/refund", orderId);
		} else if ("goPay".equals(opWay)) {
			SharedPreferences.Editor editorPay = getSharedPreferences("orderPayInfo", MODE_PRIVATE).edit();
			// The order's raw JSON reaches PayCenter through the orderPayInfo preferences, written
			// before the screen starts.
			editorPay.putString("orderInfo", orders.get(position).toString());
			editorPay.putString("nowType", "orderList");
			editorPay.putString("payWay", orderWay);
			editorPay.commit();
			startActivity(new Intent(this, PayCenter.class));
		} else if ("buyAgain".equals(opWay)) {
			// Buy-again asks no question, and its own code sends a success to the cart instead of
			// reloading the list.
			sendOperation("/order/buyagain", orderId, "", again_num);
		} else if ("checkExpress".equals(opWay)) {
			expressResponse = new StringBuilder();
			UiUtils.sendHttpRequest(baseUrl + "/order/logistics?orderId=" + orderId + "&userId=" + userId + "&appkey="
					+ appkey + "&token=" + token, express_num, "GET", expressResponse, myHandler);
		} else if ("goComment".equals(opWay)) {
			final EditText commentText = new EditText(this);
			commentText.setHint("說說您對商品的評價吧");
			new AlertDialog.Builder(this).setTitle("評價訂單").setView(commentText).setNegativeButton("取消", null)
					.setPositiveButton("提交", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String text = commentText.getText().toString().trim();
							// Empty text only shows a toast; the dialog still closes, because its
							// buttons dismiss it.
							if (text.length() == 0) {
								UiUtils.showToast(OrderList.this, "請輸入評價內容");
								return;
							}
							try {
								// The comment is encoded and sent as the content parameter through
								// the same op_num path.
								sendOperation("/order/comment", orderId, "&content=" + URLEncoder.encode(text, "UTF-8"), op_num);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).show();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// One try covers every case, so a parse error in any reply is only printed.
			try {
				switch (msg.what) {
				case order_num:
					JSONObject jsonObject = new JSONObject(response.toString());
					if (jsonObject.optInt("result") == 0) {
						JSONArray orderList = jsonObject.getJSONArray("data");
						list.clear();
						orders.clear();
						for (int i = 0; i < orderList.length(); i++) {
							JSONObject order = orderList.getJSONObject(i);
							OrderStoreBeanOut bean = new OrderStoreBeanOut();
							// Only id is required; a missing value in the other fields becomes 0
							// or an empty string instead of failing.
							bean.order_id = order.getInt("id");
							bean.order_num = order.optString("orderNo");
							bean.order_statue = order.optInt("status");
							bean.refundStatus = order.optInt("refundStatus");
							bean.printFlag = order.optInt("printFlag");
							// Missing prices count as 0 before TwoZero formats them.
							bean.order_total_money = new TwoZero(order.optDouble("actualPrice", 0)).SaveTwoZero();
							bean.refundMoney = new TwoZero(order.optDouble("refundMoney", 0)).SaveTwoZero();
							bean.memberOpenRecord = order.optJSONObject("memberOpenRecord");
							JSONArray goods = order.getJSONArray("orderGoods");
							for (int j = 0; j < goods.length(); j++) {
								JSONObject good = goods.getJSONObject(j);
								OrderStoreBeanIn item = new OrderStoreBeanIn();
								item.trade_title = good.optString("title");
								item.trade_price = new TwoZero(good.optDouble("price", 0)).SaveTwoZero();
								item.trade_num = good.optInt("quantity");
								// Picasso refuses an empty path; null shows the placeholder.
								item.trade_img = good.optString("imgpath").length() > 0 ? good.optString("imgpath") : null;
								// The quantities of all the goods add up, so goods of 2 and 3 add
								// 5 to the order's count.
								bean.order_trade_num += item.trade_num;
								bean.trade_list.add(item);
							}
							list.add(bean);
							// orders is appended in step with list, which keeps goPay's position
							// pointing at the right JSON.
							orders.add(order);
						}
						// A new adapter each time, so it reads the refund switch as it is now.
						orderView.setAdapter(new OrderNormalAdapter(OrderList.this, list, OrderList.this));
						orderView.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
						no_message_box.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
					}
					break;
				case op_num:
				case again_num:
					JSONObject opObject = new JSONObject(opResponse.toString());
					// On failure the server's msg is shown and the list is not reloaded.
					if (opObject.optInt("result") != 0) {
						UiUtils.showToast(OrderList.this, opObject.optString("msg"));
					} else if (msg.what == again_num) {
						// The goods are back in the cart: open the cart tab.
						((MyApplication) getApplication()).setCartChange(true);
						Intent intent = new Intent(OrderList.this, ManageFragment.class);
						intent.putExtra("tabTo", "cart");
						// Without SINGLE_TOP, a running ManageFragment is finished and recreated,
						// so its onCreate reads tabTo and opens the cart.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						// After a successful cancel, delete, confirm, refund or comment, the
						// current tab is fetched again.
						getOrders();
					}
					break;
				case express_num:
					JSONObject expressObject = new JSONObject(expressResponse.toString());
					if (expressObject.optInt("result") != 0) {
						UiUtils.showToast(OrderList.this, expressObject.optString("msg"));
						break;
					}
					JSONObject express = expressObject.getJSONObject("data");
					// The first line holds the company and the waybill number. Each trace follows
					// after a blank line, with its time on one line and its text on the next.
					StringBuilder text = new StringBuilder(express.optString("company") + "  運單號：" + express.optString("waybillNo"));
					JSONArray traces = express.getJSONArray("traces");
					for (int i = 0; i < traces.length(); i++) {
						JSONObject trace = traces.getJSONObject(i);
						text.append("\n\n").append(trace.optString("time")).append("\n").append(trace.optString("context"));
					}
					new AlertDialog.Builder(OrderList.this).setTitle("物流信息").setMessage(text.toString())
							.setPositiveButton("知道了", null).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume covers the first start and the return from PayCenter or any
		// other screen.
		getOrders();
		TCAgent.onPageStart(this, pageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This ends the page timing that onResume started under the same pageName.
		TCAgent.onPageEnd(this, pageName);
	}
}
