package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.CollectAdapter;
import com.evdevel.ahg.bean.CollectBean;
import com.evdevel.ahg.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The favourite goods of the user; a row opens the goods (GET /user/collect), or its empty box. */
public class MyCollect extends Activity {
	private ListView listView;
	private List<CollectBean> list = new ArrayList<CollectBean>();
	private LinearLayout no_message_box;
	private StringBuilder response;
	private final int list_num = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_list);
		String baseUrl = getResources().getString(R.string.baseurl);
		String appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("我的收藏");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyCollect.this.finish();
			}
		});
		no_message_box = (LinearLayout) findViewById(R.id.no_message_box);
		listView = (ListView) findViewById(R.id.logistics_view);
		listView.setBackgroundColor(0xfff5f5f5);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyCollect.this, ProDetail.class);
				intent.putExtra("proData", list.get(position).goodinfoId + "");
				startActivity(intent);
			}
		});
		SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/user/collect?userId=" + pref.getString("userId", "") + "&token="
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
							CollectBean bean = new CollectBean();
							bean.goodinfoId = obj.optInt("goodinfoId");
							bean.collect_title = obj.optString("title");
							bean.collect_img = obj.optString("imgpath");
							bean.collect_price = obj.isNull("price") ? null : obj.optDouble("price");
							list.add(bean);
						}
						if (list.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							no_message_box.setVisibility(View.GONE);
							listView.setAdapter(new CollectAdapter(MyCollect.this, list));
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
