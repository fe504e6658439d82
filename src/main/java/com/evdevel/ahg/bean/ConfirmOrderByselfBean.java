/*
 * Holds one goods line for order confirmation: title, image, quantity, price, and the members'
 * price and discount fields.
 */
package com.evdevel.ahg.bean;

public class ConfirmOrderByselfBean {
    public String trade_title;
    public String trade_img;
    public int trade_num;
    public double trade_price;
    public int isActivity;
    public String warehouseName;
    public int vipActivity;
    public double vipStorePrice;
    public double vipOverseaPrice;
    public String vipStoreDiscount;
    public String vipOverseaDiscount;
}
