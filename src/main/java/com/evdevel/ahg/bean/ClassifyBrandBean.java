/*
 * Holds one brand entry: its id, name, two pinyin strings and brnadImgUrl.
 */
package com.evdevel.ahg.bean;

public class ClassifyBrandBean {
	public int brandId;
	public String brandName;
	public String pinyin;
	public String Fpinyin;
	public String brnadImgUrl;
}
