/*
 * Binds a list of SearchBean products to grid rows on the PayFinish screen, drawing label
 * overlays, brand, promotion tags, stock state, shipping badges and one of several price layouts
 * per row. Login data and the stored system settings are read from shared preferences once in the
 * constructor, while the add-to-cart click rereads the login preferences when it is clicked.
 * Tapping a row opens ProDetail; tapping the cart icon either opens LoginActivity or sends a PUT
 * request through sendHttpRequest on a worker thread. The worker posts the response body to
 * myHandler, which turns the result code into toasts, error alerts or a relogin dialog, and later
 * hides those alerts through a delayed second message.
 */
package com.evdevel.ahg.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import com.evdevel.ahg.ui.PayFinish;
import com.evdevel.ahg.ui.ProDetail;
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

public class PayFinishTradeAdapter extends BaseAdapter {

	/**
	 * Assigned without copying, so changes the caller makes to this list are seen by getCount,
	 * getItem, getView and by the click listeners, which index into it only when clicked.
	 */
	private List<SearchBean> mList;

	private LayoutInflater mInflater;

	/**
	 * Read on every getView: true gives rows a pressable background and binds the row and cart
	 * listeners, false gives a plain white background and binds none.
	 */
	private Boolean isCanClick = true;

	/**
	 * Static, so one array serves every instance; each constructor replaces it with the image URLs
	 * of its own list, in list order, and an empty list gives a zero-length array.
	 */
	public static String[] URLS;

	private MyApplication app;

	/**
	 * optInt returns 0 for absent keys, so with empty settings the cart request sends shipWay=0
	 * and the limit alert shows a limit of 0.
	 */
	private JSONObject systemSetObj = new JSONObject();

	/**
	 * Stays -1 when the stored user is missing or is not JSON with an int id, because the empty
	 * default makes the JSONObject constructor throw.
	 */
	private int userId = -1;

	/**
	 * Read once here; the cart click reads a fresh token from preferences instead of this field.
	 */
	private String token;
	private String baseUrl;
	private String appkey;
	// 点击加购控制时间
	private long cartDelayTime = 400;
	/**
	 * Time of the last sent cart request, shared by all rows, so the gap in cartDelayTime applies
	 * across the whole grid rather than per row.
	 */
	private long cartLastTime = 0;

	/**
	 * Message codes for myHandler.
	 */
	private final int add_cart_num = 0x02;
	/**
	 * Posted 2000 ms after an error alert is shown, so the handler hides the alert on its own.
	 */
	private final int log_err_out = 0x14;

	private PayFinish context;

