/*
 * Creates or edits one real-name entry and saves it on the server. onCreate fills the fields from
 * info_data when it holds an entry and keeps that entry's id for the save; a new entry sends an
 * empty id. save checks the name and ID number, then sends one PUT at a time, guarded by
 * hasSubmit. myHandler closes the screen on success, or else shows the server's msg and leaves the
 * form open.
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
 * Real-name verification for direct mail (request 3). info_data is "" for a new entry, or the
 * entry ({id, realname, idcard}) to change. A name and an 18-character ID number are saved on the
 * server, the entry becomes the one in use, and the screen answers result 4.
 */
public class RealNameTestify extends Activity {
	private EditText real_name_name, real_name_idcard;
	/**
	 * Empty for a new entry; set from info_data when editing.
	 */
	private String id = "";
	private StringBuilder response = new StringBuilder();
	private final int save_num = 1;
	/**
	 * True while no save is in flight. It is cleared when a request goes out and set again when
	 * the reply arrives or the URL can't be built, so repeated taps send a single request.
	 */
	private boolean hasSubmit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name_testify);
		((TextView) findViewById(R.id.message_title_name)).setText("實名認證");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		real_name_name = (EditText) findViewById(R.id.real_name_name);
		real_name_idcard = (EditText) findViewById(R.id.real_name_idcard);
		String info = getIntent().getStringExtra("info_data");
		// Null or empty info_data means a new entry. A malformed value fails in the JSONObject
		// constructor, so the fields stay blank and id stays "".
		if (info != null && info.length() != 0) {
			try {
				JSONObject infoObj = new JSONObject(info);
				id = infoObj.optString("id");
				real_name_name.setText(infoObj.optString("realname"));
				real_name_idcard.setText(infoObj.optString("idcard"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		findViewById(R.id.real_name_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String name = real_name_name.getText().toString().trim();
		// Upper-casing lets a lower-case check letter x pass the pattern below.
		String idcard = real_name_idcard.getText().toString().trim().toUpperCase();
		if (name.length() == 0) {
			UiUtils.showToast(this, "請填寫真實姓名");
			return;
		}
		// The pattern needs exactly 17 digits and then a digit or X. So 11010119900101123X passes,
		// while 17 characters, or a letter before the last place, fail.
		if (!idcard.matches("\\d{17}[\\dX]")) {
			UiUtils.showToast(this, "請填寫正確的18位身份證號碼");
			return;
		}
		if (hasSubmit) {
			hasSubmit = false;
			SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
			try {
				// Only the name is URL-encoded; the check above has already limited idcard to
				// digits and X.
				String url = getResources().getString(R.string.baseurl) + "/useridcard/save?userId=" + myPre.getString("userId", "")
						+ "&id=" + id + "&realname=" + URLEncoder.encode(name, "UTF-8") + "&idcard=" + idcard + "&appkey="
						+ getResources().getString(R.string.appkey) + "&token=" + myPre.getString("token", "");
				response = new StringBuilder();
				UiUtils.sendHttpRequest(url, save_num, "PUT", response, myHandler);
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always available in Java, but the flag is reset here anyway so the
				// button keeps working.
				hasSubmit = true;
			}
		}
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case save_num:
				// The flag is reset before parsing, so a malformed or failed reply still allows
				// another try.
				hasSubmit = true;
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					if (jsonObject.optInt("result") == 0) {
						// RealNameList reloads its rows on result 4 for request 3.
						setResult(4);
						finish();
					} else {
						// The server's msg is shown, and the form stays open for a correction.
						UiUtils.showToast(RealNameTestify.this, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
