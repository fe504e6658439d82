package com.evdevel.ahg.ui;

/**
 * The user's store-pickup orders: OrderList over the "store" orders, with the pickup tabs
 * ("orderTypeIndex" 0 = all, 1 = to pay, 2 = to pack, 3 = to pick up, 4 = done).
 */
public class OrderStoreList extends OrderList {
	{
		orderWay = "store";
		pageName = "自提訂單";
		tabNames = new String[] { "全部", "待付款", "待打包", "待取貨", "已完成" };
	}
}
