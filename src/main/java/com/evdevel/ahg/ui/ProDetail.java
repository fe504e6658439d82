/*
 * Shows one goods, fetched by the id in the proData extra, and lets a logged-in user add one unit
 * to the cart. onCreate reads the system settings, binds the views and sends the detail request.
 * The handler's detail branch stores goodInfo and fills the screen. The add-cart button checks the
 * login and goodInfo before sending a PUT, and the reply comes back to the add_cart_num branch.
 * Login goes through toLogin, which marks afterLogin first.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.MyApplication;
import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品詳情：商品（proData = 商品id）的圖片、標題、價格、庫存，加入購物車
 */
public class ProDetail extends Activity {
	private ImageView back_btn, pro_img;
	private TextView title_name, pro_title, pro_price, pro_origin_price, pro_stock, add_cart;
	private String baseUrl, appkey, proData;
	private JSONObject goodInfo, systemSetObj;
	private StringBuilder response_detail, response_cart;
	/**
	 * Message codes that route the detail reply and the cart reply to their branches in myHandler.
	 */
	private final int detail_num = 1, add_cart_num = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro_detail);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		proData = getIntent().getExtras().getString("proData");
		try {
			// An empty or invalid systemSet becomes an empty object, so shipWay reads as 0 and the
			// store price is used.
			systemSetObj = new JSONObject(getSharedPreferences("mySystemPre", MODE_PRIVATE).getString("systemSet", ""));
		} catch (JSONException e) {
			systemSetObj = new JSONObject();
		}

		title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("商品詳情");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		pro_img = (ImageView) findViewById(R.id.pro_img);
		pro_title = (TextView) findViewById(R.id.pro_title);
		pro_price = (TextView) findViewById(R.id.pro_price);
		pro_origin_price = (TextView) findViewById(R.id.pro_origin_price);
		pro_stock = (TextView) findViewById(R.id.pro_stock);
		add_cart = (TextView) findViewById(R.id.add_cart);

		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		add_cart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
				// No stored user means not logged in; this check comes before goodInfo, so a
				// logged-out tap always opens login.
				if (myPre.getString("user", "").equals("")) {
					toLogin();
				} else if (goodInfo == null) {
					// the goods has not arrived yet
				} else if (goodInfo.optInt("warestock1") <= 0 || goodInfo.optInt("dropFlag") == 1) {
					// Reached when warestock1 is 0 or less or dropFlag is 1, the same test that
					// sets the out-of-stock label.
					UiUtils.showToast(ProDetail.this, "該商品已被搶光咯~");
				} else {
					response_cart = new StringBuilder();
					// One unit with promotionId 0; shipWay comes from the settings and is 0 when
					// absent.
					UiUtils.sendHttpRequest(baseUrl + "/user/shopping?userId=" + myPre.getString("userId", "") + "&appkey=" + appkey
							+ "&token=" + myPre.getString("token", "") + "&quantity=1&shipWay=" + systemSetObj.optInt("shipWay")
							+ "&goodsId=" + proData + "&promotionId=0", add_cart_num, "PUT", response_cart, myHandler);
				}
			}
		});

		response_detail = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/goodinfo/detail?id=" + proData + "&appkey=" + appkey, detail_num, "GET", response_detail, myHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "商品詳情");
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "商品詳情");
	}

	private void toLogin() {
		SharedPreferences.Editor editor = getSharedPreferences("afterLogin", MODE_PRIVATE).edit();
		editor.putString("whichClass", "buyCart");
		// commit writes synchronously, so "whichClass" is stored before LoginActivity starts.
		editor.commit();
		startActivity(new Intent(ProDetail.this, LoginActivity.class));
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case detail_num:
				try {
					JSONObject jsonObject = new JSONObject(response_detail.toString());
					if (jsonObject.optInt("result") == 0) {
						goodInfo = jsonObject.getJSONObject("goodInfo");
						pro_title.setText(goodInfo.optString("title"));
						// shipWay 3 (direct mail) sells at the mail price, otherwise the store price.
						double price = systemSetObj.optInt("shipWay") == 3 ? goodInfo.optDouble("priceOverseaVAT") : goodInfo.optDouble("priceApp");
						// The price is formatted to two decimals, so 88.5 shows as "HK$88.50".
						pro_price.setText("HK$" + String.format("%.2f", price));
						// The struck-through original price only appears when it is above the
						// selling price; otherwise the label keeps its layout text.
						if (goodInfo.optDouble("originalPrice") > price) {
							pro_origin_price.setText("原價HK$" + String.format("%.2f", goodInfo.optDouble("originalPrice")));
							pro_origin_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						}
						// The same rule as the add-cart check: stock above 0 and not dropped.
						boolean inStock = goodInfo.optInt("warestock1") > 0 && goodInfo.optInt("dropFlag") != 1;
						pro_stock.setText(inStock ? "有貨" : "已搶光");
						add_cart.setBackgroundColor(inStock ? 0xffe31436 : 0xffcccccc);
						Picasso.with(ProDetail.this).load(goodInfo.optString("imgpath")).placeholder(R.drawable.zheng_zhangwei).into(pro_img);
					} else {
						UiUtils.showToast(ProDetail.this, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case add_cart_num:
				try {
					JSONObject jsonObject = new JSONObject(response_cart.toString());
					int result = jsonObject.optInt("result");
					// Result 0 sets the application's cart-changed flag after the toast.
					if (result == 0) {
						UiUtils.showToast(ProDetail.this, "添加成功");
						((MyApplication) getApplication()).setCartChange(true);
					} else if (result == 400) {
						// Result 400 clears the stored user, so later taps go to login even if the
						// dialog is dismissed.
						SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
						editor.putString("user", "");
						editor.commit();
						new AlertDialog.Builder(ProDetail.this).setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										toLogin();
									}
								}).show();
					} else {
						UiUtils.showToast(ProDetail.this, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
