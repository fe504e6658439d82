/*
 * Holds one search-result goods entry: ids, title, image, prices, stock counts, brand, raw JSON
 * tags, country and members' pricing.
 */
package com.evdevel.ahg.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchBean {
	public String all_message;
	public int trade_id;
	public String tradeTitle;
	public String tradeImg;// 商品图片
	public int stock;
	public int stockStore;
	public int stockStoreBh;
	public int stockStoreWp;
	public int overseaFlag;
	public int dutyFreeFlag;
	public JSONObject country;


	/**
	 * price and originalPrice are doubles, but b2bOriginalPrice is a String that stays null unless
	 * assigned.
	 */
	public double price;
	public String b2bOriginalPrice;
	public int brand_id;
	public String brand;
	public JSONArray promotionTags;
	public double originalPrice;

	public int copywritingEnable;
	public String copywritingText;
	public int limitBuyFlag;
	public JSONArray goodsLabels;
	public int dropFlag;
	public int limitStatus;

	//会员----------------------->
	public int vipActivity;
	public double vipStorePrice;
	public double vipOverseaPrice;
	public String vipStoreDiscount;
	public String vipOverseaDiscount;

}
