/*
 * Lists the user's real-name entries and lets one be made the entry in use. onCreate reads the
 * server address, appkey and stored login, sets up the header button and row taps, then loads the
 * list. Each request gets its own StringBuilder for the reply, and myHandler parses that builder
 * by the message code (list_num or sel_num). A good list reply replaces cardList and the rows
 * together, so a row position indexes its entry. A good set-default reply closes the screen.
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
 * The user's real-name entries (request 4). A tap makes that entry the one in use and answers
 * result 5; "add" opens RealNameTestify. The caller re-reads the entry in use when it resumes.
 */
public class RealNameList extends Picker {
	/**
	 * Row positions index this array, so it is replaced in the same step that builds the rows.
	 */
	private JSONArray cardList = new JSONArray();
	/**
	 * A fresh builder is made before each request, so the handler reads only that request's reply.
	 */
	private StringBuilder response = new StringBuilder(), selResponse = new StringBuilder();
	/**
	 * Message codes sent with each request and switched on in myHandler, so they must stay
	 * distinct.
	 */
	private final int list_num = 1, sel_num = 2;
	/**
	 * Read once in onCreate; with no stored login, userId and token are "".
	 */
	private String baseUrl, appkey, userId, token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		userId = myPre.getString("userId", "");
		token = myPre.getString("token", "");
		// The header button opens the form with an empty info_data, which RealNameTestify takes as
		// a new entry. It uses request code 3, which onActivityResult checks.
		open("實名認證", "新增實名認證", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RealNameList.this, RealNameTestify.class);
				intent.putExtra("info_data", "");
				startActivityForResult(intent, 3);
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selResponse = new StringBuilder();
				// PUT marks the tapped entry as the one in use on the server; the reply lands in
				// selResponse under sel_num.
				UiUtils.sendHttpRequest(baseUrl + "/useridcard/setdefault?userId=" + userId + "&id=" + cardList.optJSONObject(position).optString("id")
						+ "&appkey=" + appkey + "&token=" + token, sel_num, "PUT", selResponse, myHandler);
			}
		});
		// The list loads once here; after that it reloads only when a save succeeds.
		getList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a save that answered result 4 reloads the list; leaving the form any other way
		// keeps the rows as they are.
		if (requestCode == 3 && resultCode == 4) {
			getList();
		}
	}

	private void getList() {
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/useridcard/list?userId=" + userId + "&appkey=" + appkey + "&token=" + token, list_num, "GET", response, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case list_num:
					JSONObject jsonObject = new JSONObject(response.toString());
					// Any result other than 0 leaves the rows and cardList unchanged.
					if (jsonObject.optInt("result") == 0) {
						cardList = jsonObject.getJSONArray("userIDcardList");
						List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < cardList.length(); i++) {
							JSONObject card = cardList.getJSONObject(i);
							String idcard = card.optString("idcard");
							// An 18-character ID shows its first four and last four characters
							// with ten stars between, so 110101199001011234 becomes
							// 1101**********1234. A shorter ID is shown whole. Only the default
							// entry is marked and labelled as in use.
							rows.add(row(card.optInt("isDefault") == 1, card.optString("realname"),
									idcard.length() < 18 ? idcard : idcard.substring(0, 4) + "**********" + idcard.substring(14, 18),
									card.optInt("isDefault") == 1 ? "使用中" : ""));
						}
						show(rows, null);
					}
					break;
				case sel_num:
					if (new JSONObject(selResponse.toString()).optInt("result") == 0) {
						// The screen closes at once after a good reply, so the list is not
						// reloaded here.
						setResult(5);
						finish();
					}
					break;
				}
			} catch (JSONException e) {
				// A reply that is not JSON only prints the trace, and the screen stays as it was.
				e.printStackTrace();
			}
		}
	};
}
