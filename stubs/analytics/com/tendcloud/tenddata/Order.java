/*
 * Stand-in for the TalkingData analytics SDK's Order (no registry serves the SDK).
 * It only holds the order and its items so that TCAgent can log them; nothing is sent.
 */
package com.tendcloud.tenddata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {

	private final JSONObject data = new JSONObject();
	private final JSONArray items = new JSONArray();

	private Order(String orderId, int total, String currencyType) {
		try {
			data.put("orderId", orderId);
			data.put("total", total);
			data.put("currencyType", currencyType);
			data.put("items", items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static Order createOrder(String orderId, int total, String currencyType) {
		return new Order(orderId, total, currencyType);
	}

	public Order addItem(String itemId, String category, String name, int unitPrice, int amount) {
		try {
			items.put(new JSONObject().put("id", itemId).put("category", category).put("name", name)
					.put("unitPrice", unitPrice).put("amount", amount));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
