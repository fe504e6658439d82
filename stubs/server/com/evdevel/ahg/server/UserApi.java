/*
 * Stand-in for the app's shop backend: the "Me" tab summary, messages, official message and home
 * block goods, recommendations (shared/API.md 4.4 recommendations, 4.5, 4.6). Counts come from the data.
 */
package com.evdevel.ahg.server;

import org.json.JSONArray;
import org.json.JSONObject;


import static com.evdevel.ahg.server.ShopServer.*;

class UserApi {

	static void register(final ShopServer s) {
		s.route("GET", "/msg0", r -> {
			JSONObject u = s.user(r);
			return u == null ? fail(400, "登錄已失效") : put(ok(), "count", unread(s, u));
		});
		s.route("GET", "/user/data", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "用戶不存在");
			int[] n = new int[6];
			for (JSONObject o : s.owned("orders", u)) {
				int st = o.optInt("status");
				boolean store = o.optInt("shipWay") == 2;
				if (st == 1)
					n[store ? 0 : 1]++;
				else if (store && st == 8)
					n[2]++;
				else if (!store && OrderRoutes.TO_SHIP.contains(st) && o.optInt("refundStatus") != 2)
					n[3]++;
				else if (!store && st == 8)
					n[4]++;
				else if (!store && st == 9)
					n[5]++;
			}
			int coupons = 0, cards = 0, fresh = 0;
			for (JSONObject c : s.owned("coupons", u))
				if (c.optInt("isUsed") == 0 && c.optString("invalidTime").compareTo(CheckoutApi.today()) >= 0)
					coupons++;
			for (JSONObject c : s.owned("rebateCards", u))
				if (CheckoutApi.cardUsable(c)) {
					cards++;
					fresh += c.optInt("isNew");
					put(c, "isNew", 0); // a new card is announced once
				}
			JSONObject d = put(put(put(new JSONObject(), "storeToPay", n[0]), "toPay", n[1]), "toPickUpOrders", n[2]);
			put(put(put(d, "toShip", n[3]), "toSign", n[4]), "toCommit", n[5]);
			put(put(put(d, "coupons", coupons), "favorites", s.owned("favorites", u).size()), "discountCards", cards);
			put(put(put(d, "msgCount", unread(s, u)), "rebateValue", u.optDouble("rebateValue", 0)), "newRebateCard", fresh);
			int vip = CheckoutApi.vipOrder(s, u);
			put(put(d, "userType", vip == 1 ? 2 : 0), "expirationTime", vip == 1 ? u.optString("memberEndTime") : null);
			return put(put(ok(), "nowtime", System.currentTimeMillis()), "data", d);
		});
		s.route("GET", "/luckdraw/showornoluckicon", r -> {
			JSONObject u = s.user(r);
			return u != null && u.optInt("luckDrawChances") > 0 ? ok() : fail(1, "沒有新的抽獎機會");
		});
		s.route("GET", "/msg/sys/*", r -> {
			JSONObject m = s.find("messages", r.tail);
			if (m == null)
				return fail(1, "消息不存在");
			return put(ok(), "data", put(put(put(new JSONObject(), "image", m.optString("image")), "title", m.optString("title")),
					"goodsSet", page(goodsOf(s, m.optJSONArray("goodsIds")), r)));
		});
		s.route("GET", "/home/goods", r -> {
			JSONObject b = null;
			for (JSONObject h : s.all("homeBlocks"))
				if (h.optString("id").equals(r.str("id")) && h.optString("type").equals(r.str("type")))
					b = h;
			if (b == null)
				return fail(1, "專題不存在");
			return put(ok(), "data", put(put(put(new JSONObject(), "image", b.optString("image")), "title", b.optString("title")),
					"goodsList", page(goodsOf(s, b.optJSONArray("goodsIds")), r)));
		});
		s.route("GET", "/goodinfo/apprecommend/page", r -> {
			JSONArray all = recommended(s, r.str("goodInfoId"));
			return put(put(ok(), "records", all.length()), "goodInfoList", page(all, r));
		});
	}

	/** The goods on shelf recommended with goodInfoId: every other one. */
	static JSONArray recommended(ShopServer s, String goodInfoId) {
		JSONArray all = new JSONArray();
		for (JSONObject g : s.all("goods"))
			if (!g.optString("id").equals(goodInfoId) && g.optInt("dropFlag") != 1)
				all.put(s.goods(g.opt("id")));
		return all;
	}

	/** Messages for everyone (userId 0) or for the user that the user has not read. */
	static int unread(ShopServer s, JSONObject u) {
		int n = 0;
		for (JSONObject m : s.all("messages")) {
			int to = m.optInt("userId");
			if ((to == 0 || to == u.optInt("id")) && !String.valueOf(m.optJSONArray("readBy")).matches(".*[\\[,]" + u.optInt("id") + "[,\\]].*"))
				n++;
		}
		return n;
	}

	static JSONArray goodsOf(ShopServer s, JSONArray ids) {
		JSONArray out = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject g = s.goods(ids.opt(i));
			if (g != null)
				out.put(g);
		}
		return out;
	}
}
