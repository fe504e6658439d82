/*
 * Holds one coupon as public fields; money and condition are strings, so any arithmetic on them
 * needs parsing first.
 */
package com.evdevel.ahg.bean;

public class CouponBean {
    public int id;
    public String description;
    public int type;
    public String money;
    public String condition;
    public String validTime;
    public String invalidTime;
    public int coupon_id;
    public String name;
    public String stamper;
    public int pointer;
    public int flag;
    public int used_num;
    public int not_used_num;

}
