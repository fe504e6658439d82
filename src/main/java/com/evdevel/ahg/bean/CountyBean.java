/*
 * Holds one county as public fields: id, code, name and city_code.
 */
package com.evdevel.ahg.bean;

public class CountyBean {

	public int id;
	public String code;
	public String name;
	public String city_code;

}
