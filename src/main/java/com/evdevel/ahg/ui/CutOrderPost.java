/*
 * Confirms a shipping address before starting a bargain. The goods details come from the extras.
 * Without a logged-in user it opens the login screen and finishes. Otherwise it loads the default
 * address, and address_id takes the id of each reply that carries an address. Submitting POSTs
 * cutByUser with that id and the cut type, and success opens CutOrderDetail with the new bargain's
 * id. Returning from the address screens reloads the address: hasSelAddrId keeps the last chosen
 * id, so a return without a choice shows that address again instead of the default.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 砍價-海外直郵-確認收貨地址（CutOrderZiti 的直郵版，type "1"，以收貨地址代替門店）
 */
public class CutOrderPost extends Activity {
	private ImageView back_btn;
	private TextView title_name, creatOrder, person_name, phone_num, address_detail, trade_title;
	private ImageView trade_img;
	private RelativeLayout select_address_box, no_address_box;
	/**
	 * userId and token stay empty unless initial finds a logged-in user.
	 */
	private String proId, imgPath, title, cutPriceId, type, baseUrl, appkey, userId = "", token = "";
	/**
	 * Stays null until an address response carries one; no bargain starts without it.
	 */
	private Integer address_id;
	/**
	 * The id last picked in the address book; empty means use the default address.
	 */
	private String hasSelAddrId = "";
	/**
	 * One builder per request, so an address reply and a bargain reply never share a buffer.
	 */
	private StringBuilder response_address, response_kanjia;
	/**
	 * Message codes that keep the two replies apart in the handler's switch.
	 */
	private final int address_num = 4, kanjia_num = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_order_post);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);

		Bundle bundle = getIntent().getExtras();
		proId = bundle.getString("proId");
		title = bundle.getString("title");
		imgPath = bundle.getString("imgPath");
		cutPriceId = bundle.getString("cutPriceId");
		type = bundle.getString("type");
		// Runs after the extras are read, because it shows title and imgPath.
		initial();

		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		creatOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (address_id == null) {
					UiUtils.showToast(CutOrderPost.this, "請先填寫收貨地址");
				} else {
					// storeId is sent empty because the goods are mailed to address_id instead of
					// being picked up; cutType passes on the type extra.
					String url = baseUrl + "/goodCut/cutByUser?userId=" + userId + "&goodInfoId=" + proId + "&storeId=&cutPriceId=" + cutPriceId + "&addressId=" + address_id + "&cutType=" + type + "&appkey=" + appkey + "&token=" + token;
					response_kanjia = new StringBuilder();
					// The handler reads response_kanjia when message kanjia_num arrives.
					UiUtils.sendHttpRequest(url, kanjia_num, "POST", response_kanjia, myHandler);
				}
			}
		});

		select_address_box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request 1 is answered with result 2 and the chosen address id in "data".
				startActivityForResult(new Intent(CutOrderPost.this, AddressAdministration.class), 1);
			}
		});

		no_address_box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request 2 is answered with result 3 once a new address is saved.
				startActivityForResult(new Intent(CutOrderPost.this, AddNewAddress.class), 2);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name.
		TCAgent.onPageStart(this, "砍價直郵提交訂單");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "砍價直郵提交訂單");
	}

	private void initial() {
		title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("確認收貨地址");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		creatOrder = (TextView) findViewById(R.id.creatOrder);
		trade_title = (TextView) findViewById(R.id.byself_item_title);
		trade_img = (ImageView) findViewById(R.id.byself_item_img);
		person_name = (TextView) findViewById(R.id.person_name);
		phone_num = (TextView) findViewById(R.id.phone_num);
		address_detail = (TextView) findViewById(R.id.address_detail);
		select_address_box = (RelativeLayout) findViewById(R.id.select_address_box);
		no_address_box = (RelativeLayout) findViewById(R.id.no_address_box);
		trade_title.setText(title);
		Picasso.with(this).load(imgPath).placeholder(R.drawable.zheng_zhangwei).into(trade_img);

		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		// A non-empty saved "user" value marks a logged-in user.
		if (!myPre.getString("user", "").equals("")) {
			token = myPre.getString("token", "");
			userId = myPre.getString("userId", "");
			loadAddress("default");
		} else {
			SharedPreferences.Editor editor = getSharedPreferences("afterLogin", MODE_PRIVATE).edit();
			editor.putString("whichClass", "buyCart");
			// commit writes synchronously, so the value is stored before the login screen starts.
			editor.commit();
			startActivity(new Intent(CutOrderPost.this, LoginActivity.class));
			finish();
		}
	}

	/**
	 * Loads the address "default" or the one with this id.
	 */
	private void loadAddress(String which) {
		response_address = new StringBuilder();
		// which goes straight into the path: "default" requests /address/default, and id 42
		// requests /address/42.
		UiUtils.sendHttpRequest(baseUrl + "/address/" + which + "?userId=" + userId + "&token=" + token + "&appkey=" + appkey, address_num, "GET", response_address, myHandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The token is read again on every return, so a token saved by the screen just closed is
		// the one sent next.
		token = getSharedPreferences("userInfo", MODE_PRIVATE).getString("token", "");
		if (requestCode == 1 && resultCode == 2) {
			String content = data.getStringExtra("data");
			// A result of 2 must come with data. An empty id keeps the earlier choice and loads
			// the default address.
			if (content.length() != 0) {
				hasSelAddrId = content;
			}
			loadAddress(content.length() != 0 ? content : "default");
		} else if (requestCode == 2 && resultCode == 3) {
			loadAddress("default");
		} else {
			// Back from the address book without a choice: the chosen address may have changed.
			loadAddress(hasSelAddrId.equals("") ? "default" : hasSelAddrId);
		}
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case address_num:
				try {
					JSONObject jsonObject = new JSONObject(response_address.toString());
					if (jsonObject.optInt("result") == 0) {
						if (!jsonObject.isNull("address")) {
							select_address_box.setVisibility(View.VISIBLE);
							no_address_box.setVisibility(View.GONE);
							JSONObject address = jsonObject.getJSONObject("address");
							// getInt throws when the id is missing; the exception is caught below
							// after the boxes have already switched.
							address_id = address.getInt("id");
							person_name.setText(address.optString("name"));
							phone_num.setText(address.optString("phone"));
							address_detail.setText(address.optString("province") + address.optString("city") + address.optString("county") + address.optString("detail"));
						} else {
							select_address_box.setVisibility(View.GONE);
							no_address_box.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case kanjia_num:
				try {
					JSONObject jsonObject = new JSONObject(response_kanjia.toString());
					if (jsonObject.optInt("result") == 0) {
						Intent intent = new Intent(CutOrderPost.this, CutOrderDetail.class);
						Bundle bundle = new Bundle();
						// The new bargain's id is passed under "info".
						bundle.putString("info", jsonObject.optJSONObject("data").optString("id"));
						intent.putExtras(bundle);
						startActivity(intent);
						// Finished so that Back from the detail screen does not return to this
						// confirmation.
						CutOrderPost.this.finish();
					} else {
						UiUtils.showToast(CutOrderPost.this, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