	public PayFinishTradeAdapter(PayFinish context, List<SearchBean> data, WrapGridView view) {
		this.context = context;
		baseUrl = context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey);
		app = (MyApplication)context.getApplication();
		this.mList = data;
		this.mInflater = LayoutInflater.from(context);
		URLS = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			URLS[i] = data.get(i).tradeImg;
		}
		// 读取登录用户信息
		SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String user = myPre.getString("user", "");
		token = myPre.getString("token", "");
		try {
			JSONObject userObj = new JSONObject(user);
			userId = userObj.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences mySystemPre = context.getSharedPreferences("mySystemPre", Context.MODE_PRIVATE);
		String systemSet = mySystemPre.getString("systemSet", "");
		// systemSetObj stays empty when nothing is stored or the stored text fails to parse.
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A final copy of the position captured by the click listeners; they look up mList when
		// clicked, not when bound.
		final int cartId = position;
		ViewHolder viewHolder = null;
		// Reuses a recycled row's holder, or else inflates once and caches each child view; a
		// recycled row still carries the previous item's state, so each branch below has to reset
		// what it changes.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.search_result_item, null);
			viewHolder.countryImg = (ImageView) convertView.findViewById(R.id.countryImg);
			viewHolder.countryName = (TextView) convertView.findViewById(R.id.countryName);
			viewHolder.tradeImg = (ImageView) convertView.findViewById(R.id.search_result_img);
			viewHolder.tradeCart = (ImageView) convertView.findViewById(R.id.search_result_cart);
			viewHolder.zhiyou_img = (ImageView) convertView.findViewById(R.id.zhiyou_img);
			viewHolder.introduce = (TextView) convertView.findViewById(R.id.search_result_introduce);
			viewHolder.price = (TextView) convertView.findViewById(R.id.search_result_price);
			viewHolder.priceOrigin = (TextView) convertView.findViewById(R.id.search_result_price_new);
			viewHolder.discount_box = (TextView) convertView.findViewById(R.id.discount_box);
			viewHolder.pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);
			viewHolder.no_stock_pic = (ImageView) convertView.findViewById(R.id.no_stock_pic);
			viewHolder.bg_box = (LinearLayout) convertView.findViewById(R.id.result_item_bg);
			viewHolder.search_no_stock_img = (RelativeLayout) convertView.findViewById(R.id.search_no_stock_img);
			viewHolder.search_is_zhiyou_img = (RelativeLayout) convertView.findViewById(R.id.search_is_zhiyou_img);
			viewHolder.labelBox = (FrameLayout) convertView.findViewById(R.id.labelBox);
			viewHolder.huiyuanBox = (RelativeLayout) convertView.findViewById(R.id.huiyuanBox);
			viewHolder.huiyuanPrice = (TextView) convertView.findViewById(R.id.huiyuanPrice);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 调用显示标签方法
		JSONArray goodsLabels = mList.get(position).goodsLabels;
		// Labels are cleared and re-inflated on each bind. Going from the last label down to index
		// 0 adds the first label last, and a FrameLayout draws its last child on top, so label 0
		// ends up uppermost.
		viewHolder.labelBox.removeAllViews();
		for (int i = goodsLabels.length() - 1; i >= 0; i--) {
			JSONObject labelItem = goodsLabels.optJSONObject(i);
			View groupView = mInflater.inflate(R.layout.label_item, null);
			ImageView label_img = (ImageView) groupView.findViewById(R.id.label_img);
			TextView zhiyoujia = (TextView) groupView.findViewById(R.id.zhiyoujia);
			TextView zitijia = (TextView) groupView.findViewById(R.id.zitijia);
			// Only labelType 0 shows its two prices. optDouble yields NaN for an absent key and
			// NaN > 0.0 is false, so a missing price takes the else branch; there the direct-mail
			// text is emptied while the pickup view is hidden.
			if (labelItem.optInt("labelType") == 0) {
				zhiyoujia.setTextSize(14);
				zitijia.setTextSize(14);
				// 直邮价为零
				if (labelItem.optDouble("priceOverseaVATTheir") > 0.0) {
					zhiyoujia.setVisibility(View.VISIBLE);
					zhiyoujia.setText(labelItem.optString("priceOverseaVATTheir"));
				} else {
					zhiyoujia.setText("");
				}
				// 自提价为零
				if (labelItem.optDouble("priceAppTheir") > 0.0) {
					zitijia.setVisibility(View.VISIBLE);
					zitijia.setText(labelItem.optString("priceAppTheir"));
				} else {
					zitijia.setVisibility(View.GONE);
				}
			} else {
				zhiyoujia.setVisibility(View.GONE);
				zitijia.setVisibility(View.GONE);
			}
			Picasso.with(context).load(labelItem.optString("labelImg")).into(label_img);
			viewHolder.labelBox.addView(groupView);
		}

		// 品牌
		if (mList.get(position).country != null) {
			viewHolder.countryName.setText(mList.get(position).country.optString("cnName") + "品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).into(viewHolder.countryImg);
		} else {
			viewHolder.countryName.setText("");
			Picasso.with(context).load((String) null).into(viewHolder.countryImg);
		}
		// 优惠标签
		viewHolder.pro_tags.removeAllViews();
		if (mList.get(position).promotionTags != null) {
			JSONArray newArr;
			// At most three promotion tags are shown: with five tags, newArr gets indices 0, 1 and
			// 2; with three or fewer the original array is passed as it is.
			if (mList.get(position).promotionTags.length() > 3) {
				newArr = new JSONArray();
				for (int i = 0; i < 3; i++) {
					try {
						newArr.put(i, mList.get(position).promotionTags.optJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				newArr = mList.get(position).promotionTags;
			}
			try {
				UiUtils.addTag(context, viewHolder.pro_tags, newArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 是否有库存
		if (mList.get(position).stock > 0 && mList.get(cartId).dropFlag != 1) {
			viewHolder.search_no_stock_img.setVisibility(View.GONE);
			viewHolder.tradeCart.setImageResource(R.drawable.ic_cart);
		} else {
			viewHolder.search_no_stock_img.setVisibility(View.VISIBLE);
			viewHolder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
			// 无库存图标
			if (mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp <= 0) {
				viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_qiangguang);
			} else if (mList.get(position).stockStore > 0 && mList.get(position).stockStoreWp <= 0) {
				viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkang);
			} else if (mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp > 0) {
				viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinxiang);
			} else {
				viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
			}
		}

		// 是否有直邮
		if (mList.get(position).overseaFlag == 1) {
			viewHolder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
			if (mList.get(position).dutyFreeFlag == 1) { // 返税货
				viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
			} else {
				viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_large);
			}
		} else {
			viewHolder.search_is_zhiyou_img.setVisibility(View.GONE);
		}

		// 价格和打折状况
		// 显示会员价
		if (mList.get(position).vipStorePrice == 0) {
			// 是否是限购状况
			viewHolder.huiyuanBox.setVisibility(View.GONE);
			// Clearing the paint flags removes a strike-through that a recycled limitBuyFlag 1 row
			// may have set; only that branch sets it again.
			viewHolder.priceOrigin.getPaint().setFlags(0);
			viewHolder.discount_box.setVisibility(View.GONE);
			// Each price is written as the two parts returned by UiUtils.divide joined by a dot,
			// with the second part in smaller text.
			if (mList.get(position).limitBuyFlag == 1) {
				viewHolder.priceOrigin.setVisibility(View.VISIBLE);
				viewHolder.priceOrigin.setText(
						Html.fromHtml("原價<small><small>HK$</small></small>" + UiUtils.divide(mList.get(position).originalPrice)[0] + "."
								+ "<small><small>" + UiUtils.divide(mList.get(position).originalPrice)[1] + "</small></small>"));
				viewHolder.price.setText(Html.fromHtml(
						UiUtils.divide(mList.get(position).price)[0] + "." + "<small><small>" + UiUtils.divide(mList.get(position).price)[1] + "</small></small>"));

				viewHolder.priceOrigin.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.priceOrigin.setTextColor(0xff858585);
				viewHolder.discount_box.setVisibility(View.VISIBLE);
				// The discount is in tenths: price 80 with originalPrice 100 gives 80*10/100 =
				// 8.0, shown with one decimal as 8.0折.
				viewHolder.discount_box.setText(String.format("%.1f", mList.get(position).price * 10 / mList.get(position).originalPrice) + "折");
			} else if (mList.get(position).limitBuyFlag == 0) {
				// 非限购展示
				if (Double.parseDouble(mList.get(position).b2bOriginalPrice) <= 0) {
					viewHolder.priceOrigin.setVisibility(View.GONE);
					viewHolder.price.setText(Html.fromHtml(
							UiUtils.divide(mList.get(position).price)[0] + "." + "<small><small>" + UiUtils.divide(mList.get(position).price)[1] + "</small></small>"));
				} else {
					// 优惠文案
					String textPrice = "";
					// copywritingEnable 0 puts copywritingText in front of the reference price;
					// any other value leaves the prefix empty.
					if (mList.get(position).copywritingEnable == 0) {
						textPrice = mList.get(position).copywritingText + " ";
					}
					viewHolder.priceOrigin.setVisibility(View.VISIBLE);
					viewHolder.priceOrigin.setText(Html.fromHtml(textPrice + " <small><small>HK$</small></small>"
							+ UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0] + "." + "<small><small>"
							+ UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1] + "</small></small>"));
					viewHolder.price.setText(Html.fromHtml(
							UiUtils.divide(mList.get(position).price)[0] + "." + "<small><small>" + UiUtils.divide(mList.get(position).price)[1] + "</small></small>"));
					viewHolder.discount_box.setVisibility(View.VISIBLE);
					// For example price 45 with b2bOriginalPrice "60" gives 450/60 = 7.5, shown as
					// 7.5折.
					viewHolder.discount_box.setText(String.format("%.1f", mList.get(position).price * 10 / Double.parseDouble(mList.get(position).b2bOriginalPrice)) + "折");
					viewHolder.priceOrigin.setTextColor(0xFFF3A147);
				}
			} else if (mList.get(position).limitBuyFlag == 2) {
				// limitBuyFlag 2 shows originalPrice under the flash-sale label in orange, without
				// strike-through, and keeps the discount box hidden.
				viewHolder.priceOrigin.setVisibility(View.VISIBLE);
				viewHolder.priceOrigin.setText(Html.fromHtml("搶購價 <small><small>HK$</small></small>" + UiUtils.divide(mList.get(position).originalPrice)[0] + "." + "<small><small>"
						+ UiUtils.divide(mList.get(position).originalPrice)[1] + "</small></small>"));
				viewHolder.price.setText(Html.fromHtml(
						UiUtils.divide(mList.get(position).price)[0] + "." + "<small><small>" + UiUtils.divide(mList.get(position).price)[1] + "</small></small>"));
				viewHolder.priceOrigin.setTextColor(0xFFF3A147);
				viewHolder.discount_box.setVisibility(View.GONE);
				viewHolder.discount_box.setText(String.format("%.1f", mList.get(position).originalPrice * 10 / mList.get(position).price) + "折");
			}
		} else { // 展示会员价
			// A nonzero vipStorePrice switches to the member layout: the member price box is
			// shown, the reference price and discount are hidden, and the normal price is still
			// written.
			viewHolder.huiyuanBox.setVisibility(View.VISIBLE);
			viewHolder.priceOrigin.setVisibility(View.GONE);
			viewHolder.discount_box.setVisibility(View.GONE);
			viewHolder.huiyuanPrice.setText(Html.fromHtml("<small>HK$ </small>" + UiUtils.divide(mList.get(position).vipStorePrice)[0] + "." + "<small><small>"
					+ UiUtils.divide(mList.get(position).vipStorePrice)[1] + "</small></small>"));

			viewHolder.price.setText(Html.fromHtml(
					UiUtils.divide(mList.get(position).price)[0] + "." + "<small><small>" + UiUtils.divide(mList.get(position).price)[1] + "</small></small>"));
		}
		//图片加载状况
		viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
		String url = mList.get(position).tradeImg;
		Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);
		viewHolder.introduce.setText(mList.get(position).tradeTitle);
		if (isCanClick) {
			// 绑定item点击事件
			viewHolder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
			viewHolder.bg_box.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					double price = mList.get(cartId).price;
					// The tracking call receives the price cast to int, which truncates, so 99.9
					// is sent as 99. The detail page gets the trade id as a string under proData.
					TCAgent.onViewItem(mList.get(cartId).trade_id + "", "商品", mList.get(cartId).tradeTitle, (int) price);
					Intent intent = new Intent(context, ProDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("proData", mList.get(cartId).trade_id + "");
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});

			// 绑定购物车加入事件
			viewHolder.tradeCart.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 如果未登录(user的shareReference有没有值)
					SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
					// Login is judged at click time by a nonempty user preference; the result 400
					// handler empties it, so after an expired login the next click takes the login
					// path. The userId here is a local string from the userId key and hides the
					// field of the same name.
					String user = myPre.getString("user", "");
					String token_new = myPre.getString("token", "");
					String userId = myPre.getString("userId", "");
					if (!user.equals("")) {
						// Repeats the rendering rule so that a greyed icon answers with a toast
						// instead of sending a request.
						if (mList.get(cartId).stock <= 0 || mList.get(cartId).dropFlag == 1) {
							UiUtils.showToast(context, "該商品已被搶光咯~");
						} else {
							// 防止重复点击
							long time = System.currentTimeMillis() - cartLastTime;
							// Clicks within 400 ms of the last sent request are dropped: a request
							// at 1000 ms sets cartLastTime to 1000, and a click at 1300 gives 300,
							// not above 400, so nothing is sent. cartLastTime moves only when a
							// request goes out.
							if (time > cartDelayTime) {
								// Adds quantity 1 with promotionId 0 and the shipWay from the
								// stored settings; the reply reaches myHandler under add_cart_num.
								sendHttpRequest(
										baseUrl + "/user/shopping?userId=" + userId + "&appkey=" + appkey + "&token=" + token_new + "&quantity=1&shipWay="
												+ systemSetObj.optInt("shipWay") + "&goodsId=" + mList.get(cartId).trade_id + "&promotionId=0",
										add_cart_num, "PUT");
								cartLastTime = System.currentTimeMillis();
							}
						}
					} else {
						// 跳转登录页,标志
						SharedPreferences afterLogin = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
						// Records buyCart under whichClass in afterLogin before opening
						// LoginActivity, the same marker the relogin dialog writes.
						Editor editor = afterLogin.edit();
						editor.putString("whichClass", "buyCart");
						editor.commit();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}
				}
			});
		} else {
			viewHolder.bg_box.setBackgroundColor(Color.WHITE);
		}
		return convertView;
	}

	private static class ViewHolder {
		public ImageView countryImg;
		public TextView countryName;
		public TextView discount_box;
		public ImageView tradeImg;
		public TextView introduce;
		public ImageView tradeCart;
		public TextView price;
		public TextView priceOrigin;
		public TagLayout pro_tags;
		public ImageView no_stock_pic;
		public LinearLayout bg_box;
		public RelativeLayout search_no_stock_img;
		public RelativeLayout search_is_zhiyou_img;
		public ImageView zhiyou_img;
		public FrameLayout labelBox;
		public RelativeLayout huiyuanBox;
		public TextView huiyuanPrice;
	}

	/**
	 * Takes effect on rows bound afterwards, since getView reads the flag on each bind.
	 */
	public void setItemBg(Boolean canClick) {
		isCanClick = canClick;
	}

	/**
	 * Runs the request on a new thread and posts a message whose what is num and whose obj is the
	 * whole body, which handleMessage reads on the handler's thread. A failed request posts an
	 * empty body, which the handler reports to the user.
	 */
	public void sendHttpRequest(final String address, final int num, final String way) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Connect and read each time out after 8000 ms. Any exception, including the
					// one getInputStream throws for an HTTP error status, goes to the catch that
					// posts an empty body.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					// Each request reads into its own builder. readLine drops the line breaks.
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.obj = response.toString();
					myHandler.sendMessage(message);
				} catch (Exception e) {
					Message message = new Message();
					message.what = num;
					message.obj = "";
					myHandler.sendMessage(message);
				} finally {
					if (connection != null) {
						// Runs after both the success and the failure path, so the connection is
						// released either way.
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the adapter; handleMessage relies on that to show toasts, alerts and dialogs
	 * after the worker thread posts.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case add_cart_num: // 加入购物车
				try {
					String data = (String) msg.obj;
					System.out.println(data);
					// An empty body from a failed request makes the JSONObject constructor throw,
					// which lands in the catch below and shows the generic failure toast.
					JSONObject jsonObject = new JSONObject(data);
					// optInt yields 0 when result is absent or not numeric, and 0 is the success
					// code.
					int result = jsonObject.optInt("result");
					if (result == 0) {
						UiUtils.showToast(context, "添加成功");
						// Marks the cart as changed on the shared MyApplication instance.
						app.setCartChange(true);
					} else if (result == 3) {
						// Codes 3, 4 and 5 each show an alert on PayFinish and queue log_err_out
						// 2000 ms later to hide it.
						context.errorAlertShow("庫存不足");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 2000);
					} else if (result == 4) {
						String way;
						if (systemSetObj.optInt("shipWay") == 2) {
							way = "門店自提";
						} else {
							way = "海外直郵";
						}
						// shipWay 2 uses storeLimitNum and any other value uses overSeaLimitNum;
						// with shipWay 2 and storeLimitNum 6 the alert reads 超過門店自提的限量6件.
						int limitNum = (systemSetObj.optInt("shipWay") == 2 ? (systemSetObj.optInt("storeLimitNum")) : (systemSetObj.optInt("overSeaLimitNum")));
						context.errorAlertShow("超過" + way + "的限量" + limitNum + "件");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 2000);
					} else if (result == 5) {
						context.errorAlertShow("對不起，該商品已搶光");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 2000);
					} else if (result == 400) { // 登录过期重新登录
						SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
						Editor editorlogin = myPre.edit();
						// Emptying user makes later cart clicks take the not-logged-in path even
						// if the dialog is closed without pressing its button.
						editorlogin.putString("user", "");
						editorlogin.commit();
						new AlertDialog.Builder(context).setMessage("当前账号在其他设备登录或登录失效，请重新登录！").setPositiveButton("重新登录", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// 登录完成 跳转登录
								SharedPreferences afterLogin = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
								Editor editor = afterLogin.edit();
								editor.putString("whichClass", "buyCart"); // 标示登录后跳转哪里
								editor.commit();
								Intent intent = new Intent(context, LoginActivity.class);
								context.startActivity(intent);
							}
						}).show();
					} else if (result == 7) {
						UiUtils.showToast(context, "抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
					} else if (result == 8) {
						UiUtils.showToast(context, "抱歉，該商品暫不支持直郵！");
					} else {
						// Any other code shows the server's msg; optString gives an empty string
						// when msg is absent.
						UiUtils.showToast(context, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UiUtils.showToast(context, "請求失敗，請稍後重試");
				}
				break;
			// Only hides the alert; it is queued after codes 3, 4 and 5.
			case log_err_out:
				context.errorAlertHide();
				break;
			}

		}
	};

}
