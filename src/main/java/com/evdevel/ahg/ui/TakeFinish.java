/*
 * Shows the result of a paid store-pickup order and a grid of recommended goods. onCreate reads
 * the order PayCenter stored in orderPayInfo and the settings in mySystemPre, then fills in the
 * amount paid, the amount left and the order number. It then requests recommendations for the
 * order's first goods item. myHandler turns the reply into beans with goodsToBeans and sets the
 * grid's adapter. "View order" stores the order id under orderStoreId in userInfo and opens
 * OrderStoreDetail. goodsToBeans is static and uses no activity state.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.TakeFinishTradeAdapter;
import com.evdevel.ahg.bean.SearchBean;
import com.evdevel.ahg.utils.UiUtils;
import com.evdevel.ahg.utils.WrapGridView;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付成功 of a store-pickup order (opened by PayCenter): what was paid now and what is left for
 * the store, "view order" (OrderStoreDetail), and the recommended goods in TakeFinishTradeAdapter.
 */
public class TakeFinish extends Activity {
	/**
	 * Message code for the recommendation request, checked in myHandler.
	 */
	private final int getTuiJian = 1;
	private RelativeLayout log_err_hint;
	private TextView err_con;
	private WrapGridView finish_tuijian;
	/**
	 * Backing list for the grid's adapter; it is cleared and refilled on each good reply.
	 */
	private List<SearchBean> tuijianList = new ArrayList<SearchBean>();
	/**
	 * Its copywriting values are copied into every bean by goodsToBeans.
	 */
	private JSONObject systemSetObj;
	private StringBuilder responseTuiJian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_finish);
		((TextView) findViewById(R.id.message_title_name)).setText("支付成功");
		log_err_hint = (RelativeLayout) findViewById(R.id.log_err_hint);
		err_con = (TextView) findViewById(R.id.err_con);
		finish_tuijian = (WrapGridView) findViewById(R.id.finish_tuijian);
		// Starts as an empty object, so a missing order gives 0 and "" in the texts below. If the
		// settings fail to parse, the order is never read and stays empty.
		JSONObject order = new JSONObject();
		try {
			systemSetObj = new JSONObject(getSharedPreferences("mySystemPre", MODE_PRIVATE).getString("systemSet", "{}"));
			order = new JSONObject(getSharedPreferences("orderPayInfo", MODE_PRIVATE).getString("orderInfo", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.finish_money)).setText("已付：HK$" + PayCenter.orderPayMoney(order, "store"));
		// 余款 at the store: actualPrice − depositPrice, as the checkout shows it
		((TextView) findViewById(R.id.finish_rest)).setText("門店提貨時需付：HK$"
				+ UiUtils.subDouble(order.optDouble("actualPrice", 0), order.optDouble("depositPrice", 0)));
		((TextView) findViewById(R.id.finish_order_no)).setText("訂單號：" + order.optString("orderNo"));

		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Gives 0 when the order has no id; it is final so the click listener can capture it.
		final int orderId = order.optInt("id");
		findViewById(R.id.to_order).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the order just paid (also when it was paid from the order list)
				getSharedPreferences("userInfo", MODE_PRIVATE).edit().putInt("orderStoreId", orderId).commit();
				startActivity(new Intent(TakeFinish.this, OrderStoreDetail.class));
				// Finishing here means going back from the order detail skips this screen.
				finish();
			}
		});

		JSONArray orderGoods = order.optJSONArray("orderGoods");
		// Recommendations follow the first goods line only; an order with no goods sends an empty
		// goodInfoId.
		String goodInfoId = orderGoods != null && orderGoods.length() > 0 ? orderGoods.optJSONObject(0).optString("goodinfoId") : "";
		responseTuiJian = new StringBuilder();
		// Asks for one page of up to 24 goods, with the appkey and no login.
		UiUtils.sendHttpRequest(getResources().getString(R.string.baseurl) + "/goodinfo/apprecommend/page?pageNo=1&pageSize=24&goodInfoId=" + goodInfoId
				+ "&appkey=" + getResources().getString(R.string.appkey), getTuiJian, "GET", responseTuiJian, myHandler);
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == getTuiJian) {
				try {
					JSONObject jsonObject = new JSONObject(responseTuiJian.toString());
					// A reply needs both result 0 and at least one record; otherwise the grid
					// keeps what it had, which is nothing at first.
					if (jsonObject.optInt("result") == 0 && jsonObject.optInt("records") > 0) {
						tuijianList.clear();
						tuijianList.addAll(goodsToBeans(jsonObject.optJSONArray("goodInfoList"), systemSetObj));
						// A new adapter is made for each good reply and is given the grid itself
						// as well.
						finish_tuijian.setAdapter(new TakeFinishTradeAdapter(TakeFinish.this, tuijianList, finish_tuijian));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/** The recommended goods as the grids' beans, read as CutOrderDetail reads them (a bad item is skipped). */
	static List<SearchBean> goodsToBeans(JSONArray goods, JSONObject systemSetObj) {
		List<SearchBean> list = new ArrayList<SearchBean>();
		// A null array gives an empty list, because the null test sits in the loop condition.
		for (int i = 0; goods != null && i < goods.length(); i++) {
			try {
				// The get reads throw on a missing or mistyped key and drop the item. The opt
				// reads (dropFlag, country) fall back to a default instead.
				JSONObject item = goods.getJSONObject(i);
				SearchBean bean = new SearchBean();
				bean.stock = item.getInt("warestock1");
				bean.stockStore = item.getInt("warestock2");
				bean.stockStoreWp = item.getInt("wpStock");
				bean.stockStoreBh = item.getInt("bhStock");
				bean.dropFlag = item.optInt("dropFlag");
				bean.promotionTags = item.getJSONArray("promotionTags");
				bean.vipActivity = item.getInt("vipActivity");
				bean.vipOverseaDiscount = item.getString("vipOverseaDiscount");
				bean.vipOverseaPrice = item.getDouble("vipOverseaPrice");
				bean.vipStoreDiscount = item.getString("vipStoreDiscount");
				bean.vipStorePrice = item.getDouble("vipStorePrice");
				bean.overseaFlag = item.getInt("overseaFlag");
				bean.dutyFreeFlag = item.getInt("dutyFreeFlag");
				bean.limitBuyFlag = item.getInt("limitBuyFlag");
				bean.goodsLabels = item.getJSONArray("goodsLabels");
				bean.originalPrice = item.getDouble("originalPrice");
				bean.country = item.optJSONObject("country");
				bean.b2bOriginalPrice = "0";
				// systemSetObj must not be null here; the same copywriting values go into every
				// bean.
				bean.copywritingEnable = systemSetObj.optInt("copywritingEnable");
				bean.copywritingText = systemSetObj.optString("copywritingText");
				bean.tradeImg = item.getString("imgpath");
				bean.tradeTitle = item.getString("title");
				bean.price = item.getDouble("priceApp");
				bean.trade_id = item.getInt("id");
				list.add(bean);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics page under the same name that onPause ends it with, so the pair
		// covers only the time the screen is visible.
		TCAgent.onPageStart(this, "門店自提支付成功");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "門店自提支付成功");
	}

	/**
	 * Puts msg in the error banner and shows it; errorAlertHide hides it again.
	 */
	public void errorAlertShow(String msg) {
		err_con.setText(msg);
		log_err_hint.setVisibility(View.VISIBLE);
	}

	public void errorAlertHide() {
		log_err_hint.setVisibility(View.GONE);
	}
}
