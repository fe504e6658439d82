/*
 * Wraps a single string field, news.
 */
package com.evdevel.ahg.bean;

public class UpdataBean{


	public String news;

}
