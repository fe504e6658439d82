/*
 * Plain data holder for one order row, filled field by field by its users. trade_list starts
 * empty, so goods lines can be added without a null check.
 */
package com.evdevel.ahg.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One order row of OrderNormalAdapter.
 */
public class OrderStoreBeanOut {
	public int order_id;
	public String order_num;
	public int order_trade_num;
	public String order_total_money;
	public int order_statue;
	public int refundStatus;
	public int printFlag;
	public String refundMoney;
	public JSONObject memberOpenRecord;
	public List<OrderStoreBeanIn> trade_list = new ArrayList<OrderStoreBeanIn>();
}
