/*
 * Holds one entry as three strings: content, value and validTime.
 */
package com.evdevel.ahg.bean;

/**
 * @功能: 返利
 */
public class FanLiBean {

    public String content;
    public String value;
    public String validTime;
}
