/*
 * Lists the coupons passed in by the caller and returns the one chosen. onCreate parses couponList
 * from the extras, builds one row per coupon with the current choice marked, and shows them. A row
 * tap and the header button both end in answer, which sets result 6 and closes the screen.
 * couponList keeps the parsed order, so a row position picks its coupon.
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
 * Coupon picker of both checkouts (request 5). Gets selectCouponId and couponList; answers
 * result 6 with couponId and couponMoney, both "" for "do not use".
 */
public class SelectCouponList extends Picker {
	private JSONArray couponList = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		open("選擇優惠券", "不使用優惠券", new View.OnClickListener() {
			public void onClick(View v) {
				answer("", "");
			}
		});
		Bundle bundle = getIntent().getExtras();
		// Compared as a string with each coupon's id to mark the current choice.
		String selectCouponId = bundle.getString("selectCouponId", "");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			// A missing extra parses as an empty array, so the empty-list text shows. If a later
			// item is not an object, the rows built before it are still shown.
			couponList = new JSONArray(bundle.getString("couponList", "[]"));
			for (int i = 0; i < couponList.length(); i++) {
				JSONObject coupon = couponList.getJSONObject(i);
				// A coupon with money 20, name N and condition 200 gives "HK$20  N" and
				// "滿HK$200可用". An empty condition or invalidTime leaves that line blank.
				rows.add(row(coupon.optString("id").equals(selectCouponId), "HK$" + coupon.optString("money") + "  " + coupon.optString("name"),
						coupon.optString("condition").length() == 0 ? "" : "滿HK$" + coupon.optString("condition") + "可用",
						coupon.optString("invalidTime").length() == 0 ? "" : "有效期至" + coupon.optString("invalidTime")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		show(rows, "暫無可用優惠券");
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject coupon = couponList.optJSONObject(position);
				// The amount is returned as the string the caller supplied, not as a number.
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
