/*
 * Pairs a second_class_id with its second_class_name.
 */
package com.evdevel.ahg.bean;

public class SecondClassBean {
	public int second_class_id;
	public String second_class_name;
}
