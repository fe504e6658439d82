/*
 * Lists the pickup stores passed in by the caller and returns the one tapped. Rows follow the
 * order of storeList, with the store whose id equals selectStoreId marked; each row shows the
 * name, the joined address and the phone. storeList keeps that order, so a row position indexes
 * its store. The header gets no extra button, and this class sets a result only on a row tap.
 */
package com.evdevel.ahg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pickup store picker (request 7). Gets selectStoreId and storeList (the addressList of
 * /address/userstorelist); answers result 8 with storeId and the store line as HTML in address.
 */
public class StoreSel extends Picker {
	private JSONArray storeList = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		open("選擇提貨門店", null, null);
		Bundle bundle = getIntent().getExtras();
		String selectStoreId = bundle.getString("selectStoreId", "");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			// A missing extra parses as an empty array, so the empty-list text shows.
			storeList = new JSONArray(bundle.getString("storeList", "[]"));
			for (int i = 0; i < storeList.length(); i++) {
				JSONObject store = storeList.getJSONObject(i);
				rows.add(row(store.optString("id").equals(selectStoreId), store.optString("name"), address(store), store.optString("phone")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		show(rows, "暫無可提貨門店");
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject store = storeList.optJSONObject(position);
				Intent data = new Intent();
				data.putExtra("storeId", store.optString("id"));
				// A store named A with province P, city C, no county and detail D gives
				// <b>A</b>-PCD. The name is in bold tags for the caller to render as HTML.
				data.putExtra("address", "<b>" + store.optString("name") + "</b>-" + address(store));
				setResult(8, data);
				finish();
			}
		});
	}

	private static String address(JSONObject store) {
		// The parts are joined with no separator, and optString gives "" for an absent key, so a
		// missing part adds nothing.
		return store.optString("province") + store.optString("city") + store.optString("county") + store.optString("detail");
	}
}
