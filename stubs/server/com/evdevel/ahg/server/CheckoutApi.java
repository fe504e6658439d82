/*
 * Stand-in for the app's shop backend: addresses, pickup stores, cart lines, coupons and rebate
 * cards, settlement, order creation and add-to-cart (shared/API.md 4.2, 4.3, 4.8).
 * Every amount is computed from the seed data and the request, with BigDecimal to two decimals.
 */
package com.evdevel.ahg.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static com.evdevel.ahg.server.ShopServer.*;

class CheckoutApi {

	static void register(final ShopServer s) {
		s.route("GET", "/address/default", r -> {
			JSONObject u = s.user(r), found = null;
			for (JSONObject a : s.owned("addresses", u))
				if (u != null && a.optInt("isDefault") == 1)
					found = a;
			return put(ok(), "address", found);
		});
		s.route("GET", "/address/*", r -> put(ok(), "address", s.owned("addresses", s.user(r), r.tail)));
		s.route("GET", "/address/userstorelist", r -> {
			JSONObject u = s.user(r);
			JSONArray out = new JSONArray();
			for (JSONObject st : s.all("stores"))
				out.put(put(copy(st), "isDefault", u != null && u.optInt("storeId") == st.optInt("id") ? 1 : 0));
			return put(ok(), "addressList", out);
		});
		s.route("GET", "/order/cart", r -> {
			int member = r.num("member", 0), vip = vipOrder(s, s.user(r));
			JSONArray out = new JSONArray();
			for (JSONObject c : lines(s, s.user(r), r.str("cartIds")))
				out.put(line(s, c, member == 1 || vip == 1));
			return put(ok(), "orderShoppingCarts", out);
		});
		s.route("GET", "/order/newcart", r -> {
			JSONObject u = s.user(r);
			boolean vip = r.num("member", 0) == 1 || vipOrder(s, u) == 1;
			JSONArray boxes = new JSONArray();
			for (List<JSONObject> box : byWarehouse(s, lines(s, u, r.str("cartIds")))) {
				JSONArray out = new JSONArray();
				for (JSONObject c : box) {
					JSONObject l = line(s, c, vip), g = l.getJSONObject("goodinfo");
					out.put(put(l, "invalidFlag", invalid(s, g, c.optInt("quantity"), 3) == 0 ? 0 : 1));
				}
				boxes.put(put(put(new JSONObject(), "warehouseName", s.goods(box.get(0).opt("goodsId")).optString("warehouseName")),
						"orderShoppingCarts", out));
			}
			return put(put(ok(), "maxPrice", s.data().getJSONObject("systemSet").optString("maxPrice")), "splitOrderShoppingCarts", boxes);
		});
		s.route("GET", "/order/carttariff", r -> {
			JSONArray groups = new JSONArray();
			for (List<JSONObject> box : byWarehouse(s, lines(s, s.user(r), r.str("cartIds")))) {
				JSONArray rows = new JSONArray();
				for (JSONObject c : box) {
					JSONObject g = s.goods(c.opt("goodsId")), row = new JSONObject();
					for (String k : new String[] {"imgpath", "title", "vipActivity", "vipOverseaDiscount", "vipOverseaPrice",
							"vipStoreDiscount", "vipStorePrice"})
						put(row, k, g.opt(k));
					put(row, "id", c.opt("id"));
					put(row, "goodsId", g.opt("id"));
					put(row, "price", g.optDouble(c.optInt("shipWay") == 3 ? "priceOverseaVAT" : "priceApp", 0));
					put(row, "quantity", c.optInt("quantity"));
					rows.put(put(row, "goodsInActivity", g.optDouble("activitySave", 0) > 0 ? 1 : 0));
				}
				groups.put(put(put(new JSONObject(), "warehouseName", s.goods(box.get(0).opt("goodsId")).optString("warehouseName")),
						"shoppingCartModel", rows));
			}
			return put(ok(), "shoppingCartTariffs", groups);
		});
		s.route("GET", "/v1.8/rebate/default", r -> rebates(s, r));
		s.route("GET", "/order/settlementMember", r -> {
			JSONObject u = s.userByToken(r.str("token"));
			if (u == null)
				return fail(400, "登錄已失效，請重新登錄");
			List<JSONObject> ls = lines(s, u, r.str("cartIds"));
			if (ls.isEmpty())
				return fail(1, "請選擇商品");
			return settle(s, u, ls, r.num("storeType", 2), r.str("userCouponId"), r.str("rebateCardId"), r.str("rebateValue"),
					r.num("member", 0));
		});
		s.route("PUT", "/order/add", r -> addOrder(s, r));
		s.route("PUT", "/orderanalysis/insert", r -> {
			JSONObject a = new JSONObject();
			for (String k : new String[] {"orderId", "model", "channel", "versionNum"})
				put(a, k, r.str(k));
			s.list("orderAnalysis").put(a);
			return ok();
		});
		s.route("PUT", "/user/shopping", r -> addToCart(s, r));
	}

