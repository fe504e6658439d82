/*
 * Holds the same store strings as SelectStoreBean plus an int is_default flag.
 */
package com.evdevel.ahg.bean;

public class StoreAddressBean {

	public String store_img;
	public String store_name;
	public String store_address;
	public String store_phone;
	public int is_default;
}
