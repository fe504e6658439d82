/*
 * Holds one cut-price record with most values kept as Strings, prices and ids included, plus a raw
 * user JSON object, so comparing or summing values needs parsing first.
 */
package com.evdevel.ahg.bean;

import org.json.JSONObject;

public class CutBean {

    public String userName;

    public String userImage;
    public String nickname;
    public String time;
    public String inId;
    public String cutPrice;
    public String remainingCutPrice;
    public String title;
    public String saveNum;
    public String image;
    public String cutGoodsValue;
    public String joinActivite;
    public JSONObject user;

    public String goodsId;
    public String cutUserId;
    public int cutPriceWinStatus;
    public String imgpath;
    public long endTime;
    public String modifyTime;

}
