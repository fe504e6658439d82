/*
 * Holds one goods item of a list, with price, stock counts, tags and members' pricing as public
 * fields.
 */
package com.evdevel.ahg.bean;

import org.json.JSONArray;

public class NewsBean {
	
	public String newsTitle;
	/**
	 * newsContent is a double, unlike the String newsTitle beside it.
	 */
	public double newsContent;
	public String newsIconUrl;
	/**
	 * Starts as "0.0" rather than null, so parsing it as a number works even when it was never
	 * assigned.
	 */
	public String b2bOriginalPrice = "0.0";
	public int stock;
	public int stockStore;
	public int stockStoreBh;
	public int stockStoreWp;
	public int overseaFlag;
	public int dutyFreeFlag;


	public int goodId;
	public String all_message;
	public JSONArray promotionTags;

	public int copywritingEnable;
	public String copywritingText;
	public int limitBuyFlag;
	public JSONArray goodsLabels;
	public int dropFlag;

	//会员----------------------->
	public int vipActivity;
	public double vipStorePrice;
	public double vipOverseaPrice;
	public String vipStoreDiscount;
	public String vipOverseaDiscount;

}
