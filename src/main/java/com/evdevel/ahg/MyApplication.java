package com.evdevel.ahg;

import android.app.Application;

import com.tendcloud.tenddata.Order;

/**
 * Application-wide state shared by the screens: the cart-changed flag (set after adding to the
 * cart or ordering, read by the cart tab to reload) and the analytics order of the last checkout.
 */
public class MyApplication extends Application {

	private boolean cartChange;
	private Order tcOrder;

	public void setCartChange(boolean cartChange) {
		this.cartChange = cartChange;
	}

	public boolean isCartChange() {
		return cartChange;
	}

	public void setTCOrder(Order order) {
		this.tcOrder = order;
	}

	public Order getTCOrder() {
		return tcOrder;
	}
}
