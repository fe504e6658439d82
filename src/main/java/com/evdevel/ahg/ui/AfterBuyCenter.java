/*
 * Fills AccountList with LogisticBean rows. Each reply object is copied field by field. A row
 * shows the goods picture and title, the order number with the time and state below it, and the
 * refund amount.
 */
package com.evdevel.ahg.ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.bean.LogisticBean;

import org.json.JSONObject;

/** The user's orders with a refund, requested or done (GET /user/aftersale), or its empty box. */
public class AfterBuyCenter extends AccountList<LogisticBean> {
	@Override
	protected String title() {
		return "售後服務";
	}

	@Override
	protected String path() {
		return "/user/aftersale";
	}

	@Override
	protected LogisticBean bean(JSONObject obj) {
		LogisticBean bean = new LogisticBean();
		bean.orderId = obj.optString("orderId");
		bean.tradeTitle = obj.optString("tradeTitle");
		bean.tradeImg = obj.optString("tradeImg");
		bean.statue = obj.optString("statue");
		bean.time = obj.optString("time");
		bean.refundMoney = obj.optString("refundMoney");
		bean.status = obj.optInt("status");
		return bean;
	}

	@Override
	protected void bind(LogisticBean bean, ImageView img, TextView title, TextView note, TextView value) {
		showImage(img, bean.tradeImg);
		title.setText(bean.tradeTitle);
		// Two lines: the order number first, then the time and state text separated by two spaces.
		note.setText("訂單號：" + bean.orderId + "\n" + bean.time + "  " + bean.statue);
		// Prefixed with the currency: refundMoney "50" shows "HK$50".
		value.setText("HK$" + bean.refundMoney);
	}
}
