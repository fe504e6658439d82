/*
 * Stand-in for the app's shop backend: the calls of the order lists (OrderList, OrderStoreList)
 * and the message centre (MessageList) that shared/API.md does not list. Orders are the ones
 * /order/add keeps in "orders" (shipWay 2 = store pickup, 3 = mail); messages are "messages"
 * (userId 0 = to everyone, readBy = the users who have read it).
 *
 *   GET /order/list?userId&way=post|store&status=0..4  -> data: the orders, newest first
 *       (status tab 0 all, 1 to pay {1}, 2 to ship/pack {2,7,19,20} not refunded, 3 to receive/pick up {8},
 *       4 to comment {9} for mail, done {9,25} for store)
 *   PUT /order/cancel|confirm|refund|comment(&content)|delete|buyagain?orderId&userId
 *   GET /order/logistics?orderId&userId                  -> data: company, waybillNo, traces[time, context]
 *   GET /msg/list?userId   -> data: [id, title, subTitle, image, time, read]
 *   PUT /msg/read?userId   -> marks the user's messages read (/msg0 then counts 0)
 * The caller is the user of the token, else of userId; errors are in result (1) with msg.
 */
package com.evdevel.ahg.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.evdevel.ahg.server.ShopServer.*;

class OrderRoutes {

	interface Change {
		JSONObject apply(JSONObject order) throws Exception;
	}

	static final List<Integer> TO_SHIP = Arrays.asList(2, 7, 19, 20);

