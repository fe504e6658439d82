package com.evdevel.ahg.utils;

import android.view.View;

/**
 * Receives every click of an order row; the view's tags (tag_OrderOpWay, tag_OrderId,
 * tag_OrderStatus, tag_OrderPrice, tag_OrderInfo) tell what was asked.
 */
public interface OrderCallback {
	void click(View v);
}