	// ---- cart lines ----

	/** The user's cart lines named in a comma list (all named lines when the user is unknown). */
	static List<JSONObject> lines(ShopServer s, JSONObject u, String ids) {
		List<JSONObject> out = new ArrayList<>();
		for (String id : ids.split(",")) {
			JSONObject c = s.find("carts", id);
			if (c != null && (u == null || c.optInt("userId") == u.optInt("id")) && !out.contains(c))
				out.add(c);
		}
		return out;
	}

	static List<List<JSONObject>> byWarehouse(ShopServer s, List<JSONObject> lines) {
		List<List<JSONObject>> boxes = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (JSONObject c : lines) {
			String w = s.goods(c.opt("goodsId")).optString("warehouseName");
			if (!names.contains(w)) {
				names.add(w);
				boxes.add(new ArrayList<JSONObject>());
			}
			boxes.get(names.indexOf(w)).add(c);
		}
		return boxes;
	}

	/** One checkout line: {goodinfo, shoppingCart, goodsInActivity}. */
	static JSONObject line(ShopServer s, JSONObject c, boolean vip) {
		JSONObject g = s.goods(c.opt("goodsId"));
		return put(put(put(new JSONObject(), "goodinfo", g), "shoppingCart", copy(c)), "goodsInActivity",
				g.optDouble("activitySave", 0) > 0 ? 1 : 0);
	}

	/** 0 when the goods can be ordered in this quantity, else the /user/shopping code: 3 stock short, 5 sold out, 8 not mailable. */
	static int invalid(ShopServer s, JSONObject g, int quantity, int shipWay) {
		if (g.optInt("dropFlag") == 1 || g.optInt("warestock1") <= 0)
			return 5;
		if (shipWay == 3 && g.optDouble("priceOverseaVAT", 0) <= 0)
			return 8;
		return quantity > g.optInt("warestock1") ? 3 : 0;
	}

	static int vipOrder(ShopServer s, JSONObject u) {
		return u != null && u.optInt("userType") == 2 && u.optString("memberEndTime").compareTo(time(System.currentTimeMillis())) > 0
				? 1 : 0;
	}

	static BigDecimal unit(JSONObject g, boolean mail, boolean vip) {
		double vp = g.optDouble(mail ? "vipOverseaPrice" : "vipStorePrice", 0);
		return money(vip && vp > 0 ? vp : g.optDouble(mail ? "priceOverseaVAT" : "priceApp", 0));
	}

	// ---- coupons, cards, points ----

	static String today() {
		return time(System.currentTimeMillis()).substring(0, 10);
	}

	static boolean couponUsable(JSONObject c, BigDecimal base, boolean mail) {
		int type = c.optInt("type");
		return c.optInt("isUsed") == 0 && c.optString("validTime").compareTo(today()) <= 0
				&& c.optString("invalidTime").compareTo(today()) >= 0 && base.compareTo(money(c.opt("condition"))) >= 0
				&& (type == 0 || type == (mail ? 3 : 2));
	}

	static boolean cardUsable(JSONObject c) {
		return c.optInt("isUsed") == 0 && c.optString("validTime").compareTo(today()) >= 0;
	}

	/** Totals of the lines: [goods, activity saving, saving a membership gives], and whether any line is an activity line. */
	static BigDecimal[] totals(ShopServer s, List<JSONObject> ls, boolean mail, boolean vip) {
		BigDecimal goods = BigDecimal.ZERO, act = BigDecimal.ZERO, canDiscount = BigDecimal.ZERO, actLines = BigDecimal.ZERO;
		for (JSONObject c : ls) {
			JSONObject g = s.goods(c.opt("goodsId"));
			BigDecimal q = new BigDecimal(c.optInt("quantity"));
			goods = goods.add(unit(g, mail, vip).multiply(q));
			act = act.add(money(g.optDouble("activitySave", 0)).multiply(q));
			canDiscount = canDiscount.add(unit(g, mail, false).subtract(unit(g, mail, true)).multiply(q));
			if (g.optDouble("activitySave", 0) > 0)
				actLines = actLines.add(BigDecimal.ONE);
		}
		return new BigDecimal[] {money(goods), money(act), money(canDiscount), actLines};
	}

