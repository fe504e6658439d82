/*
 * Holds one order record as public fields; refundMoney and time are strings, while status and
 * dealType are plain ints that default to 0.
 */
package com.evdevel.ahg.bean;

/**
 * @功能: 提现记录  轻松管家订单javabean
 */
public class ExtractBean {

    public int orderId;
    public String outOrderNo;
    public String tradeTitle;
    public String statue;
    public String time;
    public String payWay;
    public String remark;
    public String refundMoney;
    public String tradeImg;
    public String validity;
    public int dealType;
    public int status;





}
