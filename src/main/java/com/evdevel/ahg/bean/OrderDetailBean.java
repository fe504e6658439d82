/*
 * Holds one goods line of an order; canSaleAfter defaults to false.
 */
package com.evdevel.ahg.bean;

public class OrderDetailBean {
	public double proPrice;
	public String proTitle;
	public int proQuantity;
	public String proUrl;
	public String warehouseName;
	public int goodinfoId;// 商品id
	public String goodData;
	public boolean canSaleAfter;
}
