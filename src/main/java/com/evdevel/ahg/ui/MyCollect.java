/*
 * Fills the AccountList hooks for the favourites screen: its title, its path, how a JSON item
 * becomes a CollectBean, and how a bean fills a row. It also adds a row click that opens ProDetail
 * for that goods.
 */
package com.evdevel.ahg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.bean.CollectBean;

import org.json.JSONObject;

/** The favourite goods of the user; a row opens the goods (GET /user/collect), or its empty box. */
public class MyCollect extends AccountList<CollectBean> {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// listView is used only after super.onCreate has returned.
		super.onCreate(savedInstanceState);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyCollect.this, ProDetail.class);
				// The goods id goes as a string extra; + "" turns the int into text, so 42 becomes
				// "42".
				intent.putExtra("proData", list.get(position).goodinfoId + "");
				startActivity(intent);
			}
		});
	}

	@Override
	protected String title() {
		return "我的收藏";
	}

	@Override
	protected String path() {
		return "/user/collect";
	}

	@Override
	protected CollectBean bean(JSONObject obj) {
		CollectBean bean = new CollectBean();
		bean.goodinfoId = obj.optInt("goodinfoId");
		bean.collect_title = obj.optString("title");
		bean.collect_img = obj.optString("imgpath");
		// isNull is true for an absent key or a JSON null. The price then stays null, and bind
		// shows an empty value instead of a number; 12.5 shows as "HK$12.5".
		bean.collect_price = obj.isNull("price") ? null : obj.optDouble("price");
		return bean;
	}

	@Override
	protected void bind(CollectBean bean, ImageView img, TextView title, TextView note, TextView value) {
		showImage(img, bean.collect_img);
		title.setText(bean.collect_title);
		note.setText("");
		value.setText(bean.collect_price == null ? "" : "HK$" + bean.collect_price);
	}
}
