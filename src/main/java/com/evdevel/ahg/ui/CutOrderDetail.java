/*
 * Shows one price-cut (bargain) record for the signed-in user: how far the price has dropped, a
 * countdown to its end, who has cut it, a lucky-bonus bubble, recommended goods, and buttons that
 * invite friends through a copied share token or a WeChat mini-program card. onCreate sends two
 * requests, one for the bargain settings and one for the share token, and their replies come back
 * through myHandler. The settings reply sends the detail request, and the detail reply sends the
 * recommendations request. The click handlers read state that only these replies fill in
 * (goodinfo, shareWay, koulingToken, kouling, lackCutTimes, hasTianjiang), so the buttons act on
 * whatever has arrived so far.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.CutRecordAdapter;
import com.evdevel.ahg.adapter.ProDetailTuijianAdapter;
import com.evdevel.ahg.bean.CutBean;
import com.evdevel.ahg.bean.HomeNewsBean;
import com.evdevel.ahg.bean.SearchBean;
import com.evdevel.ahg.rollviewpager.RollPagerView;
import com.evdevel.ahg.rollviewpager.adapter.StaticPagerAdapter;
import com.evdevel.ahg.rollviewpager.hintview.ColorPointHintView;
import com.evdevel.ahg.utils.BubbleLayout;
import com.evdevel.ahg.utils.TimeTools;
import com.evdevel.ahg.utils.UiUtils;
import com.evdevel.ahg.utils.WrapGridView;
import com.evdevel.ahg.utils.WrapListView;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Without a stored user the activity opens LoginActivity and finishes before it binds any views,
 * sets any listener or sends any request.
 */
