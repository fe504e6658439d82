/*
 * Holds one identity record; is_default is an int flag, not a boolean.
 */
package com.evdevel.ahg.bean;

/**
 * @功能: 认证
 */
public class RealNameBean {

    public int real_name_id;
    public int is_default;
    public String name;
    public String real_name_allInfo;
    public String card_num;
}
