/*
 * Shows the member-center screen. On each resume and each pull-down refresh it sends a GET to the
 * member-center endpoint with the stored user id and app key, and myHandler fills in the profile,
 * the savings totals and the plan list from the reply. userVipConfs is shared state: the handler
 * marks one plan as selected from defaultFlag, and huiyuanItemRender draws the plans and redraws
 * them when a card is tapped. The selected plan's id and money are what the open button passes to
 * PayCenterHuiyuan. The system settings read in onCreate decide whether the renew box appears near
 * expiry.
 */
package com.evdevel.ahg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.CircleImageView;
import com.evdevel.ahg.utils.UiUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuiyuanCenter extends Activity{
	private ImageView message_back_btn;
	
	private CircleImageView user_img;
	private TextView huiyuanName,message_title_name,user_type,huiyuan_valid_time,huiyuan_open_btn,fanLiAlertRule,
	               money_huiyuan_save,num_huiyuan_order;
	private ImageView huiyuanIcon,huiyuanImgIcon,closeFanLiAlert;
	private LinearLayout huiyuan_type_box,huiyuan_rule,open_huiyuan_box;
	private RelativeLayout title_box,fanLiPointTipAlert;
	private SmartRefreshLayout refreshLayout;
	private ScrollView page;
	private LinearLayout youhui_huiyuan_box,huiyuan_history_box;
	private LayoutInflater mInflater;
	private String baseUrl,appkey,systemSet;
	/**
	 * userVipConfId and userVipConfMoney hold the currently chosen plan. They start empty and keep
	 * their previous values when a reply marks no plan as default.
	 */
	private String userId = "",userVipConfMoney = "",userVipConfId = "";
	/**
	 * Stays an empty object when no settings are stored or parsing fails, so optInt lookups on it
	 * give 0.
	 */
	private JSONObject systemSetObj = new JSONObject();
	/**
	 * Plans from the latest successful reply, each given an extra isSel flag. The whole array is
	 * replaced on every successful reply.
	 */
	private JSONArray userVipConfs;
	
	
	/**
	 * Request code passed to sendHttpRequest and matched against msg.what in myHandler.
	 */
	private final int getDataCenter = 1;
	SharedPreferences mySystemPre;
	/**
	 * A new buffer is created before each request and handed to sendHttpRequest.
	 */
	private StringBuilder memberCenterResponse;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.huiyuan_center);		
		
		baseUrl = getResources().getString(R.string.baseurl);	
		appkey = getResources().getString(R.string.appkey);	
		mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);		
		mInflater = LayoutInflater.from(this); 		
		// The settings string is read once, when the screen is created, so a later change to the
		// stored settings is not seen until the screen is created again.
		systemSet = mySystemPre.getString("systemSet", "");	
	    // An empty string means no system settings are stored. systemSetObj then stays empty, as it
	    // also does when parsing fails.
	    if(systemSet.length()!=0){
	    	 try {
				systemSetObj =new JSONObject(systemSet);
			} catch (JSONException e) {
				e.printStackTrace();
			}	    	
	    }
	    // init binds every view that the listeners below use, so it must run before they are set.
	    init();
	    
		message_back_btn.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View arg0) {
				finish();
			}
	    });	   
		
		// Opens the rule alert, whose text is filled from userVipCopyWriter on each successful
		// reply.
		huiyuan_rule.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View arg0) {
				fanLiPointTipAlert.setVisibility(View.VISIBLE);
			}
	    });
		
		closeFanLiAlert.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View v) {
				fanLiPointTipAlert.setVisibility(View.GONE);
			}
	    });
		
		// Passes whichever plan is selected at tap time. Both values are empty strings if no reply
		// has selected one yet.
		huiyuan_open_btn.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HuiyuanCenter.this,PayCenterHuiyuan.class);	
				Bundle bundle = new Bundle();
				bundle.putString("userVipConfMoney", userVipConfMoney);
				bundle.putString("userVipConfId", userVipConfId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
	    });
		
		huiyuan_history_box.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HuiyuanCenter.this,HuiyuanHistory.class);	
				startActivity(intent);
			}
	    });
		
		youhui_huiyuan_box.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HuiyuanCenter.this,HuiyuanEarning.class);	
				startActivity(intent);
			}
	    });
    }
	
	private void init(){
		message_back_btn = (ImageView)findViewById(R.id.message_back_btn);
		title_box = (RelativeLayout)findViewById(R.id.title_box);
		refreshLayout =(SmartRefreshLayout)findViewById(R.id.refreshLayout);
		page =(ScrollView)findViewById(R.id.page);
		user_img = ((CircleImageView) findViewById(R.id.user_img));
		message_title_name =(TextView)findViewById(R.id.message_title_name);
		huiyuanName =(TextView)findViewById(R.id.huiyuanName);
		user_type =(TextView)findViewById(R.id.user_type);
		huiyuanIcon =(ImageView)findViewById(R.id.huiyuanIcon);
		huiyuanImgIcon =(ImageView)findViewById(R.id.huiyuanImgIcon);
		huiyuan_valid_time =(TextView)findViewById(R.id.huiyuan_valid_time);
		huiyuan_open_btn =(TextView)findViewById(R.id.huiyuan_open_btn);
		money_huiyuan_save =(TextView)findViewById(R.id.money_huiyuan_save);
		huiyuan_type_box =(LinearLayout)findViewById(R.id.huiyuan_type_box);
		huiyuan_rule =(LinearLayout)findViewById(R.id.huiyuan_rule);
		fanLiPointTipAlert =(RelativeLayout)findViewById(R.id.fanLiPointTipAlert);
		fanLiAlertRule =(TextView)findViewById(R.id.fanLiAlertRule);
		closeFanLiAlert =(ImageView)findViewById(R.id.closeFanLiAlert);
		youhui_huiyuan_box =(LinearLayout)findViewById(R.id.youhui_huiyuan_box);
		open_huiyuan_box =(LinearLayout)findViewById(R.id.open_huiyuan_box);
		huiyuan_history_box =(LinearLayout)findViewById(R.id.huiyuan_history_box);
		num_huiyuan_order =(TextView)findViewById(R.id.num_huiyuan_order);	
		
		message_title_name.setText("會員中心");	
		SharedPreferences	userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
		// The user id is read as a string under the key userId. A missing entry gives an empty
		// string, which still goes into the request URL.
		userId = userInfo.getString("userId", "");
		RefreshHeader header = new WaterDropHeader(this);
		header.setPrimaryColors(0xFFE31436);
		refreshLayout.setRefreshHeader(header);		
		// Only pull-to-refresh is used: loading more is turned off, and the content is disabled
		// while loading.
		refreshLayout.setEnableLoadMore(false);
		refreshLayout.setDisableContentWhenLoading(true);	
		refreshLayout.setOnRefreshListener(new OnRefreshListener(){				
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				memberCenterResponse= new StringBuilder();				
				UiUtils.sendHttpRequest(baseUrl + "/member/getmembercenter?userId=" + userId + "&appkey="+appkey, getDataCenter, "GET", memberCenterResponse, myHandler);
			}	
        });
	}	
	
    @SuppressLint("NewApi")
	private Handler myHandler = new Handler(){  	    	
        // Handles replies tagged getDataCenter. The body is read from msg.obj as a String. Any
        // exception while parsing or filling the views, such as a missing data object, ends in a
        // failure toast, and views already filled keep their new values.
        public void handleMessage(Message msg) {   
            switch (msg.what) { 
            case  getDataCenter:
            	// The refresh is finished before parsing, so the spinner stops even when the reply
            	// is bad.
            	refreshLayout.finishRefresh();	
            	try {        				     		
 					String data = (String) msg.obj;	
 					JSONObject jsonObject = new JSONObject(data);
    				int result = jsonObject.optInt("result");	
    				// Any result other than 0 leaves the screen unchanged.
    				if(result==0){ 
    					Picasso.with(HuiyuanCenter.this).load(jsonObject.optJSONObject("data").optString("image")).placeholder(R.drawable.morentouxiang1).
						error(R.drawable.morentouxiang1).into(user_img);
    					huiyuanName.setText(jsonObject.optJSONObject("data").optString("nickname"));
    					money_huiyuan_save.setText(jsonObject.optJSONObject("data").optString("totalSaveMoney"));
    					num_huiyuan_order.setText(jsonObject.optJSONObject("data").optString("totalSaveOrderNum"));
    					userVipConfs = jsonObject.optJSONObject("data").optJSONArray("userVipConfs");
    					// Sets isSel on each plan from defaultFlag. If several plans have
    					// defaultFlag 1, the last one's id and money are kept. If none has it, the
    					// earlier selection values stay.
    					for(int i=0;i<userVipConfs.length();i++){
    						JSONObject userVipItem=userVipConfs.optJSONObject(i);
    						if(userVipItem.optInt("defaultFlag")==1){
    							userVipItem.put("isSel", true);
    							userVipConfId=userVipItem.optString("id");
    							userVipConfMoney=userVipItem.optString("money");
    						}else{
    							userVipItem.put("isSel", false);
    						}  						
    					}
    					
    					// Rendering comes after the isSel flags are set, because the render reads
    					// them to pick the highlighted card.
    					huiyuanItemRender();
    					
    					// userType 0 shows the non-member state and userType 2 the member state.
    					// Any other value leaves those views as they were.
    					if(jsonObject.optJSONObject("data").optInt("userType")==0){
    						user_type.setText("暫未開通VIP·港顏專屬會員期待您的加入");
    						huiyuanIcon.setVisibility(View.GONE);
    						huiyuanImgIcon.setVisibility(View.GONE);
    						// For a non-member, ifOpenMemFlag 0 hides the history and savings
    						// entries; any other value shows them.
    						if(jsonObject.optJSONObject("data").optInt("ifOpenMemFlag")==0){
    							huiyuan_history_box.setVisibility(View.GONE);
    							youhui_huiyuan_box.setVisibility(View.GONE);
    						}else{
    							huiyuan_history_box.setVisibility(View.VISIBLE);
    							youhui_huiyuan_box.setVisibility(View.VISIBLE);
    						}    						
    						huiyuan_valid_time.setText("成爲會員立享商品折扣優惠·選購少花錢");  
    						huiyuan_open_btn.setText("立即開通");  
    						open_huiyuan_box.setVisibility(View.VISIBLE);
    					}else if(jsonObject.optJSONObject("data").optInt("userType")==2){						
    						user_type.setText("港颜VIP会员");
    						huiyuanIcon.setVisibility(View.VISIBLE);
    						huiyuanImgIcon.setVisibility(View.VISIBLE);
    						// The expiry text is set before the null check below, so a null
    						// expirationTime still gets a text here.
    						huiyuan_valid_time.setText(jsonObject.optJSONObject("data").optString("expirationTime") + "到期");
    						open_huiyuan_box.setVisibility(View.GONE);
    						youhui_huiyuan_box.setVisibility(View.VISIBLE);
    						
    						// The renew logic runs only when expirationTime is present.
    						// UiUtils.dateToStamp turns the date string into milliseconds, which
    						// are compared with nowtime from the top level of the reply, not from
    						// data.
    						if(!jsonObject.optJSONObject("data").isNull("expirationTime")){ 							
    		    				try {	
    		    					Long whichTime=604800000L;//7天
    		    					Long nowTime=jsonObject.optLong("nowtime");    		
    		    					Long expireTime=UiUtils.dateToStamp(jsonObject.optJSONObject("data").optString("expirationTime"));
    		    					Long lackTime=expireTime-nowTime;   		    					
    		    					// Within seven days of expiry the button becomes a renew
    		    					// button, shown only when the stored userVipSwitch is 1. A gap
    		    					// that is already negative also passes this check.
    		    					if(lackTime<whichTime){
    		    						huiyuan_open_btn.setText("立即續費");
    		    						if(systemSetObj.optInt("userVipSwitch")==1){
    		    							open_huiyuan_box.setVisibility(android.view.View.VISIBLE);
    		    						}else{
    		    							open_huiyuan_box.setVisibility(View.GONE);
    		    						}  		    					
    		    					    // Rounds the remaining time up to whole days; 172800000/2
    		    					    // is 86400000 ms, one day. For example, 302400000 ms is
    		    					    // 3.5 days and gives 4, so the text with a count is shown.
    		    					    // Anything up to one day, or a negative gap, gives 1 or
    		    					    // less and the text without a count.
    		    					    int day=(int)Math.ceil((double)lackTime/(double)(172800000/2)); 
    		    					    if(day>1){
    		    					    	user_type.setText(day + "天后即將到期，將無法享受VIP專屬優惠");
    		    					    }else{
    		    					    	user_type.setText("即将到期，將無法享受VIP專屬優惠");
    		    					    }
    		    							    					    
    		    					}
    							} catch (ParseException e) {										
    								e.printStackTrace();
    							}	
    						}						
    					}
    					// The rule text is set on every successful reply, whatever the userType.
    					fanLiAlertRule.setText(jsonObject.optJSONObject("data").optString("userVipCopyWriter"));    				}			                 			
            	}
            	 catch (Exception e) {
            		UiUtils.showToast(HuiyuanCenter.this, "請求失敗，請稍後重試");
            	 }
            	break;
            }        	
            
        }
    };	
	
	@Override
	public void onResume() {
		super.onResume();	
		// Reloads on every resume, including the first one after onCreate, so coming back from
		// another screen shows fresh data.
		memberCenterResponse= new StringBuilder();				
		UiUtils.sendHttpRequest(baseUrl + "/member/getmembercenter?userId=" + userId + "&appkey="+appkey, getDataCenter, "GET", memberCenterResponse, myHandler);
	}
	
	/**
	 * Rebuilds the plan box from userVipConfs. With more than one plan, each card can be tapped
	 * and is styled by its isSel flag. With one plan, the single layout is used and nothing can be
	 * tapped. An empty array leaves the box empty.
	 */
	private void huiyuanItemRender(){
		huiyuan_type_box.removeAllViews();
		if(userVipConfs.length()>1){
			for(int i=0;i<userVipConfs.length();i++){
				JSONObject userVipItem=userVipConfs.optJSONObject(i);
				View view = mInflater.inflate(R.layout.huiyuan_type_item, null);
				LinearLayout huiyuan_item_box =(LinearLayout) view.findViewById(R.id.huiyuan_item_box);
				TextView huiyuan_type =(TextView) view.findViewById(R.id.huiyuan_type);
				TextView huiyuan_money =(TextView) view.findViewById(R.id.huiyuan_money);	
				String combo="";
				// The selected card gets the highlighted background and a bold, coloured price.
				if(userVipItem.optBoolean("isSel")){
					huiyuan_item_box.setBackgroundResource(R.drawable.huiyuan_type_sel_bg);
					huiyuan_money.setTextColor(0xFFDFA226);
					huiyuan_money.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//加粗
				}
				
		        // An unrecognised combo leaves combo empty, so the label has no period word.
		        if(userVipItem.optString("combo").equals("month")){
		        	combo="月";
		        }else if(userVipItem.optString("combo").equals("quarter")){
		        	combo="季";
		        }else if(userVipItem.optString("combo").equals("year")){
		        	combo="年";
		        }
		        huiyuan_type.setText("會員" + combo + "卡");		        
		        // The tag packs combo, id and money separated by ';', so the click handler can get
		        // them back as split fields 0, 1 and 2.
		        huiyuan_item_box.setTag(userVipItem.optString("combo") + ";" + userVipItem.optString("id") + ";" + userVipItem.optString("money"));		        
		        huiyuan_money.setText("HK$ " + userVipItem.optString("money"));
		        huiyuan_type_box.addView(view);
		        
		        huiyuan_item_box.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						String combo= huiyuan_item_box.getTag().toString().split(";")[0];
						
						userVipConfId=huiyuan_item_box.getTag().toString().split(";")[1];
						userVipConfMoney=huiyuan_item_box.getTag().toString().split(";")[2];
						// Selection is matched by combo, not by id, so every plan with the tapped
						// combo is marked. The box is then rebuilt so the new flags show.
						for(int i=0;i<userVipConfs.length();i++){	
		    				JSONObject userVipItemTmp=userVipConfs.optJSONObject(i);	    		
		    				try {
		    					if(userVipItemTmp.optString("combo").equals(combo)){	
			    					 userVipItemTmp.put("isSel", true);  
			    				}else{
			    					userVipItemTmp.put("isSel", false); 
			    				}
							} catch (JSONException e) {
								e.printStackTrace();
							}	    				
		    			}
						
						huiyuanItemRender();
					}
		        	
		        });
			}	
		}else{
			for(int i=0;i<userVipConfs.length();i++){
				JSONObject userVipItem=userVipConfs.optJSONObject(i);
				View view = mInflater.inflate(R.layout.huiyuan_type_item_single, null);				
				TextView huiyuan_type =(TextView) view.findViewById(R.id.huiyuan_type);
				TextView huiyuan_money =(TextView) view.findViewById(R.id.huiyuan_money);	
				String combo="";
				// The single card is highlighted only when its isSel flag is set.
				if(userVipItem.optBoolean("isSel")){
					huiyuan_money.setTextColor(0xFFDFA226);
					huiyuan_money.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//加粗
				}
				
		        if(userVipItem.optString("combo").equals("month")){
		        	combo="月";
		        }else if(userVipItem.optString("combo").equals("quarter")){
		        	combo="季";
		        }else if(userVipItem.optString("combo").equals("year")){
		        	combo="年";
		        }	
		        		
		        huiyuan_type.setText("會員" + combo + "卡");		
		        huiyuan_money.setText("HK$ " + userVipItem.optString("money"));
		        huiyuan_type_box.addView(view);		    
			}	
		}				
	}	
	
}
