/*
 * Lists the rebate point log through AccountList: content as the title, validTime as the note and
 * value as given, with no picture.
 */
package com.evdevel.ahg.ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.bean.FanLiBean;

import org.json.JSONObject;

/** The log of the user's rebate points (GET /user/rebatelog), or its empty box. */
public class CouponPointCenter extends AccountList<FanLiBean> {
	@Override
	protected String title() {
		return "返利值明細";
	}

	@Override
	protected String path() {
		return "/user/rebatelog";
	}

	@Override
	protected FanLiBean bean(JSONObject obj) {
		FanLiBean bean = new FanLiBean();
		bean.content = obj.optString("content");
		bean.value = obj.optString("value");
		bean.validTime = obj.optString("validTime");
		return bean;
	}

	@Override
	protected void bind(FanLiBean bean, ImageView img, TextView title, TextView note, TextView value) {
		title.setText(bean.content);
		note.setText(bean.validTime);
		value.setText(bean.value);
	}
}
