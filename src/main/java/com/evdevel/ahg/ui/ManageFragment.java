package com.evdevel.ahg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.fragment.BuyCartFragment;
import com.evdevel.ahg.fragment.UserFragment;
import com.evdevel.ahg.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the account tab (UserFragment) and the cart tab (BuyCartFragment) over a bottom
 * bar. At start it fetches /systemset/detail and keeps its systemSet and refund settings in
 * mySystemPre, which the tabs read. The extra tabTo = "cart" opens the cart tab.
 */
public class ManageFragment extends Activity {
	private TextView tab_user;
	private TextView tab_cart;
	private String nowTab = "";
	private String baseUrl;
	private String appkey;
	private StringBuilder response;
	private final int system_num = 1;
	private SharedPreferences mySystemPre;
	// The account tab reads the settings only when it is created; one created without them is
	// created again once they are stored.
	private boolean userTabWithoutSet = false;
	private AlertDialog fanliDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_fragment);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);
		tab_user = (TextView) findViewById(R.id.manage_tab_user);
		tab_cart = (TextView) findViewById(R.id.manage_tab_cart);
		tab_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!nowTab.equals("user")) {
					showTab("user");
				}
			}
		});
		tab_cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!nowTab.equals("cart")) {
					showTab("cart");
				}
			}
		});

		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/systemset/detail?appkey=" + appkey, system_num, "GET", response, myHandler);
		// A logged-in account tab needs the settings before its first summary reply, so without
		// stored settings it waits for them.
		String user = getSharedPreferences("userInfo", MODE_PRIVATE).getString("user", "");
		if (mySystemPre.getString("systemSet", "").length() != 0 || user.equals("")
				|| "cart".equals(getIntent().getStringExtra("tabTo"))) {
			showTab(tabOf(getIntent()));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (tabOf(intent).equals("cart")) {
			showTab("cart");
		}
	}

	private String tabOf(Intent intent) {
		return "cart".equals(intent.getStringExtra("tabTo")) ? "cart" : "user";
	}

	private void showTab(String tab) {
		nowTab = tab;
		Fragment fragment;
		if (tab.equals("cart")) {
			fragment = new BuyCartFragment();
		} else {
			userTabWithoutSet = mySystemPre.getString("systemSet", "").length() == 0;
			fragment = new UserFragment();
		}
		tab_user.setTextColor(tab.equals("user") ? 0xffe31436 : 0xff666666);
		tab_cart.setTextColor(tab.equals("cart") ? 0xffe31436 : 0xff666666);
		getFragmentManager().beginTransaction().replace(R.id.manage_content, fragment).commitAllowingStateLoss();
	}

	/** Called by the account tab when the summary reports a new rebate card. */
	public void openNewFanli() {
		if (fanliDialog != null && fanliDialog.isShowing()) {
			return;
		}
		fanliDialog = new AlertDialog.Builder(this).setTitle("新的優惠卡")
				.setMessage("恭喜您獲得新的優惠卡，快去看看吧！")
				.setPositiveButton("去查看", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(ManageFragment.this, CouponCardCenter.class));
					}
				}).setNegativeButton("稍後", null).show();
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case system_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					if (jsonObject.optInt("result") == 0) {
						SharedPreferences.Editor editor = mySystemPre.edit();
						editor.putString("systemSet", jsonObject.getJSONObject("systemSet").toString());
						JSONObject tuikuanSet = jsonObject.optJSONObject("tuikuanSet");
						if (tuikuanSet != null) {
							editor.putString("tuikuanSet", tuikuanSet.toString());
						}
						editor.commit();
						if (nowTab.equals("") || (nowTab.equals("user") && userTabWithoutSet)) {
							showTab(nowTab.equals("") ? tabOf(getIntent()) : "user");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
