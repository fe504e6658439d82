/*
 * Stand-in for the app's shop backend: the bargain ("cut price") activity, its records and
 * helpers (shared/API.md 4.4). Records are read from and updated in the seed data.
 */
package com.evdevel.ahg.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

import static com.evdevel.ahg.server.ShopServer.*;

class BargainApi {

	static void register(final ShopServer s) {
		s.route("POST", "/goodCut/cutByUser", r -> {
			JSONObject u = s.user(r), act = s.find("cutPrices", r.str("cutPriceId"));
			if (u == null)
				return fail(400, "登錄已失效，請重新登錄");
			if (act == null || !r.str("goodInfoId").isEmpty() && !act.optString("goodInfoId").equals(r.str("goodInfoId")))
				return fail(1, "砍價活動不存在");
			if (s.owned("addresses", u, r.str("addressId")) == null)
				return fail(1, "請選擇提貨人");
			if (r.num("cutType", 0) == 0 && s.find("stores", r.str("storeId")) == null)
				return fail(1, "請選擇提貨門店");
			if (act.optInt("saveNum") >= act.optInt("cutActNum"))
				return fail(1, "很抱歉，該商品已被砍完");
			for (JSONObject c : s.owned("cutRecords", u))
				if (c.optInt("cutPriceId") == act.optInt("id") && refresh(s, c).optInt("cutStatus") == 0)
					return fail(1, "您已發起過該商品的砍價");
			long now = System.currentTimeMillis();
			BigDecimal value = money(s.goods(act.opt("goodInfoId")).opt("priceApp"));
			JSONObject first = put(put(new JSONObject(), "cutUserId", u.optInt("id")), "cutPrice",
					amount(value.divide(new BigDecimal(Math.max(1, act.optInt("cutNum"))), 2, RoundingMode.DOWN)));
			JSONObject c = put(put(put(put(new JSONObject(), "id", s.nextId()), "cutPriceId", act.optInt("id")), "userId", u.optInt("id")),
					"goodInfoId", act.optInt("goodInfoId"));
			put(put(put(c, "storeId", r.num("storeId", 0)), "addressId", r.num("addressId", 0)), "cutType", r.num("cutType", 0));
			put(put(put(c, "cutGoodsValue", amount(value)), "endTime", time(now + act.optLong("hours", 24) * 3600000L)), "cutStatus", 0);
			s.list("cutRecords").put(put(c, "details", new JSONArray().put(first)));
			return put(ok(), "data", put(new JSONObject(), "id", c.optInt("id")));
		});
		s.route("GET", "/cutprice/getcutpricesetbyapptab", r -> {
			JSONObject c = s.find("cutRecords", r.str("cutPriceRecordId"));
			JSONObject act = c == null ? null : s.find("cutPrices", c.opt("cutPriceId"));
			if (act == null)
				return fail(1, "砍價記錄不存在");
			return put(ok(), "data", put(put(put(new JSONObject(), "lucky", act.optDouble("lucky", 0)), "shareWay", act.optInt("shareWay")),
					"luckySwitch", act.optInt("luckySwitch")));
		});
		s.route("GET", "/goodCut/readGoodCutDetailByOneSelf", r -> {
			JSONObject c = s.find("cutRecords", r.str("cutPriceRecordId"));
			if (c == null)
				return fail(1, "砍價記錄不存在");
			refresh(s, c);
			JSONObject act = s.find("cutPrices", c.opt("cutPriceId")), g = s.goods(c.opt("goodInfoId"));
			JSONArray details = new JSONArray(), seed = c.optJSONArray("details");
			for (int i = 0; i < seed.length(); i++) {
				JSONObject d = seed.getJSONObject(i), who = s.find("users", d.opt("cutUserId")), user = new JSONObject();
				if (who != null)
					put(put(put(user, "id", who.optInt("id")), "nickname", who.optString("nickname")), "image", who.optString("image"));
				details.put(put(put(put(new JSONObject(), "cutPrice", money(d.opt("cutPrice")).toPlainString()), "cutUserId", d.optInt("cutUserId")),
						"user", user));
			}
			JSONObject rec = put(put(put(new JSONObject(), "id", c.optInt("id")), "cutNumber", seed.length()), "cutPriceRecordDetails", details);
			JSONObject d = put(put(put(new JSONObject(), "goodInfo", put(put(put(new JSONObject(), "id", g.opt("id")), "title", g.opt("title")),
					"imgpath", g.opt("imgpath"))), "cutPriceRecord", rec), "cutNum", act.optInt("cutNum"));
			put(put(put(d, "cutStatus", c.optInt("cutStatus")), "cutPriceId", act.optInt("id")), "remainingCutPrice", remaining(c).toPlainString());
			put(put(put(d, "cutGoodsValue", money(c.opt("cutGoodsValue")).toPlainString()), "saveNum", act.optInt("saveNum")), "cutActNum",
					act.optInt("cutActNum"));
			return put(ok(), "data", put(d, "endTime", c.optString("endTime")));
		});
		s.route("GET", "/goodCut/toShare", r -> {
			JSONObject c = s.find("cutRecords", r.str("id"));
			return c == null ? fail(1, "砍價記錄不存在")
					: put(ok(), "data", "複製這段口令$gy$" + String.format("GY%012d", c.optInt("id")) + "$gy$打開APP幫我砍價");
		});
	}

	static BigDecimal remaining(JSONObject c) {
		BigDecimal left = money(c.opt("cutGoodsValue"));
		JSONArray d = c.optJSONArray("details");
		for (int i = 0; d != null && i < d.length(); i++)
			left = left.subtract(money(d.optJSONObject(i).opt("cutPrice")));
		return money(left.max(BigDecimal.ZERO));
	}

	/** Brings a record's status up to date: 1 cut to zero (the activity gives one unit), 2 all units taken, 3 expired. */
	static JSONObject refresh(ShopServer s, JSONObject c) {
		JSONObject act = s.find("cutPrices", c.opt("cutPriceId"));
		if (c.optInt("cutStatus") != 0 || act == null)
			return c;
		if (remaining(c).signum() == 0) {
			put(c, "cutStatus", 1);
			put(act, "saveNum", act.optInt("saveNum") + 1);
		} else if (act.optInt("saveNum") >= act.optInt("cutActNum"))
			put(c, "cutStatus", 2);
		else if (c.optString("endTime").compareTo(time(System.currentTimeMillis())) < 0)
			put(c, "cutStatus", 3);
		return c;
	}
}