	static JSONObject rebates(ShopServer s, Request r) throws Exception {
		JSONObject u = s.user(r);
		if (u == null)
			return fail(400, "登錄已失效，請重新登錄");
		List<JSONObject> ls = lines(s, u, r.str("cartids"));
		if (ls.isEmpty())
			return fail(1, "請選擇商品");
		boolean mail = ls.get(0).optInt("shipWay") == 3;
		BigDecimal[] t = totals(s, ls, mail, r.num("member", 0) == 1 || vipOrder(s, u) == 1);
		BigDecimal base = t[0].subtract(t[1]), best = BigDecimal.ZERO;
		boolean activity = t[3].signum() > 0;
		JSONArray coupons = new JSONArray(), cards = new JSONArray();
		for (JSONObject c : s.owned("coupons", u))
			if (couponUsable(c, base, mail)) {
				coupons.put(c);
				best = best.max(money(c.opt("money")));
			}
		JSONObject d = put(put(put(new JSONObject(), "goodsInActivity", activity ? 1 : 0), "couponList", coupons), "usableCouponCount",
				coupons.length());
		JSONObject card = null, chosen = null;
		if (!mail && !activity)
			for (JSONObject c : s.owned("rebateCards", u))
				if (cardUsable(c)) {
					cards.put(c);
					if (card == null || c.optDouble("savePercent") > card.optDouble("savePercent"))
						card = c;
					if (c.optString("id").equals(r.str("rebateCardId")))
						chosen = c;
				}
		card = chosen != null ? chosen : card;
		put(put(d, "rebateCardList", cards), "usableRebateCardCount", cards.length());
		BigDecimal cardSave = BigDecimal.ZERO;
		if (card != null) {
			put(put(d, "defaultRebateCardId", card.opt("id")), "savePercent", card.optInt("savePercent") + "%");
			if (r.num("useRebateCard", 1) == 1)
				cardSave = money(base.multiply(money(card.opt("savePercent"))).movePointLeft(2));
		} else
			put(d, "savePercent", "0%");
		BigDecimal usable = activity ? BigDecimal.ZERO : money(u.optDouble("rebateValue", 0)).min(base.subtract(best.min(base)).subtract(cardSave).max(BigDecimal.ZERO));
		return put(ok(), "data", put(d, "usableRebateValue", amount(usable)));
	}

