/*
 * Holds one home-page item as public fields grouped by template or section, such as D-template
 * goods, countdown times, labels and paging. Fields that are not set stay null, 0 or false.
 */
package com.evdevel.ahg.bean;

import android.graphics.Bitmap;

import java.util.List;

import org.json.JSONArray;

public class HomeNewsBean {

	public String isTitle;//是否是标题
	public int templateId;//自定义模板id
	public String subTitle;//模板子标题
	public String title;//模板标题

	public String imgUrl;
	public String proDetailRealImgUrl;

	public boolean isAddmore;
	public JSONArray templates;
	public JSONArray goodsForD;
	public JSONArray bannerList;
	public String backupImg;

	//D模板 商品数据
	public int ModelDId;
	public String ModelDTitle;
	public String ModelDImgUrl;
	public double ModelDPrice;

	//滚动
	public String slogan;


	public long endTime;
	public long beginTime;
	public long nowTime;
	//限时抢购
	public JSONArray goodsLabels;
	public int timesId;

	public String templateNo;
	public boolean isUpFinish;
	public int page;//商品坑第几页

	//评价晒图
	public boolean isAddEvaImg;
	//新品热卖
	public List<SearchBean> newsBeanReMaiList;
	//悬浮气泡
	public int iconType;
	//预约自提 加入购物车
	public int lastTimesFlag;

	/**
	 * A decoded Android Bitmap held inside the bean, which keeps its pixel memory reachable for as
	 * long as the bean is.
	 */
	public Bitmap imgBitmap;

}
