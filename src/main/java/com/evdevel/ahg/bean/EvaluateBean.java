/*
 * Holds one goods line; goodPrice is a boxed Double, null until set.
 */
package com.evdevel.ahg.bean;

public class EvaluateBean {


	public int goodinfoId;
	public int quantity;
	public Double goodPrice;
	public String trade_title;//商品标题
	public String trade_img;//商品图片

}
