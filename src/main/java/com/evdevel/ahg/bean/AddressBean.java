/*
 * Holds one shipping address as public fields; unset fields stay null or 0.
 */
package com.evdevel.ahg.bean;

public class AddressBean {

	public int id;
	public String name;
	public String province;
	public String city;
	public String county;
	public String detail;
	public String phone;
	public String postcode;
	public int isDefault;// 是否默认地址

	
}
