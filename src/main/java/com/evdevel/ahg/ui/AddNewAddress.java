/*
 * Reads six text fields in a fixed order and appends each trimmed, URL-encoded value to the save
 * URL under the key at the same index. It sends a PUT only when no save is pending. On a reply
 * with result 0 it returns result 3; otherwise it shows the server's msg.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New address (request 2): every field must be filled; the saved address becomes the default and
 * the screen answers result 3, after which the caller reloads the default address.
 */
public class AddNewAddress extends Activity {
	private EditText[] fields;
	/**
	 * keys[i] names fields[i], so the order of the two arrays must stay the same.
	 */
	private final String[] keys = {"name", "phone", "province", "city", "county", "detail"};
	private StringBuilder response = new StringBuilder();
	private final int save_num = 1;
	/**
	 * True while no save is in flight; cleared on send so repeated taps produce only one PUT.
	 */
	private boolean hasSubmit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_new);
		((TextView) findViewById(R.id.message_title_name)).setText("新增地址");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		fields = new EditText[] {(EditText) findViewById(R.id.address_name), (EditText) findViewById(R.id.address_phone),
				(EditText) findViewById(R.id.address_province), (EditText) findViewById(R.id.address_city),
				(EditText) findViewById(R.id.address_county), (EditText) findViewById(R.id.address_detail)};
		findViewById(R.id.address_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		String url = getResources().getString(R.string.baseurl) + "/address/save?userId=" + myPre.getString("userId", "")
				+ "&appkey=" + getResources().getString(R.string.appkey) + "&token=" + myPre.getString("token", "");
		try {
			for (int i = 0; i < fields.length; i++) {
				// Trimmed, so a field of spaces counts as empty. The first empty field shows a
				// toast and nothing is sent.
				String value = fields[i].getText().toString().trim();
				if (value.length() == 0) {
					UiUtils.showToast(this, "請填寫完整的地址信息");
					return;
				}
				// URLEncoder encodes UTF-8 in form style, so a value "a b" becomes "a+b".
				url += "&" + keys[i] + "=" + URLEncoder.encode(value, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run; if it does, nothing is sent and no message is shown.
			return;
		}
		if (hasSubmit) {
			hasSubmit = false;
			response = new StringBuilder();
			UiUtils.sendHttpRequest(url, save_num, "PUT", response, myHandler);
		}
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case save_num:
				// Re-enabled before parsing, so a failed or unreadable reply still allows another
				// try.
				hasSubmit = true;
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					if (jsonObject.optInt("result") == 0) {
						setResult(3);
						finish();
					} else {
						UiUtils.showToast(AddNewAddress.this, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
