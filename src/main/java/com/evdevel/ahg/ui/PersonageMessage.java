/*
 * Fills the profile screen once in onCreate from the user JSON stored in userInfo: nickname, phone
 * number and, when there is one, the avatar. No network request is made.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/** Shows the stored user (userInfo/user): avatar, nickname and phone number. */
public class PersonageMessage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personage_message);
		((TextView) findViewById(R.id.message_title_name)).setText("個人信息");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonageMessage.this.finish();
			}
		});
		// With no stored user, parsing "" throws, and the catch leaves the views as the layout had
		// them.
		String user = getSharedPreferences("userInfo", MODE_PRIVATE).getString("user", "");
		try {
			JSONObject userObj = new JSONObject(user);
			((TextView) findViewById(R.id.personage_name)).setText(userObj.optString("nickname"));
			((TextView) findViewById(R.id.personage_phone)).setText("手機號碼：" + userObj.optString("phoneNumber"));
			// The avatar is loaded only when "image" is present and not empty; Picasso uses the
			// default avatar both while loading and on error.
			if (!userObj.isNull("image") && !userObj.optString("image").equals("")) {
				Picasso.with(this).load(userObj.optString("image")).placeholder(R.drawable.morentouxiang1)
						.error(R.drawable.morentouxiang1).into((ImageView) findViewById(R.id.personage_head));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