public class CutOrderDetail extends Activity {
	/**
	 * Product of the bargain, set by a successful detail reply. The share buttons and the link to
	 * all recommendations read its title, image path and id, so they rely on that reply having
	 * arrived.
	 */
	private JSONObject goodinfo = null;
	private JSONObject systemSetObj = new JSONObject();
	/**
	 * Recommended goods from the last successful recommendations reply, turned into pages by
	 * tuijianForYou.
	 */
	private JSONArray tuijianList;
	private String appkey;
	private String userId;
	private String baseUrl;
	/**
	 * Reply buffers for UiUtils.sendHttpRequest. A new StringBuilder is assigned just before each
	 * request is sent, and the matching handler case reads it back as the reply body.
	 */
	private StringBuilder responseSet;
	private StringBuilder responseToken;
	private StringBuilder responseTuiJian;
	private StringBuilder responseDetail;
	private ImageView back_btn;
	private ImageView proImg;
	private ImageView alert_pro_img;
	private ProgressBar sale_progress;
	private TextView kanjia_time;
	private TextView hasCutNum;
	private BubbleLayout bubble;
	private RollPagerView for_you_tuijian;
	private TextView bubbleText;
	private TextView kanjia_price;
	private TextView inviteBtn;
	private TextView goInviteBtn;
	private TextView proTitle;
	private TextView look_other;
	private LinearLayout cart_alert_bg;
	private LinearLayout cut_in_box;
	private FrameLayout cutSuccessAlert;
	private LinearLayout cut_not_in_box;
	private ImageView light_rotate;
	private ImageView cut_status_icon;
	private TextView cut_status_text;
	private RelativeLayout tianjiangAlert;
	private TextView cutLackFirst;
	private TextView cutLackSecond;
	private ImageView shareTianjiang;
	private ImageView closeTianjiang;
	private TextView cut_status_note;
	private RelativeLayout cart_numAlert;
	private ImageView close_share;
	private TextView alert_title;
	private ImageView sure_success_btn;
	/**
	 * Request codes for the handler: each reply's Message.what, matched by its case in myHandler.
	 */
	private final int detailNum = 1;
	private final int setNum = 2;
	private final int setTokenNum = 3;
	private final int tuijianNum = 15;	
	private String systemSet;
	SharedPreferences mySystemPre;
	private TextView title_name;
	/**
	 * Lucky threshold as a fraction, taken from the settings reply. If that reply fails it stays
	 * 0.0, and then any progress of 0 or more passes the bonus check in the detail case.
	 */
	private Double lucky = 0.00;
	private Animation operatingAnim;
	private String cutPriceRecordId;
	private RelativeLayout lookMoreBox;
	private LinearLayout recormend;
	private TextView toAllTuijian;
	/**
	 * Share mode from the settings reply. 0, the value until that reply arrives, selects the
	 * text-token share; any other value selects the mini-program share.
	 */
	private int shareWay = 0;
	private ImageView xruiIcon;
	private String cutPriceId;
	/**
	 * Full share text from the token reply. It is copied to the clipboard, or sent as plain text,
	 * when shareWay is 0.
	 */
	private String koulingToken = "";
	/**
	 * Short code cut out of koulingToken in the token case and appended to the mini-program path
	 * as cutToken.
	 */
	private String kouling = "";
	private TextView lookMore;
	private WrapListView cut_records;
	private CutRecordAdapter adapter;
	private List<CutBean> cutRecordBeanList = new ArrayList<CutBean>();
	/**
	 * Paging values for the recommendations URL. pageSize also decides whether the link to all
	 * recommendations appears.
	 */
	private int pageNo = 1;
	private int pageSize = 24;
	/**
	 * Cuts still missing, computed as cutNum minus the record's cutNumber (for example 10 - 3 =
	 * 7). The bonus popup shows this number once its rolling digits stop.
	 */
	private int lackCutTimes;
	/**
	 * Every network reply lands here, keyed by the code passed to `UiUtils.sendHttpRequest`. Each
	 * case reads the StringBuilder that was handed to that request, so the field must be assigned
	 * before the request is sent. A `result` of 0 means success; other values show the server's
	 * `msg`, except for the recommendations, which are then left out.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case detailNum:
				try {
					String data = responseDetail.toString();
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.optInt("result") == 0) {
						// Reset on every successful detail reply, so a reply below the threshold
						// clears a bonus flag that an earlier reply set.
						hasTianjiang = false;
						goodinfo = jsonObject.optJSONObject("data").optJSONObject(
								"goodInfo");
						
						final JSONObject cutPriceRecord = jsonObject.optJSONObject("data").optJSONObject(
								"cutPriceRecord");
						
						// The settings total comes from data.cutNum and the cuts already done come
						// from cutPriceRecord.cutNumber. The record must be present, because
						// cutPriceRecord is dereferenced here.
						lackCutTimes = jsonObject.optJSONObject("data").optInt("cutNum") - cutPriceRecord.optInt("cutNumber");
						
						int cutStatus = jsonObject.optJSONObject("data").optInt("cutStatus");
						
						cutPriceId = jsonObject.optJSONObject("data").optString("cutPriceId");
						
						// cutStatus 0 keeps the in-progress box. 1 shows the finished box and
						// opens the success popup over the dimmed background, with the light image
						// spinning. 2 shows the finished box with the sold-out text and icon. Any
						// other value leaves both boxes as they were.
						if(cutStatus == 0){
							cut_not_in_box.setVisibility(View.GONE);
							cut_in_box.setVisibility(View.VISIBLE);
						}else if(cutStatus == 1){
							cut_not_in_box.setVisibility(View.VISIBLE);
							cut_in_box.setVisibility(View.GONE);
							light_rotate.startAnimation(operatingAnim);
							cart_alert_bg.setVisibility(View.VISIBLE);
							cutSuccessAlert.setVisibility(View.VISIBLE);
							cut_status_icon.setImageResource(R.drawable.smell);
							cut_status_text.setText("恭喜妳！砍價成功");
							cut_status_note.setText("貨品將在48小時內發出，屆時可以前往訂單中心查看");
						}else if(cutStatus == 2){
							cut_not_in_box.setVisibility(View.VISIBLE);
							cut_in_box.setVisibility(View.GONE);
							cut_status_icon.setImageResource(R.drawable.cry);
							cut_status_text.setText("很抱歉，該商品已被砍完");
							cut_status_note.setText("獲得壹張砍價神券，下次砍價必出砍價券");
						}
						
						
						// Recommendations are requested only from here, because the goods id they
						// filter on comes from goodInfo in this reply.
						StringBuilder tuijianTextBuilder = new StringBuilder(
								baseUrl);
						tuijianTextBuilder.append("/goodinfo/apprecommend/page?");
						String tuijianTextParams = "pageNo=" + pageNo
								+ "&pageSize=" + pageSize + "&goodInfoId="
								+ goodinfo.optString("id");
						tuijianTextParams = tuijianTextParams + "&appkey="
								+ appkey;
						tuijianTextBuilder.append(tuijianTextParams);

						String tuijianText = tuijianTextBuilder.toString();
						responseTuiJian = new StringBuilder();
						UiUtils.sendHttpRequest(tuijianText, tuijianNum, "GET",
								responseTuiJian, myHandler);

						// The same product image goes into the page header and into the success
						// popup, with a placeholder shown while it loads.
						Picasso.with(CutOrderDetail.this)
								.load(goodinfo.optString("imgpath"))
								.placeholder(R.drawable.zheng_zhangwei)
								.into(proImg);

						Picasso.with(CutOrderDetail.this)
								.load(goodinfo.optString("imgpath"))
								.placeholder(R.drawable.zheng_zhangwei)
								.into(alert_pro_img);

						proTitle.setText(goodinfo.optString("title"));
						alert_title.setText("恭喜妳！0元獲得了"+goodinfo.optString("title"));
						
						// Progress is the share of the value already cut, 100 - remaining / value
						// * 100, truncated to an int. For example, cutGoodsValue 50 and
						// remainingCutPrice 10 give 100 - 20 = 80.
						sale_progress
								.setProgress((int) (100 - Float
										.parseFloat(jsonObject.optJSONObject(
												"data").optString(
												"remainingCutPrice")) / Float
										.parseFloat(jsonObject
												.optJSONObject("data")
												.optString("cutGoodsValue")) * 100));
						
						hasCutNum.setText("已砍"+jsonObject.optJSONObject("data").optString("saveNum")+"/"+jsonObject.optJSONObject("data").optString("cutActNum")+"件");

						
						// The full list is kept so that a click on "look more" can redraw every
						// record without another request.
						dataList = cutPriceRecord.optJSONArray("cutPriceRecordDetails");
						cutData(cutPriceRecord.optJSONArray("cutPriceRecordDetails"));
						
						
						// Compares the same progress with lucky as a percentage. With progress 80
						// and lucky 0.75, 80 >= 75, so hasTianjiang becomes true and the bubble
						// text turns orange; only then does a bubble click open the bonus popup.
						if (100 - (Float.parseFloat(jsonObject.optJSONObject(
								"data").optString("remainingCutPrice")) / Float
								.parseFloat(jsonObject.optJSONObject("data")
										.optString("cutGoodsValue"))) * 100 >= lucky * 100) {
							hasTianjiang = true;
							bubbleText.setText("哇哦，天降祥瑞！點擊查看進度>>");
							bubbleText.setTextColor(0xffef7600);
						}

						// The amount cut is the value minus the remaining price, for example 50 -
						// 10.3. Float arithmetic can leave a tail such as 39.700001, and rounding
						// half-up to two places turns it back into 39.7 before it is shown.
						float cutAmount = (Float.parseFloat(jsonObject.optJSONObject("data").optString("cutGoodsValue"))
								- Float.parseFloat(jsonObject.optJSONObject("data").optString("remainingCutPrice")));
						
						BigDecimal bigDecimal = new BigDecimal(cutAmount);
						cutAmount = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
						
						
						// Html.fromHtml applies the font tags, so both amounts are drawn in red.
						// The remaining price is shown as the raw string from the reply, without
						// rounding.
						kanjia_price.setText(Html.fromHtml("已砍"
								+ "<font color='#e31436'>"
								+ cutAmount
								+ "</font>"
								+ "元，還剩"
								+ "<font color='#e31436'>"
								+ jsonObject.optJSONObject("data").optString(
										"remainingCutPrice") + "</font>元"));
						
						// Any earlier countdown is cancelled first, so a repeated detail reply
						// does not leave two timers writing to kanjia_time.
						if (countDownTimer != null) {
							countDownTimer.cancel();
						}

						try {
							// endTime becomes epoch milliseconds, and subtracting the current time
							// gives what is left. An end time 90000 ms away starts a 90-second
							// countdown that ticks once a second; an end time already past shows
							// 00:00:00 straight away.
							long timer = UiUtils.dateToStamp(jsonObject
									.optJSONObject("data").optString("endTime"));
							timer = timer - System.currentTimeMillis();
							final TextView daojishi = kanjia_time;
							if(timer > 0){
								countDownTimer = new CountDownTimer(timer, 1000) {
									int num = 9;
	
									@Override
									public void onTick(long millisUntilFinished) {
										num--;
										if (num < 0) {
											num = 9;
										}
										// TimeTools formats the milliseconds still left on each
										// tick, inside red font tags.
										daojishi.setText(Html
												.fromHtml("還剩"
														+ "<font color='#e31436'>"
														+ TimeTools
																.getCountTimeByLong(millisUntilFinished)
														+ "</font>到期"));
									}
	
									@Override
									public void onFinish() {
										// Written at the end because the last tick can fire while
										// some time is still left on the display.
										daojishi.setText(Html
												.fromHtml("還剩"
														+ "<font color='#e31436'>"
														+ "00:00:00"
														+ "</font>到期"));
									}
								};
								countDownTimer.start();
							}else{
								daojishi.setText(Html
										.fromHtml("還剩"
												+ "<font color='#e31436'>"
												+ "00:00:00"
												+ "</font>到期"));
							}
						} catch (ParseException e) {
							// An endTime that cannot be parsed leaves the countdown text as it
							// was, with no timer started.
							e.printStackTrace();
						}

					} else {
						// A non-zero result shows the server's message and leaves the rest of the
						// page unchanged.
						UiUtils.showToast(CutOrderDetail.this,
								jsonObject.optString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case setNum:
				// The detail request goes out before the settings are parsed. Its reply comes back
				// to this same handler, so it cannot be handled until this case has returned, with
				// lucky and shareWay already set.
				StringBuilder detailTextBuilder = new StringBuilder(
						baseUrl);
				detailTextBuilder
						.append("/goodCut/readGoodCutDetailByOneSelf?cutPriceRecordId=");
				String detailTextParams = cutPriceRecordId;
				detailTextParams = detailTextParams + "&appkey=" + appkey;
				detailTextBuilder.append(detailTextParams);

				String detailText = detailTextBuilder.toString();
				responseDetail = new StringBuilder();
				UiUtils.sendHttpRequest(detailText, detailNum, "GET", responseDetail,
						myHandler);
				try {
					String data = responseSet.toString();
					JSONObject jsonObject = new JSONObject(data);

					if (jsonObject.optInt("result") == 0) {
						// getJSONObject, getDouble and getInt throw when a key is missing, so the
						// catch below skips every setting after the first missing one, and those
						// fields keep their earlier values.
						lucky = jsonObject.getJSONObject("data").getDouble(
								"lucky");
						// The bubble's triangle offset is 280 * lucky - 140 dp, truncated before
						// the conversion to pixels. lucky 0.5 gives 0 and lucky 0.75 gives 70.
						int offset = UiUtils.dipToPx(CutOrderDetail.this,
								(int) (280 * lucky - 140));

						bubble.setTriangleOffset(offset);

						shareWay = jsonObject.getJSONObject("data").getInt(
								"shareWay");

						// luckySwitch 0 shows the bubble and its icon; any other value hides both.
						// The icon's right margin is 280 * (1 - lucky) - 17 dp, so lucky 0.75
						// gives 53 dp.
						int luckSwitch = jsonObject.getJSONObject("data")
								.getInt("luckySwitch");
						if (luckSwitch == 0) {
							bubble.setVisibility(View.VISIBLE);
							xruiIcon.setVisibility(View.VISIBLE);
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) xruiIcon
									.getLayoutParams();
							lp.setMargins(0, 0, UiUtils.dipToPx(
									CutOrderDetail.this,
									(int) (280 * (1 - lucky) - 17)), 0);
							xruiIcon.setLayoutParams(lp);
						} else {
							bubble.setVisibility(View.GONE);
							xruiIcon.setVisibility(View.GONE);
						}

					} else {
						UiUtils.showToast(CutOrderDetail.this,
								jsonObject.optString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case setTokenNum:
				try {
					String data = responseToken.toString();
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.optInt("result") == 0) {
						// The full token is kept for the text share even when no short code can be
						// cut out of it.
						koulingToken = jsonObject.optString("data");
						String content = koulingToken;
						// Takes the 18 characters after the first $gy$ marker. If they hold
						// another marker, the first 14 of them become kouling; for example,
						// "$gy$ABCDEFGHIJKLMN$gy$" gives "ABCDEFGHIJKLMN". The code expects at
						// least 18 characters after the marker.
						if (content.indexOf("$gy$") != -1) {
							String contentNew = content.substring(content
									.indexOf("$gy$") + 4, content.indexOf("$gy$") + 22);
							if (contentNew.indexOf("$gy$") != -1) {
								kouling = contentNew.substring(0, 14);
							}
						}
					} else {
						UiUtils.showToast(CutOrderDetail.this,
								jsonObject.optString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			case tuijianNum:
				try {
					String tuijianData = responseTuiJian.toString();
					JSONObject jsonObjectCom = new JSONObject(tuijianData);
					// A failed result shows no toast and leaves the recommendation section as the
					// layout defines it.
					if (jsonObjectCom.optInt("result") == 0) {
						tuijianList = jsonObjectCom.optJSONArray("goodInfoList");
						// records is the total number of recommendations, which can be larger than
						// the page that was fetched. tuijianForYou uses it to hide the section or
						// to show the link to all of them.
						tuijianForYou(jsonObjectCom.optInt("records"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			}
		}
	};
	private CountDownTimer countDownTimer;
	private CountDownTimer countDownTimerTianjiang;
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;
	private boolean hasTianjiang = false;
	private boolean showAll = false;
	private JSONArray dataList;

	/**
	 * Sets up the screen, sends the first two requests and wires every button. The handlers read
	 * fields that the replies fill in later.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_order_detail);
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		String user = myPre.getString("user", "");
		if (user.equals("")) {
			SharedPreferences afterLogin = getSharedPreferences("afterLogin", MODE_PRIVATE);
			SharedPreferences.Editor editor = afterLogin.edit();
			editor.putString("whichClass", "buyCart");
			// commit writes synchronously, so the value is stored before LoginActivity starts.
			editor.commit();
			Intent intent = new Intent(CutOrderDetail.this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			userId = myPre.getString("userId", "");
			// The cut price record id is used in both the settings URL and the share token URL, and
			// later in the detail URL.
			cutPriceRecordId = getIntent().getExtras().getString("info");
			baseUrl = getResources().getString(R.string.baseurl);
			appkey = getResources().getString(R.string.appkey);
			
			// The WeChat API object and the bound views must exist before the listeners below,
			// which use them.
			regToWx();

			initial();
			
			operatingAnim = AnimationUtils.loadAnimation(this, R.anim.romate_img);
	        
			// The settings request. Its reply also sends the detail request.
			StringBuilder setUrlBuilder = new StringBuilder(
					baseUrl);
			setUrlBuilder
					.append("/cutprice/getcutpricesetbyapptab?cutPriceRecordId=");
			String setUrlParams = cutPriceRecordId;
			setUrlParams = setUrlParams + "&appkey=" + appkey;
			setUrlBuilder.append(setUrlParams);

			String setUrl = setUrlBuilder.toString();
			responseSet = new StringBuilder();
			UiUtils.sendHttpRequest(setUrl, setNum, "GET", responseSet, myHandler);
			
			// The share token request is sent without waiting for the settings reply, and the two
			// replies can come back in either order.
			StringBuilder tokenUrlBuilder = new StringBuilder(
					baseUrl);
			tokenUrlBuilder
			.append("/goodCut/toShare?id=");
			tokenUrlBuilder.append(cutPriceRecordId);
			String tokenUrlParams = "";
			tokenUrlParams = tokenUrlParams + "&appkey=" + appkey;
			tokenUrlBuilder.append(tokenUrlParams);

			String tokenUrl = tokenUrlBuilder.toString();
			responseToken = new StringBuilder();
			UiUtils.sendHttpRequest(tokenUrl, setTokenNum, "GET", responseToken, myHandler);
			
			
			back_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			
			// Shows every stored record by redrawing from dataList with showAll set. No request is
			// sent.
			lookMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showAll = true;
					cutData(dataList);
				}
			});
			
			inviteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// In token mode the full token is copied to the clipboard. The invite popup
					// opens only if the copy succeeded, and its goInviteBtn then sends the token.
					if (shareWay == 0) {
						boolean hasCopy = copy(koulingToken);
						if (hasCopy) {
							cart_alert_bg.setVisibility(View.VISIBLE);
							cart_numAlert.setVisibility(View.VISIBLE);
						}
					} else {
						// In mini-program mode the card's path carries kouling, which keeps its
						// initial value if the token reply had no pair of markers. Title and image
						// come from goodinfo.
						WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
						miniProgramObj
								.webpageUrl = "https://www.shop.example/home"; // 兼容低版本的网页链接
						miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
						miniProgramObj.userName = "YOUR_MINIPROGRAM_ID"; // 小程序原始id
						miniProgramObj.path = "/pages/home/index?skipWay=bargin&cutToken="
								+ kouling; // 小程序页面路径
						

						
						WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
						msg.title = "我正在免费拿"+goodinfo.optString("title");
						msg.description = "小程序消息Desc";

						// The product image is fetched from its path, scaled to 100 x 100 and
						// stored as PNG bytes for the card thumbnail. The scaled bitmap is
						// recycled after compression.
						Bitmap thumbBmp = Bitmap.createScaledBitmap(UiUtils.netPicToBmp(goodinfo.optString("imgpath")),
								100, 100, true);
						msg.thumbData = bmpToByteArray(thumbBmp, true); // 设置缩略图

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("miniProgram"); // transaction字段用于唯一标识一个请求
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneSession;// 分享到会话
						api.sendReq(req);
					}

				}
			});
			
			close_share.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					cart_alert_bg.setVisibility(View.GONE);
					cart_numAlert.setVisibility(View.GONE);
				}
			});

			// Any roll still running is cancelled first. The bonus popup opens only when the last
			// detail reply met the lucky threshold.
			bubble.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (countDownTimerTianjiang != null) {
						countDownTimerTianjiang.cancel();
					}
					if (hasTianjiang) {
						cart_alert_bg.setVisibility(View.VISIBLE);
						tianjiangAlert.setVisibility(View.VISIBLE);
						
						// 随机滚动数字，结束后显示剩余砍价次数
						countDownTimerTianjiang = new CountDownTimer(600, 30) {
							// Runs every 30 ms for 600 ms, about 20 ticks. (int)(random * 9)
							// yields digits 0 to 8 for each of the two fields.
							public void onTick(long millisUntilFinished) {
								double random = Math.random();
								int num = (int) (random * 9);
								double random2 = Math.random();
								int num2 = (int) (random2 * 9);
								cutLackFirst.setText(num+"");
								cutLackSecond.setText(num2+"");
							}

							public void onFinish() {
								// Splits the count over the two digit fields: 7 gives "0" and "7",
								// 23 gives "2" and "3". A count of 100 or more puts more than one
								// digit in the first field, as with 123, which gives "12" and "3".
								if(lackCutTimes <= 9){
									cutLackFirst.setText("0");
									cutLackSecond.setText(lackCutTimes+"");
								}else{
									cutLackFirst.setText(lackCutTimes / 10+"");
									cutLackSecond.setText(lackCutTimes % 10+"");
								}
							}
						};

						countDownTimerTianjiang.start();
					}

				}
			});
			
			// Closes the bonus popup and shares the same way goInviteBtn does. In this share the
			// card title is the bare product title.
			shareTianjiang.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (countDownTimerTianjiang != null) {
						countDownTimerTianjiang.cancel();
					}
					cart_alert_bg.setVisibility(View.GONE);
					tianjiangAlert.setVisibility(View.GONE);
					if (shareWay == 0) {
						// Token mode sends the full token as ACTION_SEND plain text to WeChat's
						// ShareImgUI component, through a chooser.
						Intent shareIntent = new Intent();
						ComponentName comp = new ComponentName("com.tencent.mm",
								"com.tencent.mm.ui.tools.ShareImgUI");
						shareIntent.setComponent(comp);
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, koulingToken);
						shareIntent.putExtra("Kdescription",
								"shareTextToWechatFriend");
						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(Intent.createChooser(shareIntent, "分享圖片"));
					} else {
						WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
						miniProgramObj
								.webpageUrl = "https://www.shop.example/home"; // 兼容低版本的网页链接
						miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
						miniProgramObj.userName = "YOUR_MINIPROGRAM_ID"; // 小程序原始id
						miniProgramObj.path = "/pages/home/index?skipWay=bargin&cutToken="
								+ kouling; // 小程序页面路径
						
						
						
						WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
						msg.title = goodinfo.optString("title");
						msg.description = "小程序消息Desc";

						Bitmap thumbBmp = Bitmap.createScaledBitmap(UiUtils.netPicToBmp(goodinfo.optString("imgpath")),
								100, 100, true);
						msg.thumbData = bmpToByteArray(thumbBmp, true); // 设置缩略图
						
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("miniProgram"); // transaction字段用于唯一标识一个请求
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneSession;// 分享到会话
						api.sendReq(req);

					}
				}
			});
			// Cancelling the roll stops its ticks and its final digits from writing into the
			// hidden popup.
			closeTianjiang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (countDownTimerTianjiang != null) {
						countDownTimerTianjiang.cancel();
					}
					cart_alert_bg.setVisibility(View.GONE);
					tianjiangAlert.setVisibility(View.GONE);
				}
			});
			
			// Closes the success popup and the dimmed background that the detail case opened when
			// cutStatus was 1.
			sure_success_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					cart_alert_bg.setVisibility(View.GONE);
					cutSuccessAlert.setVisibility(View.GONE);
				}
			});
			
			// 拦截遮罩层的点击
			cart_alert_bg.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View arg0) {
				}
			});
			// The button inside the invite popup. It closes the popup and then shares the token or
			// the mini-program card, depending on shareWay.
			goInviteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					cart_alert_bg.setVisibility(View.GONE);
					cart_numAlert.setVisibility(View.GONE);
					if (shareWay == 0) {
						Intent shareIntent = new Intent();
						ComponentName comp = new ComponentName("com.tencent.mm",
								"com.tencent.mm.ui.tools.ShareImgUI");
						shareIntent.setComponent(comp);
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, koulingToken);
						shareIntent.putExtra("Kdescription",
								"shareTextToWechatFriend");
						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(Intent.createChooser(shareIntent, "分享圖片"));
					} else {
						WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
						miniProgramObj
								.webpageUrl = "https://www.shop.example/home"; // 兼容低版本的网页链接
						miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
						miniProgramObj.userName = "YOUR_MINIPROGRAM_ID"; // 小程序原始id
						miniProgramObj.path = "/pages/home/index?skipWay=bargin&cutToken="
								+ kouling; // 小程序页面路径
						
						
						
						WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
						msg.title = goodinfo.optString("title");
						msg.description = "小程序消息Desc";

						Bitmap thumbBmp = Bitmap.createScaledBitmap(UiUtils.netPicToBmp(goodinfo.optString("imgpath")),
								100, 100, true);
						msg.thumbData = bmpToByteArray(thumbBmp, true); // 设置缩略图

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("miniProgram"); // transaction字段用于唯一标识一个请求
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneSession;// 分享到会话
						api.sendReq(req);
					}
				}
			});
			
			// Opens the list for cutPriceId, which the detail reply sets, and closes this screen.
			look_other.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(CutOrderDetail.this, CutPriceList.class);
					Bundle bundle = new Bundle();
					bundle.putString("cutPriceId", cutPriceId);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			});
			
			// This link is made visible only when the total number of recommendations is larger
			// than pageSize.
			toAllTuijian.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(CutOrderDetail.this, ProDetailTuijianDetail.class).putExtra("goodInfoId", goodinfo.optString("id")));
				}
			});
		}
	}
	/**
	 * Builds a transaction id from the type followed by the current time in milliseconds, or from
	 * the time alone when the type is null. Two shares made in the same millisecond get the same
	 * id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	/**
	 * Creates and registers the WeChat API once per activity in onCreate. Every mini-program share
	 * goes through this api field.
	 */
	private void regToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(CutOrderDetail.this, APP_ID);

