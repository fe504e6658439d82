/*
 * Holds one order record for logistics display; unlike ExtractBean, its orderId is a String, not
 * an int.
 */
package com.evdevel.ahg.bean;

public class LogisticBean {

    public String orderId;
    public String tradeTitle;
    public String statue;
    public String time;
    public String carrier;
    public String remark;
    public String refundMoney;
    public String tradeImg;
    public String logisticNum;
    public int status;
    public int dealType;


}
