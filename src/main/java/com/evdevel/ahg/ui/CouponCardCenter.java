/*
 * Shows the user's rebate cards through AccountList. No picture is set for these rows. The value
 * column shows the saving percent, greyed once the card is used.
 */
package com.evdevel.ahg.ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.bean.CouponCardBean;

import org.json.JSONObject;

/** The user's rebate cards (GET /user/rebatecard), or its empty box. */
public class CouponCardCenter extends AccountList<CouponCardBean> {
	@Override
	protected String title() {
		return "我的優惠卡";
	}

	@Override
	protected String path() {
		return "/user/rebatecard";
	}

	@Override
	protected CouponCardBean bean(JSONObject obj) {
		CouponCardBean bean = new CouponCardBean();
		bean.id = obj.optInt("id");
		bean.content = obj.optString("content");
		// Falls back to 0 when the field is missing or not a number.
		bean.savePercent = obj.optDouble("savePercent", 0);
		// Only the value 1 counts as used; a missing field reads as 0, not used.
		bean.isUsed = obj.optInt("isUsed") == 1;
		bean.validTime = obj.optString("validTime");
		return bean;
	}

	@Override
	protected void bind(CouponCardBean bean, ImageView img, TextView title, TextView note, TextView value) {
		title.setText(bean.content);
		note.setText("有效期至 " + bean.validTime + (bean.isUsed ? "（已使用）" : ""));
		// Whole percents lose the decimal: 10.0 shows "省10%", while 7.5 shows "省7.5%".
		value.setText("省" + (bean.savePercent == (int) bean.savePercent ? (int) bean.savePercent + "" : bean.savePercent + "") + "%");
		// Opaque grey for a used card, opaque red otherwise.
		value.setTextColor(bean.isUsed ? 0xff999999 : 0xffe31436);
	}
}