	/** The settlement of the lines (storeType 1 deposit, 2 full, 3 mail): every amount the checkout screens show. */
	static JSONObject settle(ShopServer s, JSONObject u, List<JSONObject> ls, int storeType, String couponId, String cardId,
			String rebateValue, int member) throws Exception {
		JSONObject set = s.data().getJSONObject("systemSet");
		boolean mail = ls.get(0).optInt("shipWay") == 3;
		int vipOrder = vipOrder(s, u), showMember = vipOrder == 0 && set.optInt("userVipSwitch") == 1 ? 1 : 0;
		JSONObject plan = null;
		for (JSONObject p : s.all("vipConfs"))
			if (p.optInt("defaultFlag") == 1)
				plan = p;
		if (showMember == 0 || plan == null)
			member = 0;
		BigDecimal[] t = totals(s, ls, mail, member == 1 || vipOrder == 1);
		BigDecimal goods = t[0], base = goods.subtract(t[1]), save = BigDecimal.ZERO, cardSave = BigDecimal.ZERO, points = BigDecimal.ZERO;
		boolean activity = t[3].signum() > 0;
		JSONObject coupon = s.owned("coupons", u, couponId);
		if (coupon != null && couponUsable(coupon, base, mail))
			save = money(coupon.opt("money")).min(base);
		JSONObject card = mail || activity ? null : s.owned("rebateCards", u, cardId);
		if (card != null && cardUsable(card))
			cardSave = money(base.multiply(money(card.opt("savePercent"))).movePointLeft(2));
		BigDecimal net = base.subtract(save).subtract(cardSave).max(BigDecimal.ZERO);
		if (!activity)
			points = money(rebateValue).max(BigDecimal.ZERO).min(money(u.optDouble("rebateValue", 0))).min(net);
		net = net.subtract(points);
		JSONObject o = put(put(put(put(put(ok(), "goodsPrice", amount(goods)), "savePrice", amount(save)), "activitySavePrice", amount(t[1])),
				"rebateCardPrice", amount(cardSave)), "rebateValue", amount(points));
		put(put(put(put(o, "member", member), "vipOrder", vipOrder), "showMember", showMember), "canDiscount", amount(t[2]));
		put(put(o, "userVipConf", showMember == 1 ? plan : null), "memberPrice", amount(member == 1 ? money(plan.opt("money")) : BigDecimal.ZERO));
		put(o, "regulations", s.data().getJSONObject("rules").optString("regulations"));
		BigDecimal freight = BigDecimal.ZERO, tax = BigDecimal.ZERO, oversea = BigDecimal.ZERO, service = BigDecimal.ZERO, pay = net;
		if (mail) {
			if (net.compareTo(money(set.opt("freeFreight"))) < 0)
				freight = money(set.opt("freight"));
			for (JSONObject c : ls) {
				JSONObject g = s.goods(c.opt("goodsId"));
				if (g.optInt("dutyFreeFlag") != 1)
					tax = tax.add(unit(g, true, member == 1 || vipOrder == 1).multiply(new BigDecimal(c.optInt("quantity")))
							.multiply(new BigDecimal(g.optString("taxRate", "0"))));
			}
			tax = money(tax);
			oversea = money(goods.multiply(new BigDecimal(set.optString("overseaCost", "0")))); // "收取商品金額的x%的手續費"
			net = net.add(freight).add(tax).add(oversea);
			pay = net;
		} else {
			if (storeType == 1)
				pay = money(net.multiply(new BigDecimal(set.optString("orderFee", "0"))));
			// the fee is on the deposit ("收取定金的x%") or, paying in full, on the goods amount ("收取商品金額x%")
			service = money((storeType == 1 ? pay : goods).multiply(new BigDecimal(set.optString("serviceFee", "0"))));
			net = net.add(service);
		}
		put(put(put(put(o, "freight", amount(freight)), "taxPrice", amount(tax)), "overseaPrice", amount(oversea)), "servicePrice", amount(service));
		return put(put(put(o, "orderBasePrice", amount(pay)), "depositPrice", amount(pay.add(service))), "actualPrice", amount(net));
	}

	// ---- orders ----

