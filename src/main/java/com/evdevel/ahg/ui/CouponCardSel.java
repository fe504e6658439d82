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
 * Rebate card picker of the store checkout (request 6). Gets selectCouponCardId, goodsInActivity
 * and couponCardList; answers result 7 with couponCardId and couponCardMoney (the card's percent),
 * both "" for "do not use". Cards cannot be used when the order holds activity goods.
 */
public class CouponCardSel extends Activity {
	private JSONArray couponCardList = new JSONArray();
	private int goodsInActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_sel);
		((TextView) findViewById(R.id.message_title_name)).setText("選擇返利卡");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView action = (TextView) findViewById(R.id.picker_action);
		action.setText("不使用返利卡");
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer("", "");
			}
		});
		Bundle bundle = getIntent().getExtras();
		String selectCouponCardId = bundle.getString("selectCouponCardId", "");
		goodsInActivity = bundle.getInt("goodsInActivity");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			couponCardList = new JSONArray(bundle.getString("couponCardList", "[]"));
			for (int i = 0; i < couponCardList.length(); i++) {
				JSONObject card = couponCardList.getJSONObject(i);
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("sel", card.optString("id").equals(selectCouponCardId) ? R.drawable.address_gou_sel : R.drawable.address_gou_nor);
				row.put("title", "商品總價—" + card.optString("savePercent") + "%");
				row.put("sub", card.optString("content"));
				row.put("right", card.optString("validTime").length() == 0 ? "" : "有效期至" + card.optString("validTime"));
				rows.add(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView empty = (TextView) findViewById(R.id.picker_empty);
		if (goodsInActivity == 1) {
			empty.setText("返利卡不可用於活動商品");
			empty.setVisibility(View.VISIBLE);
			rows.clear();
		} else if (rows.size() == 0) {
			empty.setText("暫無可用返利卡");
			empty.setVisibility(View.VISIBLE);
		}
		ListView list = (ListView) findViewById(R.id.picker_list);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.store_sel_item, new String[] {"sel", "title", "sub", "right"},
				new int[] {R.id.picker_sel, R.id.picker_title, R.id.picker_sub, R.id.picker_right}));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject card = couponCardList.optJSONObject(position);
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
