/*
 * Stand-in for the app's shop backend: system settings, popups, login and the lucky-draw bubble
 * (shared/API.md 4.1, 4.6, 7.1, 7.2). Answers come from the seed data.
 */
package com.evdevel.ahg.server;

import org.json.JSONObject;

import static com.evdevel.ahg.server.ShopServer.*;

class SystemApi {

	static void register(final ShopServer s) {
		s.route("GET", "/systemset/detail", r -> {
			JSONObject d = s.data();
			return put(put(ok(), "systemSet", d.getJSONObject("systemSet")), "tuikuanSet", d.getJSONObject("tuikuanSet"));
		});
		s.route("GET", "/system/params/apppopup", r -> {
			JSONObject p = s.data().getJSONObject("popups").optJSONObject(r.str("name"));
			return p == null ? fail(1, "沒有提示") : put(ok(), "data", p);
		});
		s.route("GET", "/user/login", r -> {
			for (JSONObject u : s.all("users"))
				if (u.optString("phone").equals(r.str("phone")) && u.optString("password").equals(r.str("password"))) {
					JSONObject user = new JSONObject();
					for (String k : new String[] {"id", "nickname", "image"})
						put(user, k, u.opt(k));
					put(put(user, "phoneNumber", u.optString("phone")), "userType", CheckoutApi.vipOrder(s, u) == 1 ? 2 : 0);
					return put(put(ok(), "user", user), "token", s.login(u));
				}
			return fail(1, "手機號或密碼錯誤");
		});
	}
}
