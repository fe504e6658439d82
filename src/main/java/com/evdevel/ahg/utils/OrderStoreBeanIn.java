package com.evdevel.ahg.utils;

/**
 * One goods line of an order row (OrderNormalAdapter).
 */
public class OrderStoreBeanIn {
	public String trade_title;
	public String trade_price;
	public int trade_num;
	public String trade_img;
}
