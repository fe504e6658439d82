package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.CouponAdapter;
import com.evdevel.ahg.bean.CouponBean;
import com.evdevel.ahg.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The user's coupons, usable, used and expired (GET /user/coupon), or its empty box. */
public class DiscountCoupon extends Activity {
	private ListView listView;
	private List<CouponBean> list = new ArrayList<CouponBean>();
	private LinearLayout no_message_box;
	private StringBuilder response;
	private final int list_num = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_list);
		String baseUrl = getResources().getString(R.string.baseurl);
		String appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("我的優惠券");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DiscountCoupon.this.finish();
			}
		});
		no_message_box = (LinearLayout) findViewById(R.id.no_message_box);
		listView = (ListView) findViewById(R.id.logistics_view);
		listView.setBackgroundColor(0xfff5f5f5);
		listView.setDividerHeight(0);
		SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/user/coupon?userId=" + pref.getString("userId", "") + "&token="
				+ pref.getString("token", "") + "&appkey=" + appkey, list_num, "GET", response, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case list_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					if (jsonObject.optInt("result") == 0) {
						JSONArray dataList = jsonObject.getJSONArray("data");
						list.clear();
						for (int i = 0; i < dataList.length(); i++) {
							JSONObject obj = dataList.getJSONObject(i);
							CouponBean bean = new CouponBean();
							bean.id = obj.optInt("id");
							bean.name = obj.optString("name");
							bean.description = obj.optString("description");
							bean.type = obj.optInt("type");
							bean.money = obj.optString("money");
							bean.condition = obj.optString("condition");
							bean.validTime = obj.optString("validTime");
							bean.invalidTime = obj.optString("invalidTime");
							bean.flag = obj.optInt("flag");
							list.add(bean);
						}
						if (list.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							no_message_box.setVisibility(View.GONE);
							listView.setAdapter(new CouponAdapter(DiscountCoupon.this, list));
						} else {
							listView.setVisibility(View.GONE);
							no_message_box.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
