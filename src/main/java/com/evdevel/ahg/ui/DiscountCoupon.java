/*
 * Supplies AccountList with what the coupon screen needs: its title, its request path, how one
 * JSON coupon becomes a CouponBean, and how a bean fills a row's title, note and value views.
 */
package com.evdevel.ahg.ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.bean.CouponBean;

import org.json.JSONObject;

/** The user's coupons, usable, used and expired (GET /user/coupon), or its empty box. */
public class DiscountCoupon extends AccountList<CouponBean> {
	@Override
	protected String title() {
		return "我的優惠券";
	}

	@Override
	protected String path() {
		return "/user/coupon";
	}

	@Override
	protected CouponBean bean(JSONObject obj) {
		// optInt and optString give 0 or an empty string for a missing key, so bind never meets a
		// null field.
		CouponBean bean = new CouponBean();
		bean.id = obj.optInt("id");
		bean.name = obj.optString("name");
		bean.description = obj.optString("description");
		bean.type = obj.optInt("type");
		bean.money = obj.optString("money");
		bean.condition = obj.optString("condition");
		bean.validTime = obj.optString("validTime");
		bean.invalidTime = obj.optString("invalidTime");
		bean.flag = obj.optInt("flag");
		return bean;
	}

	@Override
	protected void bind(CouponBean bean, ImageView img, TextView title, TextView note, TextView value) {
		title.setText(bean.name + "  " + bean.description);
		// flag: 0 usable, 1 used, 2 expired
		String state = bean.flag == 1 ? "（已使用）" : bean.flag == 2 ? "（已過期）" : "";
		// A condition of "0" means the coupon has no minimum spend; a condition of "100" reads
		// "滿HK$100可用", then the validity range, then any state suffix.
		note.setText((bean.condition.equals("0") ? "無門檻" : "滿HK$" + bean.condition + "可用") + "  "
				+ bean.validTime + " 至 " + bean.invalidTime + state);
		value.setText("HK$" + bean.money);
		// Only usable coupons (flag 0) show their amount in red; used and expired ones are grey.
		value.setTextColor(bean.flag == 0 ? 0xffe31436 : 0xff999999);
	}
}
