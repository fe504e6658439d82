/*
 * Holds one province as an id, code and province name.
 */
package com.evdevel.ahg.bean;

public class ProvinceBean {

	public int id;
	public String code;
	public String province;

}
