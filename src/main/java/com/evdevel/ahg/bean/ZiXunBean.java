/*
 * Holds one entry with an id, image URL, time, title and subtitle.
 */
package com.evdevel.ahg.bean;

/**
 * @功能: 自定义帮助中心
 */
public class ZiXunBean {


	public int id;
	public String imgUrl;
	public String time;
	public String title;
	public String subTitle;

}
