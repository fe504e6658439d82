/*
 * Carries one goods entry of a list as public fields: ids, title, price, stock counts, raw JSON
 * tags and members' pricing.
 */
package com.evdevel.ahg.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @功能: 浏览记录
 */
public class CollectBean {

	public int flag;
	public int footId;// 足迹id
	public String isStart;
	public String footTime;// 足迹添加时间
	public int goodinfoId;// 商品id
	public int timesId;//商品团期
	public int limitBuyFlag;

	public String collect_title;// 商品标题
	public String collect_img;// 商品图片
	/**
	 * This is a boxed Double, so it is null until set, and unboxing it into a double while it is
	 * null throws a NullPointerException.
	 */
	public Double collect_price;// 商品价格
	public int sales;// 销量
	public String all_message;// 商品规格
	public boolean isTimeTitle;
	public int stock;
	public int stockStore;
	public int stockStoreBh;
	public int stockStoreWp;
	public int overseaFlag;
	public int dutyFreeFlag;
	public int stockAll;
	/**
	 * These are kept as raw org.json values and are null until assigned, so readers must check
	 * them and index or parse them themselves.
	 */
	public JSONArray promotionTags;
	public JSONObject country;
	public String b2bOriginalPrice;

	public double originalPrice;
	public int copywritingEnable;
	public String copywritingText;
	public JSONArray goodsLabels;
	public int dropFlag;
	public int limitStatus;

	//会员----------------------->
	public int vipActivity;
	public double vipStorePrice;
	public double vipOverseaPrice;
	public String vipStoreDiscount;
	public String vipOverseaDiscount;
	public int virtualStock;
	public int virtualStockAll;

}
