/*
 * Settings screen whose only action is logging out. onCreate hides the logout entry when no user
 * is stored. A tap blanks user, userId and token in userInfo, commits, and answers RESULT_OK
 * before closing.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevel.ahg.R;

/** Settings: log out, which clears the stored login (userInfo user, userId, token). */
public class SetList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_list);
		((TextView) findViewById(R.id.message_title_name)).setText("設置");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetList.this.finish();
			}
		});
		final SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		View logout = findViewById(R.id.set_logout);
		// Only a logged-in user can log out.
		logout.setVisibility(myPre.getString("user", "").equals("") ? View.GONE : View.VISIBLE);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = myPre.edit();
				// The keys are blanked rather than removed; readers here fall back to "" either
				// way, so both read as logged out.
				editor.putString("user", "");
				editor.putString("userId", "");
				editor.putString("token", "");
				// commit writes before it returns, so the screen that resumes next already reads
				// the blank login.
				editor.commit();
				Toast.makeText(SetList.this, "已退出登錄", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				SetList.this.finish();
			}
		});
	}
}
