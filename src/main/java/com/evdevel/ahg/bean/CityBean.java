/*
 * Holds one city as plain public fields: id, code, name and province_code.
 */
package com.evdevel.ahg.bean;

public class CityBean {

	public int id;
	public String code;
	public String name;
	public String province_code;

}
