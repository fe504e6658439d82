/*
 * Builds its rows from the couponCardList JSON string passed in the extras and marks the card
 * whose id equals selectCouponCardId. Every exit goes through answer: a tap sends that card's id
 * and savePercent, and the button sends two empty strings. When goodsInActivity is 1 the rows are
 * dropped and the empty text says why.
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
 * Rebate card picker of the store checkout (request 6). Gets selectCouponCardId, goodsInActivity
 * and couponCardList; answers result 7 with couponCardId and couponCardMoney (the card's percent),
 * both "" for "do not use". Cards cannot be used when the order holds activity goods.
 */
public class CouponCardSel extends Picker {
	private JSONArray couponCardList = new JSONArray();
	private int goodsInActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		open("選擇返利卡", "不使用返利卡", new View.OnClickListener() {
			public void onClick(View v) {
				answer("", "");
			}
		});
		Bundle bundle = getIntent().getExtras();
		// The caller must send extras; the defaults here cover only missing keys.
		String selectCouponCardId = bundle.getString("selectCouponCardId", "");
		goodsInActivity = bundle.getInt("goodsInActivity");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			// Invalid JSON throws before assignment, leaving the empty array and no rows.
			couponCardList = new JSONArray(bundle.getString("couponCardList", "[]"));
			for (int i = 0; i < couponCardList.length(); i++) {
				JSONObject card = couponCardList.getJSONObject(i);
				// The title carries the percent: savePercent 10 gives "商品總價—10%". The last text is
				// empty when the card has no validTime.
				rows.add(row(card.optString("id").equals(selectCouponCardId), "商品總價—" + card.optString("savePercent") + "%",
						card.optString("content"), card.optString("validTime").length() == 0 ? "" : "有效期至" + card.optString("validTime")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (goodsInActivity == 1) {
			rows.clear();
		}
		show(rows, goodsInActivity == 1 ? "返利卡不可用於活動商品" : "暫無可用返利卡");
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject card = couponCardList.optJSONObject(position);
				// Rows are added in array order, so the tapped position indexes couponCardList
				// directly.
				answer(card.optString("id"), card.optString("savePercent"));
			}
		});
	}

	private void answer(String couponCardId, String couponCardMoney) {
		Intent data = new Intent();
		data.putExtra("couponCardId", couponCardId);
		data.putExtra("couponCardMoney", couponCardMoney);
		setResult(7, data);
		finish();
	}
}
