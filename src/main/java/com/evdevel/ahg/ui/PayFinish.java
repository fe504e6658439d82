/*
 * Shows what was paid for the stored order, links to the order list and the home screen, and loads
 * recommended goods based on the order's first goods. onCreate reads the system settings and
 * orderInfo from preferences, fills the amount and order number, and sends the recommendation
 * request. The handler turns the reply into beans through TakeFinish.goodsToBeans, using the same
 * settings, and sets a new adapter on the grid.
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
import com.evdevel.ahg.adapter.PayFinishTradeAdapter;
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
 * 支付成功 of a mail order (opened by PayCenter): the order paid, links to the order list and the
 * shop, and the recommended goods (/goodinfo/apprecommend/page) in PayFinishTradeAdapter.
 */
public class PayFinish extends Activity {
	private final int getTuiJian = 1;
	private RelativeLayout log_err_hint;
	private TextView err_con;
	private WrapGridView finish_tuijian;
	/**
	 * Cleared and refilled on each successful reply and passed to the adapter.
	 */
	private List<SearchBean> tuijianList = new ArrayList<SearchBean>();
	private JSONObject systemSetObj;
	private StringBuilder responseTuiJian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_finish);
		((TextView) findViewById(R.id.message_title_name)).setText("支付成功");
		log_err_hint = (RelativeLayout) findViewById(R.id.log_err_hint);
		err_con = (TextView) findViewById(R.id.err_con);
		finish_tuijian = (WrapGridView) findViewById(R.id.finish_tuijian);
		// Starts as an empty object, so the opt calls below still work if reading orderInfo fails.
		JSONObject order = new JSONObject();
		try {
			// The "{}" defaults parse when nothing is stored; if systemSet is stored but invalid,
			// systemSetObj stays null.
			systemSetObj = new JSONObject(getSharedPreferences("mySystemPre", MODE_PRIVATE).getString("systemSet", "{}"));
			// If this parse fails, order stays empty: orderPayMoney with "post" gives 0 + 0 and
			// the screen shows "HK$0.0" with an empty order number.
			order = new JSONObject(getSharedPreferences("orderPayInfo", MODE_PRIVATE).getString("orderInfo", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.finish_money)).setText("實付：HK$" + PayCenter.orderPayMoney(order, "post"));
		((TextView) findViewById(R.id.finish_order_no)).setText("訂單號：" + order.optString("orderNo"));

		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.to_order).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PayFinish.this, OrderList.class);
				// Index "0" is the first tab of OrderList, passed as a string.
				intent.putExtra("orderTypeIndex", "0");
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.to_home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PayFinish.this, ManageFragment.class);
				// With CLEAR_TOP, an existing ManageFragment in the task is brought forward and
				// the screens above it are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		JSONArray orderGoods = order.optJSONArray("orderGoods");
		// When the order has no goods, an empty goodInfoId is sent.
		String goodInfoId = orderGoods != null && orderGoods.length() > 0 ? orderGoods.optJSONObject(0).optString("goodinfoId") : "";
		responseTuiJian = new StringBuilder();
		UiUtils.sendHttpRequest(getResources().getString(R.string.baseurl) + "/goodinfo/apprecommend/page?pageNo=1&pageSize=24&goodInfoId=" + goodInfoId
				+ "&appkey=" + getResources().getString(R.string.appkey), getTuiJian, "GET", responseTuiJian, myHandler);
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == getTuiJian) {
				try {
					JSONObject jsonObject = new JSONObject(responseTuiJian.toString());
					// The grid is only replaced when records is above 0; otherwise it keeps
					// whatever it showed before.
					if (jsonObject.optInt("result") == 0 && jsonObject.optInt("records") > 0) {
						tuijianList.clear();
						tuijianList.addAll(TakeFinish.goodsToBeans(jsonObject.optJSONArray("goodInfoList"), systemSetObj));
						finish_tuijian.setAdapter(new PayFinishTradeAdapter(PayFinish.this, tuijianList, finish_tuijian));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "支付成功");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "支付成功");
	}

	/**
	 * Shows msg in the error hint bar.
	 */
	public void errorAlertShow(String msg) {
		err_con.setText(msg);
		log_err_hint.setVisibility(View.VISIBLE);
	}

	public void errorAlertHide() {
		log_err_hint.setVisibility(View.GONE);
	}
}
