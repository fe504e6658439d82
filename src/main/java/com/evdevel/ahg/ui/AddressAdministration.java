/*
 * Uses Picker's open to set the title and the add button, its list for taps, and row and show for
 * display. The address list is fetched in onCreate and fetched again whenever AddNewAddress
 * reports a save. addressList holds the last parsed array in the same order as the rows, so a
 * tap's position indexes it directly.
 */
package com.evdevel.ahg.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's address book (request 1): pickup persons on the store screens, shipping addresses on
 * the mail screen. A tap answers result 2 with the address id in data; "add" opens AddNewAddress.
 */
public class AddressAdministration extends Picker {
	/**
	 * Empty until the first reply; each reply with result 0 replaces it whole.
	 */
	private JSONArray addressList = new JSONArray();
	private StringBuilder response = new StringBuilder();
	private final int list_num = 1;
	private String baseUrl, appkey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		open("選擇地址", "新增地址", new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(AddressAdministration.this, AddNewAddress.class), 2);
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The id is sent as a string; it is empty if the object has no id.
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
		// Only result 3, a saved address, triggers a reload; leaving the add screen without saving
		// keeps the current rows.
		if (requestCode == 2 && resultCode == 3) {
			getAddressList();
		}
	}

	private void getAddressList() {
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		response = new StringBuilder();
		// The handler reads this builder when message list_num arrives.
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
						// A missing addressList throws and is caught below, leaving the old array
						// and rows.
						addressList = jsonObject.getJSONArray("addressList");
						List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < addressList.length(); i++) {
							JSONObject address = addressList.getJSONObject(i);
							// Each row is a flag that is true for the default address, name and
							// phone joined by two spaces, the address parts joined with no
							// separator, and a tag shown only on the default address.
							rows.add(row(address.optInt("isDefault") == 1, address.optString("name") + "  " + address.optString("phone"),
									address.optString("province") + address.optString("city") + address.optString("county") + address.optString("detail"),
									address.optInt("isDefault") == 1 ? "默認" : ""));
						}
						// The text is given for the case of no rows.
						show(rows, "還沒有地址，請新增");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
