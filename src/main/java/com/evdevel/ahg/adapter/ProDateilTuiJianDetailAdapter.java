/*
 * Binds a list of SearchBean products to list rows that show images, labels, promotion tags, stock
 * and shipping badges, and prices, and lets each row open the product detail screen or add the
 * product to the cart. The constructor reads the token, user id and a stored system-settings JSON
 * from shared preferences once, and the cart requests built in getView use those values. A cart
 * tap calls sendHttpRequest, which runs on a new thread and posts the response body to myHandler.
 * The handler acts on the result code and, for most errors, shows an alert on the owning activity
 * and posts a delayed log_err_out message that hides it. setItemBg decides, for rows bound
 * afterwards, whether they get click handlers.
 */
package com.evdevel.ahg.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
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
import com.evdevel.ahg.ui.ProDetailTuijianDetail;
import com.evdevel.ahg.utils.TagLayout;
import com.evdevel.ahg.utils.UiUtils;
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
 * Rows read mList directly on every getView call and use the row position as the item id.
 */
public class ProDateilTuiJianDetailAdapter extends BaseAdapter {
	private List<SearchBean> mList;
	private LayoutInflater mInflater;
	private ProDetailTuijianDetail context;
	private String baseUrl;
	private String appkey;
	private String token;
	private String userId = "";
	/**
	 * Together with cartLastTime, this is the cart-tap debounce window in milliseconds; one
	 * timestamp is shared by every row of this adapter.
	 */
	private long cartDelayTime = 400;
	private long cartLastTime = 0;
	/**
	 * Static, so each new adapter overwrites it; it holds one tradeImg per list entry, in list
	 * order, as of construction.
	 */
	public static String[] URLS;

	/**
	 * Starts as an empty object, so optInt lookups such as shipWay, storeLimitNum and
	 * overSeaLimitNum give 0 when no settings were stored.
	 */
	private JSONObject systemSetObj = new JSONObject();
	private MyApplication app;

