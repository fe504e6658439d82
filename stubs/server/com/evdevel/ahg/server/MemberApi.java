/*
 * Stand-in for the app's shop backend: membership centre, plans, records, savings, payment ways
 * and payment parameters (shared/API.md 4.7). Payment calls only prepare a pending payment and
 * return the parameters the SDKs take; nothing is ever marked paid here.
 */
package com.evdevel.ahg.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.MessageDigest;

import static com.evdevel.ahg.server.ShopServer.*;

class MemberApi {

	static void register(final ShopServer s) {
		s.route("GET", "/member/getmembercenter", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "用戶不存在");
			BigDecimal saved = BigDecimal.ZERO;
			int orders = 0;
			for (JSONObject o : s.owned("orders", u))
				if (o.optDouble("vipSave", 0) > 0) {
					saved = saved.add(money(o.opt("vipSave")));
					orders++;
				}
			int vip = CheckoutApi.vipOrder(s, u);
			JSONObject d = put(put(put(new JSONObject(), "image", u.optString("image")), "nickname", u.optString("nickname")), "totalSaveMoney",
					money(saved).toPlainString());
			put(put(put(d, "totalSaveOrderNum", String.valueOf(orders)), "userVipConfs", s.list("vipConfs")), "userType", vip == 1 ? 2 : 0);
			put(put(d, "ifOpenMemFlag", s.owned("memberRecords", u).isEmpty() ? 0 : 1), "expirationTime", vip == 1 ? u.optString("memberEndTime") : null);
			put(d, "userVipCopyWriter", s.data().getJSONObject("rules").optString("userVipCopyWriter"));
			return put(put(ok(), "nowtime", System.currentTimeMillis()), "data", d);
		});
		s.route("GET", "/member/getmemberopenrecordlist", r -> {
			JSONArray out = new JSONArray();
			JSONObject u = s.user(r);
			for (JSONObject m : u == null ? new java.util.ArrayList<JSONObject>() : s.owned("memberRecords", u))
				out.put(m);
			return put(u == null ? fail(1, "用戶不存在") : ok(), "data", out);
		});
		s.route("GET", "/member/getorderviprecordlist", r -> {
			JSONArray out = new JSONArray();
			JSONObject u = s.user(r);
			if (u != null)
				for (JSONObject o : s.owned("orders", u))
					if (o.optDouble("vipSave", 0) > 0)
						out.put(put(put(put(new JSONObject(), "outOrderNo", o.optString("orderNo")), "costSaving", money(o.opt("vipSave")).toPlainString()),
								"createTime", o.optString("createTime")));
			return put(u == null ? fail(1, "用戶不存在") : ok(), "data", out);
		});
		s.route("GET", "/paymentway/list", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject w : s.all("paymentWays"))
				if (w.optString("type").equals(r.str("type")) || r.str("type").isEmpty())
					out.put(w);
			return put(ok(), "data", out);
		});
		s.route("GET", "/member/thirdpayment", r -> pay(s, r, false));
		s.route("GET", "/member/globalpayment", r -> pay(s, r, true));
		s.route("GET", "/api/thirdpaymentlogin", r -> ok());
	}

	/** Records a pending membership payment and answers the SDK parameters (Alipay order string or WeChat PayReq fields). */
	static JSONObject pay(ShopServer s, Request r, boolean global) throws Exception {
		JSONObject u = s.user(r), plan = s.find("vipConfs", r.str("userVipConfId"));
		int type = r.num("paymentType", 0);
		if (u == null || plan == null || type < 1 || type > 3)
			return fail(1, u == null ? "用戶不存在" : "請選擇會員套餐");
		int id = s.nextId();
		String tradeNo = "M" + CheckoutApi.today().replace("-", "") + id, money = money(plan.opt("money")).toPlainString();
		JSONObject p = put(put(put(put(new JSONObject(), "id", id), "outTradeNo", tradeNo), "userId", u.optInt("id")), "userVipConfId", plan.optInt("id"));
		s.list("memberPayments").put(put(put(put(p, "money", money), "paymentType", type), "status", 0));
		String order = "app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&biz_content={\"out_trade_no\":\"" + tradeNo
				+ "\",\"total_amount\":\"" + money + "\",\"currency\":\"HKD\",\"subject\":\"港顏會員" + plan.optInt("days") + "天\"}";
		order += "&sign=" + sign(order);
		if (global)
			return put(ok(), "orderStr", order);
		String nonce = sign(tradeNo).substring(0, 16), stamp = String.valueOf(System.currentTimeMillis() / 1000);
		JSONObject d = put(put(put(new JSONObject(), "paramStr", order), "partnerid", "1900000109"), "prepayid", "wx" + tradeNo);
		put(put(put(d, "packageValue", "Sign=WXPay"), "noncestr", nonce), "timestamp", stamp);
		return put(ok(), "data", put(d, "sign", sign("wx" + tradeNo + nonce + stamp).toUpperCase()));
	}

	static String sign(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
