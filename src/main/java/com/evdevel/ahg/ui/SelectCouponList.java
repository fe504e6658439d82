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
 * Coupon picker of both checkouts (request 5). Gets selectCouponId and couponList; answers
 * result 6 with couponId and couponMoney, both "" for "do not use".
 */
public class SelectCouponList extends Activity {
	private JSONArray couponList = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_sel);
		((TextView) findViewById(R.id.message_title_name)).setText("選擇優惠券");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView action = (TextView) findViewById(R.id.picker_action);
		action.setText("不使用優惠券");
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer("", "");
			}
		});
		Bundle bundle = getIntent().getExtras();
		String selectCouponId = bundle.getString("selectCouponId", "");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			couponList = new JSONArray(bundle.getString("couponList", "[]"));
			for (int i = 0; i < couponList.length(); i++) {
				JSONObject coupon = couponList.getJSONObject(i);
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("sel", coupon.optString("id").equals(selectCouponId) ? R.drawable.address_gou_sel : R.drawable.address_gou_nor);
				row.put("title", "HK$" + coupon.optString("money") + "  " + coupon.optString("name"));
				row.put("sub", coupon.optString("condition").length() == 0 ? "" : "滿HK$" + coupon.optString("condition") + "可用");
				row.put("right", coupon.optString("invalidTime").length() == 0 ? "" : "有效期至" + coupon.optString("invalidTime"));
				rows.add(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (rows.size() == 0) {
			TextView empty = (TextView) findViewById(R.id.picker_empty);
			empty.setText("暫無可用優惠券");
			empty.setVisibility(View.VISIBLE);
		}
		ListView list = (ListView) findViewById(R.id.picker_list);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.store_sel_item, new String[] {"sel", "title", "sub", "right"},
				new int[] {R.id.picker_sel, R.id.picker_title, R.id.picker_sub, R.id.picker_right}));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject coupon = couponList.optJSONObject(position);
				answer(coupon.optString("id"), coupon.optString("money"));
			}
		});
	}

	private void answer(String couponId, String couponMoney) {
		Intent data = new Intent();
		data.putExtra("couponId", couponId);
		data.putExtra("couponMoney", couponMoney);
		setResult(6, data);
		finish();
	}
}
