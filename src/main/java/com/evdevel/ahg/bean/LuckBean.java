/*
 * Holds one draw entry; luckDrawInfos stays raw JSON, nowTime is a long and openTime is a string.
 */
package com.evdevel.ahg.bean;

import org.json.JSONArray;

public class LuckBean {


    public int id;
    public String title;
    public String subTitle;
    public String imgpath;
    public int joinCount;
    public int status;
    public String number;
    public String openTime;
    public int hasCount;
    public JSONArray luckDrawInfos;
    public long nowTime;
    public String lastObtainTime;

}
