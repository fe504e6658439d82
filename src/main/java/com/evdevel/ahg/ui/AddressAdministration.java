package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's address book (request 1): pickup persons on the store screens, shipping addresses on
 * the mail screen. A tap answers result 2 with the address id in data; "add" opens AddNewAddress.
 */
public class AddressAdministration extends Activity {
	private ListView list;
	private TextView empty;
	private JSONArray addressList = new JSONArray();
	private StringBuilder response = new StringBuilder();
	private final int list_num = 1;
	private String baseUrl, appkey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_sel);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("選擇地址");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		empty = (TextView) findViewById(R.id.picker_empty);
		TextView action = (TextView) findViewById(R.id.picker_action);
		action.setText("新增地址");
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(AddressAdministration.this, AddNewAddress.class), 2);
			}
		});
		list = (ListView) findViewById(R.id.picker_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("data", addressList.optJSONObject(position).optString("id"));
				setResult(2, data);
				finish();
			}
		});
		getAddressList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == 3) {
			getAddressList();
		}
	}

	private void getAddressList() {
		SharedPreferences myPre = getSharedPreferences("userInfo", 0);
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/address/list?userId=" + myPre.getString("userId", "") + "&appkey=" + appkey + "&token="
				+ myPre.getString("token", ""), list_num, "GET", response, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case list_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					if (jsonObject.optInt("result") == 0) {
						addressList = jsonObject.getJSONArray("addressList");
						List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < addressList.length(); i++) {
							JSONObject address = addressList.getJSONObject(i);
							Map<String, Object> row = new HashMap<String, Object>();
							row.put("sel", address.optInt("isDefault") == 1 ? R.drawable.address_gou_sel : R.drawable.address_gou_nor);
							row.put("title", address.optString("name") + "  " + address.optString("phone"));
							row.put("sub", address.optString("province") + address.optString("city") + address.optString("county") + address.optString("detail"));
							row.put("right", address.optInt("isDefault") == 1 ? "默認" : "");
							rows.add(row);
						}
						empty.setText("還沒有地址，請新增");
						empty.setVisibility(rows.size() == 0 ? View.VISIBLE : View.GONE);
						list.setAdapter(new SimpleAdapter(AddressAdministration.this, rows, R.layout.store_sel_item,
								new String[] {"sel", "title", "sub", "right"},
								new int[] {R.id.picker_sel, R.id.picker_title, R.id.picker_sub, R.id.picker_right}));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
