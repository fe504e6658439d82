/*
 * Loads one store-pickup order from the server and fills the detail screen with it. onCreate binds
 * the views, reads the order id, user id and token from the userInfo preferences and starts a GET
 * whose body is written into the shared response builder. The handler runs when that request
 * reports back with the getDetail code, parses the builder and writes the status, store, pickup
 * person, amounts and one inflated row per goods. The analytics page start and page end are paired
 * in onResume and onPause under the same page name.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 訂單詳情 of a store-pickup order: the order userInfo/orderStoreId (written by ConfirmOrderByself)
 * from /order/storedetail: status, store, pickup person, goods and amounts.
 */
public class OrderStoreDetail extends Activity {
	/**
	 * Message code that ties the request sent in onCreate to the handler; the handler ignores any
	 * message with another code.
	 */
	private final int getDetail = 1;
	private TextView order_status, order_no, order_time, store_name, store_address, pickup_person, goods_price, pay_money, rest_money;
	private LinearLayout order_goods_box;
	/**
	 * Filled by UiUtils.sendHttpRequest and read by the handler, so it must be created before the
	 * request is sent.
	 */
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_store_detail);
		((TextView) findViewById(R.id.message_title_name)).setText("訂單詳情");
		order_status = (TextView) findViewById(R.id.order_status);
		order_no = (TextView) findViewById(R.id.order_no);
		order_time = (TextView) findViewById(R.id.order_time);
		store_name = (TextView) findViewById(R.id.store_name);
		store_address = (TextView) findViewById(R.id.store_address);
		pickup_person = (TextView) findViewById(R.id.pickup_person);
		goods_price = (TextView) findViewById(R.id.goods_price);
		pay_money = (TextView) findViewById(R.id.pay_money);
		rest_money = (TextView) findViewById(R.id.rest_money);
		order_goods_box = (LinearLayout) findViewById(R.id.order_goods_box);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// When no order is stored, getInt returns -1 and that id is sent as it is; a missing user
		// id or token is sent as an empty value.
		SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
		response = new StringBuilder();
		UiUtils.sendHttpRequest(getResources().getString(R.string.baseurl) + "/order/storedetail?orderId=" + pref.getInt("orderStoreId", -1) + "&userId="
				+ pref.getString("userId", "") + "&token=" + pref.getString("token", "") + "&appkey=" + getResources().getString(R.string.appkey),
				getDetail, "GET", response, myHandler);
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what != getDetail) {
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				// A non-zero result puts the server's msg into the status line and returns,
				// leaving every other field as the layout had it.
				if (jsonObject.optInt("result") != 0) {
					order_status.setText(jsonObject.optString("msg"));
					return;
				}
				// getJSONObject throws when "order" is missing, and the catch below then leaves
				// the screen unfilled.
				JSONObject order = jsonObject.getJSONObject("order");
				int status = order.optInt("status");
				// 1 to pay, 8 ready at the store, 9 / 25 picked up, 26 cancelled, else still being prepared
				order_status.setText(status == 1 ? "待付款" : status == 8 ? "待提貨" : status == 9 || status == 25 ? "已完成" : status == 26 ? "交易取消" : "待發貨");
				order_no.setText("訂單號：" + order.optString("orderNo"));
				order_time.setText("下單時間：" + order.optString("createTime"));
				store_name.setText(order.optString("storeName"));
				store_address.setText(order.optString("storeAddress"));
				pickup_person.setText("提貨人：" + order.optString("pickupName") + "  " + order.optString("pickupPhone"));
				// optDouble falls back to 0, and the double is printed by string concatenation, so
				// 120 shows as "HK$120.0".
				goods_price.setText("商品總額：HK$" + order.optDouble("goodsPrice", 0));
				// storeType 1 gets the deposit label and any other value the full-payment label,
				// but both show depositPrice plus memberPrice; for example, 100 and 50 give 150.
				pay_money.setText((order.optInt("storeType") == 1 ? "定金：HK$" : "全款：HK$")
						+ UiUtils.addDouble(order.optDouble("depositPrice", 0), order.optDouble("memberPrice", 0)));
				// The amount left to pay at the store is actualPrice minus depositPrice; for
				// example, 300 and 100 give "HK$200.0".
				rest_money.setText("門店需付：HK$" + UiUtils.subDouble(order.optDouble("actualPrice", 0), order.optDouble("depositPrice", 0)));
				// Clearing first means a second reply replaces the rows instead of adding to them.
				// If "orderGoods" is missing, the getJSONArray below throws after this line, which
				// leaves the box empty.
				order_goods_box.removeAllViews();
				JSONArray goods = order.getJSONArray("orderGoods");
				for (int i = 0; i < goods.length(); i++) {
					JSONObject good = goods.getJSONObject(i);
					View row = LayoutInflater.from(OrderStoreDetail.this).inflate(R.layout.order_item_item, null);
					((TextView) row.findViewById(R.id.order_good_title)).setText(good.optString("title"));
					((TextView) row.findViewById(R.id.order_good_price)).setText("HK$" + good.optDouble("price", 0));
					((TextView) row.findViewById(R.id.order_good_num)).setText("x" + good.optInt("quantity"));
					// An empty imgpath is turned into a null load, so Picasso shows the
					// placeholder instead of trying an empty path.
					String img = good.optString("imgpath");
					Picasso.with(OrderStoreDetail.this).load(img.length() == 0 ? null : img).placeholder(R.drawable.zheng_zhangwei)
							.into((ImageView) row.findViewById(R.id.order_good_img));
					order_goods_box.addView(row);
				}
			} catch (JSONException e) {
				// A parse failure is only logged, and the fields already set stay on screen.
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "門店訂單詳情");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "門店訂單詳情");
	}
}
