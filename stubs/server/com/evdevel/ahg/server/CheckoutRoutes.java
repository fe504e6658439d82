/*
 * Stand-in for the app's shop backend: the calls of the cart tab and of the checkout pickers that
 * shared/API.md does not list. Cart lines are "carts" (shipWay 2 = store pickup, 3 = mail),
 * addresses "addresses", real names "idcards" (isDefault 1 = the one in use). Saving a real name
 * marks the user realNameStatus 1, which /order/add asks of mail orders.
 *
 *   GET /user/shopping/list?userId        -> shoppingCarts: [{shoppingCart, goodinfo, warehouseName}]
 *   GET /address/list?userId              -> addressList
 *   PUT /address/save?userId&name&phone&province&city&county&detail -> address (now the default)
 *   GET /useridcard/default?userId        -> userIDcard: the real name in use, or null
 *   GET /useridcard/list?userId           -> userIDcardList
 *   PUT /useridcard/save?userId&id&realname&idcard -> userIDcard (now in use; 18-character ID number)
 *   PUT /useridcard/setdefault?userId&id  -> ok
 * The caller is the user of the token, else of userId; errors are in result (1) with msg.
 */
package com.evdevel.ahg.server;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.evdevel.ahg.server.ShopServer.*;

class CheckoutRoutes {

	static void register(final ShopServer s) {
		s.route("GET", "/user/shopping/list", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			JSONArray out = new JSONArray();
			for (JSONObject c : s.owned("carts", u)) {
				JSONObject g = s.goods(c.opt("goodsId"));
				if (g != null)
					out.put(put(put(put(new JSONObject(), "shoppingCart", copy(c)), "goodinfo", g), "warehouseName", g.optString("warehouseName")));
			}
			return put(ok(), "shoppingCarts", out);
		});
		s.route("GET", "/address/list", r -> {
			JSONObject u = s.user(r);
			return u == null ? fail(1, "請先登錄") : put(ok(), "addressList", new JSONArray(s.owned("addresses", u)));
		});
		s.route("PUT", "/address/save", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			JSONObject a = put(put(new JSONObject(), "id", s.nextId()), "userId", u.optInt("id"));
			for (String k : new String[] {"name", "phone", "province", "city", "county", "detail"}) {
				if (r.str(k).trim().isEmpty())
					return fail(1, "請填寫完整的地址信息");
				put(a, k, r.str(k).trim());
			}
			for (JSONObject old : s.owned("addresses", u))
				put(old, "isDefault", 0);
			s.list("addresses").put(put(a, "isDefault", 1));
			return put(ok(), "address", a);
		});
		s.route("GET", "/useridcard/default", r -> {
			JSONObject u = s.user(r), found = null;
			if (u == null)
				return fail(1, "請先登錄");
			for (JSONObject c : s.owned("idcards", u))
				if (c.optInt("isDefault") == 1)
					found = c;
			return put(ok(), "userIDcard", found);
		});
		s.route("GET", "/useridcard/list", r -> {
			JSONObject u = s.user(r);
			return u == null ? fail(1, "請先登錄") : put(ok(), "userIDcardList", new JSONArray(s.owned("idcards", u)));
		});
		s.route("PUT", "/useridcard/save", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			String name = r.str("realname").trim(), idcard = r.str("idcard").trim().toUpperCase();
			if (name.isEmpty() || !idcard.matches("\\d{17}[\\dX]"))
				return fail(1, "請填寫真實姓名及正確的18位身份證號碼");
			JSONObject c = s.owned("idcards", u, r.str("id"));
			if (c == null)
				s.list("idcards").put(c = put(put(new JSONObject(), "id", s.nextId()), "userId", u.optInt("id")));
			put(put(c, "realname", name), "idcard", idcard);
			use(s, u, c);
			return put(ok(), "userIDcard", c);
		});
		s.route("PUT", "/useridcard/setdefault", r -> {
			JSONObject u = s.user(r), c = s.owned("idcards", u, r.str("id"));
			if (c == null)
				return fail(1, "實名信息不存在");
			use(s, u, c);
			return ok();
		});
	}

	/** Makes the entry the user's real name in use. */
	static void use(ShopServer s, JSONObject u, JSONObject card) {
		for (JSONObject c : s.owned("idcards", u))
			put(c, "isDefault", c == card ? 1 : 0);
		put(u, "realNameStatus", 1);
	}
}
