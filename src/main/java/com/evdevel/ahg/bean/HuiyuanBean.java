/*
 * Holds one membership order record; fees, savings and times are all strings, and rechargeType is
 * an int.
 */
package com.evdevel.ahg.bean;

public class HuiyuanBean {

	public String outOrderNo;
	public String packageType;
	public String memberFee; // 会员费
	public int rechargeType; // 开通方式
	public String createTime;
	public String costSaving; // 会员省x元
	public String expirationTime;
	public String validTime; // 有效期

}
