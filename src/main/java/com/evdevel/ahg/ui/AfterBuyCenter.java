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
import com.evdevel.ahg.adapter.AfterBuyAdapter;
import com.evdevel.ahg.bean.LogisticBean;
import com.evdevel.ahg.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The user's orders with a refund, requested or done (GET /user/aftersale), or its empty box. */
public class AfterBuyCenter extends Activity {
	private ListView listView;
	private List<LogisticBean> list = new ArrayList<LogisticBean>();
	private LinearLayout no_message_box;
	private StringBuilder response;
	private final int list_num = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_list);
		String baseUrl = getResources().getString(R.string.baseurl);
		String appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("售後服務");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AfterBuyCenter.this.finish();
			}
		});
		no_message_box = (LinearLayout) findViewById(R.id.no_message_box);
		listView = (ListView) findViewById(R.id.logistics_view);
		listView.setBackgroundColor(0xfff5f5f5);
		listView.setDividerHeight(0);
		SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/user/aftersale?userId=" + pref.getString("userId", "") + "&token="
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
							LogisticBean bean = new LogisticBean();
							bean.orderId = obj.optString("orderId");
							bean.tradeTitle = obj.optString("tradeTitle");
							bean.tradeImg = obj.optString("tradeImg");
							bean.statue = obj.optString("statue");
							bean.time = obj.optString("time");
							bean.refundMoney = obj.optString("refundMoney");
							bean.status = obj.optInt("status");
							list.add(bean);
						}
						if (list.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							no_message_box.setVisibility(View.GONE);
							listView.setAdapter(new AfterBuyAdapter(AfterBuyCenter.this, list));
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
