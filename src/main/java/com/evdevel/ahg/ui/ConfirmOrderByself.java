/*
 * Runs a store-pickup checkout screen: it loads settings, the pickup person, the store list and a
 * pop-up notice, works out which coupon, rebate card and points apply and what the order costs,
 * and submits the order. Answers reach myHandler, where one answer often sends the next request:
 * the settings pick a payment mode and ask for coupon defaults, the coupon answer asks for
 * amounts, and the amounts refetch the cart lines. Choices live in fields such as storeType,
 * member, selectCouponId and isUsePoint, which are read when each request is built. After a
 * successful submit, onResume moves on to the order detail screen.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdevel.ahg.MyApplication;
import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.ConfirmOrderByselfAdapter;
import com.evdevel.ahg.utils.SystemUtil;
import com.evdevel.ahg.utils.TagAndTextView;
import com.evdevel.ahg.utils.TwoZero;
import com.evdevel.ahg.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.Order;
import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order confirmation screen for store pickup. Every server call runs on a worker thread, and its
 * result comes back to myHandler under a message code, with the body in msg.obj ("" when the call
 * failed).
 */
public class ConfirmOrderByself extends Activity{
	private TextView special_money,title_name,store_address,store_name,promotion_money,trade_num,half_depositPrice,store_pay_money,goods_num,err_con;
	private TextView trade_price,servicePrice,dingjinPrice,pay_all_money,pay_half_money,selCouponMoney,coupon_count,person_name,phone_num,storeNum,tip_text,warm_tip_text,huiyuan_save,huiyuanPrice,closeFanLiAlert,fanLiAlertRule,huiyuan_note,huiyuan_sel_status,goodsPrice_huiyuan_save;
	private TextView selCouponPointMoney,couponCard_count,fanLi_activity,confirmPointSaveMoney,confirmCardSaveMoney,selCouponCardMoney,couponPoint_count,pay_money_text,huiyuan_money;
	private ImageView back_btn,close_select_btn,trade_img,not_tip_img,is_price_huiyuan,huiyuan_sel,huiyuan_hassave_icon,serviceIcon,close_warm_tip,selCouponPointIcon,fanLiPointTip;
	private LinearLayout imgs_box,pay_all_box,store_pay_box,select_price_box,not_tip_again_box,qbOrderProgress,single_good,confirmOrder,log_err_hint;
	private LinearLayout main_box,tip_img;
	private RelativeLayout no_person_box,select_pay_price_box,pay_price_select,coupon_money_box,promotion_money_box;
	private RelativeLayout zfb_box,select_people_box,to_select_coupon,to_select_store,many_good,warm_tip_bg,cut_money_box;
	private RelativeLayout orderPointSaveBox,orderCardSaveBox,selCouponCard,fanLiPointTipAlert,huiyuan_box,huiyuanBox,dingjinBox,tip_box;
	private TagAndTextView trade_title;
	private ScrollView scroll_view;
	/**
	 * One builder per request kind. Callers assign a new builder before each send because the
	 * worker thread appends every line of the body to the builder it was given, so reusing one
	 * would join the old body to the new one and break the JSON parse.
	 */
	private StringBuilder response,response_money,response_coupon,response_address,response_submit,response_verify,response_custom,response_people_address,response_alert;
	/**
	 * Selections travel as strings inside request URLs: an empty selectCouponId or
	 * selectCouponCardId sends no coupon or card, and a storeId of "" or "-1" counts as no pickup
	 * store, which makes the submit button open the store picker instead of submitting. cartIds
	 * comes from the myCartIdPre preferences and is sent unchanged with the cart, coupon, amount
	 * and order requests.
	 */
	private String baseUrl,token = "",appkey,selectCouponCardId = "",selectCouponId = "",storeId = "",cartIds,systemSet,userId = "";
	private MyApplication app;
	private TextView goodsPrice,order_submit,depositPrice,pay_way,serviceTip;
	/**
	 * Message codes for myHandler. Each one names the request whose body handleMessage parses.
	 * Codes 21 and 66 are used as bare literals further down; 66 has no case, so that response is
	 * never read.
	 */
	private final int  log_err_out = 20,good_num = 1,money_num = 2,money_coupon = 3,address_num = 4,submit_num = 5,verify_num = 6;
	private final int custom_num = 7,people_address_num = 8,getAlertStatus = 9;
	/**
	 * Stays null until a pickup-person response carries an address; the submit handler will not
	 * submit while it is null and shows a toast instead.
	 */
	private Integer address_id;
	/**
	 * storeType is 2 for full payment and 1 for deposit payment and goes into the amount and order
	 * requests. percent and servicePercent are whole percents taken from the system settings, and
	 * a percent of 0 keeps the payment-mode selector hidden. useRebate, useRebateCard and
	 * useCoupon are 0/1 flags sent with the coupon query; useCoupon keeps its value of 1. Width
	 * and Height hold the screen size in pixels for the first-purchase guide.
	 */
	private int storeType = 2,percent = 0,servicePercent,isAllPay,goodsInActivity,useRebate = 0,useRebateCard = 1,useCoupon = 1,Width,Height;
	/**
	 * Both are read back from each successful amount response and so follow the server; the member
	 * toggle flips member locally before asking again. Either one equal to 1 switches the
	 * single-item price to the member price when one exists.
	 */
	private int member,vipOrder;
	/**
	 * mySystemPre supplies the systemSet string in onCreate; myPre is reassigned in
	 * onActivityResult to read the current token.
	 */
	SharedPreferences mySystemPre,myCartIdPre,myPre;
	/**
	 * couponList and couponCardList are replaced by each successful coupon response and handed to
	 * the picker screens as JSON text, so until then a picker receives an empty array.
	 */
	private JSONArray couponList = new JSONArray(),couponCardList = new JSONArray(),storeList = new JSONArray();
	/**
	 * Points balance from the last coupon response; it is sent as rebateValue only while
	 * isUsePoint is true, so turning points off sends 0.0 without clearing it.
	 */
	private double usableRebateValue = 0;
	/**
	 * isGetMoneyFinish blocks the points toggle from the tap until the money_num response is
	 * handled, or until the coupon query fails. hasSubmit is false while an order/add request is
	 * in flight.
	 */
	private boolean isUsePoint = false,isGetMoneyFinish = true,pageChange = true,isHasAlert = false,is_not_tip_again = false,hasSubmit = true;
	/**
	 * Id of the last address picked in the address list; when a picker returns without a listed
	 * result pair, the pickup person is reloaded from this id, or from the default address while
	 * it is empty.
	 */
	private String hasSelAddrId = "";
	private ConfirmOrderByselfAdapter confirmOrderByselfAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order_byself);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);
		systemSet = mySystemPre.getString("systemSet", "");
		// initial binds every view field the listeners below use, so it must run first. When no
		// user is stored it starts the login screen and calls finish(), yet onCreate keeps going,
		// because finish() only asks the activity to close.
		initial();
		this.response_alert = new StringBuilder();
		// Fetches the notice shown before submitting; its response only fills the notice text and
		// decides whether the saved do-not-show choice is reset.
		sendHttpRequest(baseUrl+"/system/params/apppopup?name=store"+"&appkey="+appkey,getAlertStatus,"GET",response_alert);
		// Width and Height are read by the first-purchase guide inside a layout listener, which
		// runs after onCreate returns, so they are set by then.
		getScreenWidthAndHeight();
		back_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		// Opens the payment-mode selector; select_box_show_close shows it only when a deposit
		// percent above 0 was loaded.
		pay_price_select.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				serviceTip.setVisibility(View.GONE);
				select_box_show_close(true);
			}
		});
		serviceIcon.setOnClickListener(new OnClickListener(){		
			public void onClick(View v){
				// Places the fee tip relative to the icon's position on screen, shifted up and
				// left by UiUtils.dipToPx of 97 and 88. The cast requires serviceTip's layout
				// parameters to be FrameLayout ones, so its parent must stay a FrameLayout.
				int[] location = new int[2];
				serviceIcon.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];
				serviceTip.setVisibility(View.VISIBLE);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)serviceTip.getLayoutParams();
				layoutParams.setMargins(x - UiUtils.dipToPx(ConfirmOrderByself.this, 97), y - UiUtils.dipToPx(ConfirmOrderByself.this, 88), 0, 0);
				serviceTip.setLayoutParams(layoutParams);
			}
		});
		huiyuan_box.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Flips the member flag locally, swaps the icon and reloads the cart lines so the
				// item price follows the new flag. The two branches differ only in the new value
				// and icon.
				if(member == 1){
					member = 0;
					huiyuan_sel.setImageResource(R.drawable.ic_vip_notselect);
					response = new StringBuilder();
					sendHttpRequest(baseUrl + "/order/cart?cartIds=" + cartIds +"&appkey=" + appkey+"&member=" + member,good_num,"GET",response);
				}else{
					member = 1;
					huiyuan_sel.setImageResource(R.drawable.ic_vip_selected);
					response = new StringBuilder();
					sendHttpRequest(baseUrl + "/order/cart?cartIds=" + cartIds +"&appkey=" + appkey+"&member=" + member,good_num,"GET",response);
				}
				// The coupon query ends in a fresh amount request that carries the new member
				// flag; that amount response then overwrites member with the server's value.
				getCouponCanUse();
			}
		});
		selCouponPointMoney.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The guard drops repeat taps until the money response, or a failed coupon query,
				// sets isGetMoneyFinish back to true. Without it, the flag and the sent rebateValue
				// could drift apart.
				if(isGetMoneyFinish){
					isGetMoneyFinish = false;
					// Reads the state before the flip: when points are on, this tap turns them off
					// and sets useRebate 0; when off, it sets useRebate 1. isUsePoint changes only
					// after the labels, and the coupon query that follows leads to an amount
					// request using the new flag.
					if(isUsePoint){
						useRebate = 0;
						selCouponPointIcon.setImageResource(R.drawable.address_gou_nor);
						selCouponPointMoney.setText("不使用");
						selCouponPointMoney.setTextColor(0xFFA8A8A8);
					}else{
						useRebate = 1;
						selCouponPointIcon.setImageResource(R.drawable.address_gou_sel);
						selCouponPointMoney.setText("使用");
						selCouponPointMoney.setTextColor(0xFF333333);
					}
					isUsePoint = !isUsePoint;
					getCouponCanUse();
				}
			}
		});
		// Same toggle as the text label, so a tap on either the icon or the text switches points,
		// and the shared isGetMoneyFinish guard covers both.
		selCouponPointIcon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isGetMoneyFinish){
					isGetMoneyFinish = false;
					if(isUsePoint){
						useRebate = 0;
						selCouponPointIcon.setImageResource(R.drawable.address_gou_nor);
						selCouponPointMoney.setText("不使用");
						selCouponPointMoney.setTextColor(0xFFA8A8A8);
					}else{
						useRebate = 1;
						selCouponPointIcon.setImageResource(R.drawable.address_gou_sel);
						selCouponPointMoney.setText("使用");
						selCouponPointMoney.setTextColor(0xFF333333);
					}
					isUsePoint = !isUsePoint;
					getCouponCanUse();
				}
			}
		});
		confirmOrder.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the touch still reaches scrolling and child views; the listener
				// only hides the floating fee tip.
				serviceTip.setVisibility(View.GONE);
				return false;
			}
		});
		scroll_view.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				serviceTip.setVisibility(View.GONE);
				return false;
			}
		});
		select_pay_price_box.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v,MotionEvent e){
				// Any touch on the dimmed backdrop closes the selector. Touches on the inner panel
				// do not reach here, because its click listener makes it clickable and it consumes
				// them first.
				select_box_show_close(false);
				return false;
			}
		});
		// An empty listener that makes the panel clickable, so taps on it are consumed and do not
		// close the selector.
		select_price_box.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
			}
		});
		close_select_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				select_box_show_close(false);
			}
		});
        pay_all_money.setOnClickListener(new OnClickListener(){			
			public void onClick(View v){				
				pay_all_click();
			}
		});
        pay_half_money.setOnClickListener(new OnClickListener(){			
			public void onClick(View v){
				pay_half_click();
			}
		});
        order_submit.setOnClickListener(new OnClickListener(){			
			public void onClick(View v){
				// Taps while a submit is pending are dropped without any feedback.
				if(hasSubmit){
		        	// Submits only with both a pickup person and a real store. If both are missing
		        	// the store check below wins and the store picker opens first; the toast
		        	// appears only when a store is set but no pickup person has loaded.
		        	if(address_id != null && !storeId.equals("") && !storeId.equals("-1")){
		        		serviceTip.setVisibility(View.GONE);	        		
		        		// Once the user has saved the notice's do-not-show choice, the order goes
		        		// straight out; otherwise the notice overlay appears and its close button
		        		// submits instead.
		        		boolean notTipAgain = getSharedPreferences("userInfo",MODE_PRIVATE).getBoolean("notTipAgain",false);	        		
		        		if(notTipAgain){
		        			warm_tip_bg.setVisibility(View.GONE);
			        		double point = 0;
			        		// The points amount is included only when the toggle is on; for
			        		// example with isUsePoint true and usableRebateValue 12.5 the request
			        		// carries rebateValue=12.5, and with the toggle off it carries 0.0.
			        		if(isUsePoint){
			        			point = usableRebateValue;
			        		}
			        		response_submit = new StringBuilder();
		        			// The button is disabled and relabelled before sending; the submit_num
		        			// case restores it after handling the response, including a failed
		        			// parse.
		        			hasSubmit = false;
		        			order_submit.setText("正在提交...");
		        			order_submit.setBackgroundColor(0xFFFFC0CB);
			        		sendHttpRequest(baseUrl+"/order/add?userId="+userId+"&appkey="+appkey+"&cartids="+cartIds+"&addressId="+address_id+"&userCouponId="+selectCouponId+"&storeId="+storeId+"&remarks="+"&storeType="+storeType+"&rebateCardId="+selectCouponCardId+"&rebateValue="+point+"&member="+member+"&vipOrder="+vipOrder,submit_num,"PUT",response_submit);
		        		}else{
		        			warm_tip_bg.setVisibility(View.VISIBLE);	
		        		}
		        	}else if(storeId.equals("") || storeId.equals("-1")){
		        		
		        		Intent intent = new Intent(ConfirmOrderByself.this,StoreSel.class);
						Bundle bundle = new Bundle();
						bundle.putString("selectStoreId", storeId);
						// storeList is filled by the address_num response and is empty before it.
						bundle.putString("storeList", storeList.toString());
						intent.putExtras(bundle);				
						// Request code 7 is the one onActivityResult reads back, with result code
						// 8, as a chosen store.
						startActivityForResult(intent, 7);
		        	}else{
		        		UiUtils.showToast(ConfirmOrderByself.this, "請先填寫提貨人信息");		        		
		        	}        	
				}
			}
		});	
        // Request code 5; the picker's result arrives with result code 6 and only then replaces
        // selectCouponId.
        to_select_coupon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConfirmOrderByself.this,SelectCouponList.class);
				Bundle bundle = new Bundle();
				bundle.putString("selectCouponId",selectCouponId);
				bundle.putString("couponList",couponList.toString());
				intent.putExtras(bundle);
				startActivityForResult(intent, 5);
			}    	
        });
        
        // Opens the store picker with the current choice preselected; a result with code 8 sets
        // storeId and the label.
        to_select_store.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {		
				Intent intent = new Intent(ConfirmOrderByself.this,StoreSel.class);
				Bundle bundle = new Bundle();
				bundle.putString("selectStoreId", storeId);
				bundle.putString("storeList", storeList.toString());
				intent.putExtras(bundle);				
				startActivityForResult(intent, 7);
				overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
			}    	
        });
        // Request code 6. goodsInActivity from the last coupon response goes along with the
        // rebate-card list as JSON text.
        selCouponCard.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConfirmOrderByself.this,CouponCardSel.class);
				Bundle bundle = new Bundle();
				bundle.putString("selectCouponCardId",selectCouponCardId);
				bundle.putInt("goodsInActivity",goodsInActivity);
				bundle.putString("couponCardList",couponCardList.toString());
				intent.putExtras(bundle);
				startActivityForResult(intent, 6);
				overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
			}    	
        });
        // Lists every cart line in a separate screen, passing the member and vipOrder flags so it
        // can price the items the same way.
        many_good.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConfirmOrderByself.this,OrderGoodList.class);
				Bundle bundle = new Bundle();
				bundle.putString("isZiti", "ziti");
				bundle.putString("cartIdSel", cartIds);
				bundle.putInt("member", member);
				bundle.putInt("vipOrder", vipOrder);
				intent.putExtras(bundle);				
				startActivity(intent);
			}    	
        });
        // The rules text in this pop-up comes from the regulations field of the amount response.
        fanLiPointTip.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				fanLiPointTipAlert.setVisibility(View.VISIBLE);
			}    	
        });
        closeFanLiAlert.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				fanLiPointTipAlert.setVisibility(View.GONE);
			}    	
        });
        // Empty listener that makes the pop-up clickable, so taps inside it do not fall through to
        // the views behind.
        fanLiPointTipAlert.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}    	
        });
        // Dismisses the first-purchase guide for good: isFirstBuy false stops first_buy from
        // showing it again.
        tip_box.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				serviceTip.setVisibility(View.GONE);
				SharedPreferences myPre = getSharedPreferences("userInfo",MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putBoolean("isFirstBuy", false);
				editor.commit();
				tip_box.setVisibility(View.GONE);
			}    	
        });
        // Swallows taps on the notice overlay so the page behind cannot be used while it is up.
        warm_tip_bg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}    	
        });
        close_warm_tip.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// The do-not-show choice is saved only here, when the notice is closed, so ticking
				// the box without closing the notice keeps the old setting.
				SharedPreferences myPre = getSharedPreferences("userInfo",MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putBoolean("notTipAgain", is_not_tip_again);
				editor.commit();
				warm_tip_bg.setVisibility(View.GONE);
				// Closing the notice submits the order unconditionally; the overlay has no path
				// that closes it without submitting.
				response_submit = new StringBuilder();
                double point = 0;
        		if(isUsePoint){
        			point = usableRebateValue;
        		}
                hasSubmit = false;
                order_submit.setText("正在提交...");
    			order_submit.setBackgroundColor(0xFFFFC0CB);
                // Same submit as the direct path.
                sendHttpRequest(baseUrl+"/order/add?userId="+userId+"&appkey="+appkey+"&cartids="+cartIds+"&addressId="+address_id+"&userCouponId="+selectCouponId+"&storeId="+storeId+"&remarks="+"&storeType="+storeType+"&rebateCardId="+selectCouponCardId+"&rebateValue="+point+"&member="+member+ "&vipOrder="+vipOrder,submit_num,"PUT",response_submit);
			}    	
        });
        not_tip_again_box.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the in-memory flag and the checkbox image change here; close_warm_tip
				// persists the flag.
				if(is_not_tip_again){
					not_tip_img.setImageResource(R.drawable.address_gou_nor);
					is_not_tip_again = false;
				}else{
					not_tip_img.setImageResource(R.drawable.address_gou_sel);
					is_not_tip_again = true;
				}
			}    	
        });
        select_people_box.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Request code 1: the address list returns result code 2 with the chosen address
				// id in the data extra.
				serviceTip.setVisibility(View.GONE);
				Intent intent = new Intent(ConfirmOrderByself.this,AddressAdministration.class);
				startActivityForResult(intent,1);
			}    	
        });
        no_person_box.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Request code 2: the new-address form returns result code 3, after which the
				// default address is reloaded.
				Intent intent = new Intent(ConfirmOrderByself.this,AddNewAddress.class);
				startActivityForResult(intent,2);
			}    	
        });      
	}
	/**
	 * Switches to full payment (storeType 2) and recalculates the amounts. servicePercent is a whole
	 * percent, for example 3 for a serviceFee of 0.03.
	 */
	public void pay_all_click(){
		serviceTip.setVisibility(View.GONE);
		dingjinBox.setVisibility(View.GONE);
		select_box_show_close(false);
		storeType = 2;
		pay_all_money.setBackgroundResource(R.drawable.red_btn_bg);
		pay_half_money.setBackgroundResource(R.drawable.red_border_radius_bg);
		pay_half_money.setTextColor(0xFFE31436);
		pay_all_money.setTextColor(0xFFFFFFFF);
		// Unlike the initial mode selection, this path asks for amounts directly, keeping the
		// current coupon, card and points choices instead of re-querying the defaults.
		getMoney();
		pay_money_text.setText("全款支付");
		pay_way.setText("全款:");
		pay_all_box.setVisibility(View.VISIBLE);
		store_pay_box.setVisibility(View.GONE);
		serviceTip.setText("根據支付寶相關規定，每筆訂單收取商品金額"+servicePercent+"%的手續費，如有疑問請聯系客服。");
	}
	/**
	 * Switches to deposit mode (storeType 1) and recalculates. The labels use percent, so an
	 * orderFee of 0.3 loaded earlier shows as 30.
	 */
	public void pay_half_click(){
		serviceTip.setVisibility(View.GONE);
		dingjinBox.setVisibility(View.VISIBLE);
		select_box_show_close(false);
		storeType = 1;
		response_money = new StringBuilder();
		pay_half_money.setBackgroundResource(R.drawable.red_btn_bg);
		pay_all_money.setBackgroundResource(R.drawable.red_border_radius_bg);
		pay_half_money.setTextColor(0xFFFFFFFF);
		pay_all_money.setTextColor(0xFFE31436);
		getMoney();
		pay_money_text.setText(percent+"%定金");
		pay_way.setText("定金:");
		pay_all_box.setVisibility(View.GONE);
		store_pay_box.setVisibility(View.VISIBLE);
		serviceTip.setText("根據支付寶相關規定，每筆訂單收取定金的"+servicePercent+"%的手續費，如有疑問請聯系客服。");
	}
	@Override
	public void onPause(){
		super.onPause();
		// Closes the analytics page span that onResume opens.
		TCAgent.onPageEnd(this, "门店自提提交订单");
	}
	@Override
	protected void onResume(){
		super.onResume();
		SharedPreferences myPre = getSharedPreferences("userInfo",MODE_PRIVATE);
		// The page is counted and refreshed only when a user is stored; otherwise the login
		// redirect started in initial is under way.
		if(!myPre.getString("user","").equals("")){
			token = myPre.getString("token","");
			userId = myPre.getString("userId", "");
			TCAgent.onPageStart(this, "门店自提提交订单");
			serviceTip.setVisibility(View.GONE);
			// Set after a successful submit: on the next resume the flag is cleared and the order
			// detail screen replaces this one.
			boolean isCreateOrderSuccess = myPre.getBoolean("isCreateOrderSuccess",false);
			SharedPreferences.Editor editor = myPre.edit();
			if(isCreateOrderSuccess){
				editor.putBoolean("isCreateOrderSuccess", false);
				Intent intent = new Intent(this,OrderStoreDetail.class);
				startActivity(intent);
				editor.commit();
				finish();
			}
			editor.commit();
		}
	}	
	/**
	 * Binds the views, resets the saved coupon choice and order-success flag, then either
	 * redirects to login or starts the three start-up requests.
	 */
	private void initial(){
		app = (MyApplication) getApplication();
		log_err_hint = (LinearLayout)findViewById(R.id.log_err_hint);
		servicePrice = (TextView)findViewById(R.id.servicePrice);
		dingjinPrice = (TextView)findViewById(R.id.dingjinPrice);
		serviceIcon = (ImageView)findViewById(R.id.serviceIcon);
		huiyuan_sel = (ImageView)findViewById(R.id.huiyuan_sel);
		serviceTip = (TextView)findViewById(R.id.serviceTip);
		qbOrderProgress = (LinearLayout)findViewById(R.id.qbOrderProgress);
		huiyuan_money = (TextView)findViewById(R.id.huiyuan_money);
		confirmOrder = (LinearLayout)findViewById(R.id.confirmOrder);
		cut_money_box = (RelativeLayout)findViewById(R.id.cut_money_box);
		err_con = (TextView)findViewById(R.id.err_con);
		huiyuan_save = (TextView)findViewById(R.id.huiyuan_save);
		huiyuanPrice = (TextView)findViewById(R.id.huiyuanPrice);
		huiyuanBox = (RelativeLayout)findViewById(R.id.huiyuanBox);
		huiyuan_note = (TextView)findViewById(R.id.huiyuan_note);
		huiyuan_sel_status = (TextView)findViewById(R.id.huiyuan_sel_status);
		huiyuan_hassave_icon = (ImageView)findViewById(R.id.huiyuan_hassave_icon);
		goodsPrice_huiyuan_save = (TextView)findViewById(R.id.goodsPrice_huiyuan_save);
		dingjinBox = (RelativeLayout)findViewById(R.id.dingjinBox);
		huiyuan_box = (RelativeLayout)findViewById(R.id.huiyuan_box);
		title_name = (TextView)findViewById(R.id.message_title_name);
		storeNum = (TextView)findViewById(R.id.storeNum);
		title_name.setText("確認訂單");
		back_btn = (ImageView)findViewById(R.id.message_back_btn);
		pay_price_select = (RelativeLayout)findViewById(R.id.pay_price_select);
		select_pay_price_box = (RelativeLayout)findViewById(R.id.select_pay_price_box);
		zfb_box = (RelativeLayout)findViewById(R.id.zfb_box);
		select_price_box = (LinearLayout)findViewById(R.id.select_price_box);
		imgs_box = (LinearLayout)findViewById(R.id.imgs_box);
		close_select_btn = (ImageView)findViewById(R.id.close_select_btn);
		pay_all_money = (TextView)findViewById(R.id.pay_all_money);
		pay_half_money = (TextView)findViewById(R.id.pay_half_money);
		pay_money_text = (TextView)findViewById(R.id.pay_money_text);
		goodsPrice = (TextView)findViewById(R.id.goodsPrice);
		special_money = (TextView)findViewById(R.id.special_money);
		depositPrice = (TextView)findViewById(R.id.depositPrice);
		pay_way = (TextView)findViewById(R.id.pay_way);
		selCouponMoney = (TextView)findViewById(R.id.selCouponMoney);
		coupon_count = (TextView)findViewById(R.id.coupon_count);
		to_select_coupon = (RelativeLayout)findViewById(R.id.to_select_coupon);
		to_select_store = (RelativeLayout)findViewById(R.id.to_select_store);
		coupon_money_box = (RelativeLayout)findViewById(R.id.coupon_money_box);
		promotion_money_box = (RelativeLayout)findViewById(R.id.promotion_money_box);
		promotion_money = (TextView)findViewById(R.id.promotion_money);
		order_submit = (TextView)findViewById(R.id.order_submit);
		warm_tip_bg = (RelativeLayout)findViewById(R.id.warm_tip_bg);
		many_good = (RelativeLayout)findViewById(R.id.many_good);
		close_warm_tip = (ImageView)findViewById(R.id.close_warm_tip);
		not_tip_again_box = (LinearLayout)findViewById(R.id.not_tip_again_box);
		single_good = (LinearLayout)findViewById(R.id.single_good);
		not_tip_img = (ImageView)findViewById(R.id.not_tip_img);
		is_price_huiyuan = (ImageView)findViewById(R.id.is_price_huiyuan);
		storeType = 2;
		store_address = (TextView)findViewById(R.id.store_address);
		store_name = (TextView)findViewById(R.id.store_name);
		person_name = (TextView)findViewById(R.id.person_name);
		phone_num = (TextView)findViewById(R.id.phone_num);
		select_people_box = (RelativeLayout)findViewById(R.id.select_people_box);
		no_person_box = (RelativeLayout)findViewById(R.id.no_person_box);
		pay_all_box = (LinearLayout)findViewById(R.id.pay_all_box);
		store_pay_box = (LinearLayout)findViewById(R.id.store_pay_box);
		half_depositPrice = (TextView)findViewById(R.id.half_depositPrice);
		store_pay_money = (TextView)findViewById(R.id.store_pay_money);
		tip_text = (TextView)findViewById(R.id.tip_text);
		goods_num = (TextView)findViewById(R.id.goods_num);
		warm_tip_text = (TextView)findViewById(R.id.warm_tip_text);
		couponCard_count = (TextView)findViewById(R.id.couponCard_count);
		couponPoint_count = (TextView)findViewById(R.id.couponPoint_count);
		confirmPointSaveMoney = (TextView)findViewById(R.id.confirmPointSaveMoney);
		confirmCardSaveMoney = (TextView)findViewById(R.id.confirmCardSaveMoney);
		selCouponCardMoney = (TextView)findViewById(R.id.selCouponCardMoney);
		selCouponCard = (RelativeLayout)findViewById(R.id.selCouponCard);
		orderPointSaveBox = (RelativeLayout)findViewById(R.id.orderPointSaveBox);
		orderCardSaveBox = (RelativeLayout)findViewById(R.id.orderCardSaveBox);
		fanLiPointTipAlert = (RelativeLayout)findViewById(R.id.fanLiPointTipAlert);
		trade_price = (TextView)findViewById(R.id.byself_item_price);
		trade_num = (TextView)findViewById(R.id.byself_item_num);
		trade_title = (TagAndTextView)findViewById(R.id.byself_item_title);
		trade_img = (ImageView)findViewById(R.id.byself_item_img);
		fanLiPointTip = (ImageView)findViewById(R.id.fanLiPointTip);
		closeFanLiAlert = (TextView)findViewById(R.id.closeFanLiAlert);
		fanLiAlertRule = (TextView)findViewById(R.id.fanLiAlertRule);
		selCouponPointMoney = (TextView)findViewById(R.id.selCouponPointMoney);
		fanLi_activity = (TextView)findViewById(R.id.fanLi_activity);
		selCouponPointIcon = (ImageView)findViewById(R.id.selCouponPointIcon);
		scroll_view = (ScrollView)findViewById(R.id.scroll_view);
		main_box = (LinearLayout)findViewById(R.id.main_box);
		tip_box = (RelativeLayout)findViewById(R.id.tip_box);
		tip_img = (LinearLayout)findViewById(R.id.tip_img);
		SharedPreferences myPre = getSharedPreferences("userInfo",MODE_PRIVATE);
		SharedPreferences.Editor editor = myPre.edit();
		// Clearing isCreateOrderSuccess here keeps onResume from jumping to the order detail
		// because of an earlier checkout.
		editor.putString("selectCouponId", "");
		editor.putBoolean("isCreateOrderSuccess", false);
		editor.commit();
		if(myPre.getString("user", "").equals("")){
			// whichClass tells the login flow where to return; every login redirect in this class
			// writes the same value.
			getSharedPreferences("afterLogin",MODE_PRIVATE).edit().putString("whichClass", "buyCart").commit();
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			finish();
		}else{
			token = myPre.getString("token", "");
			userId = myPre.getString("userId", "");
			myCartIdPre = getSharedPreferences("myCartIdPre", MODE_PRIVATE);
			// cartIds holds the ids chosen in the cart, read as one string and sent as is.
			cartIds = myCartIdPre.getString("cartIdSel", "");
			response_custom = new StringBuilder();
			// The three requests run in parallel and their responses can arrive in any order,
			// which is why several cases call first_buy: whichever finishes last sees the final
			// layout.
			sendHttpRequest(baseUrl+"/systemset/detail?appkey="+appkey,custom_num,"GET",response_custom);
			response_people_address = new StringBuilder();
			sendHttpRequest(baseUrl+"/address/default?appkey="+appkey+"&userId="+userId+"&token="+token,people_address_num,"GET",response_people_address);
			response_address = new StringBuilder();
			sendHttpRequest(baseUrl+"/address/userstorelist?appkey="+appkey+"&userId="+userId,address_num,"GET",response_address);
			// Points start switched off on every new screen.
			selCouponPointIcon.setImageResource(R.drawable.address_gou_nor);
			selCouponPointMoney.setText("不使用");
			selCouponPointMoney.setTextColor(0xFFA8A8A8);
			isUsePoint = false;
		}
	}
	// Shows the first-purchase guide overlay next to the payment option once the layout is measured.
	private void first_buy(){
		// Without a deposit percent the payment selector is hidden, so the guide has nothing to
		// point at.
		if(percent > 0){

			ViewTreeObserver observer = main_box.getViewTreeObserver();  
	        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {  
	            @Override  
	            public void onGlobalLayout() {  
	            	// Removing the listener on its first call makes each registration run once;
	            	// several responses call first_buy, so several one-shot listeners may be
	            	// queued.
	            	main_box.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
	            	SharedPreferences myPre = getSharedPreferences("userInfo",MODE_PRIVATE);
	            	boolean isFirstOpen = myPre.getBoolean("isFirstBuy",true);
	            	if(isFirstOpen){
		            	int height = scroll_view.getHeight();
		    			int content_height = main_box.getMeasuredHeight();	    			
		        		// Positive when the content is taller than the scroll area. Then the page
		        		// is scrolled to the bottom and the guide is shown without moving its
		        		// image; otherwise the image is placed by margins below.
		        		int bottom_h = content_height - height;
		        		if(bottom_h < 0){
		        			bottom_h = 0;
		        			tip_box.setVisibility(View.VISIBLE);
		        			int danwei = 1;
		        			// A rough scale factor from the screen width: 480, 720, 1080 and 1440
		        			// pixels map to 1 through 4, and any other width uses 1.
		        			switch(Width){
			        			case 480:danwei = 1;break;
			        			case 720:danwei = 2;break;
			        			case 1080:danwei = 3;break;
			        			case 1440:danwei = 4;break;
			        			default:break;
		        			}
		        			float site = pay_price_select.getTop();
		        			// Worked example at width 1080 (scale 3), height 1920 and the
		        			// selector's top at 900: H = 900 + 144 = 1044, bottomH = 1920 - 1044 -
		        			// 291 = 585 and topH = 1044 - 621 = 423, which become the image's top
		        			// and bottom margins.
		        			float H = site - bottom_h + 48 * danwei;
		        			int bottomH = (int) (Height - H - 97 * danwei);
			        		int topH = (int) (H - 207 * danwei);
			        		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			        		lp.setMargins(0, topH, 0, bottomH);
			        		tip_img.setLayoutParams(lp);
		        		}else{
		        			scroll_view.scrollTo(0, bottom_h);
		        			tip_box.setVisibility(View.VISIBLE);
		        		}
	            	}
	            }  	  
	        });        
		}
	}
	private void getScreenWidthAndHeight(){		
		DisplayMetrics metrics = new DisplayMetrics();  
		// Stores the display size in pixels from the default display's metrics.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Width = metrics.widthPixels;
	    Height = metrics.heightPixels;
	}
	/**
	 * Showing is refused when percent is 0; hiding works in every case.
	 */
	private void select_box_show_close(boolean isShow){
		if(isShow){
			if(percent > 0){
				select_pay_price_box.setVisibility(View.VISIBLE);
			}
		}else{
			select_pay_price_box.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){		
		super.onActivityResult(requestCode, resultCode, data);		
		myPre = getSharedPreferences("userInfo",MODE_PRIVATE);
		token = myPre.getString("token","");
		if(requestCode == 1 && resultCode == 2){			
			String content = data.getStringExtra("data");
			// An empty id from the address list falls back to the default address.
			if(content.length() != 0){
				String getAddressDataUrl = baseUrl+"/address/"+content+"?userId="+userId+"&token="+token+"&appkey="+appkey;
				hasSelAddrId = content;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
			}else{
				String getAddressDataUrl = baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
			}
		}else if(requestCode == 2 && resultCode == 3){
			String getAddressDataUrl = baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
			response_people_address = new StringBuilder();
			sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
		}else if(requestCode == 5 && resultCode == 6){
			if(data.getStringExtra("couponId").equals("")){
				selectCouponId = data.getStringExtra("couponId");
				selCouponMoney.setText("未使用");
			}else{
				selectCouponId = data.getStringExtra("couponId");
				selCouponMoney.setText("—HK$"+data.getStringExtra("couponMoney"));
			}
			getMoney();
		}else if(requestCode == 6 && resultCode == 7){
			if(data.getStringExtra("couponCardId").equals("")){
				useRebateCard = 0;
				selectCouponCardId = data.getStringExtra("couponCardId");
				selCouponCardMoney.setText("未使用");
			}else{
				useRebateCard = 1;
				selectCouponCardId = data.getStringExtra("couponCardId");
				selCouponCardMoney.setText("—"+data.getStringExtra("couponCardMoney")+"%商品總價");
			}
			getCouponCanUse();
		}else if(requestCode == 7 && resultCode == 8){
			storeId = data.getStringExtra("storeId");
			// The store label is HTML built by the picker; a non-empty id also restores the normal
			// text colour.
			store_address.setText(Html.fromHtml(data.getStringExtra("address")));
			if(!storeId.equals("")){
				storeNum.setVisibility(View.GONE);	
				store_address.setTextColor(0xFF333333);
			}
		}else{
			// Reloads whichever pickup person was last shown: the saved choice from the address
			// list or, if there is none, the default.
			if(hasSelAddrId.equals("")){
				String getAddressDataUrl = baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
			}else{
				String getAddressDataUrl = baseUrl+"/address/"+hasSelAddrId+"?userId="+userId+"&token="+token+"&appkey="+appkey;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
			}
		}
	}
	/**
	 * Requests the order totals for the current payment mode, coupon, card, points and member
	 * choice; the progress bar stays up until the money_num response hides it.
	 */
	private void getMoney(){
		qbOrderProgress.setVisibility(View.VISIBLE);
		double point = 0;
		if(isUsePoint){
			point = usableRebateValue;
		}
		response_money = new StringBuilder();
		String getMoneyDataUrl = baseUrl+"/order/settlementMember?cartIds="+cartIds+"&storeType="+storeType+"&appkey="+appkey+"&userId="+userId+"&userCouponId="+selectCouponId+"&rebateCardId="+selectCouponCardId+"&rebateValue="+point+"&member="+member;
		sendHttpRequest(getMoneyDataUrl, money_num, "GET", response_money);
	}
	/**
	 * Asks for the default coupon, card and points values under the current flags. Its successful
	 * response ends with getMoney, so every successful coupon query also refreshes the amounts.
	 */
	private void getCouponCanUse(){
		response_coupon = new StringBuilder();
		sendHttpRequest(baseUrl+"/v1.8/rebate/default?userId="+userId+"&appkey="+appkey+"&useRebateCard="+useRebateCard+"&useCoupon="+useCoupon+"&useRebate="+useRebate+"&cartids="+cartIds+"&member="+member+"&rebateCardId="+selectCouponCardId,money_coupon,"GET",response_coupon);
	}
	/**
	 * Sends to the login screen when no user is stored. Otherwise runs the request on a new thread
	 * and posts num to myHandler with the whole body as obj once it has been read. On any
	 * exception num is posted with an empty body, so the handler's parse-error path runs.
	 */
	public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response){
		SharedPreferences myPre = getSharedPreferences("userInfo",MODE_PRIVATE);
		// The token is read again on every call and appended to the address, so the address must
		// already contain a query string; every address built here starts one with a question
		// mark.
		token = myPre.getString("token","");		
		// With no stored user nothing is sent and no message arrives; after a 400 response clears
		// the user, this is what turns further requests into a login redirect.
		if(myPre.getString("user", "").equals("")){
			SharedPreferences afterLogin = getSharedPreferences("afterLogin",MODE_PRIVATE);
			SharedPreferences.Editor editor = afterLogin.edit();
			editor.putString("whichClass", "buyCart");
			editor.commit();
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			finish();
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection connection = null;
					try{
						URL url = new URL(address+"&token="+token);
						connection = (HttpURLConnection)url.openConnection();
						connection.setRequestMethod(way);
						connection.setConnectTimeout(8000);
						connection.setReadTimeout(8000);
						connection.connect();
						InputStream in = connection.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
						String line;
						// Lines are joined without separators, which does not matter for JSON
						// bodies.
						while((line = reader.readLine()) != null){
							response.append(line);
						}
						// The message is posted only after the whole body has been read.
						Message message = new Message();
						message.what = num;
						message.obj = response.toString();
						myHandler.sendMessage(message);
					}catch(Exception e){
						Message message = new Message();
						message.what = num;
						message.obj = "";
						myHandler.sendMessage(message);
					}finally{
						if(connection != null){
							connection.disconnect();
						}						
					}					
				}			
			}).start();
		}		
	}
	/**
	 * Created on the main thread while the activity is constructed, so it runs on the main looper
	 * and every case may touch views. Cases run in the order responses arrive, not the order
	 * requests were sent.
	 */
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
				case good_num:
					try {
						// An empty body from a failed request throws on parsing and is only
						// logged, leaving the item views as they were.
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						if(result == 0){
							JSONArray cartList = jsonObject.getJSONArray("orderShoppingCarts");
							// More than one cart line shows a row of thumbnails with the total
							// quantity; otherwise the single item is shown in full. An empty array
							// makes getJSONObject(0) throw after the single view is shown, and the
							// catch skips the rest.
							if(cartList.length() > 1){
								LayoutInflater mInflater = LayoutInflater.from(ConfirmOrderByself.this);
								single_good.setVisibility(View.GONE);
								many_good.setVisibility(View.VISIBLE);
								imgs_box.removeAllViews();
								// Sums the quantities of all lines; two lines with quantities 2
								// and 3 show a total of 5.
								int num = 0;
								for(int i = 0;i < cartList.length();i++){
									JSONObject cartObject = cartList.getJSONObject(i);
									JSONObject goodinfo = cartObject.getJSONObject("goodinfo");	
									JSONObject shoppingCart = cartObject.getJSONObject("shoppingCart");
									View imgV = mInflater.inflate(R.layout.order_img_item, null);
									ImageView img = (ImageView) imgV.findViewById(R.id.pro_img);
									Picasso.with(ConfirmOrderByself.this).load(goodinfo.getString("imgpath")).placeholder(R.drawable.zheng_zhangwei).into(img);
									num +=shoppingCart.getInt("quantity");
									imgs_box.addView(imgV);
								}
								goods_num.setText("共"+num+"件");
							}else{
								single_good.setVisibility(View.VISIBLE);
								many_good.setVisibility(View.GONE);
								JSONObject proData = cartList.getJSONObject(0).getJSONObject("goodinfo");
								JSONObject shoppingCart = cartList.getJSONObject(0).getJSONObject("shoppingCart");
								String url = proData.getString("imgpath");
								Picasso.with(ConfirmOrderByself.this).load(url).placeholder(R.drawable.zheng_zhangwei).into(trade_img);
								// Items in a promotion get a tag in front of the title; others
								// show the plain title.
								if(cartList.getJSONObject(0).optInt("goodsInActivity") == 0){
									trade_title.setText(proData.optString("title"));
								}else{
									trade_title.setTagsBackgroundStyle(R.drawable.shape_textview_tags_bg);
									trade_title.setSingleTagAndContent("活動"," "+proData.optString("title"));
								}								
								is_price_huiyuan.setVisibility(View.GONE);
								// With neither member nor vipOrder at 1 the app price is shown.
								// Otherwise the member store price is used and marked when it is
								// above 0, else the app price again.
								if(member != 1 && vipOrder != 1){
									trade_price.setText("HK$"+proData.optString("priceApp"));
								}else{
									if(proData.optDouble("vipStorePrice") > 0){
										trade_price.setText("HK$"+proData.optDouble("vipStorePrice"));
										is_price_huiyuan.setVisibility(View.VISIBLE);
									}else{
										trade_price.setText("HK$"+proData.optString("priceApp"));
									}
								}								
								trade_num.setText("x"+shoppingCart.optInt("quantity"));
							}
							first_buy();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case money_num:				
					// Progress and the points guard are released before parsing, so a failed or
					// malformed response still frees the toggle.
					qbOrderProgress.setVisibility(View.GONE);
					isGetMoneyFinish = true;
					try {
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						if(result == 0){
							goodsPrice.setText("HK$"+jsonObject.getDouble("goodsPrice"));
							// Each discount row is hidden when its amount is exactly 0 and shown
							// with a minus sign otherwise.
							if(jsonObject.getDouble("savePrice") == 0){
								coupon_money_box.setVisibility(View.GONE);
							}else{
								special_money.setText("—HK$"+jsonObject.getDouble("savePrice"));
								coupon_money_box.setVisibility(View.VISIBLE);
							}
							if(jsonObject.getDouble("activitySavePrice") == 0){
								promotion_money_box.setVisibility(View.GONE);
							}else{
								promotion_money.setText("—HK$"+jsonObject.getDouble("activitySavePrice"));
								promotion_money_box.setVisibility(View.VISIBLE);
							}
							fanLiAlertRule.setText(jsonObject.optString("regulations"));
							dingjinPrice.setText("HK$"+jsonObject.getDouble("orderBasePrice"));
							if(jsonObject.optDouble("servicePrice") == 0){
								zfb_box.setVisibility(View.GONE);
							}else{
								zfb_box.setVisibility(View.VISIBLE);
								servicePrice.setText("HK$"+jsonObject.getDouble("servicePrice"));
							}
							depositPrice.setText("HK$"+UiUtils.addDouble(jsonObject.getDouble("depositPrice"), jsonObject.getDouble("memberPrice")));//定金
							
							// The deposit shown combines depositPrice and memberPrice through
							// UiUtils.addDouble, while the balance due at the store is actualPrice
							// less depositPrice alone, from UiUtils.subDouble and formatted
							// through TwoZero.
							double depPrice = UiUtils.addDouble(jsonObject.getDouble("depositPrice"), jsonObject.getDouble("memberPrice"));
							half_depositPrice.setText("HK$"+depPrice);
							double wait_pay_money = UiUtils.subDouble(jsonObject.getDouble("actualPrice"), jsonObject.getDouble("depositPrice"));//余款
							TwoZero twoZero = new TwoZero(wait_pay_money);
							store_pay_money.setText("HK$"+twoZero.SaveTwoZero());
							if(jsonObject.optDouble("rebateValue") == 0){
								orderPointSaveBox.setVisibility(View.GONE);
							}else{
								orderPointSaveBox.setVisibility(View.VISIBLE);
								confirmPointSaveMoney.setText("—HK$"+jsonObject.optDouble("rebateValue"));
							}
							if(jsonObject.optDouble("rebateCardPrice") == 0){
								orderCardSaveBox.setVisibility(View.GONE);
							}else{
								orderCardSaveBox.setVisibility(View.VISIBLE);
								confirmCardSaveMoney.setText("—HK$"+jsonObject.optDouble("rebateCardPrice"));
							}	
							
							if(jsonObject.optDouble("memberPrice") <= 0){
								huiyuanBox.setVisibility(View.GONE);
							}else{
								huiyuanBox.setVisibility(View.VISIBLE);
								huiyuanPrice.setText("HK$"+jsonObject.optDouble("memberPrice"));
							}
							// The server's vipOrder and member values replace the local ones, and
							// the cart lines are fetched again so the item price matches them.
							vipOrder = jsonObject.optInt("vipOrder");
							member = jsonObject.optInt("member");
							response = new StringBuilder();
							sendHttpRequest(baseUrl + "/order/cart?cartIds=" + cartIds +"&appkey=" + appkey+"&member=" + member,good_num,"GET",response);
							if(jsonObject.optInt("showMember") == 1){
								huiyuan_box.setVisibility(View.VISIBLE);
								
								// canDiscount at or below 0 shows the general sign-up text; above
								// 0 the amount is shown, with one label when member is 1 and
								// another otherwise.
								if(jsonObject.optDouble("canDiscount") <= 0){
									huiyuan_save.setText(Html.fromHtml("\u958b\u901a\u6e2f\u9854\u6703\u54e1\u512a\u60e0\u6298\u6263\u4eab\u4e0d\u505c"));
								}else{
									String text;
									if(member == 1){
										text = "已减";
									}else{
										text = "再减";
									}
									huiyuan_save.setText(Html.fromHtml("\u958b\u901a\u6e2f\u9854\u6703\u54e1\u672c\u55ae<b><font color='#F7DCA1'>"+text+jsonObject.optString("canDiscount")+"</font></b>"));
								}
								huiyuan_note.setText("開通即享會員折扣優惠");
								if(!jsonObject.isNull("userVipConf")){
									String combo = "";
									// combo maps month, quarter and year to a period label; any
									// other value leaves the label empty.
									switch(jsonObject.optJSONObject("userVipConf").optString("combo")){
									case "month":combo = "月";break;
									case "quarter":combo = "季";break;
									case "year":combo = "年";break;
									}
									huiyuan_money.setText(Html.fromHtml("<small><small>HK$ </small></small>"+jsonObject.optJSONObject("userVipConf").optString("money")+"/<small><small>"+combo+"</small></small>"));
								}
							}else{
								huiyuan_box.setVisibility(View.GONE);
							}
							// The selected look follows the server flags: either flag at 1 shows
							// the selected icon, and the saved-amount line appears only when
							// canDiscount is above 0.
							if(member != 1 && vipOrder != 1){
								goodsPrice_huiyuan_save.setVisibility(View.GONE);
								huiyuan_hassave_icon.setVisibility(View.GONE);
								huiyuan_sel.setImageResource(R.drawable.ic_vip_notselect);
								huiyuan_sel_status.setText("點擊開通");
							}else{
								huiyuan_sel.setImageResource(R.drawable.ic_vip_selected);
								if(jsonObject.optDouble("canDiscount") <= 0){
									huiyuan_sel_status.setText("已勾选");
								}else{
									huiyuan_sel_status.setText("已享優惠");
								}
								if(jsonObject.optDouble("canDiscount") <= 0){
									goodsPrice_huiyuan_save.setVisibility(View.GONE);
									huiyuan_hassave_icon.setVisibility(View.GONE);
								}else{
									goodsPrice_huiyuan_save.setVisibility(View.VISIBLE);
									huiyuan_hassave_icon.setVisibility(View.VISIBLE);
									goodsPrice_huiyuan_save.setText("已減HK$"+jsonObject.optDouble("canDiscount"));
								}
							}
							first_buy();
						}else if(result == 400){
							// Several requests can fail with 400 together; isHasAlert lets only
							// the first open the dialog. Clearing user makes later sendHttpRequest
							// calls go to login instead of the network.
							if(!isHasAlert){
								SharedPreferences userInfoPre = getSharedPreferences("userInfo",MODE_PRIVATE);
								SharedPreferences.Editor editorlogin = userInfoPre.edit();
								editorlogin.putString("user","");
								editorlogin.commit();
								isHasAlert = true;	
								new AlertDialog.Builder(ConfirmOrderByself.this).setMessage(
										"当前账号在其他设备登录或登录失效，请重新登录！").setPositiveButton(
										"重新登录",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface Dialog, int which) {
												isHasAlert = false;
												// SharedPreferences获取preferences存储对象
												SharedPreferences afterLogin = getSharedPreferences("afterLogin",MODE_PRIVATE);
												// SharedPreferences.Editor写操作时的封装类
												SharedPreferences.Editor editor = afterLogin.edit();
												editor.putString("whichClass", "buyCart");
												editor.commit();
												Intent intent = new Intent(
														ConfirmOrderByself.this, LoginActivity.class);
												startActivity(intent);
												finish();
											}
										}).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case money_coupon:
					try {
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						if(result == 0){
							JSONObject jsonObjectCoupon = jsonObject.getJSONObject("data");
							goodsInActivity = jsonObjectCoupon.optInt("goodsInActivity");
							// Goods in a promotion cannot use points or cards: the points toggle
							// and card count are hidden and isUsePoint is forced off.
							if(jsonObjectCoupon.optInt("goodsInActivity") == 1){
								selCouponPointIcon.setVisibility(View.GONE);
								selCouponPointMoney.setVisibility(View.GONE);
								couponCard_count.setVisibility(View.GONE);
								fanLi_activity.setVisibility(View.VISIBLE);
								fanLi_activity.setText("不可用於活動商品");
								selCouponCardMoney.setVisibility(View.VISIBLE);
								selCouponCardMoney.setText("不可用於活動商品");
								selCouponCardMoney.setTextColor(0xffa8a8a8);
								isUsePoint = false;
							}else{
								// With cards available and useRebateCard 1, the server's default
								// card becomes the selection; with useRebateCard 0 the selection
								// is cleared.
								if(jsonObjectCoupon.getInt("usableRebateCardCount") == 0){
									couponCard_count.setVisibility(View.GONE);
									selCouponCardMoney.setTextColor(0xffa8a8a8);
									selCouponCardMoney.setText("無可用");
								}else{
									String couponCard = String.valueOf(jsonObjectCoupon.getInt("usableRebateCardCount"));
									couponCard_count.setVisibility(View.VISIBLE);
									selCouponCardMoney.setTextColor(0xff333333);
				        			couponCard_count.setText(couponCard+"張可用");
				        			if(useRebateCard == 1){
				        				selectCouponCardId = jsonObjectCoupon.optString("defaultRebateCardId");
				        				selCouponCardMoney.setText("—"+jsonObjectCoupon.getString("savePercent")+"商品總價");
				        			}else{
				        				selectCouponCardId = "";
				        				selCouponCardMoney.setText("未使用");
				        			}
									
								}
							}
	        				// No usable coupons clears the coupon selection.
	        				if(jsonObjectCoupon.getInt("usableCouponCount") == 0){
	        					selCouponMoney.setTextColor(0xffa8a8a8);
	        					selectCouponId = "";
	        					coupon_count.setVisibility(View.GONE);
	        					selCouponMoney.setText("無可用");
	
	        				}else{
	        					// Picks the coupon with the largest money; the strict comparison
	        					// keeps the first of equal values, so amounts 10, 30, 30 select
	        					// the first 30. If no coupon is above 0, selectCouponId keeps its
	        					// previous value.
	        					double money = 0;
	        					for(int i = 0;i < jsonObjectCoupon.optJSONArray("couponList").length();i++){
	        						if(jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optDouble("money") > money){
	        							money = jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optDouble("money");
		        						selectCouponId=jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optString("id");
	        						}
	        					}
	        					String coupon = String.valueOf(jsonObjectCoupon.getInt("usableCouponCount"));
	        					coupon_count.setVisibility(View.VISIBLE);
	        					coupon_count.setText(coupon+"張可用");
	        					selCouponMoney.setText("—HK$"+money);
	        				}
	        				// The points balance is stored whether or not points are on; getMoney
	        				// sends it only while isUsePoint is true.
	        				usableRebateValue = jsonObjectCoupon.optDouble("usableRebateValue");
	        				couponPoint_count.setText("當前可用共"+usableRebateValue);
	        				// A null couponList becomes an empty array, so the coupon picker gets
	        				// valid JSON text.
	        				couponList = jsonObjectCoupon.isNull("couponList") ? new JSONArray() : jsonObjectCoupon.optJSONArray("couponList");
	        				couponCardList = jsonObjectCoupon.optJSONArray("rebateCardList");
	        				// Ends the chain by asking for amounts with the defaults just chosen.
	        				getMoney();
						}else{
							isGetMoneyFinish = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// No money request follows, so the points toggle is released here.
						isGetMoneyFinish = true;
					}
					break;
				case address_num:
					try {
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						if(result == 0){
							JSONArray addressList = jsonObject.getJSONArray("addressList");
							// The full list is kept for the store picker.
							storeList = addressList;
							for(int i = 0;i < addressList.length();i++){
								// The first store with isDefault 1 becomes the selection and the
								// loop stops there.
								if(addressList.getJSONObject(i).optDouble("isDefault") == 1){
						    		String address_text = addressList.getJSONObject(i).getString("province")+addressList.getJSONObject(i).getString("city")+addressList.getJSONObject(i).getString("county")+addressList.getJSONObject(i).getString("detail");
						    		String storeName = "<b>"+addressList.getJSONObject(i).getString("name")+"</b>";
						    		store_address.setText(Html.fromHtml(storeName+"-"+address_text));
						    		storeNum.setVisibility(View.GONE);
						    		store_address.setTextColor(0xFF333333);
						    		storeId = addressList.getJSONObject(i).getString("id");
						    		break;
								}
							}
							// Without a default, the label asks the user to choose a store in the
							// warning colour, and the submit button will open the picker.
							if(storeId.equals("")){
					    		store_address.setText("請選擇提貨門店");
					    		storeNum.setVisibility(View.GONE);
					    		storeNum.setText("共"+addressList.length()+"個門店可提貨");
					    		store_address.setTextColor(0xFFE41135);
							}else{
					    		storeNum.setVisibility(View.GONE);
					    		store_address.setTextColor(0xFF333333);
							}
							first_buy();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case submit_num:
		        	try {
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						if(result == 0){
							JSONObject order = jsonObject.getJSONObject("order");	
							// Order totals and item prices for the analytics order are in cents,
							// rounded, for example 120.5 → 12050.
							double total = order.optDouble("actualPrice") * 100;
							Order orderTc = Order.createOrder(order.optString("id"),(int) Math.round(total),"HKD");
							// Each item price is converted to rounded cents the same way as the
							// total.
							for(int i = 0;i < order.optJSONArray("orderGoods").length();i++){
								JSONObject goodItem = order.optJSONArray("orderGoods").getJSONObject(i);
								double unitPrice = goodItem.optDouble("price");
								orderTc.addItem(goodItem.getString("goodinfoId"), "商品", goodItem.getString("title"), (int) Math.round(unitPrice * 100), goodItem.optInt("quantity"));
							}
							// The analytics order is kept on the application object.
							app.setTCOrder(orderTc);
							// Payment details go to orderPayInfo; isCreateOrderSuccess and
							// orderStoreId in userInfo make onResume switch to the order detail
							// when this screen comes back.
							SharedPreferences.Editor editorPay = getSharedPreferences("orderPayInfo", MODE_PRIVATE).edit();  
							editorPay.putString("orderInfo",order.toString());
							editorPay.putString("nowType","confirmOrder");
							editorPay.putString("payWay","store");
							editorPay.commit();
							SharedPreferences.Editor editor4 = getSharedPreferences("userInfo",MODE_PRIVATE).edit();
							editor4.putBoolean("isCreateOrderSuccess", true);
							editor4.putInt("orderStoreId", order.getInt("id"));
							editor4.commit();
							try {
								StringBuilder response_analysis = new StringBuilder();
								PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
								// Reports device brand and model, channel and app version for the
								// new order; only a missing package name is caught here.
								sendHttpRequest(baseUrl+"/orderanalysis/insert?oa=0&appkey="+appkey+"&orderId="+order.getInt("id")+"&model="+SystemUtil.getDeviceBrand()+"-"+SystemUtil.getSystemModel()+"&channel="+getResources().getString(R.string.channel)+"&versionNum="+info.versionName,66,"PUT",response_analysis);								
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(ConfirmOrderByself.this,PayCenter.class);
							startActivity(intent);
							// Marks the cart as changed on the application object.
							app.setCartChange(true);
						}else if(result == 2){
							// Results 2 and 3 and any unlisted code set pageChange to false, so
							// when log_err_out fires three seconds later the hint just disappears
							// and the user stays here.
							err_con.setText("對不起，您還未進行實名認證");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
			    			Message message = new Message();  
			  	            message.what = log_err_out;  
			  	            myHandler.sendMessageDelayed(message,3000);
			  	            pageChange = false;
						}else if(result == 3){
							err_con.setText("對不起，您選擇的地址不存在");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
			    			Message message = new Message();  
			  	            message.what = log_err_out;  
			  	            myHandler.sendMessageDelayed(message,3000);
			  	            pageChange = false;
						}else if(result == 4){
							// Results 4 and 5 leave pageChange true, so three seconds later
							// log_err_out sends the user back to the cart tab.
							err_con.setText("對不起，您選擇商品库存不足");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
			    			Message message = new Message();  
			  	            message.what = log_err_out;  
			  	            myHandler.sendMessageDelayed(message,3000);
						}else if(result == 5){
							err_con.setText("對不起，您選擇商品搶光了");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
			    			Message message = new Message();  
			  	            message.what = log_err_out;  
			  	            myHandler.sendMessageDelayed(message,3000);
						}else if(result == 400){
							// Clears the stored user and offers a login dialog that returns
							// through the buyCart marker.
							SharedPreferences userInfoPre = getSharedPreferences("userInfo",MODE_PRIVATE);
							SharedPreferences.Editor editorlogin = userInfoPre.edit();
							editorlogin.putString("user","");
							editorlogin.commit();
							new AlertDialog.Builder(ConfirmOrderByself.this).setMessage(
									"当前账号在其他设备登录或登录失效，请重新登录！").setPositiveButton(
									"重新登录",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface Dialog, int which) {
											// SharedPreferences获取preferences存储对象
											SharedPreferences afterLogin = getSharedPreferences("afterLogin",MODE_PRIVATE);
											// SharedPreferences.Editor写操作时的封装类
											SharedPreferences.Editor editor = afterLogin.edit();
											editor.putString("whichClass", "buyCart");
											editor.commit();
											Intent intent = new Intent(
													ConfirmOrderByself.this, LoginActivity.class);
											startActivity(intent);
											finish();
										}
									}).show();							
						}else if(result == 11){
							// Result 11 shows a notice and, after 1.5 seconds, code 21 re-queries
							// coupons so the amounts are recalculated.
							cut_money_box.setVisibility(View.VISIBLE);
			    			Message message = new Message();  
			  	            message.what = 21;  
			  	            myHandler.sendMessageDelayed(message,1500);
						}else{
							err_con.setText(jsonObject.optString("msg"));
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
			    			Message message = new Message();  
			  	            message.what = log_err_out;  
			  	            myHandler.sendMessageDelayed(message,3000);
			  	          pageChange = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	// Runs after every handled result and after a parse failure, so the button is
		        	// usable again for the next attempt.
		        	hasSubmit = true;
		        	order_submit.setText("提交订单");
					order_submit.setBackgroundColor(0xFFE31436);
					break;
				case people_address_num:
					try {
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						if(result == 0){
							// A null address shows the add-address row instead of the pickup
							// person.
							if(!jsonObject.isNull("address")){
								select_people_box.setVisibility(View.VISIBLE);
								no_person_box.setVisibility(View.GONE);
								JSONObject address = jsonObject.getJSONObject("address");
								String name = address.getString("name");
								String phone = address.getString("phone");
								// The address_id set here is what the submit check and the order
								// request use.
								address_id = address.getInt("id");
								person_name.setText(name);
								phone_num.setText(phone);
							}else{
								select_people_box.setVisibility(View.GONE);
								no_person_box.setVisibility(View.VISIBLE);
							}
							first_buy();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case verify_num:
					try {
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						if(result == 0){
							JSONObject result_data = jsonObject.getJSONObject("data");
							int code = result_data.getInt("code");
							if(code == 0){
								Intent intent = new Intent(ConfirmOrderByself.this,RealNameTestify.class);
				    			startActivity(intent);
							}else if(code == 1){
								response_submit = new StringBuilder();
						    	sendHttpRequest(baseUrl+"/order/add?userId="+userId+"&appkey="+appkey+"&cartids="+cartIds+"&addressId="+address_id+"&userCouponId="+selectCouponId+"&remarks="+"&storeType="+storeType+"&member="+member+"&vipOrder="+vipOrder,submit_num,"PUT",response_submit);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case custom_num:
					try {
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						if(result == 0){
							JSONObject systemSet = jsonObject.getJSONObject("systemSet");
							double orderFee = systemSet.getDouble("orderFee");
							// orderFee is a fraction turned into a whole percent, for example 0.3
							// → 30; the cast drops any fraction left over.
							percent = (int) (100 * orderFee);
							if(percent == 0){
								// A percent of 0 hides the payment-mode row, so the selector
								// cannot be opened.
								pay_price_select.setVisibility(View.GONE);
							}
							pay_half_money.setText("支付"+percent+"%定金");
							servicePercent = (int) (systemSet.optDouble("serviceFee") * 100);
							// Builds the pickup notice from storePickupTime and retainDay.
							tip_text.setText(systemSet.getString("storePickupTime")+"。您的訂單提交後，請在"+systemSet.getInt("retainDay")+"個工作日到指定店面地址取貨。如逾期未取，則訂單自動失效");
							first_buy();
							// storePayType 1 starts in full payment; any other value starts in
							// deposit mode. Both branches call getCouponCanUse instead of getMoney
							// so the coupon defaults are in place before the amounts are fetched.
							isAllPay = systemSet.getInt("storePayType");
							if(isAllPay == 1){
								serviceTip.setVisibility(View.GONE);
								dingjinBox.setVisibility(View.GONE);
								select_box_show_close(false);
								storeType = 2;
								pay_all_money.setBackgroundResource(R.drawable.red_btn_bg);
								pay_half_money.setBackgroundResource(R.drawable.red_border_radius_bg);
								pay_half_money.setTextColor(0xFFE31436);
								pay_all_money.setTextColor(0xFFFFFFFF);
								getCouponCanUse();
								pay_money_text.setText("全款支付");
								pay_way.setText("全款:");
								pay_all_box.setVisibility(View.VISIBLE);
								store_pay_box.setVisibility(View.GONE);
								serviceTip.setText("根據支付寶相關規定，每筆訂單收取商品金額"+servicePercent+"%的手續費，如有疑問請聯系客服。");
							}else{
								serviceTip.setVisibility(View.GONE);
								dingjinBox.setVisibility(View.VISIBLE);
								select_box_show_close(false);
								storeType = 1;
								response_money = new StringBuilder();
								pay_half_money.setBackgroundResource(R.drawable.red_btn_bg);
								pay_all_money.setBackgroundResource(R.drawable.red_border_radius_bg);
								pay_half_money.setTextColor(0xFFFFFFFF);
								pay_all_money.setTextColor(0xFFE31436);
								getCouponCanUse();
								pay_money_text.setText(percent+"%定金");
								pay_way.setText("定金:");
								pay_all_box.setVisibility(View.GONE);
								store_pay_box.setVisibility(View.VISIBLE);
								serviceTip.setText("根據支付寶相關規定，每筆訂單收取定金的"+servicePercent+"%的手續費，如有疑問請聯系客服。");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case log_err_out:
					log_err_hint.setVisibility(View.GONE);
					// pageChange true sends the user back to the cart tab, clearing activities
					// above it; in both cases the flag is reset for the next error.
					if(pageChange){
						Intent intent = new Intent();
				        intent.putExtra("tabTo", "cart");
				        intent.setClass(ConfirmOrderByself.this,ManageFragment.class);
				        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					pageChange = true;
					break;
				case getAlertStatus:
					String data = (String) msg.obj;
					try {
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						if(result == 0){
							String text = jsonObject.optJSONObject("data").optString("content");
							// Turns literal backslash-n pairs in the content into real line
							// breaks.
							warm_tip_text.setText(text.replace("\\n","\n"));
							SharedPreferences myPre = getSharedPreferences("userInfo",MODE_PRIVATE);
							String alertModifyTime = myPre.getString("alertModifyTimeStore", "");
			    			SharedPreferences.Editor editor1 = myPre.edit();
			    			// When modifyTime differs from the saved one, the do-not-show choice
			    			// is reset and the notice appears again at the next submit.
			    			if(!alertModifyTime.equals(jsonObject.optJSONObject("data").optString("modifyTime"))){
			        			is_not_tip_again = false;
			        			editor1.putBoolean("notTipAgain",is_not_tip_again);
			    			}
			    			editor1.putString("alertModifyTimeStore",jsonObject.optJSONObject("data").optString("modifyTime"));
			    			editor1.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    	break;
				case 21:
					// Fired 1.5 seconds after a result 11 from submit: recomputes coupons and
					// amounts and hides the notice.
					getCouponCanUse();
					cut_money_box.setVisibility(View.GONE);
					break;
			}
		}
	};
}
