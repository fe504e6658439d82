package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evdevel.ahg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pickup store picker (request 7). Gets selectStoreId and storeList (the addressList of
 * /address/userstorelist); answers result 8 with storeId and the store line as HTML in address.
 */
public class StoreSel extends Activity {
	private JSONArray storeList = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_sel);
		((TextView) findViewById(R.id.message_title_name)).setText("選擇提貨門店");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Bundle bundle = getIntent().getExtras();
		String selectStoreId = bundle.getString("selectStoreId", "");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			storeList = new JSONArray(bundle.getString("storeList", "[]"));
			for (int i = 0; i < storeList.length(); i++) {
				JSONObject store = storeList.getJSONObject(i);
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("sel", store.optString("id").equals(selectStoreId) ? R.drawable.address_gou_sel : R.drawable.address_gou_nor);
				row.put("title", store.optString("name"));
				row.put("sub", address(store));
				row.put("right", store.optString("phone"));
				rows.add(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (rows.size() == 0) {
			TextView empty = (TextView) findViewById(R.id.picker_empty);
			empty.setText("暫無可提貨門店");
			empty.setVisibility(View.VISIBLE);
		}
		ListView list = (ListView) findViewById(R.id.picker_list);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.store_sel_item, new String[] {"sel", "title", "sub", "right"},
				new int[] {R.id.picker_sel, R.id.picker_title, R.id.picker_sub, R.id.picker_right}));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject store = storeList.optJSONObject(position);
				Intent data = new Intent();
				data.putExtra("storeId", store.optString("id"));
				data.putExtra("address", "<b>" + store.optString("name") + "</b>-" + address(store));
				setResult(8, data);
				finish();
			}
		});
	}

	private static String address(JSONObject store) {
		return store.optString("province") + store.optString("city") + store.optString("county") + store.optString("detail");
	}
}
