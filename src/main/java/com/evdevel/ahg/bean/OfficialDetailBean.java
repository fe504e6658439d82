/*
 * Holds one goods entry with prices, stock counts, flags, raw JSON tags, country and members'
 * pricing. b2bOriginalPrice is a String, while originalPrice is a double.
 */
package com.evdevel.ahg.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficialDetailBean {
    public int trade_id;
    public String trade_title;
    public String trade_img;
    public double trade_price;
    public String b2bOriginalPrice;
    public int stock;
    public int stockStore;
    public int stockStoreBh;
    public int stockStoreWp;
    public int overseaFlag;
    public int dutyFreeFlag;
    public int limitBuyFlag;
    public double originalPrice;
    /**
     * Raw org.json values that stay null until set, so readers must check them before indexing.
     */
    public JSONArray promotionTags;
    public JSONObject country;


    public int copywritingEnable;
    public String copywritingText;
    public JSONArray goodsLabels;
    public int limitStatus;

    //会员----------------------->
    public int vipActivity;
    public double vipStorePrice;
    public double vipOverseaPrice;
    public String vipStoreDiscount;
    public String vipOverseaDiscount;
}
