/*
 * Drives the user profile page: avatar and nickname, order-status counters, coupon, favourite and
 * rebate totals, a membership banner, and a grid of feature tiles. onCreateView builds the tile
 * list from fixed entries and removes some based on flags in the "mySystemPre" preferences. It
 * also wires click handlers that open a screen directly or, when no user is stored, save a
 * destination key through goWhere and open the login screen. Each onResume reloads login data from
 * the "userInfo" preferences and calls getUserMessage, which starts background requests through
 * sendHttpRequest. Their replies reach myHandler, which fills the counters, rewrites the
 * message-centre tile and may chain a luck-draw request that rewrites tile 0.
 */
package com.evdevel.ahg.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.UserItemAdapter;
import com.evdevel.ahg.bean.UserItemBean;
import com.evdevel.ahg.ui.AfterBuyCenter;
import com.evdevel.ahg.ui.CouponCardCenter;
import com.evdevel.ahg.ui.CouponPointCenter;
import com.evdevel.ahg.ui.DiscountCoupon;
import com.evdevel.ahg.ui.HuiyuanCenter;
import com.evdevel.ahg.ui.LoginActivity;
import com.evdevel.ahg.ui.ManageFragment;
import com.evdevel.ahg.ui.MessageList;
import com.evdevel.ahg.ui.MyCollect;
import com.evdevel.ahg.ui.OrderList;
import com.evdevel.ahg.ui.OrderStoreList;
import com.evdevel.ahg.ui.PersonageMessage;
import com.evdevel.ahg.ui.SetList;
import com.evdevel.ahg.utils.CircleImageView;
import com.evdevel.ahg.utils.NetworkUtils;
import com.evdevel.ahg.utils.UiUtils;
import com.evdevel.ahg.utils.WrapGridView;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends Fragment {
	private TextView user_type;
	private RelativeLayout name_box;
	private LinearLayout couponPointCenter1;
	private TextView couponPoint1;
	private LinearLayout couponCardCenter;
	private RelativeLayout user_to_zitiorder;
	/**
	 * Wraps itemsList itself, so the handler changes entries in place and then calls
	 * notifyDataSetChanged to redraw the grid.
	 */
	UserItemAdapter adapter;
	private TextView couponNum;
	private TextView collectNum;
	private LinearLayout toCollect;
	private LinearLayout toCoupon;
	private ImageView setting_icon; // 设置
	private ImageView news_icon; // 消息列表
	private CircleImageView userHeadPic; // 头像
	private RelativeLayout user_to_allorder; // 到我的订单
	private LinearLayout user_daifukuan; // 待付款
	private LinearLayout user_daifukuan1; // 待付款(自提)
	private LinearLayout user_daidabao; // 待打包(自提)
	private LinearLayout user_daiquhuo; // 待取货(自提)
	private LinearLayout user_yiwancheng; // 已完成(自提)
	private LinearLayout user_daifahuo; // 待发货
	private LinearLayout user_daishouhuo; // 待收货
	private LinearLayout user_daipingjia; // 待评论
	private LinearLayout user_shouhou; // 售后
	private LinearLayout user_shouhou_none; // 售后
	private TextView userManName; // 姓名
	private View user_message_dian;

	private String baseUrl; // 请求路径
	private String appkey;
	private StringBuilder message_response; // 消息
	private StringBuilder statistics_response;
	/**
	 * Raw JSON text of the "systemSet" preference. When it is empty, parsing is skipped,
	 * systemSetObj stays unset and every tile is kept.
	 */
	private String systemSet; // 系统设置
	private String tuikuanSet; // 退款设置
	/**
	 * Parsed once in onCreateView and read again by myHandler. Because the tile removals and the
	 * message-tile index both come from this one object, they agree on where each tile sits.
	 */
	private JSONObject systemSetObj;
	private JSONObject tuikuanSetObj;
	SharedPreferences mySystemPre;
	List<UserItemBean> itemsList = new ArrayList<UserItemBean>();
	private WrapGridView user_item_list;
	private TextView wait_pay_num;
	private TextView wait_fukuan_num;
	private TextView wait_send_num;
	private TextView wait_get_num;
	private TextView wait_quhuo_num;
	private TextView wait_comment_num;
	private String userId = "";
	/**
	 * Raw JSON of the stored user, or empty when nobody is logged in. It has no initial value, so
	 * it is null until onResume runs.
	 */
	private String user;
	private String token = "";
	private RelativeLayout tuishou_box;
	private TextView tuishou_level;
	private TextView tuishou_note;
	private TextView tuishou_btn;// 推手及等级
	private ImageView huiyuanImgIcon;
	/**
	 * Message.what codes. As final ints with constant initialisers they can be used as case labels
	 * in myHandler, and they must stay distinct so each reply reaches its own branch.
	 */
	private final int message_num = 3;
	private final int statistics_num = 4;
	private final int luck_num = 5;
	private StringBuilder luck_response;

	/**
	 * Created on the thread that constructs the fragment, so handleMessage runs on that thread's
	 * looper and may update views. Each request thread posts msg.what with the body it read in
	 * msg.obj, so a newer request cannot change the body that an older reply is parsed from.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Unread-message reply. A positive count shows the red dot and zero hides it. A
			// non-zero result, or a missing "count" key (which makes getInt throw), leaves the dot
			// as it was.
			case message_num:
				String res;
				try {
					res = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(res);
					int result = jsonObject.optInt("result");
					if (result == 0) {
						int count = jsonObject.getInt("count");
						if (count > 0) { // 如果有未读信息则显示消息点
							user_message_dian.setVisibility(View.VISIBLE);
						} else {
							user_message_dian.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Statistics reply. getInt throws JSONException for any missing key and every later
			// step of this branch is then skipped. In that case, counters set before the missing
			// key are updated and the rest keep their old values.
			case statistics_num:
				try {
					res = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(res);
					int result = jsonObject.optInt("result");
					if (result == 0) {
						JSONObject dataObj = jsonObject.getJSONObject("data");
						wait_quhuo_num.setText(dataObj.getInt("toPickUpOrders")
								+ "");
						wait_pay_num.setText(dataObj.getInt("toPay") + "");
						wait_send_num.setText(dataObj.getInt("toShip") + "");
						wait_get_num.setText(dataObj.getInt("toSign") + "");
						wait_fukuan_num.setText(dataObj.getInt("storeToPay")
								+ "");
						wait_comment_num.setText(dataObj.getInt("toCommit")
								+ "");
						couponNum.setText(dataObj.getInt("coupons") + "");
						collectNum.setText(dataObj.getInt("favorites") + "");
						discountNum.setText(dataObj.getInt("discountCards") + "");
						// The message-centre entry is replaced with a new bean whose bubble
						// carries the unread count.
						UserItemBean bean2 = new UserItemBean();
						bean2.itemBubble = dataObj.getInt("msgCount") + "";
						bean2.itemName = "消息中心";
						// 7 is the message-centre index in the full ten-entry list. Both tiles
						// that onCreateView may remove sit before it, so each removal shifts it
						// down by one: with invite and luck draw both off, 7 - 1 - 1 = 5. optInt
						// returns 0 for a missing flag, which matches how the removals there read
						// it.
						int num = 7;
						// 分享
						if (systemSetObj != null && systemSetObj.optInt("openInviteFlag") == 0) {
							num--;
						}
						if (systemSetObj != null && systemSetObj.optInt("openLuckDrawFlag") == 0) {
							num--;
						}
						itemsList.set(num, bean2);
						adapter.notifyDataSetChanged();
						// The luck request is only sent while the luck tile is in the list, so its
						// reply's write to index 0 lands on that tile. Being chained here, it runs
						// once per statistics reply.
						if (systemSetObj != null && systemSetObj.optInt("openLuckDrawFlag") == 1) { // 开启，调用显示抽奖
							luck_response = new StringBuilder();
							sendHttpRequest(
									baseUrl
											+ "/luckdraw/showornoluckicon?userId="
											+ userId + "&appkey=" + appkey,
									luck_num, "GET", luck_response);
						}
						// Each badge is hidden at zero, so an empty status shows no badge rather
						// than "0".
						if (dataObj.getInt("toPay") != 0) {
							wait_pay_num.setVisibility(View.VISIBLE);
						} else {
							wait_pay_num.setVisibility(View.GONE);
						}
						if (dataObj.getInt("toShip") != 0) {
							wait_send_num.setVisibility(View.VISIBLE);
						} else {
							wait_send_num.setVisibility(View.GONE);
						}
						if (dataObj.getInt("toSign") != 0) {
							wait_get_num.setVisibility(View.VISIBLE);

						} else {
							wait_get_num.setVisibility(View.GONE);
						}
						if (dataObj.getInt("toCommit") != 0) {
							wait_comment_num.setVisibility(View.VISIBLE);
						} else {
							wait_comment_num.setVisibility(View.GONE);
						}
						if (dataObj.getInt("storeToPay") != 0) {
							wait_fukuan_num.setVisibility(View.VISIBLE);
						} else {
							wait_fukuan_num.setVisibility(View.GONE);
						}
						if (dataObj.getInt("toPickUpOrders") != 0) {
							wait_quhuo_num.setVisibility(View.VISIBLE);
						} else {
							wait_quhuo_num.setVisibility(View.GONE);
						}
						// The rebate is printed as a double, so 12 shows as "12.0", the same form
						// as the "0.0" set in onResume when no user is stored.
						couponPoint1.setText(dataObj.getDouble("rebateValue") + "");
						// A positive newRebateCard asks the host to open its new-rebate view. The
						// cast requires the fragment to be hosted by ManageFragment.
						if (dataObj.getInt("newRebateCard") > 0) {
							ManageFragment main = (ManageFragment) getActivity();
							main.openNewFanli();
						}
						// The ordinary label is set first and only userType 2 replaces it. Any
						// userType other than 0 or 2 keeps that label and leaves the banner as it
						// was.
						user_type.setText("普通用戶");
						// For userType 0 the banner becomes a membership offer, shown only when
						// userVipSwitch is 1.
						if (dataObj.getInt("userType") == 0) {
							if (systemSetObj != null && systemSetObj.optInt("userVipSwitch") == 1) {
								tuishou_box.setVisibility(View.VISIBLE);
								tuishou_note.setVisibility(View.VISIBLE);
								tuishou_level.setText("港顏會員 |");
								tuishou_note.setText("折扣优惠享不停");
								tuishou_btn.setText("立即開通");
							} else {
								tuishou_box.setVisibility(View.GONE);
							}
						} else if (dataObj.getInt("userType") == 2) { // 会员用户
							user_type.setText("會員用戶");
							tuishou_box.setVisibility(View.VISIBLE);
							huiyuanImgIcon.setVisibility(View.VISIBLE);
							tuishou_level.setText("會員專享商品折扣優惠");
							tuishou_btn.setText("點擊查看");
							tuishou_note.setVisibility(View.GONE);
							if (!dataObj.isNull("expirationTime")) {
								try {
									// 604800000 ms is seven days of milliseconds. If expiry is 3
									// days after the server's nowtime, lackTime is 259200000,
									// below the threshold, so the renewal prompt is shown. A past
									// expiry gives a negative gap and also triggers it. A missing
									// nowtime reads as 0 through optLong, which gives a huge gap
									// and no prompt.
									Long validTime = 604800000L; // 到期提醒阈值(7天)
									Long expirationTime = UiUtils
											.dateToStamp(dataObj
													.optString("expirationTime"));
									Long nowtime = jsonObject
											.optLong("nowtime");
									Long lackTime = expirationTime - nowtime;
									if (lackTime < validTime) {
										tuishou_btn.setText("立即續費");
										tuishou_note.setVisibility(View.VISIBLE);
										tuishou_level.setText("會員專享商品折扣優惠 |");
										tuishou_note.setText("即將到期");
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Luck reply: result 0 gives the tile a "new" bubble and any other result clears the
			// bubble. A whole new bean is stored either way, so the name is set again each time.
			case luck_num:
				try {
					res = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(res);
					int result = jsonObject.optInt("result");
					if (result == 0) {
						UserItemBean bean2 = new UserItemBean();
						bean2.itemBubble = "new";
						bean2.itemName = "抽獎";
						itemsList.set(0, bean2);
						adapter.notifyDataSetChanged();
					} else {
						UserItemBean bean2 = new UserItemBean();
						bean2.itemBubble = "";
						bean2.itemName = "抽獎";
						itemsList.set(0, bean2);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.user_fragment, container, false);
		// itemsList is a field, so it is emptied before these ten entries are added. The fixed index
		// arithmetic in the handler assumes exactly these entries in this order.
		user_item_list = (WrapGridView) view.findViewById(R.id.user_item_list);
		// 用一个数组存放item数据
		UserItem[] items = { new UserItem("抽獎", ""), new UserItem("足跡", ""),
				new UserItem("實名認證", ""), new UserItem("邀請好友", ""),
				new UserItem("提貨地址", ""), new UserItem("客服中心", ""),
				new UserItem("幫助中心", ""), new UserItem("消息中心", ""),
				new UserItem("企業大宗採購", ""), new UserItem("供應商合作", "") };

		itemsList.clear();
		for (int i = 0; i < items.length; i++) {
			UserItemBean bean = new UserItemBean();
			bean.itemBubble = items[i].itemBubble;
			bean.itemName = items[i].itemName;
			itemsList.add(bean);
		}
		// Both values are read here, before onResume can call sendHttpRequest, because every
		// request URL is built from them.
		baseUrl = getActivity().getResources().getString(R.string.baseurl);
		appkey = getActivity().getResources().getString(R.string.appkey);

		// 个人信息
		user_to_zitiorder = (RelativeLayout) view
				.findViewById(R.id.user_to_zitiorder);
		toCollect = (LinearLayout) view.findViewById(R.id.toCollect);
		toCoupon = (LinearLayout) view.findViewById(R.id.toCoupon);
		couponNum = (TextView) view.findViewById(R.id.couponNum);
		discountNum = (TextView) view.findViewById(R.id.discountNum);
		collectNum = (TextView) view.findViewById(R.id.collectNum);
		setting_icon = (ImageView) view.findViewById(R.id.setting_icon);
		news_icon = (ImageView) view.findViewById(R.id.news_icon);
		userHeadPic = (CircleImageView) view.findViewById(R.id.userHeadPic);// 头像
		huiyuanImgIcon = (ImageView) view.findViewById(R.id.huiyuanImgIcon);// 会员图标

		// 我的订单
		user_to_allorder = (RelativeLayout) view
				.findViewById(R.id.user_to_allorder);
		user_daifukuan = (LinearLayout) view.findViewById(R.id.user_daifukuan);
		user_daifahuo = (LinearLayout) view.findViewById(R.id.user_daifahuo);
		user_daishouhuo = (LinearLayout) view.findViewById(R.id.user_daishouhuo);
		user_shouhou_none = (LinearLayout) view.findViewById(R.id.user_shouhou_none);
		user_daipingjia = (LinearLayout) view.findViewById(R.id.user_daipingjia);
		wait_fukuan_num = (TextView) view.findViewById(R.id.wait_fukuan_num);

		// 自提订单
		user_daiquhuo = (LinearLayout) view.findViewById(R.id.user_daiquhuo);
		user_yiwancheng = (LinearLayout) view.findViewById(R.id.user_yiwancheng);
		user_daifukuan1 = (LinearLayout) view.findViewById(R.id.user_daifukuan1);
		user_daidabao = (LinearLayout) view.findViewById(R.id.user_daidabao);
		user_shouhou = (LinearLayout) view.findViewById(R.id.user_shouhou);

		userManName = (TextView) view.findViewById(R.id.userManName);
		user_message_dian = view.findViewById(R.id.user_message_dian);
		user_type = (TextView) view.findViewById(R.id.user_type);
		name_box = (RelativeLayout) view.findViewById(R.id.name_box);
		couponPointCenter1 = (LinearLayout) view
				.findViewById(R.id.couponPointCenter1);
		couponPoint1 = (TextView) view.findViewById(R.id.couponPoint1);

		couponCardCenter = (LinearLayout) view
				.findViewById(R.id.couponCardCenter);
		tuishou_box = (RelativeLayout) view.findViewById(R.id.tuishou_box);
		tuishou_level = (TextView) view.findViewById(R.id.tuishou_level);
		tuishou_note = (TextView) view.findViewById(R.id.tuishou_note);
		tuishou_btn = (TextView) view.findViewById(R.id.tuishou_btn);

		mySystemPre = getActivity().getSharedPreferences("mySystemPre",
				Context.MODE_PRIVATE);
		systemSet = mySystemPre.getString("systemSet", ""); // 系统设置
		// 退款设置
		tuikuanSet = mySystemPre.getString("tuikuanSet", "");
		// An empty or malformed tuikuanSet makes the JSONObject constructor throw, so both
		// after-sale entries keep their layout visibility. Otherwise they are shown only when
		// overSeaAfterSaleSwitch is 1.
		try {
			tuikuanSetObj = new JSONObject(tuikuanSet);
			if (tuikuanSetObj.optInt("overSeaAfterSaleSwitch")==1) {//开通售后
				user_shouhou_none.setVisibility(View.VISIBLE);
				user_shouhou.setVisibility(View.VISIBLE);
			} else {
				user_shouhou_none.setVisibility(View.GONE);
				user_shouhou.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		wait_pay_num = (TextView) view.findViewById(R.id.wait_pay_num);
		wait_send_num = (TextView) view.findViewById(R.id.wait_send_num); // 待发货
		wait_get_num = (TextView) view.findViewById(R.id.wait_get_num); // 待收货
		wait_comment_num = (TextView) view.findViewById(R.id.wait_comment_num); // 待评价
		wait_quhuo_num = (TextView) view.findViewById(R.id.wait_quhuo_num); // 待提货
		// The order of removal matters. If index 0 were removed first, the invite tile would move
		// to 2 and remove(3) would drop the pickup-address tile instead. A missing flag reads as 0
		// and removes its tile. Any parse failure is swallowed and leaves all ten tiles.
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
				if (systemSetObj.optInt("openInviteFlag") == 0) {
					itemsList.remove(3);
				}
				// 抽奖
				if (systemSetObj.optInt("openLuckDrawFlag") == 0) {
					itemsList.remove(0);
				}
			} catch (Exception e) {

			}
		}
		// The adapter is created only after the trimming, so the grid starts with the final tile
		// set.
		adapter = new UserItemAdapter(getActivity(), itemsList);
		user_item_list.setAdapter(adapter);
		// The login-gated click handlers call user.equals, so they rely on onResume having already
		// set user from preferences.
		couponPointCenter1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no stored user, the destination key is saved before the login screen opens;
				// otherwise the rebate screen opens directly. The login-gated listeners below
				// follow the same pattern, each with its own key.
				if (user.equals("")) {
					goWhere("fanlizhi");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							CouponPointCenter.class);
					startActivity(intent);
				}
			}
		});
		// The membership banner is not gated on login.
		tuishou_box.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						HuiyuanCenter.class);
				startActivity(intent);
			}
		});
		couponCardCenter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("youhuika");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							CouponCardCenter.class);
					startActivity(intent);
				}
			}
		});
		// 售后
		user_shouhou.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("buyCart");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							AfterBuyCenter.class);
					startActivity(intent);
				}
			}
		});
		// 优惠券
		toCoupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("DiscountCoupon");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							DiscountCoupon.class);
					getActivity().startActivity(intent);
				}

			}
		});
		// 收藏
		toCollect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("MyCollect");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), MyCollect.class);
					getActivity().startActivity(intent);
				}

			}
		});
		// 我的全部订单
		user_to_allorder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderList_0");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toOrderList("0");
				}
			}
		});
		// 到待付款订单
		user_daifukuan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderList_1");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toOrderList("1");
				}
			}
		});
		// 到待发货
		user_daifahuo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderList_2");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toOrderList("2");
				}
			}
		});
		// 到待收货
		user_daishouhuo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderList_3");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toOrderList("3");
				}
			}
		});
		// 到待评价
		user_daipingjia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderList_4");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toOrderList("4");
				}
			}
		});
		// 自提订单全部订单
		user_to_zitiorder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderStoreList");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toStoreOrderList("0");
				}
			}
		});

		// 到待付款订单
		user_daifukuan1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderStoreList1");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toStoreOrderList("1");
				}
			}
		});
		// 到待打包
		user_daidabao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderStoreList2");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toStoreOrderList("2");
				}
			}
		});
		// 到待取货
		user_daiquhuo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderStoreList3");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toStoreOrderList("3");
				}
			}
		});
		// 到已完成
		user_yiwancheng.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("OrderStoreList4");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					toStoreOrderList("4");
				}
			}
		});

		// The avatar and the name open the same screen with request code 0, or the login screen
		// when logged out.
		userHeadPic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) { // 未登录状态
					goWhere("PersonageMessage");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else { // 已登录状态
					Intent intent = new Intent(getActivity(),
							PersonageMessage.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		userManName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) { // 未登录状态
					goWhere("PersonageMessage");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else { // 已登录状态
					Intent intent = new Intent(getActivity(),
							PersonageMessage.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		// 设置
		setting_icon.setOnClickListener(new OnClickListener() {
			// Settings opens whether or not a user is stored.
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SetList.class);
				startActivityForResult(intent, 0);

			}
		});
		// 消息列表
		news_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.equals("")) {
					goWhere("MessageList");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), MessageList.class);
					// The dot is hidden as soon as the list opens. The next onResume resends the
					// count request and shows the dot again if unread messages remain.
					user_message_dian.setVisibility(View.GONE);
					startActivityForResult(intent, 0);
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so each visible period is
		// counted once.
		TCAgent.onPageStart(getActivity(), "我的"); // TalkingData 页面统计
		boolean isNetwork = NetworkUtils.isNetworkConnected(getActivity());

		SharedPreferences myPre = getActivity().getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		// Login data is reloaded on every resume, so a login or logout done on another screen
		// shows when the user returns here.
		user = myPre.getString("user", "");
		userId = myPre.getString("userId", "");
		token = myPre.getString("token", "");
		// The logged-out state zeroes every counter and hides every badge, so figures from an
		// earlier session are not left on screen.
		if (user.equals("")) { // 用户信息为空时,说明没有获取到用户登陆信息,此时隐藏订单数字
			wait_pay_num.setVisibility(View.GONE);
			wait_fukuan_num.setVisibility(View.GONE);
			wait_send_num.setVisibility(View.GONE);
			wait_get_num.setVisibility(View.GONE);
			wait_comment_num.setVisibility(View.GONE);
			wait_quhuo_num.setVisibility(View.GONE);
			user_type.setVisibility(View.GONE);
			user_message_dian.setVisibility(View.GONE); // 隐藏消息小红点
			couponPoint1.setText("0.0");
			couponNum.setText("0");
			collectNum.setText("0");
			discountNum.setText("0");
			huiyuanImgIcon.setVisibility(View.GONE); // 会员图标
			tuishou_box.setVisibility(View.GONE);
			if (isNetwork) {
				name_box.setVisibility(View.VISIBLE);
			} else {
				name_box.setVisibility(View.GONE);
			}
		} else {
			// When logged in without a network, visibility is left unchanged.
			if (isNetwork) {
				name_box.setVisibility(View.VISIBLE);
				user_type.setVisibility(View.VISIBLE);
			}
		}
		getUserMessage();
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(getActivity(), "我的"); // TalkingData 页面统计
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	// 记录哪里去
	private void goWhere(String className) {
		// Saves the destination key under "whichClass" in the "afterLogin" preferences. commit
		// writes synchronously, so the key is stored before the caller starts the login activity.
		SharedPreferences afterLogin = getActivity().getSharedPreferences(
				"afterLogin", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = afterLogin.edit();
		editor.putString("whichClass", className);
		editor.commit();
	}

	/**
	 * Shows the discount-card count from the statistics reply, and is reset to "0" in onResume
	 * when no user is stored.
	 */
	private TextView discountNum;

	private void getUserMessage() {
		// Re-reads the same three values onResume has just loaded, then builds the request URLs
		// from them.
		SharedPreferences userInfo = getActivity().getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		user = userInfo.getString("user", "");
		token = userInfo.getString("token", "");
		userId = userInfo.getString("userId", "");
		try {
			// With no stored user, the empty string makes the constructor throw and this block is
			// skipped. getString also throws on a missing image, phoneNumber or nickname key,
			// which leaves the nickname and avatar as they were.
			JSONObject userObj = new JSONObject(user);
			String imageUrl = userObj.getString("image");
			String phoneNumber = userObj.getString("phoneNumber");
			String nickname = userObj.getString("nickname");
			userManName.setText(nickname); // 名字

			// A null or empty image uses the default avatar. Otherwise Picasso shows that same
			// drawable while loading and when the load fails.
			if (!userObj.isNull("image") && !userObj.optString("image").equals("")) { // 头像
				Picasso.with(getActivity()).load(imageUrl)
						.placeholder(R.drawable.morentouxiang1)
						.error(R.drawable.morentouxiang1).into(userHeadPic);
			} else {
				userHeadPic.setImageResource(R.drawable.morentouxiang1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The two requests run on separate threads and may reply in either order. Each reply is
		// handled on its own, and only the message request sends the token.
		if (!user.equals("")) {// 有用户信息 的情况下显示
			// 请求消息
			message_response = new StringBuilder();
			sendHttpRequest(baseUrl + "/msg0?userId=" + userId + "&token="
					+ token + "&appkey=" + appkey, message_num, "GET", message_response);
			// 请求订单
			statistics_response = new StringBuilder();
			sendHttpRequest(baseUrl + "/user/data?userId=" + userId + "&appkey="
					+ appkey, statistics_num, "GET", statistics_response);
			boolean isNetwork = NetworkUtils.isNetworkConnected(getActivity());
			if (isNetwork) { // 网络状态是否连接
				name_box.setVisibility(View.VISIBLE);
				user_type.setVisibility(View.VISIBLE);
			}
		} else {// 用户信息为空时的 显示
			userHeadPic.setImageResource(R.drawable.morentouxiang1);
			userManName.setText("登錄/注冊");
			boolean isNetwork = NetworkUtils.isNetworkConnected(getActivity());
			if (isNetwork) { // 网络状态是否连接
				name_box.setVisibility(View.VISIBLE);
				user_type.setVisibility(View.GONE);
			} else {
				name_box.setVisibility(View.GONE);
				user_type.setVisibility(View.GONE);
			}
		}
	}

	public void toOrderList(String orderTypeIndex) {
		// The index travels as the string extra "orderTypeIndex"; toStoreOrderList sends the same
		// extra to the pickup-order list.
		Intent intent = new Intent(getActivity(), OrderList.class);
		Bundle bundle = new Bundle();
		bundle.putString("orderTypeIndex", orderTypeIndex);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void toStoreOrderList(String orderTypeIndex) {
		Intent intent = new Intent(getActivity(), OrderStoreList.class);
		Bundle bundle = new Bundle();
		bundle.putString("orderTypeIndex", orderTypeIndex);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Runs the request on a new thread. It appends the body to the given builder and posts num to
	 * myHandler, with the body in msg.obj.
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way, final StringBuilder response) {
		// Each call starts a new thread, so every resume while logged in starts two more, and a
		// third once statistics arrive with luck draw enabled.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Connect and read each time out after 8000 ms. A timeout throws like any
					// other error and is swallowed below, so no message is posted and the views
					// keep their previous values.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					// HttpURLConnection throws from getInputStream for error statuses such as 404
					// or 500, so those replies also post nothing.
					InputStream in = connection.getInputStream();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					String line = "";
					// readLine drops line breaks, so a multi-line body is joined into one string
					// before JSON parsing.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message(); // 通知主线程处理响应
					message.what = num;
					message.obj = response.toString();
					// Sending from this worker thread queues the message on myHandler's looper,
					// where handleMessage later runs.
					myHandler.sendMessage(message);
				} catch (Exception e) {

				} finally {
					// The finally block disconnects on both the success and the failure path.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
