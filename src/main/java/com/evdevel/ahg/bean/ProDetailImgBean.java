/*
 * Wraps a single image URL string.
 */
package com.evdevel.ahg.bean;

public class ProDetailImgBean {
	public String imgUrl;

}
