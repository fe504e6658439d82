/*
 * Stand-in for the app's shop backend: the account tab's lists that shared/API.md does not name
 * (favourites, coupons, rebate cards, rebate-points log, after-sales), read from the seed data.
 * The caller is the user of the token, else of userId; an unknown caller gets result 1.
 */
package com.evdevel.ahg.server;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.evdevel.ahg.server.ShopServer.*;

class AccountRoutes {

	static void register(final ShopServer s) {
		s.route("GET", "/user/collect", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			JSONArray out = new JSONArray();
			for (JSONObject f : s.owned("favorites", u)) {
				JSONObject g = s.goods(f.opt("goodsId"));
				if (g != null)
					out.put(put(put(put(put(new JSONObject(), "goodinfoId", g.opt("id")), "title", g.opt("title")),
							"imgpath", g.opt("imgpath")), "price", g.opt("priceApp")));
			}
			return put(ok(), "data", out);
		});
		s.route("GET", "/user/coupon", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			String today = CheckoutApi.today();
			JSONArray out = new JSONArray();
			for (JSONObject c : s.owned("coupons", u))
				// flag: 0 usable, 1 used, 2 expired
				out.put(put(copy(c), "flag", c.optInt("isUsed") == 1 ? 1 : c.optString("invalidTime").compareTo(today) < 0 ? 2 : 0));
			return put(ok(), "data", out);
		});
		s.route("GET", "/user/rebatecard", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			JSONArray out = new JSONArray();
			for (JSONObject c : s.owned("rebateCards", u))
				out.put(copy(c));
			return put(ok(), "data", out);
		});
		s.route("GET", "/user/rebatelog", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			JSONArray out = new JSONArray();
			for (JSONObject l : s.owned("rebateLogs", u))
				out.put(copy(l));
			return put(put(ok(), "rebateValue", u.opt("rebateValue")), "data", out);
		});
		s.route("GET", "/user/aftersale", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			JSONArray out = new JSONArray();
			for (JSONObject o : s.owned("orders", u)) {
				int refund = o.optInt("refundStatus");
				JSONArray goods = o.optJSONArray("orderGoods");
				if (refund == 0 || goods == null || goods.length() == 0)
					continue;
				JSONObject g = goods.getJSONObject(0), a = new JSONObject();
				put(a, "orderId", o.opt("orderNo"));
				put(a, "tradeTitle", g.opt("title"));
				put(a, "tradeImg", g.opt("imgpath"));
				put(a, "time", o.opt("createTime"));
				put(a, "status", refund);
				put(a, "statue", refund == 1 ? "退款審核中" : "退款完成");
				put(a, "refundMoney", money(refund == 1 ? o.opt("actualPrice") : o.opt("refundMoney")).toPlainString());
				out.put(a);
			}
			return put(ok(), "data", out);
		});
	}
}