	static JSONObject addOrder(ShopServer s, Request r) throws Exception {
		JSONObject u = s.userByToken(r.str("token"));
		if (u == null)
			return fail(400, "登錄已失效，請重新登錄");
		List<JSONObject> ls = lines(s, u, r.str("cartids"));
		if (ls.isEmpty())
			return fail(1, "購物車中沒有這些商品");
		boolean mail = ls.get(0).optInt("shipWay") == 3;
		JSONObject addr = s.owned("addresses", u, r.str("addressId"));
		if (addr == null)
			return fail(3, "對不起，您選擇的地址不存在");
		JSONObject store = mail ? null : s.find("stores", r.query.containsKey("storeId") ? r.str("storeId") : u.optString("storeId"));
		if (!mail && store == null)
			return fail(1, "請選擇提貨門店");
		if (mail && u.optInt("realNameStatus") != 1)
			return fail(2, "對不起，您還未進行實名認證");
		for (JSONObject c : ls) {
			int bad = invalid(s, s.goods(c.opt("goodsId")), c.optInt("quantity"), mail ? 3 : 2);
			if (bad != 0)
				return bad == 8 ? fail(1, "抱歉，該商品暫不支持直郵！") : fail(bad == 3 ? 4 : 5, bad == 3 ? "對不起，您選擇商品库存不足" : "對不起，您選擇商品搶光了");
		}
		if (mail)
			for (JSONObject o : s.owned("orders", u))
				if (o.optInt("shipWay") == 3 && o.optInt("addressId") == addr.optInt("id") && o.optInt("status") != 26
						&& o.optString("createTime").startsWith(today()))
					return fail(6, "您选择的收貨人信息今日已提交过直郵訂單");
		JSONObject coupon = s.owned("coupons", u, r.str("userCouponId")), card = mail ? null : s.owned("rebateCards", u, r.str("rebateCardId"));
		if (!r.str("userCouponId").isEmpty() && (coupon == null || coupon.optInt("isUsed") == 1)
				|| !mail && !r.str("rebateCardId").isEmpty() && (card == null || !cardUsable(card))
				|| money(r.str("rebateValue")).compareTo(money(u.optDouble("rebateValue", 0))) > 0)
			return fail(11, "訂單金額有變動，請重新確認");
		JSONObject o = settle(s, u, ls, mail ? 3 : r.num("storeType", 2), r.str("userCouponId"), r.str("rebateCardId"), r.str("rebateValue"),
				r.num("member", 0));
		if (coupon != null && o.optDouble("savePrice") <= 0 && !r.str("userCouponId").isEmpty())
			return fail(11, "優惠券不可用，請重新確認");
		int id = s.nextId();
		o.remove("result");
		o.remove("regulations");
		put(put(put(put(o, "id", id), "orderNo", (mail ? "P" : "S") + today().replace("-", "") + id), "userId", u.optInt("id")), "shipWay", mail ? 3 : 2);
		put(put(put(put(o, "storeType", r.num("storeType", 2)), "storeId", store == null ? 0 : store.optInt("id")), "addressId", addr.optInt("id")),
				"address", copy(addr));
		put(put(put(put(o, "status", 1), "refundStatus", 0), "printFlag", 0), "refundMoney", 0);
		put(put(put(o, "createTime", time(System.currentTimeMillis())), "userCouponId", r.str("userCouponId")), "rebateCardId",
				card == null ? "" : r.str("rebateCardId"));
		boolean vip = o.optInt("member") == 1 || o.optInt("vipOrder") == 1;
		put(o, "vipSave", vip ? o.optDouble("canDiscount") : 0);
		put(o, "memberOpenRecord", o.optInt("member") == 1
				? put(put(new JSONObject(), "memberFee", o.getJSONObject("userVipConf").optString("money")), "combo",
						o.getJSONObject("userVipConf").optString("combo")) : null);
		JSONArray goods = new JSONArray();
		for (JSONObject c : ls) {
			JSONObject g = s.find("goods", c.opt("goodsId"));
			goods.put(put(put(put(put(new JSONObject(), "goodinfoId", g.optInt("id")), "title", g.optString("title")), "imgpath",
					g.optString("imgpath")), "price", amount(unit(g, mail, vip))).put("quantity", c.optInt("quantity")));
			put(g, "warestock1", g.optInt("warestock1") - c.optInt("quantity"));
			JSONArray carts = s.list("carts");
			for (int i = carts.length() - 1; i >= 0; i--)
				if (carts.getJSONObject(i) == c)
					carts.remove(i);
		}
		put(o, "orderGoods", goods);
		if (o.optDouble("savePrice") > 0)
			put(coupon, "isUsed", 1);
		if (o.optDouble("rebateCardPrice") > 0)
			put(card, "isUsed", 1);
		put(u, "rebateValue", amount(money(u.optDouble("rebateValue", 0)).subtract(money(o.opt("rebateValue")))));
		s.list("orders").put(o);
		return put(ok(), "order", o);
	}

	static JSONObject addToCart(ShopServer s, Request r) throws Exception {
		JSONObject u = s.userByToken(r.str("token"));
		if (u == null)
			return fail(400, "登錄已失效，請重新登錄");
		JSONObject g = s.goods(r.str("goodsId")), set = s.data().getJSONObject("systemSet");
		if (g == null)
			return fail(1, "商品不存在");
		int shipWay = r.num("shipWay", 2) == 3 ? 3 : 2, qty = Math.max(1, r.num("quantity", 1));
		if (shipWay == 3 && set.optInt("overseaOpen", 1) == 0)
			return fail(7, "直郵功能暫停開放");
		JSONObject line = null;
		for (JSONObject c : s.owned("carts", u))
			if (c.optInt("goodsId") == g.optInt("id") && c.optInt("shipWay") == shipWay)
				line = c;
		int total = qty + (line == null ? 0 : line.optInt("quantity"));
		int bad = invalid(s, g, total, shipWay);
		if (bad == 5 || bad == 8)
			return fail(bad, bad == 5 ? "對不起，該商品已搶光" : "該商品暫不支持直郵");
		if (total > set.optInt(shipWay == 2 ? "storeLimitNum" : "overSeaLimitNum", Integer.MAX_VALUE))
			return fail(4, "超過限購數量");
		if (bad == 3)
			return fail(3, "庫存不足");
		if (line == null) {
			line = put(put(put(put(new JSONObject(), "id", s.nextId()), "userId", u.optInt("id")), "goodsId", g.optInt("id")), "shipWay", shipWay);
			s.list("carts").put(put(line, "promotionId", r.num("promotionId", 0)));
		}
		put(line, "quantity", total);
		return put(ok(), "cartId", line.optInt("id"));
	}
}