	public ProDateilTuiJianDetailAdapter(final ProDetailTuijianDetail context,
			List<SearchBean> mList) {
		this.context = context;
		this.baseUrl = context.getResources().getString(R.string.baseurl);
		this.appkey = context.getResources().getString(R.string.appkey);
		this.mList = mList;
		this.app = (MyApplication) context.getApplication();
		mInflater = LayoutInflater.from(context);
		// The array length is fixed to the list size at this moment; entries added to the list
		// later get no slot.
		URLS = new String[mList.size()];
		for (int i = 0; i < mList.size(); i++) {
			URLS[i] = mList.get(i).tradeImg;
		}

		SharedPreferences myPre = context.getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		// Missing preferences give empty strings, which are then placed into the cart URL as they
		// are.
		this.token = myPre.getString("token", "");
		this.userId = myPre.getString("userId", "");

		SharedPreferences mySystemPre = context.getSharedPreferences(
				"mySystemPre", Activity.MODE_PRIVATE);
		String systemSetStr = mySystemPre.getString("systemSet", "");
		// systemSetObj stays empty when the stored string is empty or is not valid JSON.
		if (systemSetStr.length() != 0) {
			try {
				this.systemSetObj = new JSONObject(systemSetStr);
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

	// 构建列表中用于显示的一项
	@Override
	public View getView(final int cartId, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Child views are looked up once per newly inflated row and kept in the tag. A recycled
		// row reuses them, so each branch below sets or resets every view it touches for the new
		// position.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.search_result_item, null);
			viewHolder.countryImg = (ImageView) convertView
					.findViewById(R.id.countryImg);
			viewHolder.countryName = (TextView) convertView
					.findViewById(R.id.countryName);
			viewHolder.tradeImg = (ImageView) convertView
					.findViewById(R.id.search_result_img);
			viewHolder.tradeCart = (ImageView) convertView
					.findViewById(R.id.search_result_cart);
			viewHolder.introduce = (TextView) convertView
					.findViewById(R.id.search_result_introduce);
			viewHolder.discount_box = (TextView) convertView
					.findViewById(R.id.discount_box);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.search_result_price);
			viewHolder.priceOrigin = (TextView) convertView
					.findViewById(R.id.search_result_price_new);
			viewHolder.no_stock_pic = (ImageView) convertView
					.findViewById(R.id.no_stock_pic);
			viewHolder.pro_tags = (TagLayout) convertView
					.findViewById(R.id.pro_tags);
			viewHolder.zhiyou_img = (ImageView) convertView
					.findViewById(R.id.zhiyou_img);
			viewHolder.bg_box = (LinearLayout) convertView
					.findViewById(R.id.result_item_bg);
			viewHolder.search_no_stock_img = (RelativeLayout) convertView
					.findViewById(R.id.search_no_stock_img);
			viewHolder.search_is_zhiyou_img = (RelativeLayout) convertView
					.findViewById(R.id.search_is_zhiyou_img);
			viewHolder.labelBox = (FrameLayout) convertView
					.findViewById(R.id.labelBox);
			viewHolder.huiyuanBox = (RelativeLayout) convertView
					.findViewById(R.id.huiyuanBox);
			viewHolder.huiyuanPrice = (TextView) convertView
					.findViewById(R.id.huiyuanPrice);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 标签..........
		JSONArray goodsLabels = mList.get(cartId).goodsLabels;
		// Cleared first because a recycled row still holds the previous item's labels. Labels are
		// added from the last to the first, so index 0 is added last and is drawn on top in the
		// FrameLayout.
		viewHolder.labelBox.removeAllViews();
		for (int i = goodsLabels.length() - 1; i >= 0; i--) {
			JSONObject labelItem = goodsLabels.optJSONObject(i);
			View groupView = mInflater.inflate(R.layout.label_item, null);
			ImageView label_img = (ImageView) groupView
					.findViewById(R.id.label_img);
			TextView zhiyoujia = (TextView) groupView
					.findViewById(R.id.zhiyoujia);
			TextView zitijia = (TextView) groupView
					.findViewById(R.id.zitijia);

			// labelType 0 shows up to two price texts at size 14; any other type hides both. A
			// price of 0 or less, or a missing key (optDouble then gives NaN, which fails > 0),
			// leaves the first text empty and hides the second.
			if (labelItem.optInt("labelType") == 0) {
				zhiyoujia.setTextSize(14);
				zitijia.setTextSize(14);

				if (labelItem.optDouble("priceOverseaVATTheir") > 0) {
					zhiyoujia.setVisibility(View.VISIBLE);
					zhiyoujia.setText(labelItem
							.optString("priceOverseaVATTheir"));
				} else {
					zhiyoujia.setText("");
				}

				if (labelItem.optDouble("priceAppTheir") > 0) {
					zitijia.setVisibility(View.VISIBLE);
					zitijia.setText(labelItem.optString("priceAppTheir"));
				} else {
					zitijia.setVisibility(View.GONE);
				}
			} else {
				zhiyoujia.setVisibility(View.GONE);
				zitijia.setVisibility(View.GONE);
			}
			Picasso.with(context).load(labelItem.optString("labelImg"))
					.into(label_img);
			viewHolder.labelBox.addView(groupView);
		}

		JSONArray newArr;
		viewHolder.pro_tags.removeAllViews();
		if (mList.get(cartId).promotionTags != null) {
			// At most three promotion tags are passed on. With five tags, newArr gets indices 0 to
			// 2; with three or fewer, the bean's own array is passed unchanged.
			if (mList.get(cartId).promotionTags.length() > 3) {
				newArr = new JSONArray();
				for (int i = 0; i < 3; i++) {
					try {
						newArr.put(i, mList.get(cartId).promotionTags
								.optJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				newArr = mList.get(cartId).promotionTags;
			}

			try {
				UiUtils.addTag(context, viewHolder.pro_tags, newArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// With a country object, the name gets a suffix and its logo is loaded. Without one, the
		// text is cleared.
		if (mList.get(cartId).country != null) {
			viewHolder.countryName.setText(mList.get(cartId).country
					.optString("cnName") + "品牌");
			Picasso.with(context).load(mList.get(cartId).country.optString("logo"))
					.into(viewHolder.countryImg);
		} else {
			viewHolder.countryName.setText("");
			// Loading a null path makes Picasso cancel any pending load into this view and clear
			// it, so a recycled row does not keep the previous country logo.
			Picasso.with(context).load((String) null).into(viewHolder.countryImg);
		}

		// Sold out means stock <= 0 or dropFlag 1. The cart icon then turns to its disabled image,
		// and the overlay picture depends on stockStore and stockStoreWp: both <= 0 gives the
		// first picture, and only stockStore > 0 gives the second. For example, stockStore 2 with
		// stockStoreWp 0 selects pic_middle_xinkang. Only stockStoreWp > 0 gives the third, and
		// both > 0 gives the last.
		if (mList.get(cartId).stock <= 0 || mList.get(cartId).dropFlag == 1) {
			viewHolder.search_no_stock_img.setVisibility(View.VISIBLE);
			viewHolder.tradeCart
					.setImageResource(R.drawable.ic_cart_disable);

			if (mList.get(cartId).stockStore <= 0
					&& mList.get(cartId).stockStoreWp <= 0) {
				viewHolder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_qiangguang);
			} else if (mList.get(cartId).stockStore > 0
					&& mList.get(cartId).stockStoreWp <= 0) {
				viewHolder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_xinkang);
			} else if (mList.get(cartId).stockStore <= 0
					&& mList.get(cartId).stockStoreWp > 0) {
				viewHolder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_xinxiang);
			} else {
				viewHolder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
			}
		} else {
			viewHolder.search_no_stock_img.setVisibility(View.GONE);
			viewHolder.tradeCart
					.setImageResource(R.drawable.ic_cart);
		}

		// The overseas badge shows only when overseaFlag is 1, and dutyFreeFlag 1 picks the larger
		// combined tag image.
		if (mList.get(cartId).overseaFlag == 1) {
			viewHolder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
			if (mList.get(cartId).dutyFreeFlag == 1) {
				viewHolder.zhiyou_img
						.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
			} else {
				viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_large);
			}
		} else {
			viewHolder.search_is_zhiyou_img.setVisibility(View.GONE);
		}
		// vipStorePrice 0 means no member price, and limitBuyFlag then picks the layout. The paint
		// flags are reset to 0 first, so a recycled row loses a strike-through that was set for an
		// earlier item.
		if (mList.get(cartId).vipStorePrice == 0) {
			viewHolder.huiyuanBox.setVisibility(View.GONE);
			viewHolder.priceOrigin.getPaint().setFlags(0);
			viewHolder.discount_box.setVisibility(View.GONE);
			if (mList.get(cartId).limitBuyFlag == 1) {
				viewHolder.priceOrigin.setVisibility(View.VISIBLE);
				// Element 0 of UiUtils.divide goes before the dot and element 1 after it, and the
				// part after the dot is shrunk by two nested small tags.
				viewHolder.priceOrigin.setText(Html.fromHtml("原價"
						+ "<small><small>HK$</small></small>"
						+ UiUtils.divide(mList.get(cartId).originalPrice)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(cartId).originalPrice)[1]
						+ "</small></small>"));
				viewHolder.price.setText(Html.fromHtml(UiUtils
						.divide(mList.get(cartId).price)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(cartId).price)[1]
						+ "</small></small>"));
				viewHolder.priceOrigin.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG); // 添加中横横线
				viewHolder.priceOrigin.setTextColor(0xFF858585);
				viewHolder.discount_box.setVisibility(View.VISIBLE);
				// Discount in tenths: price 80 with originalPrice 100 gives 80*10/100 = 8.0, shown
				// as "8.0" with the suffix.
				viewHolder.discount_box.setText(String
						.format("%.1f", mList.get(cartId).price * 10
								/ mList.get(cartId).originalPrice)
						+ "折");
			} else if (mList.get(cartId).limitBuyFlag == 0) { // 普通
				// b2bOriginalPrice is a string and is parsed on every use. When it is above 0, the
				// reference price is shown, prefixed by copywritingText when copywritingEnable is
				// 0. The discount uses it as the base: price 45 with "60" gives 7.5.
				if (Double.parseDouble(mList.get(cartId).b2bOriginalPrice) > 0) {
					String txt = "";
					if(mList.get(cartId).copywritingEnable == 0){
						txt = mList.get(cartId).copywritingText + " ";
					}
					
					viewHolder.priceOrigin.setVisibility(View.VISIBLE);
					viewHolder.priceOrigin.setText(Html.fromHtml(txt+" <small><small>HK$</small></small>"
							+ UiUtils.divide(Double.parseDouble(mList.get(cartId).b2bOriginalPrice))[0]
							+ "."
							+ "<small><small>"
							+ UiUtils.divide(Double.parseDouble(mList.get(cartId).b2bOriginalPrice))[1]
							+ "</small></small>"));
					viewHolder.price.setText(Html.fromHtml(UiUtils
							.divide(mList.get(cartId).price)[0]
							+ "."
							+ "<small><small>"
							+ UiUtils.divide(mList.get(cartId).price)[1]
							+ "</small></small>"));
					viewHolder.discount_box.setVisibility(View.VISIBLE);
					viewHolder.discount_box.setText(String.format("%.1f",
							mList.get(cartId).price * 10
									/ Double.parseDouble(mList.get(cartId).b2bOriginalPrice))
							+ "折");
					viewHolder.priceOrigin.setTextColor(0xFFF3A147);
				} else {
					viewHolder.priceOrigin.setVisibility(View.GONE);
					viewHolder.price.setText(Html.fromHtml(UiUtils
							.divide(mList.get(cartId).price)[0]
							+ "."
							+ "<small><small>"
							+ UiUtils.divide(mList.get(cartId).price)[1]
							+ "</small></small>"));
				}
			} else if (mList.get(cartId).limitBuyFlag == 2) { // 搶購
				viewHolder.priceOrigin.setVisibility(View.VISIBLE);
				viewHolder.priceOrigin.setText(Html.fromHtml("搶購價 "
						+ "<small><small>HK$</small></small>"
						+ UiUtils.divide(mList.get(cartId).originalPrice)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(cartId).originalPrice)[1]
						+ "</small></small>"));
				viewHolder.price.setText(Html.fromHtml(UiUtils
						.divide(mList.get(cartId).price)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(cartId).price)[1]
						+ "</small></small>"));
				viewHolder.priceOrigin.setTextColor(0xFFF3A147);
				viewHolder.discount_box.setVisibility(View.GONE);
				viewHolder.discount_box.setText(String
						.format("%.1f", mList.get(cartId).originalPrice * 10
								/ mList.get(cartId).price)
						+ "折");
			}
		} else {
			// When a member price exists, the member box shows vipStorePrice, and the reference
			// price and discount are hidden whatever limitBuyFlag is.
			viewHolder.huiyuanBox.setVisibility(View.VISIBLE);
			viewHolder.priceOrigin.setVisibility(View.GONE);
			viewHolder.discount_box.setVisibility(View.GONE);
			viewHolder.huiyuanPrice.setText(Html.fromHtml("<small>HK$ </small>"
					+ UiUtils.divide(mList.get(cartId).vipStorePrice)[0] + "."
					+ "<small><small>"
					+ UiUtils.divide(mList.get(cartId).vipStorePrice)[1]
					+ "</small></small>"));
			viewHolder.price.setText(Html.fromHtml(UiUtils
					.divide(mList.get(cartId).price)[0]
					+ "."
					+ "<small><small>"
					+ UiUtils.divide(mList.get(cartId).price)[1]
					+ "</small></small>"));
		}

