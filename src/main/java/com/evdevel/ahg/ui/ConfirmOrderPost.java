/*
 * Confirms an order for the cart ids stored in myCartIdPre: it loads the default address, the
 * usable coupons and rebate, the settlement totals and the cart split by warehouse, then submits
 * the order and opens the payment screen. Every server call goes through sendHttpRequest, whose
 * worker thread fills a StringBuilder field and posts a message code that myHandler turns into UI
 * updates on the main thread. The price loads are chained: the coupon reply (money_coupon) calls
 * getMoney, and the settlement reply (getConfirmData) sets member and vipOrder and then requests
 * the cart (getCartData). Coupon, rebate and membership taps change the shared fields
 * selectCouponId, isUsePoint, useRebate and member, and rerun that chain so the totals follow
 * them. The flags hasSubmit, submitFinish and isGetMoneyFinish make taps wait while a request of
 * their kind is pending.
 */
package com.evdevel.ahg.ui;

import android.annotation.SuppressLint;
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
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdevel.ahg.MyApplication;
import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.ConfirmOrderByselfAdapter;
import com.evdevel.ahg.bean.ConfirmOrderByselfBean;
import com.evdevel.ahg.utils.SystemUtil;
import com.evdevel.ahg.utils.TagAndTextView;
import com.evdevel.ahg.utils.TwoZero;
import com.evdevel.ahg.utils.UiUtils;
import com.evdevel.ahg.utils.WrapListView;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.Order;
import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderPost extends Activity{
	private MyApplication app;
	private TextView confirmOrderPrice,confirmPointSaveMoney,creatOrder,closeFanLiAlert;
	private String appkey,selAddressName;
	private RelativeLayout orderAddress,warm_tip_bg,bottomView;
	private TextView confirmSaveMoney,fanLiAlertRule;  
	private RelativeLayout orderSaveBox,promotionSaveBox,freight_box,tax_box,orderNoneAddress,cut_money_box,fanLiPointTipAlert,selCoupon;
	private RelativeLayout huiyuan_box,huiyuanBox,oversea_box,orderPointSaveBox,selCouponCard; 
	private LinearLayout not_tip_again_box,inviladBox,qbOrderProgress,cangku_box,realnameBox,log_err_hint;
	private ImageView taxIcon,freightIcon,overseaIcon,huiyuan_sel,not_tip_img,close_warm_tip,back_btn,fanLiPointTip,selCouponPointIcon;
	private TextView confirmPostMoney,confirmPostMoneyNone,confirmTaxMoney,maxPrice,warm_tip_text,overseaPriceNone,overseaPrice;
	private TextView confirmTaxMoneyNone,confirmAllMoney,addressName,addressTel,fanLi_activity,selCouponPointMoney,goodsPrice_huiyuan_save;
	private TextView addressDetail,promotionMoney,coupon_count,freightTip,err_con,couponPoint_count,realnameInfo;
	private WrapListView confirm_order_byself_list;
	private TextView title_name,huiyuan_money,huiyuan_save,huiyuanPrice,huiyuan_note,huiyuan_sel_status,selCouponMoney;
    private ConfirmOrderByselfAdapter confirmOrderByselfAdapter;
    private ImageView huiyuan_hassave_icon;
	/**
	 * Each response builder is replaced by a fresh one before its request, because the worker
	 * thread only appends; reusing a builder would join two bodies into text that no longer
	 * parses.
	 */
	private StringBuilder getCartDataResponse = new StringBuilder(),getOrderMoneyResponse = new StringBuilder();
	private ScrollView postScroll;
	private StringBuilder getAddressResponse = new StringBuilder(),creatOrderResponse = new StringBuilder(); 
	/**
	 * Message codes: each request passes one as num, and myHandler's switch dispatches on it. Code
	 * 21, which restores the screen after result 11, and code 66, used for the order analysis
	 * request and not handled, appear as literals below.
	 */
	private final int getCartData = 1,getConfirmData = 2,getAddressData = 3,creatOrderStatus = 4,money_coupon = 5;
	private final int realNameStatus = 6,getAlertStatus = 7;
	/**
	 * useRebate (0 or 1) and useCoupon go into the coupon query. member and vipOrder go with the
	 * settlement, cart and order requests, and the settlement reply overwrites both.
	 */
	private int useRebate = 0,useCoupon = 1,member,vipOrder;
	/**
	 * Rebate amount the coupon reply reports as usable. It is sent as rebateValue only while
	 * isUsePoint is true; otherwise 0 is sent.
	 */
	private double usableRebateValue = 0;
	/**
	 * hasInvalidGoods turns the submit button into a close action. is_not_tip_again mirrors the
	 * tip's "don't show again" box. isHasAlert keeps a second re-login dialog from opening over
	 * the first. isUsePoint is the rebate toggle.
	 */
	private boolean hasInvalidGoods = false,is_not_tip_again = false,isHasAlert = false,isUsePoint = false;
	private JSONObject user,systemSetObj;
	private JSONArray couponList = new JSONArray();
	SharedPreferences myPre,mySystemPre;
	/**
	 * cartIdList is the comma-separated cart id string from myCartIdPre. It goes unchanged into
	 * every coupon, settlement, cart and order request.
	 */
	private String baseUrl,userInfo,token,systemSet,cartIdList;
	private StringBuilder alertResponse,response_coupon = new StringBuilder();
	private final int log_err_out = 20;
	/**
	 * selAddressId stays empty until an address reply arrives, and submit refuses to go on while
	 * it is empty. An empty selRealnameId sends a tap on the identity row to the verification
	 * screen instead of the identity list.
	 */
	private String userId = null,selAddressId = "",selRealnameId = "",selRealnameName = "";
	/**
	 * Id of the address last picked in the address list. While it is non-empty, later returns to
	 * this screen reload that address instead of the default one.
	 */
	private String hasSelAddrId = "";
	private StringBuilder realNameResponse = new StringBuilder();
	/**
	 * pageChange decides whether the error hint opens the cart tab when it hides. submitFinish is
	 * the submit lock, and isGetMoneyFinish is the rebate toggle lock.
	 */
	private boolean pageChange = true,submitFinish = true,isGetMoneyFinish = true;
	/**
	 * Tooltip height in pixels, written by getViewHeight once layout has measured the tip.
	 */
	private int textViewH = 0;
	/**
	 * Coupon sent as userCouponId; empty means none. Each coupon reply preselects the largest
	 * coupon, and SelectCouponList can replace that choice.
	 */
	private String selectCouponId = "";
	/**
	 * False from the moment an order request is sent until its reply is handled. While it is
	 * false, the submit button ignores taps.
	 */
	private boolean hasSubmit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.confirm_order_post);
		//判断登录
		String judgeLogin = getSharedPreferences("userInfo", MODE_PRIVATE).getString("user", "");
		// A missing user record means not logged in. The screen records buyCart as the return
		// target in afterLogin, opens the login screen and closes itself, so none of the setup
		// below runs.
		if(judgeLogin.equals("")){
			SharedPreferences afterLogin = getSharedPreferences("afterLogin", MODE_PRIVATE);
			SharedPreferences.Editor editor = afterLogin.edit();
			editor.putString("whichClass", "buyCart");
			editor.commit();
			Intent intent = new Intent(ConfirmOrderPost.this,LoginActivity.class);
			startActivity(intent);
			this.finish();
		} else {
			baseUrl = getResources().getString(R.string.baseurl);
			appkey = getResources().getString(R.string.appkey);
			// initial must run before any request: it sets userId and token, which the URLs embed,
			// and it binds the views that the handler writes to.
			initial();
			alertResponse = new StringBuilder();
			// The popup reply fills the confirmation tip text. When the popup's modifyTime has
			// changed, it also resets the "don't show again" choice.
			String alertUrl = baseUrl + "/system/params/apppopup?name=oversea&appkey=" + appkey;
			sendHttpRequest(alertUrl,getAlertStatus,"GET",alertResponse);
			cartIdList = getSharedPreferences("myCartIdPre", MODE_PRIVATE).getString("cartIdSel", "");
			String getAddressDataUrl = baseUrl + "/address/default?userId=" + userId + "&token=" + token + "&appkey=" + appkey;
			getAddressResponse = new StringBuilder();
			sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
			
			// Starts the chain of coupon query, then settlement, then cart reload, which fills the
			// price rows and the goods boxes.
			getCouponCanUse();
			
			back_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ConfirmOrderPost.this.finish();
				}
			});
			huiyuan_box.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Flips the membership choice locally and reloads the cart at once so item
					// prices switch. getCouponCanUse then reruns the chain, and the settlement
					// reply may set member back to the server's value.
					if(member == 1){
						member = 0;
						huiyuan_sel.setImageResource(R.drawable.ic_vip_notselect);
						String getCartDataUrl = baseUrl + "/order/newcart?cartIds=" + cartIdList + "&appkey=" + appkey + "&member=" + member;
						getCartDataResponse = new StringBuilder();
						sendHttpRequest(getCartDataUrl,getCartData,"GET",getCartDataResponse);
					} else {
						member = 1;
						huiyuan_sel.setImageResource(R.drawable.ic_vip_selected);
						String getCartDataUrl = baseUrl + "/order/newcart?cartIds=" + cartIdList + "&appkey=" + appkey + "&member=" + member;
						getCartDataResponse = new StringBuilder();
						sendHttpRequest(getCartDataUrl,getCartData,"GET",getCartDataResponse);
					}
					getCouponCanUse();
				}
			});
			selCouponPointMoney.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Ignores rebate toggles while a settlement request is in flight. The lock is
					// released when the getConfirmData branch runs, or when the coupon query fails.
					if(isGetMoneyFinish){
						isGetMoneyFinish = false;
						if(isUsePoint){
							useRebate = 0;
							selCouponPointIcon.setImageResource(R.drawable.address_gou_nor);
							selCouponPointMoney.setText("不使用");
							selCouponPointMoney.setTextColor(0xffa8a8a8);
						} else {
							useRebate = 1;
							selCouponPointIcon.setImageResource(R.drawable.address_gou_sel);
							selCouponPointMoney.setText("使用");
							selCouponPointMoney.setTextColor(0xff333333);
						}
						isUsePoint = !isUsePoint;
						getCouponCanUse();
					}
				}
			});
			fanLiPointTip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Opens the rebate rules panel. Its rule text comes from the regulations field
					// of the settlement reply.
					fanLiPointTipAlert.setVisibility(View.VISIBLE);
				}
			});
			closeFanLiAlert.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					fanLiPointTipAlert.setVisibility(View.GONE);
				}
			});
			// The empty listener makes the panel clickable, so taps inside it are consumed instead
			// of reaching the views beneath. Only closeFanLiAlert dismisses it.
			fanLiPointTipAlert.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				}
			});
			selCouponPointIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Same toggle as the one on the amount text, with the same state change under
					// the same lock.
					if(isGetMoneyFinish){
						isGetMoneyFinish = false;
						// Example: with isUsePoint false, a tap sends useRebate=1, shows the
						// ticked icon and then sets isUsePoint true, so later settlement and order
						// requests carry usableRebateValue.
						if(isUsePoint){
							useRebate = 0;
							selCouponPointIcon.setImageResource(R.drawable.address_gou_nor);
							selCouponPointMoney.setText("不使用");
							selCouponPointMoney.setTextColor(0xffa8a8a8);
						} else {
							useRebate = 1;
							selCouponPointIcon.setImageResource(R.drawable.address_gou_sel);
							selCouponPointMoney.setText("使用");
							selCouponPointMoney.setTextColor(0xff333333);
						}
						isUsePoint = !isUsePoint;
						getCouponCanUse();
					}
				}
			});
			// Request codes 1 to 5 pair with the result codes that onActivityResult checks.
			orderAddress.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) { 
					Intent intent = new Intent(ConfirmOrderPost.this,AddressAdministration.class);
					startActivityForResult(intent, 1);
				}
			});
			orderNoneAddress.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ConfirmOrderPost.this,AddNewAddress.class);
					startActivityForResult(intent, 2);
				}
			});
			realnameBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// With no identity on file, the user goes to verification; otherwise the user
					// goes to the list to pick one. Neither result is read in onActivityResult;
					// onResume reloads the default identity instead.
					if(selRealnameId.equals("")){
						Intent intent = new Intent(ConfirmOrderPost.this, RealNameTestify.class);
						intent.putExtra("info_data", "");
						startActivityForResult(intent, 3);
					} else {
						Intent intent = new Intent(ConfirmOrderPost.this, RealNameList.class);
						startActivityForResult(intent, 4);
					}
				}
			});
			// Clickable overlay, so taps on the tip background don't reach the screen behind it.
			warm_tip_bg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			close_warm_tip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Closing the tip confirms the order. The "don't show again" choice is saved
					// first, so if it was ticked, the next submit goes straight out. Then the
					// order is sent with the same parameters as the direct path in creatOrder,
					// plus an empty rebateCardId.
					SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
					SharedPreferences.Editor editor = myPre.edit();
					editor.putBoolean("notTipAgainPost", is_not_tip_again);
					editor.commit();
					warm_tip_bg.setVisibility(View.GONE);
					double point = 0;
					if(isUsePoint){
						point = usableRebateValue;
					}
					String creatOrderUrl = baseUrl + "/order/add?userId=" + userId + "&cartids=" + cartIdList + "&addressId=" + selAddressId + "&remarks=&userCouponId=" + selectCouponId + "&rebateValue=" + point + "&storeType=2&rebateCardId=&appkey=" + appkey + "&member=" + member + "&vipOrder=" + vipOrder;
					creatOrderResponse = new StringBuilder();
					// hasSubmit goes false before sending so that further taps on the button are
					// ignored until the reply.
					hasSubmit = false;
					creatOrder.setText("正在提交...");
					creatOrder.setBackgroundColor(0xffffc0cb);
					sendHttpRequest(creatOrderUrl,creatOrderStatus,"PUT",creatOrderResponse);
				}
			});
			not_tip_again_box.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(is_not_tip_again){
						not_tip_img.setImageResource(R.drawable.address_gou_nor);
						is_not_tip_again = false;
					} else {
						not_tip_img.setImageResource(R.drawable.address_gou_sel);
						is_not_tip_again = true;
					}
				}
			});
			selCoupon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the coupon list from the last coupon reply and the current choice.
					// The result (request 5) updates selectCouponId and refreshes only the
					// settlement.
					Intent intent = new Intent(ConfirmOrderPost.this,SelectCouponList.class);
					Bundle bundle = new Bundle();
					bundle.putString("selectCouponId", selectCouponId);
					bundle.putString("couponList", couponList.toString());
					intent.putExtras(bundle);
					startActivityForResult(intent, 5);
				}
			});
			creatOrder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Any open tooltip closes first.
					freightTip.setVisibility(View.GONE);
					// While the cart holds invalid goods, the button reads as return-to-modify and
					// only closes the screen.
					if(hasInvalidGoods){
						ConfirmOrderPost.this.finish();
					} else {
						// Both locks must be open. sendHttpRequest sets submitFinish back to true
						// on each call, so once an order request is on its way, hasSubmit is the
						// flag that stops a second one.
						if(submitFinish){
							if(hasSubmit){
								submitFinish = false;
								// Without an address, the hint shows for 3 seconds. pageChange
								// false keeps its timeout from leaving the screen, and
								// submitFinish is reopened so the user can try again.
								if(selAddressId.length()!=0){
									// The tip shows before each submit until the user ticks its
									// "don't show again" box and closes it. Closing it also sends
									// the order.
									boolean notTipAgain = getSharedPreferences("userInfo", MODE_PRIVATE).getBoolean("notTipAgainPost", false);
									if(notTipAgain){
										double point = 0;
										if(isUsePoint){
											point = usableRebateValue;
										}
										warm_tip_bg.setVisibility(View.GONE);
										String creatOrderUrl = baseUrl + "/order/add?userId=" + userId + "&cartids=" + cartIdList + "&addressId=" + selAddressId + "&remarks=&userCouponId=" + selectCouponId + "&rebateValue=" + point + "&storeType=2&appkey=" + appkey + "&member=" + member + "&vipOrder=" + vipOrder;
										creatOrderResponse = new StringBuilder();
										hasSubmit = false;
										creatOrder.setText("正在提交...");
										creatOrder.setBackgroundColor(0xffffc0cb);
										sendHttpRequest(creatOrderUrl,creatOrderStatus,"PUT",creatOrderResponse);
									} else {
										// submitFinish stays false while the tip is open. The
										// order sent from close_warm_tip reopens it through
										// sendHttpRequest.
										warm_tip_bg.setVisibility(View.VISIBLE);
									}
								} else {
									err_con.setText("請添加收貨地址");
									log_err_hint.setVisibility(View.VISIBLE);
									log_err_hint.setAlpha(0.9f);
									Message message = new Message();
									message.what = log_err_out;
									myHandler.sendMessageDelayed(message, 3000);
									pageChange = false;
									submitFinish = true;
								}
							}
						}
					}
				}
			});
			freightIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// postagedes comes from the cached system settings, with literal backslash-n
					// pairs turned into line breaks, so "a\nb" shows on two lines. If the settings
					// are empty or fail to parse, the previous tip text stays.
					if(systemSet.length()!=0){
					   try {
						systemSetObj = new JSONObject(systemSet);
						String text = systemSetObj.optString("postagedes");
						String newText = text.replace("\\n", "\n");
						freightTip.setText(newText);
						} catch (Exception e) {}
					}
					int[] location = new int[2];  
					freightIcon.getLocationOnScreen(location);   
					int x = location[0],y = location[1];
					freightTip.setBackgroundResource(R.drawable.chulifeitishi_bg);
					freightTip.setVisibility(View.VISIBLE);  
					freightTip.setPadding(UiUtils.dipToPx(ConfirmOrderPost.this, 12), UiUtils.dipToPx(ConfirmOrderPost.this, 6), UiUtils.dipToPx(ConfirmOrderPost.this, 12), UiUtils.dipToPx(ConfirmOrderPost.this, 15));
					// The freight text varies in length, so placement waits for layout.
					// getViewHeight then puts the tip above the icon using its measured height.
					getViewHeight(freightTip,x,y);
				}
			});
			
			taxIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					freightTip.setBackgroundResource(R.drawable.chulifeitishi_bg);
					// The tax tip text is fixed, so the tip is placed at once, 30dp left of and
					// 80dp above the icon's screen position, which is applied as FrameLayout
					// margins.
					freightTip.setText("根據國家政策規定，跨境訂單稅費以商品實際交易價格（包括商品售價、運費）計算");
					int[] location = new int[2];  
					taxIcon.getLocationOnScreen(location);  
					int x = location[0],y = location[1];
					freightTip.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) freightTip.getLayoutParams();  
					layoutParams.setMargins(x - UiUtils.dipToPx(ConfirmOrderPost.this, 30),y - UiUtils.dipToPx(ConfirmOrderPost.this, 80), 0, 0);
					freightTip.setPadding(UiUtils.dipToPx(ConfirmOrderPost.this, 12), UiUtils.dipToPx(ConfirmOrderPost.this, 6), UiUtils.dipToPx(ConfirmOrderPost.this, 12), UiUtils.dipToPx(ConfirmOrderPost.this, 15));
					freightTip.setLayoutParams(layoutParams);
				}
			});
			overseaIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(systemSet.length()!=0){
						   try {
							systemSetObj = new JSONObject(systemSet);
								// overseaCost is a fraction, and multiplying by 100 gives the
								// percent shown. For example, 0.015 becomes 1.5 before TwoZero
								// formats it.
								double overseaCost = systemSetObj.optDouble("overseaCost")*100;
								TwoZero twoZero = new TwoZero(overseaCost);
								freightTip.setText("根據支付寶相關規定，每筆訂單收取商品金额的" + twoZero.SaveTwoZero()+ "%的手續費，如有疑問請聯係客服");
							} catch (Exception e) {}
					}
					int[] location = new int[2];  
					overseaIcon.getLocationOnScreen(location);  
					int x = location[0],y = location[1];
					freightTip.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) freightTip.getLayoutParams();  
					// Same placement as the tax tip, but 75dp above the icon, and with a left
					// padding of 8dp instead of 12dp.
					layoutParams.setMargins(x - UiUtils.dipToPx(ConfirmOrderPost.this, 30),y - UiUtils.dipToPx(ConfirmOrderPost.this, 75), 0, 0);
					freightTip.setPadding(UiUtils.dipToPx(ConfirmOrderPost.this, 8), UiUtils.dipToPx(ConfirmOrderPost.this, 6), UiUtils.dipToPx(ConfirmOrderPost.this, 12), UiUtils.dipToPx(ConfirmOrderPost.this, 15));
					freightTip.setLayoutParams(layoutParams);
				}
			});
			postScroll.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					// A touch on the scroll area or the bottom bar closes the tip. Returning false
					// lets the touch go on to scrolling and clicks.
					freightTip.setVisibility(View.GONE);
					return false;
				}
			});
			bottomView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					freightTip.setVisibility(View.GONE);
					return false;
				}
			});
		}
	} 

	/**
	 * Places freightTip above an icon once its height is known. The listener removes itself first,
	 * so it runs for one layout pass only; setLayoutParams requests another layout, which would
	 * otherwise call it again.
	 */
	public void getViewHeight(final TextView view,final int x,final int y){
		ViewTreeObserver observer = view.getViewTreeObserver();  
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override  
			public void onGlobalLayout() { 
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				textViewH = view.getHeight(); 
				
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) freightTip.getLayoutParams();
				DisplayMetrics dm = new DisplayMetrics();   
			    getWindowManager().getDefaultDisplay().getMetrics(dm);   
			    int screenWidth = dm.widthPixels,screenHeight = dm.heightPixels;
			    
			    switch (screenWidth) {
				default:
					// Every screen width takes this default: a left margin of 17dp and a top
					// margin of the icon's y minus the tip height minus 22dp. For y = 900 px, a
					// 200 px tip and 22dp = 44 px, the top margin is 656 px.
					layoutParams.setMargins(UiUtils.dipToPx(ConfirmOrderPost.this, 17),y - textViewH - UiUtils.dipToPx(ConfirmOrderPost.this, 22), 0, 0);
					freightTip.setLayoutParams(layoutParams);
					break;
				}
			} 
		}); 
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Ends the analytics page timing begun in onResume; the two page names must match.
		TCAgent.onPageEnd(this, "直邮提交订单");
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "直邮提交订单");
		// baseUrl is null only when onCreate took the login path, so no request goes out then.
		// Otherwise the default identity is reloaded on every return to this screen, which also
		// covers coming back from the identity screens opened with request codes 3 and 4.
		if(baseUrl != null){
			realNameResponse = new StringBuilder();
			sendHttpRequest(baseUrl + "/useridcard/default?userId=" + userId + "&appkey=" + appkey,realNameStatus,"GET",realNameResponse);
		}
	}

	private void initial() {
		app = (MyApplication)getApplication();
		log_err_hint = (LinearLayout)findViewById(R.id.log_err_hint);
		err_con = (TextView)findViewById(R.id.err_con);
		qbOrderProgress = (LinearLayout)findViewById(R.id.qbOrderProgress);//滚动条
    	cangku_box = (LinearLayout)findViewById(R.id.cangku_box);
		
		// Reads the login record and token. Clearing selectCouponId and isSelectCoupon in
		// preferences keeps a stored coupon choice from carrying into this order.
		myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);
		userInfo = myPre.getString("user", "");
		token = myPre.getString("token", "");
		SharedPreferences.Editor editor = myPre.edit();
		editor.putString("selectCouponId", "");
		editor.putBoolean("isSelectCoupon", false);
		editor.commit();
		// If the stored user text is not valid JSON, userId stays null, and requests then carry
		// the text userId=null.
		if(userInfo.length()!=0){
			try {
				user = new JSONObject(userInfo);
				userId = user.optString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		not_tip_img = (ImageView)findViewById(R.id.not_tip_img);
		close_warm_tip = (ImageView)findViewById(R.id.close_warm_tip);
		not_tip_again_box =(LinearLayout) findViewById(R.id.not_tip_again_box);
		warm_tip_text = (TextView)findViewById(R.id.warm_tip_text);
		maxPrice = (TextView)findViewById(R.id.maxPrice);
		confirmSaveMoney = (TextView)findViewById(R.id.confirmSaveMoney); 
		coupon_count = (TextView)findViewById(R.id.coupon_count);
		goodsPrice_huiyuan_save = (TextView)findViewById(R.id.goodsPrice_huiyuan_save);
		selCouponMoney = (TextView)findViewById(R.id.selCouponMoney);
		addressName = (TextView)findViewById(R.id.addressName);
		creatOrder = (TextView)findViewById(R.id.creatOrder);
		addressTel = (TextView)findViewById(R.id.addressTel);
		addressDetail = (TextView)findViewById(R.id.addressDetail);
		title_name = (TextView)findViewById(R.id.message_title_name);
		postScroll = (ScrollView)findViewById(R.id.postScroll);
		orderAddress = (RelativeLayout)findViewById(R.id.orderAddress);
		orderNoneAddress = (RelativeLayout)findViewById(R.id.orderNoneAddress);
		selCoupon = (RelativeLayout)findViewById(R.id.selCoupon);
		warm_tip_bg = (RelativeLayout)findViewById(R.id.warm_tip_bg);
		orderSaveBox = (RelativeLayout)findViewById(R.id.orderSaveBox);
		tax_box = (RelativeLayout)findViewById(R.id.tax_box);
		freight_box = (RelativeLayout)findViewById(R.id.freight_box); 
		oversea_box = (RelativeLayout)findViewById(R.id.oversea_box);
		promotionSaveBox = (RelativeLayout)findViewById(R.id.promotionSaveBox);
		promotionMoney = (TextView)findViewById(R.id.promotionMoney);
		bottomView = (RelativeLayout)findViewById(R.id.bottomView);
		confirmAllMoney = (TextView)findViewById(R.id.confirmAllMoney);
		cut_money_box = (RelativeLayout)findViewById(R.id.cut_money_box);
		confirmPostMoney = (TextView)findViewById(R.id.confirmPostMoney);
		overseaPriceNone = (TextView)findViewById(R.id.overseaPriceNone);
		realnameInfo = (TextView)findViewById(R.id.realnameInfo);
		overseaPrice = (TextView)findViewById(R.id.overseaPrice);
		realnameBox = (LinearLayout)findViewById(R.id.realnameBox);
		inviladBox = (LinearLayout)findViewById(R.id.inviladBox);
		confirmPostMoneyNone = (TextView)findViewById(R.id.confirmPostMoneyNone);
		confirmTaxMoney = (TextView)findViewById(R.id.confirmTaxMoney);
		confirmTaxMoneyNone = (TextView)findViewById(R.id.confirmTaxMoneyNone);
		confirmOrderPrice = (TextView)findViewById(R.id.confirmOrderPrice);
		
		title_name.setText("確認訂單");
		back_btn = (ImageView)findViewById(R.id.message_back_btn);
		freightIcon = (ImageView)findViewById(R.id.freightIcon);
		taxIcon = (ImageView)findViewById(R.id.taxIcon);
		overseaIcon = (ImageView)findViewById(R.id.overseaIcon);
		freightTip = (TextView)findViewById(R.id.freightTip);
		confirm_order_byself_list = (WrapListView)findViewById(R.id.confirm_order_byself_list);
		huiyuan_sel = (ImageView)findViewById(R.id.huiyuan_sel);
		huiyuan_money = (TextView)findViewById(R.id.huiyuan_money);
		huiyuan_save = (TextView)findViewById(R.id.huiyuan_save);
		huiyuanPrice = (TextView)findViewById(R.id.huiyuanPrice);
		huiyuanBox = (RelativeLayout)findViewById(R.id.huiyuanBox);
		huiyuan_note = (TextView)findViewById(R.id.huiyuan_note);
		huiyuan_sel_status = (TextView)findViewById(R.id.huiyuan_sel_status);
		huiyuan_hassave_icon = (ImageView)findViewById(R.id.huiyuan_hassave_icon);
		huiyuan_box = (RelativeLayout)findViewById(R.id.huiyuan_box);
		confirm_order_byself_list.setDividerHeight(0); 
		couponPoint_count = (TextView)findViewById(R.id.couponPoint_count);
		confirmPointSaveMoney = (TextView)findViewById(R.id.confirmPointSaveMoney);
		selCouponCard = (RelativeLayout)findViewById(R.id.selCouponCard);
		orderPointSaveBox = (RelativeLayout)findViewById(R.id.orderPointSaveBox);
		fanLiPointTipAlert = (RelativeLayout)findViewById(R.id.fanLiPointTipAlert);
		fanLiPointTip = (ImageView)findViewById(R.id.fanLiPointTip);
		selCouponPointMoney = (TextView)findViewById(R.id.selCouponPointMoney);
		fanLi_activity = (TextView)findViewById(R.id.fanLi_activity);
		selCouponPointIcon = (ImageView)findViewById(R.id.selCouponPointIcon);
		closeFanLiAlert = (TextView)findViewById(R.id.closeFanLiAlert);
		fanLiAlertRule = (TextView)findViewById(R.id.fanLiAlertRule);
		
		// Cached system settings, read by the freight and overseas tips; the value is empty if
		// nothing was stored.
		systemSet = mySystemPre.getString("systemSet", "");
		// The rebate toggle starts off, matching useRebate 0 in the first coupon query.
		selCouponPointIcon.setImageResource(R.drawable.address_gou_nor);
		selCouponPointMoney.setText("不使用");
		selCouponPointMoney.setTextColor(0xffa8a8a8);
		isUsePoint = false;
	}
  
	@Override  
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Re-reads the stored user and token before any URL is built below.
		myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		userInfo = myPre.getString("user", "");//已经判断过登录 不必再判断
		token = myPre.getString("token", "");
		// The address list returned a choice. A non-empty id loads that address and is remembered
		// in hasSelAddrId; an empty id falls back to the default address.
		if(requestCode==1 && resultCode==2){
			String content = data.getStringExtra("data");
			if(content.length()!=0){
				String getAddressDataUrl = baseUrl + "/address/" + content + "?userId=" + userId + "&token=" + token + "&appkey="+appkey;
				hasSelAddrId = content;
				getAddressResponse = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
			} else {
				String getAddressDataUrl = baseUrl + "/address/default?userId=" + userId + "&token=" + token + "&appkey=" + appkey;
				getAddressResponse = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
			}
		} else if(requestCode==2 && resultCode==3){
			// A new address was added, so the default address is reloaded.
			String getAddressDataUrl = baseUrl + "/address/default?userId=" + userId + "&token=" + token + "&appkey=" + appkey;
			getAddressResponse = new StringBuilder();
			sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
		} else if((requestCode==3 && resultCode==4) || (requestCode==4 && resultCode==5)){
		} else  if(requestCode==5 && resultCode==6){//优惠券列表
			// A manual coupon choice refreshes only the settlement. Calling getCouponCanUse here
			// would preselect the largest coupon again and undo the choice.
			if(data.getStringExtra("couponId").equals("")){
				selectCouponId = data.getStringExtra("couponId");
				selCouponMoney.setText("未使用");
			} else {
				selectCouponId = data.getStringExtra("couponId");
				selCouponMoney.setText("-HK$" + data.getStringExtra("couponMoney"));
			}
			
			getMoney();
		} else {
			// Any other return, including leaving the address list without a choice, reloads the
			// remembered address or, if there is none, the default one.
			if(hasSelAddrId.equals("")){//返回未刷新
				String getAddressDataUrl = baseUrl + "/address/default?userId=" + userId + "&token=" + token + "&appkey=" + appkey;
				getAddressResponse = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
			} else {//返回直接刷新
				String getAddressDataUrl = baseUrl + "/address/" + hasSelAddrId + "?userId=" + userId + "&token=" + token + "&appkey="+appkey;
				getAddressResponse = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
			}
		}
    }
 
	/**
	 * Requests the settlement totals with the current coupon, rebate and membership choice, and
	 * shows the progress view until the getConfirmData reply hides it.
	 */
	private void getMoney(){
		
		// With isUsePoint true and usableRebateValue 12.5, rebateValue=12.5 is sent; otherwise the
		// double 0 is sent as rebateValue=0.0.
		double point = 0;
		if(isUsePoint){
			point = usableRebateValue;
		}
		qbOrderProgress.setVisibility(View.VISIBLE);
		String getMoneyDataUrl = baseUrl + "/order/settlementMember?cartIds=" + cartIdList + "&storeType=3&appkey=" + appkey + "&userId=" + userId + "&userCouponId=" + selectCouponId + "&rebateCardId=&rebateValue=" + point + "&member=" + member;
		getOrderMoneyResponse = new StringBuilder();
		sendHttpRequest(getMoneyDataUrl,getConfirmData,"GET",getOrderMoneyResponse);
	}
	
	/**
	 * Asks which coupons and how much rebate apply to the current cart, membership and rebate
	 * choice. useCoupon is never changed in this class, and no rebate card is sent. The reply is
	 * handled under money_coupon, which calls getMoney.
	 */
	private void getCouponCanUse(){
		
		response_coupon = new StringBuilder();
		String couponUrl = baseUrl + "/v1.8/rebate/default?userId=" + userId + "&appkey=" + appkey + "&useRebateCard=0&useCoupon=" + useCoupon + "&useRebate=" + useRebate + "&cartids=" + cartIdList + "&member=" + member + "&rebateCardId=";
		sendHttpRequest(couponUrl,money_coupon,"GET",response_coupon);
	}
	
	/**
	 * Runs on the main thread and dispatches on msg.what. Each branch reads the StringBuilder of
	 * its own request. Replies can arrive in any order because each request runs on its own
	 * thread.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler myHandler = new Handler(){
		@Override
		@SuppressLint("NewApi") 
		public void handleMessage(Message msg){
			switch (msg.what) {
			// Hides the hint after its delay. It opens the cart tab only while pageChange is true,
			// then sets pageChange back to true so that a later error decides for itself.
			case log_err_out:
				log_err_hint.setVisibility(View.GONE);
				if(pageChange){
					Intent intent = new Intent();
					intent.putExtra("tabTo", "cart");
					intent.setClass(ConfirmOrderPost.this, ManageFragment.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				pageChange = true;
				break;
			case creatOrderStatus:
				
				String creatOrderData = creatOrderResponse.toString();
            	try {
					JSONObject creatOrderDataObj = new JSONObject(creatOrderData);
					int result = creatOrderDataObj.optInt("result");
					// Any parsed order reply reopens submitFinish.
					submitFinish = true;
					if(result == 0){//下单成功，进入支付中心
						JSONObject order = creatOrderDataObj.getJSONObject("order");
						// The TalkingData order total and item prices are in cents, rounded: an
						// actualPrice of 88.5 gives 8850.
						double total = order.optDouble("actualPrice")*100;
						Order orderTc = Order.createOrder(order.optString("id"), (int) Math.round(total), "HKD");
						// Each ordered item is added with its unit price in cents and its
						// quantity. The finished order is stored on the application object.
						for(int i=0;i<order.optJSONArray("orderGoods").length();i++){
							JSONObject goodItem = order.optJSONArray("orderGoods").getJSONObject(i);
							double unitPrice = goodItem.optDouble("price");
							orderTc.addItem(goodItem.getString("goodinfoId"), "商品", goodItem.getString("title"), (int) Math.round(unitPrice * 100), goodItem.optInt("quantity"));
						}
						app.setTCOrder(orderTc);
						
						// The order JSON is saved under orderPayInfo, together with the
						// confirmOrder and post markers, for PayCenter, which opens next.
						SharedPreferences orderMoneyPre = getSharedPreferences("orderPayInfo", MODE_PRIVATE);
						SharedPreferences.Editor orderMoneyEdit = orderMoneyPre.edit();
						orderMoneyEdit.putString("orderInfo", order.toString());
						orderMoneyEdit.putString("nowType", "confirmOrder");
						orderMoneyEdit.putString("payWay", "post");
						orderMoneyEdit.commit();
						
						String orderId = order.optString("id");
						// Reports the new order with the device model, channel and app version.
						// Its code 66 has no case in this handler, so the reply is ignored.
						try {
							StringBuilder orderAnalysResponse = new StringBuilder();
							PackageManager pmManager = ConfirmOrderPost.this.getPackageManager();
							PackageInfo packageinfo = pmManager.getPackageInfo(getPackageName(), 0);
							sendHttpRequest(baseUrl + "/orderanalysis/insert?oa=0&appkey=" + appkey + "&orderId=" + orderId + "&model=" + SystemUtil.getDeviceBrand() + "-" + SystemUtil.getSystemModel() + "&channel=" + getResources().getString(R.string.channel) + "&versionNum=" + packageinfo.versionName,66,"PUT",orderAnalysResponse);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
						// Marks the cart as changed and finishes this screen, so going back from
						// the payment screen does not return to a submitted order.
						Intent intent = new Intent(ConfirmOrderPost.this,PayCenter.class);
						startActivity(intent);
						app.setCartChange(true);
						ConfirmOrderPost.this.finish();
					} else if (result == 2){
						// Results 2, 3 and 6 and the fallback set pageChange false, so their hint
						// just hides after 3 seconds. Results 4 and 5 leave pageChange true, so
						// their hint's timeout opens the cart tab.
						err_con.setText("對不起，您還未進行實名認證");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
						pageChange = false;
					} else if (result == 3){
						err_con.setText("對不起，您選擇的地址不存在");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
						pageChange = false;
					} else if (result == 4){
						err_con.setText("對不起，您選擇商品库存不足");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
					}else if (result == 5){
						err_con.setText("對不起，您選擇商品搶光了");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
					}else if (result == 6){
						err_con.setText("您选择的收貨人信息今日已提交过直郵訂單");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
						pageChange = false;
					} else if(result == 11){
						// Result 11 shows cut_money_box. After 1.5 seconds, code 21 reruns the
						// coupon, settlement and cart chain and hides the box.
						cut_money_box.setVisibility(View.VISIBLE);
						Message message = new Message();
						message.what = 21;
						myHandler.sendMessageDelayed(message, 1500);
					} else if(result == 400){
						// An invalid session clears the stored user, so later calls to
						// sendHttpRequest go to login. The dialog's button records buyCart as the
						// return target and opens the login screen.
						SharedPreferences userPre = getSharedPreferences("userInfo", MODE_PRIVATE);
						SharedPreferences.Editor editorlogin = userPre.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						
						new AlertDialog.Builder(ConfirmOrderPost.this).setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
						.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								SharedPreferences afterLogin = getSharedPreferences("afterLogin", MODE_PRIVATE);
								SharedPreferences.Editor editor = afterLogin.edit();
								editor.putString("whichClass", "buyCart");
								editor.commit();
								Intent intent = new Intent(ConfirmOrderPost.this,LoginActivity.class);
								startActivity(intent);
								ConfirmOrderPost.this.finish();
							} 
						}).show();
					} else {
						err_con.setText(creatOrderDataObj.optString("msg"));
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
						pageChange = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
            	// Reached after the result branches and after a parse error: hasSubmit reopens,
            	// and the button text and colour go back to their submit state.
            	hasSubmit = true;
            	creatOrder.setText("提交订单");
				creatOrder.setBackgroundColor(0xffe31436);
				break;
			case 21:
				getCouponCanUse();
				cut_money_box.setVisibility(View.GONE);
				break;
			case getAlertStatus:
				// The popup content fills the tip text, with literal backslash-n pairs turned into
				// line breaks.
				String dataAlert = alertResponse.toString();
				try {
					JSONObject jsonObjectAlert = new JSONObject(dataAlert);
					int result = jsonObjectAlert.optInt("result");
					if(result==0){
						String text = jsonObjectAlert.optJSONObject("data").optString("content"); 
						String newText = text.replace("\\n", "\n");
						warm_tip_text.setText(newText);
						
						SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
						String alertModifyTime = myPre.getString("alertModifyTimePost", "");
						
						SharedPreferences.Editor editor = myPre.edit();
						// When the popup's modifyTime differs from the stored one, the "don't show
						// again" choice is reset, so the changed text is shown before the next
						// order. The new modifyTime is stored either way.
						if(!alertModifyTime.equals(jsonObjectAlert.optJSONObject("data").optString("modifyTime"))){
							is_not_tip_again = false;
							editor.putBoolean("notTipAgainPost", is_not_tip_again);
						}
						editor.putString("alertModifyTimePost", jsonObjectAlert.optJSONObject("data").optString("modifyTime"));
						editor.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case realNameStatus:
				
				try {
					String realNameData = realNameResponse.toString();
					JSONObject jsonObjectRealName = new JSONObject(realNameData);
					int result = jsonObjectRealName.optInt("result");
					if(result == 0){
						// A null userIDcard hides the identity line and leaves selRealnameId as it
						// was.
						if(jsonObjectRealName.isNull("userIDcard")){
							realnameInfo.setVisibility(View.GONE);
						} else {
							realnameInfo.setVisibility(View.VISIBLE);
							JSONObject realNameResult = jsonObjectRealName.getJSONObject("userIDcard"); 
							selRealnameId = realNameResult.optString("id");
							selRealnameName = realNameResult.optString("realname");
							
							// The id number is masked: characters 0 to 3 and 14 to 17 are kept,
							// with ten asterisks between them.
							realnameInfo.setText(realNameResult.optString("realname") + "  " + realNameResult.optString("idcard").substring(0, 4) + "**********" + realNameResult.optString("idcard").substring(14, 18)); 
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case money_coupon:
				
				try {
					String couponData = response_coupon.toString();
					JSONObject jsonObjectData = new JSONObject(couponData);
					int result = jsonObjectData.optInt("result");
					if(result == 0){
						JSONObject jsonObjectCoupon = jsonObjectData.getJSONObject("data");
						// Goods in a promotion hide the rebate toggle and force isUsePoint off, so
						// the settlement is sent with rebateValue 0.
						if(jsonObjectCoupon.optInt("goodsInActivity") == 1){
							selCouponPointIcon.setVisibility(View.GONE);
							selCouponPointMoney.setVisibility(View.GONE);
							fanLi_activity.setVisibility(View.VISIBLE);
							fanLi_activity.setText("不可用於活動商品");
							isUsePoint = false;
						}
						// The coupon with the largest money is preselected, replacing any earlier
						// manual choice. With amounts 20, 50 and 30, the second coupon is chosen;
						// ties keep the earlier coupon.
						if(jsonObjectCoupon.getInt("usableCouponCount") != 0){
							double money = 0;
							for(int i=0;i<jsonObjectCoupon.optJSONArray("couponList").length();i++){
								if(jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optDouble("money") > money){
									money = jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optDouble("money");
									selectCouponId = jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optString("id");
								}
							}
							coupon_count.setVisibility(View.VISIBLE);
							coupon_count.setText(jsonObjectCoupon.getInt("usableCouponCount") + "張可用");
							selCouponMoney.setText("-HK$" + money);
						} else {
							// With no usable coupon, the choice is cleared, so an empty
							// userCouponId is sent.
							selCouponMoney.setTextColor(0xffa8a8a8);
							selectCouponId = "";
							coupon_count.setVisibility(View.GONE);
							selCouponMoney.setText("無可用");
						}
						usableRebateValue = jsonObjectCoupon.optDouble("usableRebateValue");
						couponPoint_count.setText("當前可用共" + usableRebateValue);
						
						// The list is kept for SelectCouponList. The settlement request follows,
						// and its reply releases the rebate toggle.
						couponList = jsonObjectCoupon.optJSONArray("couponList");
						getMoney();
					} else {
						isGetMoneyFinish = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// No settlement follows, so the rebate toggles are released here.
					isGetMoneyFinish = true;
				}
				break;
			// The settlement result re-enables the rebate toggles by setting isGetMoneyFinish back
			// to true. Toggling stays locked until this branch runs or the coupon query fails.
			case getConfirmData:
				
				qbOrderProgress.setVisibility(View.GONE);
				isGetMoneyFinish = true;
				String confirmOrderMoneyData = getOrderMoneyResponse.toString();
				try {
					JSONObject jsonObjectMoney = new JSONObject(confirmOrderMoneyData);
					int result = jsonObjectMoney.optInt("result");
					if(result == 0){
						// goodsPrice fills the goods total. The rows below show only when their
						// amount is non-zero, or, for the member fee, above zero.
						confirmAllMoney.setText("HK$" + jsonObjectMoney.optDouble("goodsPrice"));
						// A savePrice of zero hides the row. The same applies to activitySavePrice
						// below.
						if(jsonObjectMoney.optDouble("savePrice", 0)==0){
							orderSaveBox.setVisibility(View.GONE);
						} else {
							orderSaveBox.setVisibility(View.VISIBLE);
							confirmSaveMoney.setText("-HK$" + jsonObjectMoney.optDouble("savePrice"));
							// The save amount also overwrites the coupon row's text with the same
							// value.
							selCouponMoney.setText("-HK$" + jsonObjectMoney.optDouble("savePrice"));
						}
						fanLiAlertRule.setText(jsonObjectMoney.optString("regulations"));
						if(jsonObjectMoney.optDouble("activitySavePrice", 0)==0){
							promotionSaveBox.setVisibility(View.GONE);
							promotionMoney.setText("未使用");
						} else {
							promotionSaveBox.setVisibility(View.VISIBLE);
							promotionMoney.setText("-HK$" + jsonObjectMoney.optDouble("activitySavePrice"));
						}
						if(jsonObjectMoney.optDouble("freight")!=0){
							freight_box.setVisibility(View.VISIBLE);
							confirmPostMoney.setVisibility(View.VISIBLE);
							confirmPostMoneyNone.setVisibility(View.GONE);
							confirmPostMoney.setText("HK$" + jsonObjectMoney.optDouble("freight"));
						} else { 
							freight_box.setVisibility(View.GONE);
							confirmPostMoney.setVisibility(View.GONE);
							confirmPostMoneyNone.setVisibility(View.VISIBLE);
						}
						// A positive memberPrice shows the membership fee row. The same value is
						// added into the payable total at the end.
						if(jsonObjectMoney.optDouble("memberPrice")<=0){
							huiyuanBox.setVisibility(View.GONE);
						} else { 
							huiyuanBox.setVisibility(View.VISIBLE);
							huiyuanPrice.setText("HK$" + jsonObjectMoney.optDouble("memberPrice"));
						}
						if(jsonObjectMoney.optDouble("taxPrice")!=0){
							tax_box.setVisibility(View.VISIBLE);
							confirmTaxMoneyNone.setVisibility(View.GONE);
							confirmTaxMoney.setVisibility(View.VISIBLE);
							confirmTaxMoney.setText("HK$" + jsonObjectMoney.optDouble("taxPrice"));
						} else { 
							tax_box.setVisibility(View.GONE);
							confirmTaxMoneyNone.setVisibility(View.VISIBLE);
							confirmTaxMoney.setVisibility(View.GONE);
						}
						if(jsonObjectMoney.optDouble("overseaPrice")!=0){
							oversea_box.setVisibility(View.VISIBLE);
							overseaPriceNone.setVisibility(View.GONE);
							overseaPrice.setVisibility(View.VISIBLE);
							overseaPrice.setText("HK$" + jsonObjectMoney.optDouble("overseaPrice"));
						} else {
							oversea_box.setVisibility(View.GONE);
							overseaPriceNone.setVisibility(View.VISIBLE);
							overseaPrice.setVisibility(View.GONE);
						}
						if(jsonObjectMoney.optDouble("rebateValue")==0){
							orderPointSaveBox.setVisibility(View.GONE);
						} else {
							orderPointSaveBox.setVisibility(View.VISIBLE);
							confirmPointSaveMoney.setText("—HK$" + jsonObjectMoney.optDouble("rebateValue"));
						}
						//开始获取会员卡数据
						vipOrder = jsonObjectMoney.optInt("vipOrder");
						// The server decides member and vipOrder. The cart is then reloaded with
						// that member value so the item prices match the totals.
						member = jsonObjectMoney.optInt("member");
						String getCartDataUrl = baseUrl + "/order/newcart?cartIds=" + cartIdList + "&appkey=" + appkey + "&member=" + member;
						getCartDataResponse = new StringBuilder();
						sendHttpRequest(getCartDataUrl,getCartData,"GET",getCartDataResponse);
						
						// showMember 1 shows the membership offer. A positive canDiscount shows
						// how much this order saves, worded as already reduced when member is 1
						// and as a further reduction otherwise.
						if(jsonObjectMoney.optInt("showMember")==1){
							huiyuan_box.setVisibility(View.VISIBLE);
							if(jsonObjectMoney.optDouble("canDiscount")<=0){
								huiyuan_save.setText(Html.fromHtml("開通港顔會員優惠折扣享不停"));
							} else {
								String text;
								if(member == 1){
									text = "已减";
								} else {
									text = "再减";
								}
								huiyuan_save.setText(Html.fromHtml("開通港顔會員本單<b><font color='#F7DCA1'>" + text + jsonObjectMoney.optString("canDiscount") + "</font></b>"));
							}
							huiyuan_note.setText("開通即享會員折扣優惠");
							if(!jsonObjectMoney.isNull("userVipConf")){
								
								String combo = "";
								// The plan's combo of month, quarter or year becomes the period
								// unit after the fee; any other value leaves the unit empty.
								switch (jsonObjectMoney.optJSONObject("userVipConf").optString("combo")) {
								case "month":
									combo = "月";
									break;
								case "quarter":
									combo = "季";
									break;
								case "year":
									combo = "年";
									break;
								default:
									break;
								}
								huiyuan_money.setText(Html.fromHtml("<small><small>HK$ </small></small>" + jsonObjectMoney.optJSONObject("userVipConf").optString("money") + "/<small><small>" + combo + "</small></small>"));
							}
						} else { 
							huiyuan_box.setVisibility(View.GONE);
						}
						
						// member or vipOrder 1 shows the selected state and, when canDiscount is
						// positive, the saved amount next to the goods price.
						if(member == 1 || vipOrder == 1){
							huiyuan_sel.setImageResource(R.drawable.ic_vip_selected);
							if(jsonObjectMoney.optDouble("canDiscount")<=0){
								huiyuan_sel_status.setText("已勾选");
							} else {
								huiyuan_sel_status.setText("已享優惠");
							}
							if(jsonObjectMoney.optDouble("canDiscount")<=0){
								goodsPrice_huiyuan_save.setVisibility(View.GONE);
								huiyuan_hassave_icon.setVisibility(View.GONE);
							} else {
								goodsPrice_huiyuan_save.setVisibility(View.VISIBLE);
								huiyuan_hassave_icon.setVisibility(View.VISIBLE);
								goodsPrice_huiyuan_save.setText("已減HK$" + jsonObjectMoney.optDouble("canDiscount"));
							}
						} else {
							goodsPrice_huiyuan_save.setVisibility(View.GONE);
							huiyuan_hassave_icon.setVisibility(View.GONE);
							huiyuan_sel.setImageResource(R.drawable.ic_vip_notselect);
							huiyuan_sel_status.setText("點擊開通");
						}
						
						// The shown total combines actualPrice and memberPrice through
						// UiUtils.addDouble. getDouble throws when memberPrice is missing, and the
						// catch then leaves the previous total in place.
						double depPrice = jsonObjectMoney.optDouble("actualPrice");
						double memberPrice = jsonObjectMoney.getDouble("memberPrice");
						double depPriceAll = UiUtils.addDouble(depPrice, memberPrice);
						confirmOrderPrice.setText("HK$" + depPriceAll);
						
					} else if(result == 400 && !isHasAlert){
						// A 400 reply clears the login. isHasAlert stops replies that arrive while
						// the dialog is open from stacking more dialogs.
						SharedPreferences userPre = getSharedPreferences("userInfo", MODE_PRIVATE);
						SharedPreferences.Editor editorlogin = userPre.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						isHasAlert = true;
						
						new AlertDialog.Builder(ConfirmOrderPost.this).setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
						.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								isHasAlert = false;
								SharedPreferences afterLogin = getSharedPreferences("afterLogin", MODE_PRIVATE);
								SharedPreferences.Editor editor = afterLogin.edit();
								editor.putString("whichClass", "buyCart");
								editor.commit();
								Intent intent = new Intent(ConfirmOrderPost.this,LoginActivity.class);
								startActivity(intent);
								ConfirmOrderPost.this.finish();
							} 
						}).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case getAddressData:
				
            	String confirmOrderAddressData = getAddressResponse.toString();
            	try {
					JSONObject jsonObjectAddress = new JSONObject(confirmOrderAddressData);
					// Only result 0 changes the address box. A non-null address shows its name and
					// phone, plus province, city, county and detail joined together, and becomes
					// selAddressId.
					if(jsonObjectAddress.optInt("result")==0){
						if(!jsonObjectAddress.isNull("address")){
							orderNoneAddress.setVisibility(View.GONE);
							orderAddress.setVisibility(View.VISIBLE);
							String detail = jsonObjectAddress.optJSONObject("address").optString("province") +
											jsonObjectAddress.optJSONObject("address").optString("city") + 
											jsonObjectAddress.optJSONObject("address").optString("county") +
											jsonObjectAddress.optJSONObject("address").optString("detail");
							selAddressId = jsonObjectAddress.optJSONObject("address").optString("id");
							selAddressName = jsonObjectAddress.optJSONObject("address").optString("name");
							addressName.setText(jsonObjectAddress.optJSONObject("address").optString("name"));
							addressTel.setText(jsonObjectAddress.optJSONObject("address").optString("phone"));
							addressDetail.setText(detail);
						} else {
							// With no address, the add-address box shows, and selAddressId keeps
							// any earlier value.
							orderNoneAddress.setVisibility(View.VISIBLE);
							orderAddress.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	break;
			case getCartData:
				
				
				String data = getCartDataResponse.toString();
            	try {
				    JSONObject jsonObject = new JSONObject(data); 
				    if(jsonObject.optInt("result")==0){
				    	List<ConfirmOrderByselfBean> confirmOrderByselfBeanList = new ArrayList<ConfirmOrderByselfBean>();
				    	
				    	// Only the text of the customs limit notice is set here, from the reply's
				    	// maxPrice.
				    	maxPrice.setText("抱歉，以下商品合計超過海關限額HK$"+jsonObject.getString("maxPrice")+"，請返回分次購買");
				    	LayoutInflater mInflater = LayoutInflater.from(ConfirmOrderPost.this);
			    		// Warehouse boxes are rebuilt from scratch on each cart reply, because the
			    		// cart is reloaded several times during one visit.
			    		cangku_box.removeAllViews();
				    	for(int j=0;j<jsonObject.getJSONArray("splitOrderShoppingCarts").length();j++){

				    		String cartIds = "";
				    		int num = 0;
				    		JSONArray cartList = jsonObject.getJSONArray("splitOrderShoppingCarts").getJSONObject(j).getJSONArray("orderShoppingCarts");
				    		
				    		View boxV = mInflater.inflate(R.layout.cangku_item, null);
				    		
				    		LinearLayout single_good = (LinearLayout)boxV.findViewById(R.id.single_good);
							 LinearLayout imgs_box = (LinearLayout)boxV.findViewById(R.id.imgs_box);
							 RelativeLayout many_good = (RelativeLayout)boxV.findViewById(R.id.many_good);
							 TextView goods_num = (TextView)boxV.findViewById(R.id.goods_num); 
			    			
				    		TextView trade_price = (TextView)boxV.findViewById(R.id.byself_item_price),
				    				 trade_num = (TextView)boxV.findViewById(R.id.byself_item_num),
				    				 warehouseName = (TextView)boxV.findViewById(R.id.warehouseName);
				    		TagAndTextView trade_title = (TagAndTextView)boxV.findViewById(R.id.byself_item_title);
				    		ImageView trade_img = (ImageView)boxV.findViewById(R.id.byself_item_img);
				    		ImageView is_price_huiyuan = (ImageView)boxV.findViewById(R.id.is_price_huiyuan);
				    		
				    		warehouseName.setText(jsonObject.getJSONArray("splitOrderShoppingCarts").getJSONObject(j).optString("warehouseName"));
				    		
				    		// A warehouse with more than one item shows an image strip and the
				    		// total quantity; the item's image, title and price views stay hidden.
				    		if(cartList.length() > 1 ){
				    			single_good.setVisibility(View.GONE);
				    			many_good.setVisibility(View.VISIBLE);
				    			imgs_box.removeAllViews();
				    			for(int i=0;i<cartList.length();i++){
				    				JSONObject cartObject = cartList.getJSONObject(i);
				    				JSONObject goodinfo = cartObject.getJSONObject("goodinfo");
									JSONObject shoppingCart = cartObject.getJSONObject("shoppingCart");
									
									View imgV = mInflater.inflate(R.layout.order_img_item, null);
									ImageView img = (ImageView)imgV.findViewById(R.id.pro_img);
									Picasso.with(ConfirmOrderPost.this).load(goodinfo.getString("imgpath")).placeholder(R.drawable.zheng_zhangwei).into(img);
									
									num+=shoppingCart.getInt("quantity");
									cartIds+=shoppingCart.optString("id")+",";
									
									imgs_box.addView(imgV);
				    			}
				    			// Cart ids are collected with a trailing comma, which is dropped
				    			// here, so ids 11 and 12 give "11,12".
				    			final String ids = cartIds.substring(0, cartIds.length()-1);
				    			goods_num.setText("共"+num+"件");
				    			many_good.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// hasInvalidGoods is read at tap time, so the item list
										// opens only while the cart has no invalid goods.
										if(!hasInvalidGoods){
											Intent intent = new Intent(ConfirmOrderPost.this,OrderGoodList.class);
											Bundle bundle = new Bundle();
											bundle.putString("isZiti", "zhiyou");
									    	bundle.putString("cartIdSel", ids);
									    	bundle.putInt("member", member);
									    	bundle.putInt("vipOrder", vipOrder);
									    	intent.putExtras(bundle);
									    	startActivity(intent);  
										}
									} 
								});
				    		} else {
				    			single_good.setVisibility(View.VISIBLE);
				    			many_good.setVisibility(View.GONE);
				    			
				    			JSONObject proData = cartList.getJSONObject(0).getJSONObject("goodinfo");
				    			JSONObject shoppingCart = cartList.getJSONObject(0).getJSONObject("shoppingCart");
				    			String url = proData.getString("imgpath");
				    			
				    			Picasso.with(ConfirmOrderPost.this).load(url).placeholder(R.drawable.zheng_zhangwei).into(trade_img);
				    			// A single item shows its own image, title, price and quantity.
				    			// Promotion items get a tag before the title.
				    			if(cartList.getJSONObject(0).optInt("goodsInActivity")==0){
				    				trade_title.setText(proData.optString("title"));
				    			} else {
				    				trade_title.setTagsBackgroundStyle(R.drawable.shape_textview_tags_bg);
									trade_title.setSingleTagAndContent("活動", " " + proData.optString("title"));
				    			}
				    			
				    			is_price_huiyuan.setVisibility(View.GONE);
								// Members see vipOverseaPrice with a member marker when it is
								// above 0. Everyone else, and members without a vip price, see
								// priceOverseaVAT.
								if(member == 1 || vipOrder == 1){
									if(proData.optDouble("vipOverseaPrice")>0){
										trade_price.setText("HK$" + proData.optDouble("vipOverseaPrice")) ;
										is_price_huiyuan.setVisibility(View.VISIBLE);
									} else {
										trade_price.setText("HK$" + proData.optString("priceOverseaVAT")) ;
									}
								} else {
									trade_price.setText("HK$" + proData.optString("priceOverseaVAT")) ;
								}
				    			trade_num.setText("x" + shoppingCart.optInt("quantity")) ;
				    		}
				    		
				    		for(int i=0;i<cartList.length();i++){
				    			JSONObject cartObject = cartList.getJSONObject(i);
				    			
				    			int invalidFlag = cartObject.getInt("invalidFlag");
				    			
				    			JSONObject shoppingCart = cartObject.getJSONObject("shoppingCart");
				    			JSONObject goodinfo = cartObject.getJSONObject("goodinfo");
				    			
				    			ConfirmOrderByselfBean confirmOrderByselfBean = new ConfirmOrderByselfBean();
				    			
				    			confirmOrderByselfBean.trade_img = goodinfo.getString("imgpath");
				    			confirmOrderByselfBean.trade_title = goodinfo.getString("title");
				    			confirmOrderByselfBean.trade_price = goodinfo.getDouble("priceOverseaVAT");
				    			confirmOrderByselfBean.trade_num = shoppingCart.getInt("quantity");
				    			confirmOrderByselfBean.isActivity = cartObject.optInt("goodsInActivity");
				    			// Only items with invalidFlag 1 are listed. Any such item turns
				    			// the submit button into "return to modify". hasInvalidGoods then makes
				    			// a click on it finish the activity.
				    			if(invalidFlag == 1){
				    				confirmOrderByselfBeanList.add(confirmOrderByselfBean); 
				    			}
				    		}
				    		
				    		cangku_box.addView(boxV);
				    	}
				    	
						// Any invalid item switches the button to its return state. Otherwise the
						// submit state is restored, which also undoes an earlier invalid state
						// after a reload.
						if(confirmOrderByselfBeanList.size()>0){
		    				inviladBox.setVisibility(View.VISIBLE);
			    			hasInvalidGoods = true;
			    			creatOrder.setText("返回修改");
			    			creatOrder.setBackgroundColor(0xff333333);
		    			} else {
		    				inviladBox.setVisibility(View.GONE);
			    			creatOrder.setText("提交订单");
			    			creatOrder.setBackgroundColor(0xffe31436);
		    				hasInvalidGoods = false;
		    			}
						// The adapter receives only the invalid items, along with the current
						// member and vipOrder.
						confirmOrderByselfAdapter = new ConfirmOrderByselfAdapter(ConfirmOrderPost.this,confirmOrderByselfBeanList,member,"zhiyou",vipOrder);
				    	confirm_order_byself_list.setAdapter(confirmOrderByselfAdapter);
				    }
				    
					} catch (JSONException e) {
						e.printStackTrace();
					}
				
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Every server call goes through here. The request runs on a new worker thread and appends the
	 * body to the caller's StringBuilder. It then posts a message whose what equals num, and
	 * myHandler reads the builder on the UI thread. The token is appended as "&token=", so address
	 * must already carry a query string. On any exception num is still posted; the builder then holds
	 * no whole reply, so the handler's parse-error path runs.
	 */
	public void sendHttpRequest(final String address,final int num,final String way,final StringBuilder response) {
		// Runs on the calling thread before anything else, so any request, including background
		// loads, reopens the submit lock.
		submitFinish = true;
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		// The token is re-read on each call, so a token updated in preferences is used at once.
		token = myPre.getString("token", "");
		String judgeLogin = myPre.getString("user", "");
		// A cleared user, for example after a 400 reply, sends the user to login instead of making
		// the request; num is then never posted.
		if(judgeLogin.equals("")){
			SharedPreferences afterLogin = getSharedPreferences("afterLogin", MODE_PRIVATE);
			SharedPreferences.Editor editor = afterLogin.edit();
			editor.putString("whichClass", "buyCart");
			editor.commit();
			Intent intent = new Intent(ConfirmOrderPost.this,LoginActivity.class);
			startActivity(intent);
			this.finish();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection connection = null;
					try {
						URL url = new URL(address + "&token=" + token);
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod(way);
						// Connecting and each read may take up to 8 seconds before a timeout ends
						// in the catch.
						connection.setConnectTimeout(8000);
						connection.setReadTimeout(8000);
						connection.connect();
						InputStream in = connection.getInputStream();
						// Lines are read as UTF-8 and appended without separators, so the whole
						// body ends up as one line; JSON parsing is not affected.
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						String line;
						while ((line = reader.readLine()) != null) {
							response.append(line);
						}
						Message message = new Message();
						message.what = num;
						// On success, the message is posted only after the whole body is appended,
						// so the handler reads the complete reply.
						myHandler.sendMessage(message);
					} catch (Exception e) {
						Message message = new Message();
						message.what = num;
						myHandler.sendMessage(message);
					} finally {
						// The connection is closed whether the request succeeded or failed.
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			}).start();
		}
	}
	
}
