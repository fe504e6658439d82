/*
 * Stand-in for the app's shop backend: the calls the bargain screens need beyond shared/API.md,
 * named in its style.
 *   GET /cutprice/goodslist?cutPriceId         -> goodsList: the bargain goods of the activity
 *                                                 [{cutPriceId, id, title, imgpath, cutGoodsValue, saveNum, cutActNum}]
 *   GET /goodinfo/detail?id                    -> goodInfo: one goods (shared/API.md 5.1)
 *   GET /goodinfo/apprecommend/all?goodInfoId  -> records, goodInfoList: every goods recommended with it
 *                                                 (the goods of /goodinfo/apprecommend/page, unpaged)
 * The seed holds one bargain activity: every "cutPrices" entry is one of its goods.
 */
package com.evdevel.ahg.server;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.evdevel.ahg.server.ShopServer.*;

class BargainRoutes {

	static void register(final ShopServer s) {
		s.route("GET", "/cutprice/goodslist", r -> {
			if (s.find("cutPrices", r.str("cutPriceId")) == null)
				return fail(1, "砍價活動不存在");
			JSONArray out = new JSONArray();
			for (JSONObject act : s.all("cutPrices")) {
				JSONObject g = s.goods(act.opt("goodInfoId"));
				if (g == null)
					continue;
				JSONObject row = put(put(put(new JSONObject(), "cutPriceId", act.optInt("id")), "id", g.optInt("id")), "title", g.optString("title"));
				put(put(row, "imgpath", g.optString("imgpath")), "cutGoodsValue", money(g.opt("priceApp")).toPlainString());
				out.put(put(put(row, "saveNum", act.optInt("saveNum")), "cutActNum", act.optInt("cutActNum")));
			}
			return put(ok(), "goodsList", out);
		});
		s.route("GET", "/goodinfo/detail", r -> {
			JSONObject g = s.goods(r.str("id"));
			return g == null ? fail(1, "商品不存在") : put(ok(), "goodInfo", g);
		});
		s.route("GET", "/goodinfo/apprecommend/all", r -> {
			JSONArray out = UserApi.recommended(s, r.str("goodInfoId"));
			return put(put(ok(), "records", out.length()), "goodInfoList", out);
		});
	}
}
