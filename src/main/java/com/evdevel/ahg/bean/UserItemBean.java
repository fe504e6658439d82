/*
 * Holds one item's name and bubble text as strings.
 */
package com.evdevel.ahg.bean;

public class UserItemBean {

	public String itemName;
	public String itemBubble;

}