		// A fixed image is set first, and Picasso then shows its placeholder until the URL loads.
		viewHolder.tradeImg.setImageResource(R.drawable.testtrade);

		String url = mList.get(cartId).tradeImg;
		Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei)
				.into(viewHolder.tradeImg);

		viewHolder.introduce.setText(mList.get(cartId).tradeTitle);

		// isCanClick is read at bind time. When it is false, the row only gets a white background
		// and no new listeners.
		if (isCanClick) {
			viewHolder.bg_box
					.setBackgroundResource(R.drawable.item_click_bg);

			viewHolder.bg_box.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					double priceTd = mList.get(cartId).price;
					// Records a view event with the price cast to int, so 99.9 is reported as 99.
					TCAgent.onViewItem(String.valueOf(mList.get(cartId).trade_id), "商品",
							mList.get(cartId).tradeTitle,
							(int) priceTd);

					// The detail screen receives the trade id as a string under the "proData" key.
					Intent inToDetail = new Intent(context, ProDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString(
							"proData",
							String.valueOf(mList.get(cartId).trade_id));
					inToDetail.putExtras(bundle);
					context.startActivity(inToDetail);
				}
			});

		viewHolder.tradeCart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences myPre = context.getSharedPreferences("userInfo",
						Activity.MODE_PRIVATE);
				String userInfoStr = myPre.getString("user", "");
				if (!userInfoStr.equals("")) {
					// The login test is a non-empty "user" preference. The sold-out test matches the
					// display: stock <= 0 or dropFlag 1.
					if (mList.get(cartId).stock <= 0 || mList.get(cartId).dropFlag == 1) {
						UiUtils.showToast(context, "該商品已被搶光咯~");
					} else {
						// For example, with cartLastTime 10000, a tap at 10300 gives diff 300,
						// which is not above 400, so it is ignored. A tap at 10401 gives 401 and
						// is sent.
						long currentTime = System.currentTimeMillis();
						long diffTime = currentTime - cartLastTime;
						if (diffTime > cartDelayTime) {
							// The request always asks for quantity 1 with promotionId 0,
							// and shipWay comes from the stored system settings.
							sendHttpRequest(
									baseUrl
											+ "/user/shopping?userId="
											+ userId
											+ "&appkey="
											+ appkey
											+ "&quantity=1&shipWay="
											+ systemSetObj.optInt("shipWay")
											+ "&goodsId="
											+ mList.get(cartId).trade_id
											+ "&promotionId=0", add_cart_num, "PUT");

							// The timestamp is taken right after the thread is started, not when
							// the response arrives, so the window counts from the send.
							cartLastTime = System.currentTimeMillis();
						}
					}
				} else {
					SharedPreferences afterLogin = context.getSharedPreferences(
							"afterLogin", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = afterLogin.edit();
					// Stores "buyCart" under whichClass in afterLogin before opening the login
					// screen; the 400 branch of myHandler writes the same value.
					editor.putString("whichClass", "buyCart");
					editor.commit();

					Intent inBuyCart = new Intent(context, LoginActivity.class);
					context.startActivity(inBuyCart);
				}
			}
		});
		}else{
			viewHolder.bg_box.setBackgroundColor(0xffffffff);
		}

		return convertView;
	}

	// A flag to control the click event
	private Boolean isCanClick = true;
	// 添加商品至购物车
	private final int add_cart_num = 2;
	// 延时关闭错误提示
	private final int log_err_out = 20;

	/**
	 * Rows already on screen keep their current click state and background until they are bound
	 * again.
	 */
	public void setItemBg(Boolean canClick) {
		isCanClick = canClick;
	}

	/**
	 * Runs the request on a new thread and posts a message whose what is num and whose obj is the
	 * whole body. A failed request posts an empty body, which the handler reports to the user.
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way) {
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					// The token is added with "&", so address must already carry a query string,
					// as the shopping URL does. Connecting and reading each time out after 8000
					// ms.
					URL url = new URL(address + "&token=" + token);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					// Each request reads into its own builder and hands the body on in the message.
					StringBuilder response = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line body is joined into a single
					// string, which still parses as JSON.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.obj = response.toString();
					// The message goes to myHandler's queue and is handled on that handler's
					// thread, not on this worker thread.
					myHandler.sendMessage(message);
				} catch (Exception e) {
					// HTTP error statuses also end up here, because getInputStream throws for
					// them.
					Message message = new Message();
					message.what = num;
					message.obj = "";
					myHandler.sendMessage(message);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Created during construction with the no-argument constructor, so it is bound to the Looper
	 * of the thread that builds the adapter; the handler code touches views and dialogs, so that
	 * is expected to be the UI thread.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case add_cart_num: {
				JSONObject jsonObject;
				try {
					String responseStr = (String) message.obj;
					jsonObject = new JSONObject(responseStr);
					// A body without a result key gives 0 and takes the success path.
					int resultCode = jsonObject.optInt("result");
					if (resultCode == 0) {
						UiUtils.showToast(context, "添加成功");
						// Marks the cart as changed on the application object, which other screens
						// can read.
						app.setCartChange(true);
					} else if (resultCode == 3) {
						// Codes 3, 4, 5, 7, 8 and the default all show an alert through the
						// activity, then post log_err_out to hide it 2000 ms later.
						context.errorAlertShow("庫存不足");
						Message hideMessage = new Message();
						hideMessage.what = log_err_out;
						myHandler.sendMessageDelayed(hideMessage, 2000);
					} else if (resultCode == 4) {
						String way;
						int limitCount;
						// shipWay 2 picks the store-pickup wording and storeLimitNum; any other
						// value, including a missing 0, picks the overseas wording and
						// overSeaLimitNum. For example, shipWay 2 with storeLimitNum 5 puts 5 into
						// the message.
						if (systemSetObj.optInt("shipWay") == 2) {
							way = "門店自提";
						} else {
							way = "海外直郵";
						}
						if (systemSetObj.optInt("shipWay") == 2) {
							limitCount = systemSetObj.optInt("storeLimitNum");
						} else {
							limitCount = systemSetObj.optInt("overSeaLimitNum");
						}
						context.errorAlertShow("超過" + way + "的限量"
								+ limitCount + "件");
						Message hideMessage = new Message();
						hideMessage.what = log_err_out;
						myHandler.sendMessageDelayed(hideMessage, 2000);
					} else if (resultCode == 5) {
						context.errorAlertShow("對不起，該商品已搶光");
						Message hideMessage = new Message();
						hideMessage.what = log_err_out;
						myHandler.sendMessageDelayed(hideMessage, 2000);
					} else if (resultCode == 400) {
						// Clearing "user" makes the next cart tap take the login branch, even
						// before the dialog button is pressed.
						SharedPreferences myPre = context.getSharedPreferences(
								"userInfo", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editorlogin = myPre.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						new AlertDialog.Builder(context)
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												SharedPreferences afterLogin = context
														.getSharedPreferences(
																"afterLogin",
																Activity.MODE_PRIVATE);
												SharedPreferences.Editor editor = afterLogin
														.edit();
												editor.putString("whichClass",
														"buyCart");
												editor.commit();
												Intent intent = new Intent(
														context,
														LoginActivity.class);
												context.startActivity(intent);
											}
										}).show();
					} else if (resultCode == 7) {
						context.errorAlertShow("抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
						Message hideMessage = new Message();
						hideMessage.what = log_err_out;
						myHandler.sendMessageDelayed(hideMessage, 2000);
					} else if (resultCode == 8) {
						context.errorAlertShow("抱歉，該商品暫不支持直郵！");
						Message hideMessage = new Message();
						hideMessage.what = log_err_out;
						myHandler.sendMessageDelayed(hideMessage, 2000);
					} else {
						// Any other code shows the server's msg field, which is empty when the key
						// is missing.
						String errorMsg = jsonObject.optString("msg");
						context.errorAlertShow(errorMsg);
						Message hideMessage = new Message();
						hideMessage.what = log_err_out;
						myHandler.sendMessageDelayed(hideMessage, 2000);
					}
				} catch (JSONException e) {
					// Also reached by the empty body that sendHttpRequest posts on failure, and by
					// any reply that is not a JSON object.
					e.printStackTrace();
					UiUtils.showToast(context, "請求失敗，請稍後重試");
				}
				break;
			}
			case log_err_out: {
				// Closes the alert that errorAlertShow opened earlier.
				context.errorAlertHide();
				break;
			}
			}
		}
	};

	/**
	 * Child views of one row, created once per inflated row and kept in that row's tag.
	 */
	private static class ViewHolder {
		public ImageView countryImg;
		public TextView countryName;
		public ImageView tradeImg;
		public ImageView tradeCart;
		public TextView introduce;
		public TextView discount_box;
		public TextView price;
		public TextView priceOrigin;
		public ImageView no_stock_pic;
		public TagLayout pro_tags;
		public ImageView zhiyou_img;
		public RelativeLayout search_no_stock_img;
		public RelativeLayout search_is_zhiyou_img;
		public LinearLayout bg_box;
		public FrameLayout labelBox;
		public RelativeLayout huiyuanBox;
		public TextView huiyuanPrice;
	}
}
