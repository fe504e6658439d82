/*
 * Template for list screens. A subclass supplies the title, the request path, one bean per reply
 * object and the binding of a row. onCreate sends a single GET built from the baseurl resource,
 * the path, and the stored userId and token. The handler parses the reply into list and installs a
 * new RowAdapter. Rows exist only after a reply with result 0.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list opened from the account tab, in HuiyuanHistory's pattern: one GET of the user's rows into
 * huiyuan_list (rows of account_list_item: picture, title, note, value), or its empty box.
 */
public abstract class AccountList<T> extends Activity {
	protected ListView listView;
	/**
	 * Cleared and refilled by the handler; RowAdapter reads it directly, so positions match the
	 * reply's data array.
	 */
	protected List<T> list = new ArrayList<T>();
	private LinearLayout no_message_box;
	/**
	 * Replaced before the request; the handler reads this same builder when message list_num
	 * arrives.
	 */
	private StringBuilder response;
	/**
	 * A compile-time constant, so it can serve as the case label in the handler.
	 */
	private final int list_num = 1;

	/** The screen's title and the path of its GET. */
	protected abstract String title();

	protected abstract String path();

	/**
	 * Called once per object of the data array, in order.
	 */
	protected abstract T bean(JSONObject obj);

	/** Fills a row; the picture stays hidden unless it is shown here. */
	protected abstract void bind(T bean, ImageView img, TextView title, TextView note, TextView value);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_list);
		String baseUrl = getResources().getString(R.string.baseurl);
		String appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText(title());
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		no_message_box = (LinearLayout) findViewById(R.id.no_message_box);
		listView = (ListView) findViewById(R.id.logistics_view);
		listView.setBackgroundColor(0xfff5f5f5);
		listView.setDividerHeight(0);
		// Without saved user info, userId and token are sent as empty values.
		SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + path() + "?userId=" + pref.getString("userId", "") + "&token="
				+ pref.getString("token", "") + "&appkey=" + appkey, list_num, "GET", response, myHandler);
	}

	/** Shows a row's picture from its url. */
	protected void showImage(ImageView img, String url) {
		img.setVisibility(View.VISIBLE);
		// The placeholder shows until the picture loads or when it cannot be loaded.
		Picasso.with(this).load(url).placeholder(R.drawable.zheng_zhangwei).into(img);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case list_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// optInt gives 0 when result is missing. Any other code leaves the screen
					// unchanged, with no message.
					if (jsonObject.optInt("result") == 0) {
						// A missing data array throws here, before list is cleared, so earlier
						// rows stay.
						JSONArray dataList = jsonObject.getJSONArray("data");
						list.clear();
						for (int i = 0; i < dataList.length(); i++) {
							list.add(bean(dataList.getJSONObject(i)));
						}
						if (list.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							no_message_box.setVisibility(View.GONE);
							// A fresh adapter on each reply, so the list redraws from the new
							// contents.
							listView.setAdapter(new RowAdapter());
						} else {
							listView.setVisibility(View.GONE);
							no_message_box.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON is only logged; the views keep their previous
					// state.
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private class RowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so bind runs on views that still hold an earlier row's values and
			// must set each view it uses.
			if (convertView == null) {
				convertView = LayoutInflater.from(AccountList.this).inflate(R.layout.account_list_item, parent, false);
			}
			bind(list.get(position), (ImageView) convertView.findViewById(R.id.account_item_img),
					(TextView) convertView.findViewById(R.id.account_item_title),
					(TextView) convertView.findViewById(R.id.account_item_note),
					(TextView) convertView.findViewById(R.id.account_item_value));
			return convertView;
		}
	}
}
