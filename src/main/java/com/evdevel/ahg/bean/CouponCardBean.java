/*
 * Holds one coupon card: id, text, savePercent, a used flag and validTime.
 */
package com.evdevel.ahg.bean;

public class CouponCardBean {

    public int id;
    public String content;
    public double savePercent;
    public boolean isUsed;
    public String validTime;


}
