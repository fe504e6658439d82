/*
 * Binds a list of SearchBean products to grid rows that show a country line, stacked label images,
 * promotion tags, stock and direct-mail badges, prices with a discount figure, a thumbnail and a
 * title. The constructor reads the saved user, token and system config from SharedPreferences and
 * builds a Handler that interprets cart responses. Tapping a row opens ProDetail. Tapping the cart
 * icon either sends a PUT to the shopping endpoint through sendHttpRequest or routes to
 * LoginActivity. The worker thread posts the response body back to myHandler, which turns the
 * result code into a toast, a timed error banner on the TakeFinish screen, or a relogin dialog.
 */
package com.evdevel.ahg.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.ahg.MyApplication;
import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.SearchBean;
import com.evdevel.ahg.ui.LoginActivity;
import com.evdevel.ahg.ui.ProDetail;
import com.evdevel.ahg.ui.TakeFinish;
import com.evdevel.ahg.utils.TagLayout;
import com.evdevel.ahg.utils.UiUtils;
import com.evdevel.ahg.utils.WrapGridView;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表适配器
 */
public class TakeFinishTradeAdapter extends BaseAdapter{
	/**
	 * Assigned directly from the caller, not copied, so getCount, getItem and getView read the
	 * caller's list as it is when each row is bound.
	 */
	private List<SearchBean> mList;
	private LayoutInflater mInflater; 
	/**
	 * Static, and rebuilt by each constructor call with one thumbnail URL per product in list
	 * order, so it holds the URLs of the most recently created adapter.
	 */
	public static String[] URLS;
	private MyApplication app;
	private String baseUrl;
	private String appkey;
	/**
	 * Read only inside getView, so a change through setItemBg reaches a row only when that row is
	 * next bound.
	 */
	private Boolean isCanClick=true;
	/**
	 * Stays -1 when the saved user text is empty or has no integer id.
	 */
	private int userId=-1;
	private String token;
	/**
	 * Starts empty, so optInt on shipWay and the limit keys yields 0 until the constructor
	 * replaces it with the saved config.
	 */
	private JSONObject systemSetObj = new JSONObject();//系统配置信息
	private Handler myHandler;
	private TakeFinish context;
	/**
	 * Minimum gap in milliseconds between two accepted cart taps. cartLastTime records when the
	 * last accepted request was sent; it starts at 0, so the first tap always passes.
	 */
	private long cartDelayTime = 400;
	private long cartLastTime = 0;
	/**
	 * Message codes: add_cart_num marks a cart response, and log_err_out marks the delayed hide of
	 * the error banner.
	 */
	private final int add_cart_num = 2;
	private final int log_err_out=20;
    public TakeFinishTradeAdapter(final TakeFinish context,
            List<SearchBean> data,WrapGridView gridview) {
    	// The no-argument Handler binds to the looper of the thread running the constructor, so
    	// toasts, dialogs and banner calls in handleMessage run on that thread.
    	myHandler = new Handler(){
    		public void handleMessage(Message msg) {
            	switch (msg.what) {
            	// Queued 2000 ms after each banner is shown, so the banner hides two seconds
            	// later.
            	case log_err_out://隐藏错误提示
            		context.errorAlertHide();
            		break;
            	case add_cart_num:
            		try {
            			// The body that this request's worker read, handed on in the message.
            			String data=(String) msg.obj;
                		// A failed request delivers an empty string, which the JSONObject
                		// constructor rejects, so that case ends in the catch below with the retry
                		// toast.
                		JSONObject jsonObject = new JSONObject(data);
                		int result = jsonObject.optInt("result");
                		if (result == 0) {
                			UiUtils.showToast(context, "添加成功");
                			// Marks the cart as changed on the shared application object.
                			app.setCartChange(true);
                		} else if (result == 3) {//库存不足
                			context.errorAlertShow("庫存不足");
                			// Each banner case builds a fresh Message, because a Message object
                			// can't be queued twice.
                			Message message=new Message();
    						message.what=log_err_out;
    						myHandler.sendMessageDelayed(message, 2000);
    					} else if (result == 4) {//超过某个限量
    						String way;
    						// shipWay 2 picks 門店自提 and storeLimitNum. Any other value, including 0
    						// from an empty config, picks the other wording and overSeaLimitNum.
    						// Example: shipWay 2 with storeLimitNum 5 gives 超過門店自提的限量5件.
    						if(systemSetObj.optInt("shipWay")==2){
    							way="門店自提";
    						}else{
    							way="海外直郵";
    						}
    						int limitNum;
    						if(systemSetObj.optInt("shipWay")==2){
    							limitNum=systemSetObj.optInt("storeLimitNum");
    						}else{
    							limitNum=systemSetObj.optInt("overSeaLimitNum");
    						}
    						context.errorAlertShow("超過"+way+"的限量"+limitNum+"件");
    						Message message=new Message();
    						message.what=log_err_out;
    						myHandler.sendMessageDelayed(message, 2000);
    					} else if (result == 5) {//商品被抢光
    						context.errorAlertShow("對不起，該商品已搶光");
    						Message message=new Message();
    						message.what=log_err_out;
    						myHandler.sendMessageDelayed(message, 2000);
    					} else if (result == 400) {//token过期
    						// The saved user is blanked before the dialog appears, so later reads
    						// of userInfo treat the session as logged out even if the dialog is
    						// dismissed.
    						SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    						SharedPreferences.Editor editorlogin = myPre.edit();
    						editorlogin.putString("user", "");
    						editorlogin.commit();
    						new AlertDialog.Builder(context)
    							.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
    							.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
    								
    								@Override
    								public void onClick(DialogInterface dialog, int which) {
    									// Stores the same whichClass marker that the cart button
    									// writes for a logged-out tap, then opens LoginActivity.
    									SharedPreferences afterLogin = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
    							        SharedPreferences.Editor editor = afterLogin.edit();
    							        editor.putString("whichClass", "buyCart");
    							        editor.commit();
    									Intent intent = new Intent(context,LoginActivity.class);
    									context.startActivity(intent);
    								}
    							}).show();
    					}else if(result==7){//直邮功能暂停开放
    						UiUtils.showToast(context, "抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
    					}else if(result==8){//该商品不支持直邮
    						UiUtils.showToast(context, "抱歉，該商品暫不支持直郵！");
    					} else {
    						// Any other code shows the server's msg text as given.
    						UiUtils.showToast(context, jsonObject.optString("msg"));
    					}
                	} catch (JSONException e) {
            			e.printStackTrace();
            			UiUtils.showToast(context, "請求失敗，請稍後重試");
            		}
            		break;
            	}
            }
    	};
    	this.context=context;
    	// Base URL and app key come from string resources and are fixed for the adapter's
    	// lifetime.
    	baseUrl = context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey);
        this.mList = data;
        app=(MyApplication) context.getApplication();
        mInflater = LayoutInflater.from(context);
        URLS = new String[data.size()];
        for(int i = 0; i < data.size(); i++){
            URLS[i] = data.get(i).tradeImg;
        }
        
      //读取本地缓存用户信息
		SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// An empty user string makes the JSONObject constructor throw, leaving userId at -1. The
		// token read here is kept as the value from construction time.
		String user = myPre.getString("user","");
		token = myPre.getString("token", "");
		try {
			JSONObject jsonObject = new JSONObject(user);
			userId = jsonObject.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// systemSetObj stays empty when no config is saved or the saved text fails to parse.
		SharedPreferences systemSet = context.getSharedPreferences("mySystemPre", Context.MODE_PRIVATE);
	    String systemSetStr = systemSet.getString("systemSet", "");
	    if(systemSetStr.length()!=0){
	    	try {
	    		systemSetObj=new JSONObject(systemSetStr);
			} catch (Exception e) {
			}
	    }
    }
    
    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so the id for an item changes if items before it are added or
        // removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Copied to a final local so the click listeners created below capture this row's
        // position.
        final int cartId = position;
        ViewHolder viewHolder;
        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // holder kept in the tag. Every field below must therefore be set on every call, or a
        // recycled row keeps the previous product's state.
        if(convertView == null) {
        	viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.search_result_item, null);
            //国家相关信息
            viewHolder.countryImg = (ImageView) convertView.findViewById(R.id.countryImg);
            viewHolder.countryName = (TextView) convertView.findViewById(R.id.countryName);
            viewHolder.tradeImg = (ImageView) convertView.findViewById(R.id.search_result_img);
            viewHolder.zhiyou_img = (ImageView) convertView.findViewById(R.id.zhiyou_img);
            viewHolder.tradeCart = (ImageView) convertView.findViewById(R.id.search_result_cart);
            viewHolder.introduce = (TextView) convertView.findViewById(R.id.search_result_introduce);
            viewHolder.discount_box =  (TextView) convertView.findViewById(R.id.discount_box);
            viewHolder.no_stock_pic = (ImageView)convertView.findViewById(R.id.no_stock_pic);
            viewHolder.price = (TextView) convertView.findViewById(R.id.search_result_price);
            viewHolder.priceOrigin = (TextView) convertView.findViewById(R.id.search_result_price_new);
            viewHolder.pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);
            viewHolder.bg_box = (LinearLayout) convertView.findViewById(R.id.result_item_bg);
            viewHolder.search_no_stock_img = (RelativeLayout) convertView.findViewById(R.id.search_no_stock_img);
            viewHolder.search_is_zhiyou_img = (RelativeLayout) convertView.findViewById(R.id.search_is_zhiyou_img);
            
            viewHolder.labelBox = (FrameLayout) convertView.findViewById(R.id.labelBox);
            viewHolder.huiyuanBox = (RelativeLayout) convertView.findViewById(R.id.huiyuanBox);
            viewHolder.huiyuanPrice = (TextView) convertView.findViewById(R.id.huiyuanPrice);
            convertView.setTag(viewHolder);
        }else{
        	viewHolder = (ViewHolder)convertView.getTag();
        }

        // goodsLabels must be non-null. The overlay is rebuilt from scratch on each bind after
        // removeAllViews.
        JSONArray goodsLabels= mList.get(position).goodsLabels;
        
        viewHolder.labelBox.removeAllViews();
        // Walks the labels from last to first. A FrameLayout draws later children on top, so label
        // 0 ends up uppermost.
        for(int i=goodsLabels.length()-1;i>=0;i--){
        	JSONObject labelItemObj=goodsLabels.optJSONObject(i);
        	
        	View children = mInflater.inflate(R.layout.label_item, null);
        	ImageView label_img = (ImageView)children.findViewById(R.id.label_img);
        	TextView zhiyoujia = (TextView)children.findViewById(R.id.zhiyoujia);
        	TextView zitijia = (TextView)children.findViewById(R.id.zitijia);
        	
        	// For labelType 0, a non-positive priceOverseaVATTheir only blanks its text, while a
        	// non-positive priceAppTheir hides its view. Other label types hide both price views.
        	if(labelItemObj.optInt("labelType")==0){
        		zhiyoujia.setTextSize(14);
            	zitijia.setTextSize(14);
            	
            	if(labelItemObj.optDouble("priceOverseaVATTheir")>0){
            		zhiyoujia.setVisibility(View.VISIBLE);
                	zhiyoujia.setText(labelItemObj.optString("priceOverseaVATTheir"));	
            	}else{
            		zhiyoujia.setText("");	
            	}
            	
            	if(labelItemObj.optDouble("priceAppTheir")>0){
            		zitijia.setVisibility(View.VISIBLE);
    				zitijia.setText(labelItemObj.optString("priceAppTheir"));
            	}else{
            		zitijia.setVisibility(View.GONE);
            	}
        	}else{
        		zhiyoujia.setVisibility(View.GONE);
        		zitijia.setVisibility(View.GONE);
        	}
        	Picasso.with(context).load(labelItemObj.optString("labelImg")).into(label_img);
			viewHolder.labelBox.addView(children);
        }
        
        //国家相关信息
        if(mList.get(position).country!=null){
        	// Shows the country's cnName followed by 品牌, with its logo beside it.
        	viewHolder.countryName.setText(mList.get(position).country.optString("cnName")+"品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).into(viewHolder.countryImg);
        }else{
        	viewHolder.countryName.setText("");
        	// A null path starts no download; Picasso cancels any request still bound to this
        	// recycled view and clears its image.
        	Picasso.with(context).load((String) null).into(viewHolder.countryImg);
        }
        
        // Cleared on each bind before the new tags are added.
        viewHolder.pro_tags.removeAllViews();
        if(mList.get(position).promotionTags!=null){
        	JSONArray newArr;
        	// More than three promotion tags are cut to the first three by copying them into a new
        	// array. Example: five tags show indexes 0 to 2.
        	if(mList.get(position).promotionTags.length()>3){
        		newArr  = new JSONArray();
            	for(int i=0;i<3;i++)
					try {
						newArr.put(i, mList.get(position).promotionTags.optJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
        	}else{
        		newArr  = mList.get(position).promotionTags;
        	}
        	try {
        		UiUtils.addTag(context, viewHolder.pro_tags, newArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // A product counts as in stock only with stock above 0 and dropFlag not 1. The cart tap
        // below applies the same test.
        if(mList.get(position).stock > 0 && mList.get(cartId).dropFlag != 1){//判断库存
        	viewHolder.search_no_stock_img.setVisibility(View.GONE);
        	viewHolder.tradeCart.setImageResource(R.drawable.ic_cart);
        }else{
        	viewHolder.search_no_stock_img.setVisibility(View.VISIBLE);
        	viewHolder.tradeCart.setImageResource(R.drawable.ic_cart_disable);//灰色购物车
        	// The sold-out image depends on the two store stock fields. Both at or below 0 picks
        	// the first image, only stockStore above 0 picks the second, only stockStoreWp above 0
        	// picks the third, and both above 0 picks the fourth.
        	if(mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp <= 0){//无库存
	        	viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_qiangguang);
	        }else if(mList.get(position).stockStore > 0 && mList.get(position).stockStoreWp <= 0){//新康有新祥无
	        	viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkang);
	        }else if(mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp > 0){//新康无新祥有
	        	viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinxiang);
	        }else{//同时存在新康新祥库存
	        	viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
	        }
        }
        
        // The direct-mail badge appears only for overseaFlag 1. dutyFreeFlag 1 then picks the
        // duty-included tag, and any other value picks the plain tag.
        if(mList.get(position).overseaFlag==1){
        	viewHolder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
        	if(mList.get(position).dutyFreeFlag==1){//直邮包税
        		viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
        	}else{//普通直邮
        		viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_large);
        	}
        }else{
        	viewHolder.search_is_zhiyou_img.setVisibility(View.GONE);
        }   
        
        // A vipStorePrice of exactly 0 takes the promotion branches; any other value shows the
        // member price box instead.
        if(mList.get(position).vipStorePrice == 0){//其他商品，没有会员价
        	viewHolder.huiyuanBox.setVisibility(View.GONE);
        	
        	// Clears the strike-through a recycled row may carry. Only the limitBuyFlag 1 branch
        	// sets it again.
        	viewHolder.priceOrigin.getPaint().setFlags(0);
	        viewHolder.discount_box.setVisibility(View.GONE);
	        if(mList.get(position).limitBuyFlag == 1){//限量促销
	        	viewHolder.priceOrigin.setVisibility(View.VISIBLE);
	        	// UiUtils.divide's parts [0] and [1] are joined with a dot, with the second part
	        	// drawn smaller.
	        	viewHolder.priceOrigin.setText(Html.fromHtml("原價<small><small>HK$</small></small>"+UiUtils.divide(mList.get(position).originalPrice)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
	        	viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
	            viewHolder.priceOrigin.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  //设置划线
	            viewHolder.priceOrigin.setTextColor(0xFF858585);  //修改颜色
	            viewHolder.discount_box.setVisibility(View.VISIBLE);
	            // The discount is price×10/originalPrice to one decimal. Example: price 80 against
	            // originalPrice 100 gives 8.0折.
	            viewHolder.discount_box.setText(String.format("%.1f",(mList.get(position).price*10/(mList.get(position).originalPrice)))+"折");
	        }else if(mList.get(position).limitBuyFlag == 0){//商品促销
	        	//判断是否存在起订，批发
	            if(Double.parseDouble(mList.get(position).b2bOriginalPrice)<=0){
	            	viewHolder.priceOrigin.setVisibility(View.GONE);
	            	viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
	            }else{
	            	String textPrice="";
	            	// copywritingEnable 0 puts copywritingText before the wholesale price; any
	            	// other value leaves the prefix empty.
	            	if(mList.get(position).copywritingEnable==0){
	            		textPrice=mList.get(position).copywritingText+" ";
	            	}
	            	viewHolder.priceOrigin.setVisibility(View.VISIBLE);
	            	viewHolder.priceOrigin.setText(Html.fromHtml(textPrice+" <small><small>HK$</small></small>"+UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0]+"."+"<small><small>"+UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1]+"</small></small>"));
	            	viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
	        		
	        		viewHolder.discount_box.setVisibility(View.VISIBLE);
	        		// Uses the wholesale price as the base. Example: price 90 against 120 gives
	        		// 90×10/120 = 7.5, shown as 7.5折.
	        		viewHolder.discount_box.setText(String.format("%.1f",(mList.get(position).price*10/(Double.parseDouble(mList.get(position).b2bOriginalPrice))))+"折");
	            	viewHolder.priceOrigin.setTextColor(0xFFF3A147);  //修改颜色
	            }
	        }else if(mList.get(position).limitBuyFlag == 2){//抢购价
	        	viewHolder.priceOrigin.setVisibility(View.VISIBLE);
	        	viewHolder.priceOrigin.setText(Html.fromHtml("搶購價 <small><small>HK$</small></small>"+UiUtils.divide(mList.get(position).originalPrice)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
	        	viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
	        	viewHolder.priceOrigin.setTextColor(0xFFF3A147);  //修改颜色
	            // For limitBuyFlag 2 the discount box is hidden, so the text set on the next line
	            // is not shown.
	            viewHolder.discount_box.setVisibility(View.GONE);
	            viewHolder.discount_box.setText(String.format("%.1f",(mList.get(position).originalPrice*10/(mList.get(position).price)))+"折");
	        }
        }else{//会员价商品
        	// Member-price rows hide both the original price and the discount and show
        	// vipStorePrice next to the regular price.
        	viewHolder.huiyuanBox.setVisibility(View.VISIBLE);
        	viewHolder.priceOrigin.setVisibility(View.GONE);
        	viewHolder.discount_box.setVisibility(View.GONE);
        	
        	viewHolder.huiyuanPrice.setText(Html.fromHtml("<small>HK$ </small>"+UiUtils.divide(mList.get(position).vipStorePrice)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).vipStorePrice)[1]+"</small></small>"));
        	viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
        }
        
        //设置商品缩略图
        viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
        String url=mList.get(position).tradeImg;
        // The placeholder stands in while Picasso loads; a recycled view is re-targeted to this
        // row's URL.
        Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);
        
        //设置商品简介
        viewHolder.introduce.setText(mList.get(position).tradeTitle);
        
        if(isCanClick){//是否能点击
        	 // Rows bound while clickable get the pressed-state background and both listeners; the
        	 // listeners read mList at tap time through cartId.
        	 viewHolder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
        	//跳转到商品详情（头图）
            viewHolder.bg_box.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	double price=mList.get(cartId).price;
                	// The cast truncates, so a price of 99.9 is reported as 99.
                	TCAgent.onViewItem(mList.get(cartId).trade_id+"", "商品",mList.get(cartId).tradeTitle, (int) price);  
                	// ProDetail receives the product's trade_id as a string under the proData key.
                	Intent intent = new Intent(context, ProDetail.class);
                	Bundle bundle = new Bundle();
                	bundle.putString("proData", mList.get(cartId).trade_id + "");
                	intent.putExtras(bundle);
                	context.startActivity(intent);
                }
            });
            viewHolder.tradeCart.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	// Login state is read again at tap time, so a login completed after the
                	// adapter was built is picked up here.
                	SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            		String user = myPre.getString("user", "");
            		String token_new = myPre.getString("token", "");
            		// The request below uses this stored userId string and token_new, both read at
            		// tap time.
            		String userId=myPre.getString("userId", "");
            		if(!user.equals("")){//已经登录  
            			// Rechecks the in-stock test so a sold-out row gives a toast instead of a
            			// request.
            			if(mList.get(cartId).stock<=0||mList.get(cartId).dropFlag==1){
                    		UiUtils.showToast(context, "該商品已被搶光咯~");
                    	}else{
                    		long currentTime = System.currentTimeMillis();
                 	        // Taps within 400 ms of the last accepted one are dropped silently.
                 	        // Example: accepted at 1000, then a tap at 1300 is ignored because 300
                 	        // is not above 400, and a tap at 1500 passes.
                 	        if(currentTime - cartLastTime > cartDelayTime){
                 	        	// Adds one unit with promotionId 0 and the configured shipWay,
                 	        	// which is 0 when no config was saved. The response comes back to
                 	        	// myHandler as add_cart_num.
                 	        	sendHttpRequest(baseUrl+"/user/shopping?userId="+userId+"&appkey="+appkey+"&token="+token_new+"&quantity=1&shipWay="+systemSetObj.optInt("shipWay")+"&goodsId="+mList.get(cartId).trade_id +"&promotionId=0", add_cart_num, "PUT");
                 	        	cartLastTime = System.currentTimeMillis();
                 	        } 
                    	}
            		}else{//没有登录
            			// Saves the whichClass marker for a logged-out tap, then opens
            			// LoginActivity.
            			SharedPreferences afterLogin = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
             	        SharedPreferences.Editor editor = afterLogin.edit();
             	        editor.putString("whichClass", "buyCart");
             	        editor.commit();
             	        Intent intent = new Intent(context,LoginActivity.class);
             	        context.startActivity(intent);
            		}
                    
                }
            });
        }else{
             // When not clickable, the row only gets a plain white background; this branch
             // attaches no listeners.
             viewHolder.bg_box.setBackgroundColor(Color.WHITE);
        }
        return convertView;
    }
    //是否能点击
    public void setItemBg(Boolean isCanClick){
    	// Only stored here; rows pick up the new value as getView next binds them.
    	this.isCanClick=isCanClick;
    }

    /**
     * Caches the looked-up child views of one row so that rebinding a recycled row skips
     * findViewById.
     */
    private static class ViewHolder {
    	public ImageView countryImg;
        public TextView countryName;
    	public ImageView tradeImg;
    	public ImageView zhiyou_img;
 	   	public ImageView tradeCart;
 	   	public TextView introduce;
 	   	public TextView discount_box;
 	   	public ImageView no_stock_pic;
 	   	public TextView price;
 	   	public TextView priceOrigin;
 	   	public TagLayout pro_tags;
 	   	public LinearLayout bg_box;
 	   	public RelativeLayout search_no_stock_img;
 	   	public RelativeLayout search_is_zhiyou_img;
 	   	public FrameLayout labelBox;
 	   	public RelativeLayout huiyuanBox;
	    public TextView huiyuanPrice;
    }
    
    /**
	 * 网络请求
	 * @param address
	 * @param num
	 * @param way
	 */
	public void sendHttpRequest(final String address,final int num,final String way){
	  // Each call starts a new thread. The body reaches myHandler in the message's obj, so
	  // overlapping requests never share a buffer. A failed request hands on an empty body.
	  new Thread(new Runnable() {
	    public void run(){
	      HttpURLConnection connection = null;
	      try {
	        // The address arrives fully built, query string included, and the call is sent with
	        // the method the caller passes.
	        URL url = new URL(address);
	        connection = (HttpURLConnection)url.openConnection();
	        //为连接设定请求方式及，连接超时，读取超时的毫秒数
	        connection.setRequestMethod(way);
	        // Connecting and reading each time out after 8000 ms, which ends in the catch block
	        // with an empty body.
	        connection.setConnectTimeout(8000);
	        connection.setReadTimeout(8000);
	        connection.connect();
	        // getInputStream throws for HTTP error statuses as well as for network failures.
	        InputStream in = connection.getInputStream();
	        // Decodes the body as UTF-8. readLine drops line breaks, so a multi-line body is
	        // joined into one string, which still parses as JSON.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
	        StringBuilder response = new StringBuilder();
	        String line;
	        while((line = reader.readLine()) != null){
	          response.append(line);
	        }
	        Message message = new Message();
	        // The caller's code is passed through as what, so myHandler knows which request the
	        // body belongs to.
	        message.what = num;
	        message.obj = response.toString();
	        myHandler.sendMessage(message);
	      } catch(Exception e){
	        Message message = new Message();
	        message.what = num;
	        // An empty body on any exception lets the handler take its JSON parse failure path.
	        message.obj = "";
	        myHandler.sendMessage(message);
	      } finally{
	        if(connection != null){
	          // Runs after either path, so the connection is released whether or not the read
	          // succeeded.
	          connection.disconnect();
	        }
	      }
	    }
	  }).start();
	}
}
