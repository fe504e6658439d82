/*
 * Pairs a time string with a message for one entry.
 */
package com.evdevel.ahg.bean;

public class ExpressBean {

	public String time;
	public String message;

}
