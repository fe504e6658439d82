/*
 * Shows the amount due for the stored order, lists the payment ways the server offers and starts
 * the chosen payment. onCreate reads orderPayInfo, prices the order with orderPayMoney and
 * requests the payment-way list. payWayRender turns that list into rows and keeps the selected
 * endpoint and type in reqUrl and reqPaymentType. A tap on the pay button fetches payment data for
 * that choice, and the handler passes it to WeChat (type "3") or to the Alipay SDK on a worker
 * thread; the Alipay result comes back to the same handler and ends in PAY_SUCCESS or PAY_FAIL.
 * Every reply goes through one handler, so the message codes must stay distinct.
 */
package com.evdevel.ahg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.evdevel.ahg.MyApplication;
import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.PayResult;
import com.evdevel.ahg.utils.UiUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 結算中心 of an order: pays the order kept in orderPayInfo (orderInfo = the order of /order/add,
 * payWay = store / post) the way PayCenterHuiyuan pays a plan. On success it opens TakeFinish
 * (store order) or PayFinish (mail order).
 */
public class PayCenter extends Activity {
	/**
	 * App id used both to register with the WeChat API and in every PayReq; the two uses must
	 * match.
	 */
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Message codes for myHandler: the three requests, the Alipay result, and the delayed success
	 * and failure steps.
	 */
	private final int getPayData = 1;
	private final int getAlipay = 2;
	private final int getPaymentWay = 3;
	private final int PAY_SUCCESS = 4;
	private final int PAY_FAIL = 5;

