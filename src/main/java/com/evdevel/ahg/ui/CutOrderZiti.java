/*
 * Shows the product being ordered for store pickup, loads the user's pickup stores and default
 * pickup contact from the server, lets the user change either on other screens, then submits the
 * order by POST and opens CutOrderDetail with the returned id. sendHttpRequest runs each request
 * on a new thread that fills a StringBuilder field and posts a message code to myHandler.
 * myHandler parses the JSON on the main thread and updates views and the shared storeId,
 * address_id and storeList. Submitting needs a non-null address_id and a storeId other than "" or
 * "-1". Without a stored "user", the activity opens LoginActivity and finishes.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.TagAndTextView;
import com.evdevel.ahg.utils.UiUtils;
import com.squareup.picasso.Picasso;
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
 * 自提-門店自提-提交訂單類
 *
 */
public class CutOrderZiti extends Activity {
	/**
	 * myPre is reassigned on every onActivityResult; mySystemPre is loaded in onCreate but not
	 * read elsewhere here.
	 */
	SharedPreferences myPre,mySystemPre;
	private ImageView back_btn;
	private TextView title_name,storeNum,store_address,creatOrder,person_name,phone_num;
	private TagAndTextView trade_title;
	private ImageView trade_img;
	private RelativeLayout to_select_store,select_people_box,no_person_box;
	/**
	 * storeId "" means no store is chosen, and the submit check treats "-1" the same way; userId
	 * and token stay empty until read from the "userInfo" preferences.
	 */
	private String storeId="",proId,imgPath,title,cutPriceId,type,baseUrl,appkey,userId = "",token = "";
	/**
	 * Stays null until a people-address response carries an address, and while null it blocks
	 * order submission.
	 */
	private Integer address_id;
	/**
	 * A fresh builder is assigned before every request, so the handler reads only the body of the
	 * latest request of that kind.
	 */
	private StringBuilder response_address, response_kanjia, response_people_address;
	/**
	 * Message codes used as msg.what; their distinct values let myHandler tell which response
	 * builder to parse.
	 */
	private final int address_num = 4 ,kanjia_num = 5, people_address_num = 8;
	/**
	 * Holds the last successfully loaded store list and is passed to StoreSel as a JSON string.
	 */
	private JSONArray storeList = new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_order_ziti);
		// baseUrl prefixes and appkey is appended to every request URL built here.
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		
		// Extras come from CutPostWay, which sets type "0" for this pickup flow.
		Bundle bundle = getIntent().getExtras();
		proId = bundle.getString("proId");
		title = bundle.getString("title");
		imgPath = bundle.getString("imgPath");
		cutPriceId = bundle.getString("cutPriceId");
		type = bundle.getString("type");
		mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);
		// Binds the views the listeners below use; for a logged-out user it also starts login and
		// finishes this activity.
		initial();
		back_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		to_select_store.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(CutOrderZiti.this, StoreSel.class);
				Bundle bundle=new Bundle();
				bundle.putString("selectStoreId", storeId);
				// storeList stays empty until a successful store-list response fills it.
				bundle.putString("storeList", storeList.toString());
				intent.putExtras(bundle);
				// Request code 7 pairs with result code 8 in onActivityResult, which reads
				// "storeId" and "address".
				startActivityForResult(intent, 7);
				overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
			}
		});
		creatOrder.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Missing store wins over missing contact: storeId "12" with address_id null shows
				// the toast, while storeId "-1" opens the store picker whatever address_id is.
				if (address_id==null || storeId.equals("") || storeId.equals("-1")) {
					if (!storeId.equals("") && !storeId.equals("-1")) {
						UiUtils.showToast(CutOrderZiti.this, "請先填寫提貨人信息");
					} else {
						Intent intent = new Intent(CutOrderZiti.this, StoreSel.class);
						Bundle bundle = new Bundle();
						bundle.putString("selectStoreId", storeId);
						bundle.putString("storeList", storeList.toString());
						intent.putExtras(bundle);
						startActivityForResult(intent, 7);
					}
				} else {
					// sendHttpRequest appends "&token=..." to this URL, so the request also
					// carries the current token.
					String url = baseUrl + "/goodCut/cutByUser?userId=" + userId+"&goodInfoId="+proId+"&storeId="+storeId+"&cutPriceId="+cutPriceId+"&addressId="+address_id+"&cutType="+type+"&appkey="+appkey;
					response_kanjia = new StringBuilder();
					sendHttpRequest(url, kanjia_num, "POST", response_kanjia);
				}
			}
		});
		
		select_people_box.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(CutOrderZiti.this, AddressAdministration.class);
				// Request code 1 pairs with result code 2, whose "data" extra is an address id or
				// an empty string meaning reload the default.
				startActivityForResult(intent, 1);
			}
		});
		
		no_person_box.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(CutOrderZiti.this , AddNewAddress.class);
				// Request code 2 pairs with result code 3, after which the default address is
				// reloaded.
				startActivityForResult(intent, 2);
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Ends the page timing started in onResume under the same label.
		TCAgent.onPageEnd(this, "門店自提提交訂單");
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "門店自提提交訂單");
		SharedPreferences userPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		String user = userPre.getString("user", "");
		
	}
	
	private void initial() {
		title_name = (TextView) findViewById(R.id.message_title_name);
		storeNum = (TextView) findViewById(R.id.storeNum);
		title_name.setText("確認提貨地址");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		to_select_store = (RelativeLayout) findViewById(R.id.to_select_store);
		store_address = (TextView) findViewById(R.id.store_address);
		creatOrder = (TextView) findViewById(R.id.creatOrder);
		trade_title = (TagAndTextView) findViewById(R.id.byself_item_title);
		trade_img = (ImageView) findViewById(R.id.byself_item_img);
		person_name = (TextView) findViewById(R.id.person_name);
		phone_num = (TextView) findViewById(R.id.phone_num);
		select_people_box = (RelativeLayout) findViewById(R.id.select_people_box);
		no_person_box = (RelativeLayout) findViewById(R.id.no_person_box);
		trade_title.setText(title);
		// The placeholder drawable is shown until the image loads or if it fails.
		Picasso.with(this).load(imgPath).placeholder(R.drawable.zheng_zhangwei).into(trade_img);
		
		//初始化我的信息
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Clears selectCouponId and isCreateOrderSuccess on each creation; commit writes
		// synchronously before the requests start.
		SharedPreferences.Editor editor = myPre.edit();
		editor.putString("selectCouponId", "");
		editor.putBoolean("isCreateOrderSuccess", false);
		editor.commit();
		
		String user = myPre.getString("user", "");
		// An empty "user" value means no logged-in user.
		if (!user.equals("")) {
			token = myPre.getString("token", "");
			userId = myPre.getString("userId", "");
			
			//获取提货门店
			response_address = new StringBuilder();
			String requestUrl = baseUrl+"/address/userstorelist?appkey="+appkey+"&userId="+userId;
			// Both requests run on separate threads at once, so their responses may arrive in
			// either order; each is routed by its own code.
			sendHttpRequest(requestUrl, address_num, "GET", response_address);
			
			//获取提货人信息
			response_people_address = new StringBuilder();
			String getAddressDataUrl = baseUrl+"/address/default?appkey="+appkey+"&userId="+userId+"&token="+token;
			sendHttpRequest(getAddressDataUrl, people_address_num, "GET", response_people_address);
		    
		} else {
			getSharedPreferences("afterLogin", MODE_PRIVATE).edit().putString("whichClass", "buyCart").commit();
			Intent intent = new Intent(CutOrderZiti.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Token is reread so the URLs built below use the currently stored value.
		myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		token = myPre.getString("token", "");
		if(requestCode == 1 && resultCode == 2){
			String content = data.getStringExtra("data");
			if (content.length() != 0) {
				String getAddressDataUrl = baseUrl+"/address/"+content+"?userId="+userId+"&token="+token + "&appkey=" +appkey;
				// Remembered so the fallback branch later reloads this chosen address instead of
				// the default.
				hasSelAddrId = content;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl, people_address_num, "GET", response_people_address);
			} else {
				String getAddressDataUrl = baseUrl+"/address/default?userId="+userId+"&token="+token + "&appkey=" +appkey;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl, people_address_num, "GET", response_people_address);
			}
		} else if(requestCode == 2 && resultCode==3){
			String getAddressDataUrl = baseUrl+"/address/default?userId="+userId+"&token="+token + "&appkey=" +appkey;
			response_people_address = new StringBuilder();
			sendHttpRequest(getAddressDataUrl, people_address_num, "GET", response_people_address);
		} else if(requestCode == 7 && resultCode ==8) {
			// An empty storeId leaves storeNum and the prompt colour unchanged.
			storeId = data.getStringExtra("storeId");
			store_address.setText(Html.fromHtml(data.getStringExtra("address")));
			if (!storeId.equals("")) {
				storeNum.setVisibility(View.GONE);
				store_address.setTextColor(0xff333333);
			}
		} else {
			// Any other result, including code 7 without result 8 or returning from a picker with
			// no result, refreshes the pickup contact: the remembered id if set, else the default
			// address.
			if (hasSelAddrId.equals("")) {
				String getAddressDataUrl = baseUrl+"/address/default?userId="+userId+"&token="+token + "&appkey=" +appkey;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl, people_address_num, "GET", response_people_address);
			} else {
				String getAddressDataUrl = baseUrl+"/address/"+hasSelAddrId+"?userId="+userId+"&token="+token + "&appkey=" +appkey;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl, people_address_num, "GET", response_people_address);
			}
		}
	}
	
	//刚进入时初始为空的东东
	private String hasSelAddrId = "";
	/**
	 * Created on the main thread during construction, so handleMessage runs on the UI thread and
	 * may update views.
	 */
	private Handler myHandler = new Handler() {  
     	public void handleMessage(Message msg) {   
          switch (msg.what) {
          case address_num:
        	try {
        		String data = response_address.toString();
   				JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					// Only result 0 is processed; other result codes leave the screen unchanged
					// without a message.
					if (result == 0) { 
						JSONArray addressList = jsonObject.getJSONArray("addressList");
						storeList = addressList;
						for (int i = 0; i < addressList.length(); i++) {
							// A missing isDefault gives NaN, which never equals 1; the break keeps
							// the first default store.
							if (addressList.getJSONObject(i).optDouble("isDefault") == 1) {
								String address_text = addressList.getJSONObject(i).getString("province")+addressList.getJSONObject(i).getString("city")+addressList.getJSONObject(i).getString("county")+addressList.getJSONObject(i).getString("detail");
								String storeName = "<b>"+addressList.getJSONObject(i).getString("name")+"</b>";
								store_address.setText(Html.fromHtml(storeName+"-"+address_text));
								storeNum.setVisibility(View.GONE);
								store_address.setTextColor(0xff333333);
								storeId = addressList.getJSONObject(i).getString("id");
								break;
							}
						}
						// storeId stays "" only when no default was found and no store was picked
						// earlier, so the red prompt is shown.
						if (storeId.equals("")) {
							store_address.setText("請選擇提貨門店");
							storeNum.setVisibility(View.GONE);
							storeNum.setText("共" + addressList.length() + "個門店可提貨");
							store_address.setTextColor(0xffE41135);
						} else {
							storeNum.setVisibility(View.GONE);
							store_address.setTextColor(0xff333333);
						}	
   	        	}
   			} catch (JSONException e) {
   				e.printStackTrace();
   				UiUtils.showToast(CutOrderZiti.this, "請求失敗，請稍後重試");
   			}
            break;
          case kanjia_num:
          	try {
          		String data = response_kanjia.toString();
     				JSONObject jsonObject = new JSONObject(data);
     				int result = jsonObject.optInt("result");
     				if (result == 0) {
     					Intent intent = new Intent(CutOrderZiti.this, CutOrderDetail.class);
     					Bundle bundle = new Bundle();
     					// The created order's id from "data" is passed to CutOrderDetail under the
     					// key "info".
     					bundle.putString("info", jsonObject.optJSONObject("data").optString("id"));
						intent.putExtras(bundle);
     					startActivity(intent);
     					CutOrderZiti.this.finish();
     				} else {
     					// The server's "msg" text is shown as the failure reason.
     					UiUtils.showToast(CutOrderZiti.this, jsonObject.optString("msg"));
     				}
 	        	} catch (JSONException e) {
     				e.printStackTrace();
     				UiUtils.showToast(CutOrderZiti.this, "請求失敗，請稍後重試");
     			}
              break; 
          case people_address_num:
        	try {
     				String data = response_people_address.toString();
     				JSONObject jsonObject = new JSONObject(data); 
					int result = jsonObject.optInt("result");
					if (result == 0) { 
						// isNull is true both for a missing "address" key and for a JSON null, and
						// both show the add-contact box.
						if (!jsonObject.isNull("address")) {
							select_people_box.setVisibility(View.VISIBLE);
							no_person_box.setVisibility(View.GONE);
						
							JSONObject jsonObjectValue = jsonObject.getJSONObject("address");
							String name = jsonObjectValue.getString("name");
							String phone = jsonObjectValue.getString("phone");
							// A missing or non-integer id throws JSONException, which leads to the
							// generic failure toast.
							address_id = jsonObjectValue.getInt("id");
							person_name.setText(name);
							phone_num.setText(phone);
						} else {
							select_people_box.setVisibility(View.GONE);
							no_person_box.setVisibility(View.VISIBLE);
						}
   	       			} 
     			} catch (JSONException e) {
     				e.printStackTrace();
     				UiUtils.showToast(CutOrderZiti.this, "請求失敗，請稍後重試");
     			}
            break;
          }
     }
	}; 
			
	
	
	///////////////////////////////////////////////////////////////////////////
	//向服务器发送请求
	public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {
		// Login is checked again per request; when logged out, no request is sent and login opens
		// instead.
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		token = myPre.getString("token", "");
		String user = myPre.getString("user", "");
		if (user.equals("")) {
			SharedPreferences afterLoginSP = getSharedPreferences("afterLogin", MODE_PRIVATE);
			SharedPreferences.Editor editor = afterLoginSP.edit();
			editor.putString("whichClass", "buyCart");
			editor.commit();
			Intent intent = new Intent(CutOrderZiti.this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			new Thread(new Runnable(){
				@Override
				public void run(){
					HttpURLConnection connection = null;
					try {
						// The token is added after the address's own query string, so address must
						// already contain a "?".
						URL url = new URL(address+"&token="+token);
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod(way);
						// Connect and read each time out after 8000 ms, ending in the catch path.
						connection.setConnectTimeout(8000);
						connection.setReadTimeout(8000);
						connection.connect();
						InputStream in = connection.getInputStream();
						// Lines are joined without separators, which leaves a JSON body parseable.
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						String line;
						while ((line = reader.readLine()) != null) {
							response.append(line);
						}
						Message message = new Message();
						message.what = num;
						// Posted only after the whole body is read, so the handler sees the
						// complete text.
						myHandler.sendMessage(message);
					} catch (Exception e) {
						// A failed request still posts num. Its empty body fails to parse, and
						// the handler's error path runs.
						Message message = new Message();
						message.what = num;
						myHandler.sendMessage(message);
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			}).start();
		}
	}
}
