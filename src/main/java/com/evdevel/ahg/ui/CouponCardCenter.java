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
import com.evdevel.ahg.adapter.CouponCardAdapter;
import com.evdevel.ahg.bean.CouponCardBean;
import com.evdevel.ahg.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The user's rebate cards (GET /user/rebatecard), or its empty box. */
public class CouponCardCenter extends Activity {
	private ListView listView;
	private List<CouponCardBean> list = new ArrayList<CouponCardBean>();
	private LinearLayout no_message_box;
	private StringBuilder response;
	private final int list_num = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_list);
		String baseUrl = getResources().getString(R.string.baseurl);
		String appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("我的優惠卡");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CouponCardCenter.this.finish();
			}
		});
		no_message_box = (LinearLayout) findViewById(R.id.no_message_box);
		listView = (ListView) findViewById(R.id.logistics_view);
		listView.setBackgroundColor(0xfff5f5f5);
		listView.setDividerHeight(0);
		SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/user/rebatecard?userId=" + pref.getString("userId", "") + "&token="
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
							CouponCardBean bean = new CouponCardBean();
							bean.id = obj.optInt("id");
							bean.content = obj.optString("content");
							bean.savePercent = obj.optDouble("savePercent", 0);
							bean.isUsed = obj.optInt("isUsed") == 1;
							bean.validTime = obj.optString("validTime");
							list.add(bean);
						}
						if (list.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							no_message_box.setVisibility(View.GONE);
							listView.setAdapter(new CouponCardAdapter(CouponCardCenter.this, list));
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
