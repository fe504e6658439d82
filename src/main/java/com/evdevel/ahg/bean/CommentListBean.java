/*
 * Holds one user review: author, star count, text, a raw JSON array of images and the time.
 */
package com.evdevel.ahg.bean;

import org.json.JSONArray;

public class CommentListBean {
    public String username;
    public int stars;
    public String content;
    public JSONArray commentImages;
    public String headPortrait;
    public String createTime;
    public String proDetailRealImgUrl;
}
