package com.evdevel.ahg.fragment;

import com.evdevel.ahg.bean.UserItemBean;

/**
 * One entry of the account tab's grid: a UserItemBean built from its name and bubble text.
 */
public class UserItem extends UserItemBean {

	public UserItem(String itemName, String itemBubble) {
		this.itemName = itemName;
		this.itemBubble = itemBubble;
	}
}