	static void register(final ShopServer s) {
		s.route("GET", "/order/list", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			int shipWay = "store".equals(r.str("way")) ? 2 : 3, tab = r.num("status", 0);
			JSONArray out = new JSONArray();
			List<JSONObject> mine = s.owned("orders", u);
			for (int i = mine.size() - 1; i >= 0; i--) {
				JSONObject o = mine.get(i);
				int st = o.optInt("status");
				if (o.optInt("shipWay") == shipWay && (tab == 0 || tab == 1 && st == 1 || tab == 2 && TO_SHIP.contains(st) && o.optInt("refundStatus") != 2
						|| tab == 3 && st == 8 || tab == 4 && (st == 9 || shipWay == 2 && st == 25)))
					out.put(o);
			}
			return put(ok(), "data", out);
		});
		change(s, "/order/cancel", o -> {
			if (o.optInt("status") != 1)
				return fail(1, "該訂單不可取消");
			for (int i = 0; i < o.getJSONArray("orderGoods").length(); i++) {
				JSONObject line = o.getJSONArray("orderGoods").getJSONObject(i);
				JSONObject g = s.find("goods", line.opt("goodinfoId"));
				if (g != null)
					put(g, "warestock1", g.optInt("warestock1") + line.optInt("quantity"));
			}
			put(o, "status", 26);
			return ok();
		});
		change(s, "/order/confirm", o -> {
			if (o.optInt("status") != 8)
				return fail(1, "該訂單不可確認收貨");
			put(put(o, "status", 9), "signTime", time(System.currentTimeMillis()));
			return ok();
		});
		change(s, "/order/refund", o -> {
			int st = o.optInt("status");
			if (!TO_SHIP.contains(st) || o.optInt("refundStatus") != 0 || st != 2 && o.optInt("printFlag") != 0
					|| s.data().getJSONObject("tuikuanSet").optInt("overSeaRefundSwitch") != 1)
				return fail(1, "該訂單不可申請退款");
			put(put(o, "refundStatus", 1), "refundTime", time(System.currentTimeMillis()));
			return ok();
		});
		s.route("PUT", "/order/comment", r -> {
			if (r.str("content").trim().isEmpty())
				return fail(1, "請輸入評價內容");
			return change(s, r, o -> {
				if (o.optInt("status") != 9)
					return fail(1, "該訂單不可評價");
				put(put(o, "status", 25), "comment", r.str("content").trim());
				return ok();
			});
		});
		change(s, "/order/delete", o -> {
			int st = o.optInt("status");
			if (st != 9 && st != 25 && st != 26)
				return fail(1, "該訂單不可刪除");
			JSONArray all = s.list("orders");
			for (int i = all.length() - 1; i >= 0; i--)
				if (all.getJSONObject(i) == o)
					all.remove(i);
			return ok();
		});
		s.route("PUT", "/order/buyagain", r -> change(s, r, o -> {
			// each line goes back into the cart of its ship way, with the checks of PUT /user/shopping
			for (int i = 0; i < o.getJSONArray("orderGoods").length(); i++) {
				JSONObject line = o.getJSONArray("orderGoods").getJSONObject(i);
				Map<String, String> q = new HashMap<>(r.query);
				q.put("goodsId", line.optString("goodinfoId"));
				q.put("quantity", line.optString("quantity"));
				q.put("shipWay", o.optString("shipWay"));
				JSONObject added = CheckoutApi.addToCart(s, new Request("PUT", "/user/shopping", q));
				if (added.optInt("result") != 0)
					return added;
			}
			return ok();
		}));
		s.route("GET", "/order/logistics", r -> change(s, r, o -> {
			int st = o.optInt("status");
			if (st == 1 || st == 26)
				return fail(1, "暫無物流信息");
			boolean store = o.optInt("shipWay") == 2;
			JSONObject shop = store ? s.find("stores", o.opt("storeId")) : null;
			JSONArray traces = new JSONArray();
			if (st == 9 || st == 25)
				traces.put(trace(o.optString("signTime", o.optString("createTime")), store ? "您已在門店提貨" : "您的包裹已簽收"));
			if (st == 8 || st == 9 || st == 25)
				traces.put(trace(o.optString("createTime"), store ? "商品已到達" + (shop == null ? "門店" : shop.optString("name")) + "，請憑訂單號提貨"
						: "包裹已從倉庫發出"));
			traces.put(trace(o.optString("createTime"), o.optInt("refundStatus") == 1 ? "退款申請已提交，等待審核" : "訂單已付款，等待" + (store ? "打包" : "發貨")));
			traces.put(trace(o.optString("createTime"), "訂單已提交"));
			JSONObject d = put(put(new JSONObject(), "company", store ? "門店自提" : "順豐速運"), "waybillNo",
					store ? o.optString("orderNo") : "SF" + o.optString("orderNo").replaceAll("\\D", ""));
			return put(ok(), "data", put(d, "traces", traces));
		}));
		s.route("GET", "/msg/list", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			JSONArray out = new JSONArray();
			List<JSONObject> all = s.owned("messages", null);
			for (int i = all.size() - 1; i >= 0; i--) {
				JSONObject m = all.get(i);
				if (m.optInt("userId") == 0 || m.optInt("userId") == u.optInt("id"))
					out.put(put(put(put(put(put(put(new JSONObject(), "id", m.optInt("id")), "title", m.optString("title")), "subTitle",
							m.optString("content")), "image", m.optString("image")), "time", m.optString("createTime")), "read",
							readBy(m, u) ? 1 : 0));
			}
			return put(ok(), "data", out);
		});
		s.route("PUT", "/msg/read", r -> {
			JSONObject u = s.user(r);
			if (u == null)
				return fail(1, "請先登錄");
			for (JSONObject m : s.owned("messages", null))
				if ((m.optInt("userId") == 0 || m.optInt("userId") == u.optInt("id")) && !readBy(m, u)) {
					if (m.optJSONArray("readBy") == null)
						put(m, "readBy", new JSONArray());
					m.getJSONArray("readBy").put(u.optInt("id"));
				}
			return ok();
		});
	}

	static boolean readBy(JSONObject m, JSONObject u) {
		JSONArray a = m.optJSONArray("readBy");
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optInt(i) == u.optInt("id"))
				return true;
		return false;
	}

	static JSONObject trace(String time, String context) {
		return put(put(new JSONObject(), "time", time), "context", context);
	}

	/** PUT path?orderId: the change applied to the caller's order. */
	static void change(final ShopServer s, String path, final Change c) {
		s.route("PUT", path, r -> change(s, r, c));
	}

	static JSONObject change(ShopServer s, Request r, Change c) throws Exception {
		JSONObject o = s.owned("orders", s.user(r), r.str("orderId"));
		return o == null ? fail(1, "訂單不存在") : c.apply(o);
	}
}