	private ImageView message_back_btn;
	private TextView title_name, payOrderMoney, shouldPayMoney;
	private LinearLayout payList;
	private LayoutInflater mInflater;
	private MyApplication app;
	private IWXAPI api;
	private String baseUrl, appkey, userId = "", payWay = "", orderId = "";
	/**
	 * Set by payWayRender to the endpoint path and payment type of the selected row. They stay
	 * empty until the list arrives, and while they are empty the pay button does nothing.
	 */
	private String reqUrl = "", reqPaymentType = "";
	private StringBuilder responsePayWay, responsePayData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_center);
		// The API must be created and registered here, before wechatPay calls sendReq on it.
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		app = (MyApplication) getApplication();
		mInflater = LayoutInflater.from(this);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);

		message_back_btn = (ImageView) findViewById(R.id.message_back_btn);
		title_name = (TextView) findViewById(R.id.message_title_name);
		payList = (LinearLayout) findViewById(R.id.payList);
		payOrderMoney = (TextView) findViewById(R.id.payOrderMoney);
		shouldPayMoney = (TextView) findViewById(R.id.shouldPayMoney);
		title_name.setText("結算中心");

		userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		SharedPreferences orderPre = getSharedPreferences("orderPayInfo", MODE_PRIVATE);
		payWay = orderPre.getString("payWay", "");
		String money = "";
		// If orderInfo is missing or is not JSON, the exception leaves orderId and money empty:
		// both labels show only "HK$", and the pay button guard blocks payment.
		try {
			JSONObject order = new JSONObject(orderPre.getString("orderInfo", ""));
			orderId = order.optString("id");
			// String.valueOf of the double gives a form such as "150.0".
			money = String.valueOf(orderPayMoney(order, payWay));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		payOrderMoney.setText("HK$" + money);
		shouldPayMoney.setText("支付HK$" + money);

		responsePayWay = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/paymentway/list?type=1&appkey=" + appkey, getPaymentWay, "GET", responsePayWay, myHandler);

		message_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		shouldPayMoney.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A payment needs a selected way and a parsed order id; until both exist, the tap
				// is ignored.
				if (reqUrl.equals("") || reqPaymentType.equals("") || orderId.equals("")) {
					return;
				}
				// Each tap gets a new builder, so the handler never parses a reply joined to an
				// earlier one.
				responsePayData = new StringBuilder();
				UiUtils.sendHttpRequest(baseUrl + reqUrl + "?userId=" + userId + "&orderId=" + orderId + "&paymentType=" + reqPaymentType + "&appkey=" + appkey,
						getPayData, "GET", responsePayData, myHandler);
			}
		});
	}

	/**
	 * What is paid now: a store order pays depositPrice (the whole actualPrice when paying in full),
	 * a mail order actualPrice; the membership fee bought with the order (memberPrice) is added.
	 */
	static double orderPayMoney(JSONObject order, String payWay) {
		// A missing field counts as 0. For example, "store" with depositPrice 100 and memberPrice
		// 50 gives 150, and "post" with actualPrice 300 and memberPrice 50 gives 350.
		double goods = "store".equals(payWay) ? order.optDouble("depositPrice", 0) : order.optDouble("actualPrice", 0);
		return UiUtils.addDouble(goods, order.optDouble("memberPrice", 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "支付中心");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "支付中心");
	}

	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case getPaymentWay:
				try {
					JSONObject jsonObject = new JSONObject(responsePayWay.toString());
					if (jsonObject.optInt("result") == 0) {
						payWayRender(jsonObject.optJSONArray("data"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case getPayData:
				try {
					JSONObject jsonObject = new JSONObject(responsePayData.toString());
					if (jsonObject.optInt("result") == 0) {
						// Type "3" is only set for the WeChat row. Replies from /globalpayment
						// carry orderStr at the top level, while the other Alipay endpoint nests
						// paramStr under data.
						if (reqPaymentType.equals("3")) {
							wechatPay(jsonObject.optJSONObject("data"));
						} else if (reqUrl.endsWith("/globalpayment")) {
							zfbPay(jsonObject.optString("orderStr"));
						} else {
							zfbPay(jsonObject.optJSONObject("data").optString("paramStr"));
						}
					} else {
						UiUtils.showToast(PayCenter.this, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case getAlipay:
				// msg.obj is the map that payV2 returned in zfbPay; that is why the unchecked cast
				// holds.
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// "9000" records the paid order in analytics and moves to success after 300 ms.
				// "8000" only shows a toast and stays on this screen. Any other status leads to
				// the failure toast.
				if (TextUtils.equals(resultStatus, "9000")) {
					TCAgent.onOrderPaySucc(userId, "Alipay", app.getTCOrder());
					myHandler.sendEmptyMessageDelayed(PAY_SUCCESS, 300);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(PayCenter.this, "支付結果確認中", Toast.LENGTH_SHORT).show();
				} else {
					myHandler.sendEmptyMessageDelayed(PAY_FAIL, 300);
				}
				break;
			case PAY_SUCCESS:
				UiUtils.showToast(PayCenter.this, "支付成功");
				// A store order goes to TakeFinish and any other payWay to PayFinish; finishing
				// here keeps Back from returning to a paid order.
				startActivity(new Intent(PayCenter.this, payWay.equals("store") ? TakeFinish.class : PayFinish.class));
				finish();
				break;
			case PAY_FAIL:
				UiUtils.showToast(PayCenter.this, "支付失败，请重试");
				break;
			}
		}
	};

	/** One row per payment way; the first is preselected, a tap selects another. */
	private void payWayRender(JSONArray ways) throws JSONException {
		// payLength is kept for the click listener, which resets the tick on that many children of
		// payList.
		final int payLength = ways.length();
		for (int i = 0; i < payLength; i++) {
			View convertView = mInflater.inflate(R.layout.paylist_item, null);
			ImageView payCenterzfb = (ImageView) convertView.findViewById(R.id.payCenterzfb);
			final ImageView hasSel = (ImageView) convertView.findViewById(R.id.hasSel);
			RelativeLayout payByAlipay = (RelativeLayout) convertView.findViewById(R.id.payByAlipay);
			TextView payWayName = (TextView) convertView.findViewById(R.id.payWayName);
			// An unknown payAlias leaves url and type empty and the row's icon and name as the
			// layout had them. Selecting that row leaves the pay button inert because of its
			// guard.
			String url = "", paymentType = "";
			switch (ways.getJSONObject(i).optString("payAlias")) {
			case "alipaythree":
				url = "/order/thirdpayment";
				paymentType = "1";
				payCenterzfb.setImageResource(R.drawable.ic_alipay);
				payWayName.setText("支付宝");
				break;
			case "alipay":
				url = "/order/globalpayment";
				paymentType = "1";
				payCenterzfb.setImageResource(R.drawable.ic_alipay);
				payWayName.setText("支付宝");
				break;
			case "hkalipaythree":
				url = "/order/thirdpayment";
				paymentType = "2";
				payCenterzfb.setImageResource(R.drawable.ic_alipay_hk);
				payWayName.setText("香港支付宝");
				break;
			case "hkalipay":
				url = "/order/globalpayment";
				paymentType = "2";
				payCenterzfb.setImageResource(R.drawable.ic_alipay_hk);
				payWayName.setText("香港支付宝");
				break;
			case "wechatthree":
				url = "/order/thirdpayment";
				paymentType = "3";
				payCenterzfb.setImageResource(R.drawable.ic_weixin);
				payWayName.setText("微信支付");
				break;
			}
			// Final copies of this row's values for its click listener, because url and
			// paymentType change on each pass of the loop.
			final String reqUrl_1 = url, reqPaymentType_1 = paymentType;
			// The first row's values become the defaults even when its alias was unknown.
			if (i == 0) {
				reqUrl = url;
				reqPaymentType = paymentType;
				hasSel.setImageResource(R.drawable.address_gou_sel);
			}
			payList.addView(convertView);
			payByAlipay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Untick every row before ticking the tapped one, so only one way shows as
					// selected.
					for (int j = 0; j < payLength; j++) {
						((ImageView) payList.getChildAt(j).findViewById(R.id.hasSel)).setImageResource(R.drawable.address_gou_nor);
					}
					reqUrl = reqUrl_1;
					reqPaymentType = reqPaymentType_1;
					hasSel.setImageResource(R.drawable.address_gou_sel);
				}
			});
		}
	}

	/** Hands the order to WeChat; the WeChat app reports the result. Without WeChat it fails here. */
	private void wechatPay(JSONObject data) {
		UiUtils.sendHttpRequest(baseUrl + "/api/thirdpaymentlogin?appkey=" + appkey, 99, "GET", new StringBuilder(), myHandler);
		// commit writes isHuiyuan false synchronously, so it is stored before the WeChat app takes
		// over.
		SharedPreferences.Editor editorPay = getSharedPreferences("orderPayInfo", MODE_PRIVATE).edit();
		editorPay.putBoolean("isHuiyuan", false);
		editorPay.commit();
		PayReq request = new PayReq();
		request.appId = APP_ID;
		request.partnerId = data.optString("partnerid");
		request.prepayId = data.optString("prepayid");
		request.packageValue = data.optString("packageValue");
		request.nonceStr = data.optString("noncestr");
		request.timeStamp = data.optString("timestamp");
		request.sign = data.optString("sign");
		// When sendReq is accepted, this screen closes and the outcome is left to WeChat; when it
		// is refused, the failure toast is queued at once.
		if (api.sendReq(request)) {
			finish();
		} else {
			myHandler.sendEmptyMessage(PAY_FAIL);
		}
	}

	private void zfbPay(final String orderStr) {
		// payV2 blocks until the Alipay flow ends, so it runs on its own thread; the result map is
		// posted back to the main-thread handler as getAlipay.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> result = new PayTask(PayCenter.this).payV2(orderStr, true);
				Message msg = new Message();
				msg.what = getAlipay;
				msg.obj = result;
				myHandler.sendMessage(msg);
			}
		}).start();
	}
}
