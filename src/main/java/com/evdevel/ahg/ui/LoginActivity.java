/*
 * Checks that the phone and password fields are filled, then sends a GET login request through
 * UiUtils under the code login_num. myHandler parses the reply text from the shared response
 * builder. A nonzero result only shows the server's msg. A zero result saves the session and
 * passes control to afterLogin, which picks the next screen.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.UiUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone and password login. On success it stores userInfo (user, userId, token), then opens the
 * screen that afterLogin/whichClass names (and clears that key), or simply returns.
 */
public class LoginActivity extends Activity {
	private EditText login_phone;
	private EditText login_password;
	private String baseUrl;
	private String appkey;
	/**
	 * Recreated before each login attempt and read back by myHandler when message login_num
	 * arrives.
	 */
	private StringBuilder response;
	/**
	 * This is the code the login reply comes back under. It is also a case label in myHandler, so
	 * it must stay a compile-time constant.
	 */
	private final int login_num = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("登錄");
		login_phone = (EditText) findViewById(R.id.login_phone);
		login_password = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone is trimmed but the password is not, so spaces inside or around a
				// password are sent as typed.
				String phone = login_phone.getText().toString().trim();
				String password = login_password.getText().toString();
				if (phone.equals("")) {
					Toast.makeText(LoginActivity.this, "請輸入手機號碼", Toast.LENGTH_SHORT).show();
					return;
				}
				if (password.equals("")) {
					Toast.makeText(LoginActivity.this, "請輸入密碼", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					response = new StringBuilder();
					// Both values are URL-encoded, so characters such as & or + in the password
					// cannot break the query string.
					UiUtils.sendHttpRequest(baseUrl + "/user/login?phone=" + URLEncoder.encode(phone, "UTF-8")
							+ "&password=" + URLEncoder.encode(password, "UTF-8") + "&appkey=" + appkey, login_num,
							"GET", response, myHandler);
				} catch (Exception e) {
					// If encoding fails, the error is only printed: no request is sent and the
					// user sees nothing.
					e.printStackTrace();
				}
			}
		});
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case login_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// Any nonzero result, such as a wrong password, shows msg and stops here
					// without storing anything.
					if (jsonObject.optInt("result") != 0) {
						Toast.makeText(LoginActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
						break;
					}
					// getJSONObject throws if "user" is absent; the catch below then leaves the
					// session unstored and the screen open.
					JSONObject userObj = jsonObject.getJSONObject("user");
					SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
					editor.putString("user", userObj.toString());
					// MessageList and OrderList read userId and token back from userInfo to sign
					// their requests.
					editor.putString("userId", userObj.optString("id"));
					editor.putString("token", jsonObject.optString("token"));
					// commit writes synchronously, so the screen opened next already sees the
					// stored session.
					editor.commit();
					afterLogin();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/** Opens the screen recorded before login, clears the record and closes the login screen. */
	private void afterLogin() {
		SharedPreferences afterLogin = getSharedPreferences("afterLogin", MODE_PRIVATE);
		// The default "" matches no branch, so the intent gets no component and the login screen
		// simply closes.
		String which = afterLogin.getString("whichClass", "");
		// The key is removed before branching, so a later login does not reopen the same screen.
		afterLogin.edit().remove("whichClass").commit();
		Intent intent = new Intent();
		if (which.equals("fanlizhi")) {
			intent.setClass(this, CouponPointCenter.class);
		} else if (which.equals("youhuika")) {
			intent.setClass(this, CouponCardCenter.class);
		} else if (which.equals("buyCart")) {
			intent.setClass(this, ManageFragment.class);
			intent.putExtra("tabTo", "cart");
			// CLEAR_TOP with SINGLE_TOP reuses a running ManageFragment; its onNewIntent then
			// switches to the cart tab.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else if (which.equals("DiscountCoupon")) {
			intent.setClass(this, DiscountCoupon.class);
		} else if (which.equals("MyCollect")) {
			intent.setClass(this, MyCollect.class);
		} else if (which.startsWith("OrderList_")) {
			intent.setClass(this, OrderList.class);
			// "OrderList_2" passes "2". OrderList falls back to tab 0 for anything that is not a
			// number from 0 to 4.
			intent.putExtra("orderTypeIndex", which.substring("OrderList_".length()));
		} else if (which.startsWith("OrderStoreList")) {
			// "OrderStoreList" is the whole list (tab 0); OrderStoreList1..4 name the other tabs.
			String index = which.substring("OrderStoreList".length());
			intent.setClass(this, OrderStoreList.class);
			intent.putExtra("orderTypeIndex", index.equals("") ? "0" : index);
		} else if (which.equals("PersonageMessage")) {
			intent.setClass(this, PersonageMessage.class);
		} else if (which.equals("MessageList")) {
			intent.setClass(this, MessageList.class);
		}
		// The component is null only when no branch matched, and then nothing is started.
		if (intent.getComponent() != null) {
			startActivity(intent);
		}
		finish();
	}
}
