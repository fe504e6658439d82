/*
 * Pairs a first_class_id with its first_class_name.
 */
package com.evdevel.ahg.bean;

public class FirstClassBean {
    public int first_class_id;
    public String first_class_name;
}
