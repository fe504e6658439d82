/*
 * Holds one store's address, phone, name and image as strings.
 */
package com.evdevel.ahg.bean;

public class SelectStoreBean {

	public String store_address;
	public String store_phone;
	public String store_name;
	public String store_img;

}