		// 将应用的appId注册到微信
		api.registerApp(APP_ID);
	}
	/**
	 * Puts the text on the clipboard under the label "Label". It returns false on any exception,
	 * so the caller skips the invite popup.
	 */
	private boolean copy(String copyStr) {
		try {
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData mClipData = ClipData.newPlainText("Label", copyStr);
			cm.setPrimaryClip(mClipData);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * The page-end call here pairs with the page-start call in onResume under the same page name,
	 * so the time spent on this screen is measured between them.
	 */
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this,"直郵提交訂單");
	}
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this,"直郵提交訂單");
	}

	/**
	 * Cancels both timers so that their ticks stop writing to the views of a destroyed activity.
	 */
	protected void onDestroy() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (countDownTimerTianjiang != null) {
			countDownTimerTianjiang.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Compresses to PNG before recycling, so the bytes are already in the stream when the bitmap
	 * is freed. When needRecycle is true the caller must not use bmp afterwards.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp,
			final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Binds every view field and loads the stored system settings. It must run before the
	 * listeners are set and before any reply touches the views.
	 */
	private void initial() {
		mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);
		title_name = ((TextView) findViewById(R.id.message_title_name));
		goInviteBtn = ((TextView) findViewById(R.id.goInviteBtn));
		close_share = ((ImageView) findViewById(R.id.close_share));
		lookMore = ((TextView) findViewById(R.id.lookMore));
		lookMoreBox = ((RelativeLayout) findViewById(R.id.lookMoreBox));
		closeTianjiang = ((ImageView) findViewById(R.id.closeTianjiang));
		shareTianjiang = ((ImageView) findViewById(R.id.shareTianjiang));
		cart_numAlert = ((RelativeLayout) findViewById(R.id.cart_numAlert));
		cutLackFirst = ((TextView) findViewById(R.id.cutLackFirst));
		cutSuccessAlert = ((FrameLayout) findViewById(R.id.cutSuccessAlert));
		cutLackSecond = ((TextView) findViewById(R.id.cutLackSecond));
		tianjiangAlert = ((RelativeLayout) findViewById(R.id.tianjiangAlert));
		cart_alert_bg = ((LinearLayout) findViewById(R.id.cart_alert_bg));
		for_you_tuijian = ((RollPagerView) findViewById(R.id.for_you_tuijian));
		light_rotate = ((ImageView) findViewById(R.id.light_rotate));
		alert_title = ((TextView) findViewById(R.id.alert_title));
		alert_pro_img = ((ImageView) findViewById(R.id.alert_pro_img));
		sure_success_btn = ((ImageView) findViewById(R.id.sure_success_btn));
		recormend = ((LinearLayout) findViewById(R.id.recormend));
		toAllTuijian = ((TextView) findViewById(R.id.toAllTuijian));
		xruiIcon = ((ImageView) findViewById(R.id.xruiIcon));
		bubble = ((BubbleLayout) findViewById(R.id.bubble));
		bubbleText = ((TextView) findViewById(R.id.bubbleText));
		sale_progress = ((ProgressBar) findViewById(R.id.sale_progress));
		cut_records = ((WrapListView) findViewById(R.id.cut_records));
		hasCutNum = ((TextView) findViewById(R.id.hasCutNum));
		kanjia_price = ((TextView) findViewById(R.id.kanjia_price));
		inviteBtn = ((TextView) findViewById(R.id.inviteBtn));	
		kanjia_time = (TextView) findViewById(R.id.kanjia_time);
		proTitle = (TextView) findViewById(R.id.proTitle);
		cut_not_in_box = ((LinearLayout) findViewById(R.id.cut_not_in_box));
		cut_in_box = ((LinearLayout) findViewById(R.id.cut_in_box));
		cut_status_icon = (ImageView) findViewById(R.id.cut_status_icon);
		cut_status_text = (TextView) findViewById(R.id.cut_status_text);
		cut_status_note = (TextView) findViewById(R.id.cut_status_note);
		look_other = (TextView) findViewById(R.id.look_other);
		proImg = (ImageView) findViewById(R.id.proImg);
		
		title_name.setText("砍價免費拿");
		back_btn = ((ImageView) findViewById(R.id.message_back_btn));
		

		// An empty or unparsable stored value leaves `systemSetObj` empty. The recommendation beans
		// read copywriting settings from it.
		systemSet = mySystemPre.getString("systemSet", "");
		// An empty or unparsable stored value leaves systemSetObj as the empty object it was
		// initialised with.
		try {
			systemSetObj = new JSONObject(systemSet);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the list of cut records from a JSON array. A null list leaves the current adapter
	 * in place.
	 */
	private void cutData(JSONArray list) {
		if(list != null){
			int num = list.length();
			
			// 超过5条时默认只显示前5条
			if(list.length() <= 5){
				// With 8 records and showAll false, only the first 5 are shown and the "look more"
				// box appears; after the click all 8 are shown and the box hides. With 5 or fewer
				// records every one is shown.
				lookMoreBox.setVisibility(View.GONE);
			}else{
				if(showAll){
					lookMoreBox.setVisibility(View.GONE);
				}else{
					lookMoreBox.setVisibility(View.VISIBLE);
					num = 5;
				}
			}
			
			// The bean list is cleared and a new adapter is set on every call, so the shown list
			// matches only the latest call.
			cutRecordBeanList.clear();
			
			for (int i = 0; i < num; i++) {
				JSONObject obj = list.optJSONObject(i);
				CutBean bean = new CutBean();
				bean.cutPrice = obj.optString("cutPrice");
				bean.cutUserId = obj.optString("cutUserId");
				bean.user = obj.optJSONObject("user");
				cutRecordBeanList.add(bean);
			}
			adapter = new CutRecordAdapter(this, cutRecordBeanList);
			cut_records.setAdapter(adapter);	
		}
	}
	
	/**
	 * Builds the recommendation pages from tuijianList. allNum is the server's total count, and a
	 * count of 0 or less hides the whole section.
	 */
	public void tuijianForYou(int allNum) {
		if(allNum > 0){
			List<HomeNewsBean> templateList = new ArrayList<>();
			List<SearchBean> newsBeanReMaiList_new;
			List<SearchBean> newsBeanReMaiList = new ArrayList<SearchBean>();
			for (int i = 0; i < tuijianList.length(); i++) {
				SearchBean newsBeanReMai = new SearchBean();
				try {
					// Each get call throws when its key is missing or has the wrong type. The
					// catch then drops that item, and the items after it are still read.
					JSONObject jsonObject = tuijianList.getJSONObject(i);
					newsBeanReMai.stock = jsonObject.getInt("warestock1");
					newsBeanReMai.stockStore = jsonObject.getInt("warestock2");
					newsBeanReMai.stockStoreWp = jsonObject.getInt("wpStock");
					newsBeanReMai.stockStoreBh = jsonObject.getInt("bhStock");

					newsBeanReMai.promotionTags = jsonObject.getJSONArray("promotionTags");
					newsBeanReMai.vipActivity = jsonObject.getInt("vipActivity");
					newsBeanReMai.vipOverseaDiscount = jsonObject.getString("vipOverseaDiscount");
					newsBeanReMai.vipOverseaPrice = jsonObject.getDouble("vipOverseaPrice");
					newsBeanReMai.vipStoreDiscount = jsonObject.getString("vipStoreDiscount");
					newsBeanReMai.vipStorePrice = jsonObject.getDouble("vipStorePrice");

					newsBeanReMai.overseaFlag = jsonObject.getInt("overseaFlag");
					newsBeanReMai.dutyFreeFlag = jsonObject.getInt("dutyFreeFlag");
					newsBeanReMai.limitBuyFlag = jsonObject.getInt("limitBuyFlag");
					newsBeanReMai.goodsLabels = jsonObject.getJSONArray("goodsLabels");
					newsBeanReMai.originalPrice = jsonObject.getDouble("originalPrice");

					newsBeanReMai.limitStatus = 0;
					newsBeanReMai.b2bOriginalPrice = "0";
					// The copywriting fields come from the stored system settings, not from the
					// item; optInt and optString give defaults when systemSetObj is empty.
					newsBeanReMai.copywritingEnable = systemSetObj.optInt("copywritingEnable");
					newsBeanReMai.copywritingText = systemSetObj.optString("copywritingText");
					
					newsBeanReMai.tradeImg = jsonObject.getString("imgpath");
					newsBeanReMai.tradeTitle = jsonObject.getString("title");
					newsBeanReMai.price = jsonObject.getDouble("priceApp");
					newsBeanReMai.trade_id = jsonObject.getInt("id");

					newsBeanReMaiList.add(newsBeanReMai);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 每页6个商品
			int page = (int) Math.ceil(newsBeanReMaiList.size() * 1.0 / 6);
			// Six goods per page. 14 goods give ceil(14 / 6) = 3 pages holding items 0-6, 6-12 and
			// 12-14, with the last page taking the remainder. Each page is a subList view over
			// newsBeanReMaiList.
			for (int i = 0; i < page; i++) {
				HomeNewsBean newsBean = new HomeNewsBean();
				if (i == page - 1) {
					newsBeanReMaiList_new = newsBeanReMaiList.subList(i * 6, newsBeanReMaiList.size());
				} else {
					newsBeanReMaiList_new = newsBeanReMaiList.subList(i * 6, (i + 1) * 6);
				}
				newsBean.newsBeanReMaiList = newsBeanReMaiList_new;
				newsBean.page = i;
				templateList.add(newsBean);
			}
			ViewGroup.LayoutParams tuijianHeight = for_you_tuijian.getLayoutParams();
			for_you_tuijian.setPlayDelay(0);
			for_you_tuijian.setAnimationDurtion(0);
			for_you_tuijian.setAdapter(new ForYouTuijianAdapter(templateList));
			// When there are 3 goods or fewer the carousel height is set to 213 dp; otherwise the
			// height from the layout is kept.
			if (newsBeanReMaiList.size() <= 3) {
				tuijianHeight.height = UiUtils.dipToPx(CutOrderDetail.this, 213);
				for_you_tuijian.setLayoutParams(tuijianHeight);
			}
			if (allNum > pageSize) {
				toAllTuijian.setVisibility(View.VISIBLE);
			}
			// Indicator dots appear only when there is more than one page.
			if (page <= 1) {
				for_you_tuijian.setHintView(null);
			} else {
				for_you_tuijian.setHintView(new ColorPointHintView(CutOrderDetail.this, 0xFFE31436, 0x2A000000));
			}
		}else{
			recormend.setVisibility(View.GONE);
		}

	}
	/**
	 * Pager adapter whose pages are 3-column grids of up to six goods, one HomeNewsBean per page.
	 */
	private class ForYouTuijianAdapter extends StaticPagerAdapter {
		private List<HomeNewsBean> templates;

		public ForYouTuijianAdapter(List<HomeNewsBean> newsBean) {
			templates = newsBean;
		}
		/**
		 * Inflates a new page view on every call, with a new holder and a new grid adapter; no
		 * view is reused.
		 */
		public View getView(ViewGroup container, int position) {
			TuijianViewHolder modelReMai;
			View convertView;
			modelReMai = new TuijianViewHolder();
			convertView = View.inflate(CutOrderDetail.this, R.layout.pro_detail_tuijian, null);
			modelReMai.home_pro_item = (WrapGridView) convertView.findViewById(R.id.home_remaipro_item);
			modelReMai.home_pro_item.setNumColumns(3);
			ProDetailTuijianAdapter tradeAdapter = new ProDetailTuijianAdapter(CutOrderDetail.this, templates.get(position).newsBeanReMaiList, 3,
					templates.get(position).page);
			modelReMai.home_pro_item.setAdapter(tradeAdapter);
			modelReMai.home_pro_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Finds the bean from the page position and the grid position. It reports the view
				// to TCAgent with the price truncated to an int (19.9 becomes 19) and opens
				// ProDetail with the trade_id string as proData.
				public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
					String proData = templates.get(position).newsBeanReMaiList.get(position1).trade_id + "";
					String proTitle = templates.get(position).newsBeanReMaiList.get(position1).tradeTitle;
					double proPrice = templates.get(position).newsBeanReMaiList.get(position1).price;
					TCAgent.onViewItem(proData, "商品", proTitle, (int) proPrice);
					Intent intent = new Intent(CutOrderDetail.this,
							ProDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("proData", proData);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * One count per page built in tuijianForYou, so an empty template list gives a pager with
		 * no pages.
		 */
		public int getCount() {
			return templates.size();
		}
		private class TuijianViewHolder {
			public WrapGridView home_pro_item;
		}
	}

}
