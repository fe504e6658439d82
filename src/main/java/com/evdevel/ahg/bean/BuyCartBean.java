/*
 * Holds one shopping-cart entry as public fields that mix goods data, stock counts, promotion data
 * and members' pricing. The type also holds lists of itself, so one instance can act as a group of
 * entries.
 */
package com.evdevel.ahg.bean;

import com.evdevel.ahg.adapter.CartListAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyCartBean {
	public int couponFlag;// 是否使用优惠券
	public int dropFlag;//是否为掉线商品
	public int overseaFlag;
	public int dutyFreeFlag;
	public String zongji;
	public int stock;
	public int stockStore;
	public int stockStoreBh;
	public int stockStoreWp;
	/**
	 * Child entries of this same type, so an entry can carry nested entries; the field is null
	 * until it is assigned.
	 */
	public List<BuyCartBean> list;
	public double saveMoney;
	public JSONArray shoppingCartModel;
	public String lack;

	public List<BuyCartBean> cartList;// 选中的购物车商品集合
	public JSONObject promotionTag;

	public String warehouseName;
	public int id;
	public int goodsId;// 商品id
	public int proQuantity;// 商品数量
	public String proTitle;// 商品标题
	public String proUrl;// 商品图片
	public double proPrice;// 商品价格
	public boolean isWarehouseSeled = false;
	public boolean isSeled;
	public double tax;

	/**
	 * Holds a reference to an adapter, so while a bean stays reachable, this adapter stays
	 * reachable too.
	 */
	public CartListAdapter adapter;

	//满赠活动
	public JSONObject promotionCart;
	public boolean isManZeng;
	public int promotionId;
	public int giftFlag;
	public JSONArray promotionTags;

	public int shipWay;//配送方式
	//限购--------------------->
	public int limitBuyFlag;
	public int limitQty;
	public int limitFlag;
	public long endTime;
	public long beginTime;
	public long nowTime;

	//会员----------------------->
	public int vipActivity;
	public double vipStorePrice;
	public double vipOverseaPrice;
	public String vipStoreDiscount;
	public String vipOverseaDiscount;

}
