/*
 * Stand-in for the app's shop backend: the calls of the order payment screens (PayCenter,
 * OrderStoreDetail) that shared/API.md does not list. Orders are the ones /order/add keeps in
 * "orders". Paying only prepares a pending payment (kept in "orderPayments") and answers the
 * parameters the SDKs take, as /member/thirdpayment does; nothing is ever marked paid here.
 *
 *   GET /order/thirdpayment|globalpayment?userId&orderId&paymentType(1 Alipay, 2 Alipay HK, 3 WeChat)
 *       -> orderStr (global) or data{paramStr, partnerid, prepayid, packageValue, noncestr, timestamp, sign};
 *          the amount is what is paid now: depositPrice (store) or actualPrice (mail), plus memberPrice
 *   GET /order/storedetail?orderId&userId -> order{orderNo, status, createTime, storeType, storeName, storeAddress,
 *          pickupName, pickupPhone, goodsPrice, actualPrice, depositPrice, memberPrice, orderGoods}
 * The caller is the user of the token, else of userId; errors are in result (1) with msg.
 */
package com.evdevel.ahg.server;

import org.json.JSONObject;

import static com.evdevel.ahg.server.ShopServer.*;

class PayRoutes {

	static void register(final ShopServer s) {
		s.route("GET", "/order/thirdpayment", r -> pay(s, r, false));
		s.route("GET", "/order/globalpayment", r -> pay(s, r, true));
		s.route("GET", "/order/storedetail", r -> {
			JSONObject o = s.owned("orders", s.user(r), r.str("orderId"));
			if (o == null || o.optInt("shipWay") != 2)
				return fail(1, "訂單不存在");
			JSONObject store = s.find("stores", o.opt("storeId")), a = o.optJSONObject("address"), d = new JSONObject();
			for (String k : new String[] {"orderNo", "status", "createTime", "storeType", "goodsPrice", "actualPrice", "depositPrice", "memberPrice",
					"orderGoods"})
				put(d, k, o.opt(k));
			put(put(d, "storeName", store == null ? "" : store.optString("name")), "storeAddress", store == null ? ""
					: store.optString("city") + store.optString("county") + store.optString("detail"));
			put(put(d, "pickupName", a == null ? "" : a.optString("name")), "pickupPhone", a == null ? "" : a.optString("phone"));
			return put(ok(), "order", d);
		});
	}

	static JSONObject pay(ShopServer s, Request r, boolean global) throws Exception {
		JSONObject u = s.user(r), o = s.owned("orders", u, r.str("orderId"));
		int type = r.num("paymentType", 0);
		if (o == null || type < 1 || type > 3)
			return fail(1, o == null ? "訂單不存在" : "請選擇支付方式");
		if (o.optInt("status") != 1)
			return fail(1, "該訂單不是待付款訂單");
		String money = money(o.optDouble(o.optInt("shipWay") == 2 ? "depositPrice" : "actualPrice", 0))
				.add(money(o.optDouble("memberPrice", 0))).toPlainString(), tradeNo = o.optString("orderNo") + "-" + s.nextId();
		JSONObject p = put(put(put(put(new JSONObject(), "outTradeNo", tradeNo), "userId", u.optInt("id")), "orderId", o.optInt("id")), "money", money);
		s.list("orderPayments").put(put(put(p, "paymentType", type), "status", 0));
		String order = "app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&biz_content={\"out_trade_no\":\"" + tradeNo
				+ "\",\"total_amount\":\"" + money + "\",\"currency\":\"HKD\",\"subject\":\"訂單" + o.optString("orderNo") + "\"}";
		order += "&sign=" + MemberApi.sign(order);
		if (global)
			return put(ok(), "orderStr", order);
		String nonce = MemberApi.sign(tradeNo).substring(0, 16), stamp = String.valueOf(System.currentTimeMillis() / 1000);
		JSONObject d = put(put(put(new JSONObject(), "paramStr", order), "partnerid", "1900000109"), "prepayid", "wx" + tradeNo);
		put(put(put(d, "packageValue", "Sign=WXPay"), "noncestr", nonce), "timestamp", stamp);
		return put(ok(), "data", put(d, "sign", MemberApi.sign("wx" + tradeNo + nonce + stamp).toUpperCase()));
	}
}
