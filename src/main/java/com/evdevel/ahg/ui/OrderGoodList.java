/*
 * Shows the goods for the selected cart ids, grouped by warehouse, before an order is placed.
 * onCreate reads the intent extras and checks for a stored user. With no user it records "buyCart"
 * in "afterLogin" and opens LoginActivity. Otherwise it requests /order/carttariff through
 * UiUtils.sendHttpRequest, passing getCartDataResponse and myHandler. When getCartData arrives,
 * the handler parses that buffer, flattens every warehouse's items into one list and binds it to
 * the ListView together with member, isZiti and vipOrder.
 */
package com.evdevel.ahg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.ConfirmOrderByselfAdapter;
import com.evdevel.ahg.bean.ConfirmOrderByselfBean;
import com.evdevel.ahg.utils.UiUtils;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderGoodList extends Activity {
	private ImageView backBtn;
	private ListView pro_list;
	private TextView messageTitle;
	private String userId = "",token = "", baseUrl, appkey; // 用户ID，用户token
	private int member = 0;
	private int vipOrder = 0;
	private String isZiti;
	/**
	 * Message code shared by the request call and the handler case that parses the cart data.
	 */
	private final int getCartData = 1;
	private StringBuilder getCartDataResponse = new StringBuilder();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_good_list);
		Bundle bundle = getIntent().getExtras();
		// Compared with "ziti" in the handler; that value drops the warehouse name from every row.
		isZiti = bundle.getString("isZiti");
		member = bundle.getInt("member");
		vipOrder = bundle.getInt("vipOrder");
		// The comma-free or comma-separated id string is put into the URL as given; it defaults to
		// "" when absent.
		String cartIdList = bundle.getString("cartIdSel", "");
		SharedPreferences myPre2 = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		String user = myPre2.getString("user", "");
		// 尚未登录
		if (user.equals("")) {
			SharedPreferences afterLogin = this.getSharedPreferences("afterLogin", MODE_PRIVATE);
			SharedPreferences.Editor editor = afterLogin.edit();// 获取编辑器
			// Records which screen asked for login, so the login flow can find it in "afterLogin".
			editor.putString("whichClass", "buyCart");
			editor.commit();// 提交修改
			// 跳转到登录页面
			Intent intent = new Intent(OrderGoodList.this, LoginActivity.class);
			startActivity(intent);
		} else {
			baseUrl =getResources().getString(R.string.baseurl);
			appkey =getResources().getString(R.string.appkey);
			// 初始化控件
			initial();
			// 请求网络，获取数据，是异步
			//商品清单
			String getCartDataUrl = baseUrl+"/order/carttariff?cartIds="+cartIdList+"&appkey="+appkey+"&member="+member;
			// The same builder object is passed to the request and read by the handler, which is
			// how the body reaches the parse step.
			getCartDataResponse = new StringBuilder();
			UiUtils.sendHttpRequest(getCartDataUrl, getCartData, "GET", getCartDataResponse,myHandler);
			// 返回上一页
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	
	// 设置初始信息
	@SuppressWarnings("unused")
	protected void onResume() {
		super.onResume();
		// 获取用户信息
		SharedPreferences myPre = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		String user = myPre.getString("user", "");
		if (!user.equals("")) {
			try {
				// token and userId are reloaded on every resume, so they reflect a login made
				// while this screen was paused.
				token = myPre.getString("token", "");
				userId = myPre.getString("userId", "");
				JSONObject USER = new JSONObject(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The page start is logged only for a stored user, while onPause always logs the page
			// end.
			TCAgent.onPageStart(this, "商品清單");
		}
	}
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "商品清單");
	}
	
	// 设置控件
	private void initial() {
		messageTitle = (TextView) findViewById(R.id.message_title_name);
		pro_list = (ListView) findViewById(R.id.pro_list);
		messageTitle.setText("商品清單");
		backBtn = (ImageView) findViewById(R.id.message_back_btn);
	}

	// 用来处理信息
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case getCartData:
				// 返回网络访问利用收到的数据
				String data = getCartDataResponse.toString();
			try {
				JSONObject jsonObject = new JSONObject(data);
				int result = jsonObject.optInt("result");
				if (result == 0) {
					// 购物车商品清单
					List<ConfirmOrderByselfBean> confirmOrderByselfBeanList = new ArrayList<ConfirmOrderByselfBean>();
					// 遍历仓库
					JSONArray warehouseList = jsonObject
							.getJSONArray("shoppingCartTariffs");
					// Flattens the nested arrays: two warehouses with 3 and 1 items give 4 rows,
					// each tagged with its own warehouse name.
					for (int j = 0; j < warehouseList.length(); j++) {
						// 购物车商品清单
						for (int i = 0; i < warehouseList.getJSONObject(j)
								.getJSONArray("shoppingCartModel")
								.length(); i++) {
							JSONObject cartObject = warehouseList
									.getJSONObject(j)
									.getJSONArray("shoppingCartModel")
									.getJSONObject(i);
							ConfirmOrderByselfBean confirmOrderByselfBean = new ConfirmOrderByselfBean();
							confirmOrderByselfBean.trade_img = cartObject.getString("imgpath");// 商品图片
							if (!isZiti.equals("ziti")) { // 不是自提
								confirmOrderByselfBean.warehouseName = warehouseList.getJSONObject(j).getString("warehouseName"); // 仓库名称
							} else {
								confirmOrderByselfBean.warehouseName = null; // 仓库名称
							}
							confirmOrderByselfBean.trade_title = cartObject.getString("title");// 商品标题
							confirmOrderByselfBean.trade_price = cartObject.getDouble("price"); // 国内单价
							confirmOrderByselfBean.trade_num = cartObject.getInt("quantity");// 商品数量
							// optInt gives 0 when "goodsInActivity" is missing, while the other
							// fields use getters that throw and abort the whole list.
							confirmOrderByselfBean.isActivity = cartObject.optInt("goodsInActivity");// 是否是限时折扣
							confirmOrderByselfBean.vipActivity = cartObject.getInt("vipActivity"); // 是否是vip专享
							confirmOrderByselfBean.vipOverseaDiscount = cartObject.getString("vipOverseaDiscount");
							confirmOrderByselfBean.vipOverseaPrice = cartObject.getDouble("vipOverseaPrice"); // 保税到手价
							confirmOrderByselfBean.vipStoreDiscount = cartObject.getString("vipStoreDiscount");
							confirmOrderByselfBean.vipStorePrice = cartObject.getDouble("vipStorePrice"); // 国内到手价
							confirmOrderByselfBeanList.add(confirmOrderByselfBean);
						}
					}
					// 设置适配器
					ConfirmOrderByselfAdapter confirmOrderByselfAdapter = new ConfirmOrderByselfAdapter(
							OrderGoodList.this,
							confirmOrderByselfBeanList, member,isZiti,vipOrder);
					// A new adapter is built for each reply, and the member, isZiti and vipOrder
					// values from the intent decide how it shows rows.
					pro_list.setAdapter(confirmOrderByselfAdapter);
				}
			} catch (JSONException e) {
				// Any parse error leaves the list without an adapter; no message is shown to the
				// user.
				e.printStackTrace();
			}
			break;
			}
		}
	};

}
