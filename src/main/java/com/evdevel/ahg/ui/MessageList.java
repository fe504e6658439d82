/*
 * Loads the logged-in user's messages with the userId and token kept in userInfo, fills list, and
 * shows it through MessageAdapter, or shows the empty box when there are none. After each
 * successful load it sends a PUT that marks the messages read. That PUT uses read_num, which the
 * handler's switch has no case for. Tapping a row saves the message id in userInfo and then opens
 * OfficilaDetail. onResume and onPause report the page's start and end to TCAgent under the same
 * name.
 */
package com.evdevel.ahg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.ZiXunBean;
import com.evdevel.ahg.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's messages (opened from the bell of the account tab). Reading the list marks them
 * read; a message opens OfficilaDetail with its goods.
 */
public class MessageList extends Activity {
	private ListView messageView;
	private LinearLayout no_message_box;
	/**
	 * The handler writes this list, and the adapter and the row click listener read it; a row's
	 * position is its index here.
	 */
	private List<ZiXunBean> list = new ArrayList<ZiXunBean>();
	private StringBuilder response;
	private final int message_num = 1;
	private final int read_num = 66; // the answer to "mark read" needs no handling
	private String baseUrl, appkey, userId, token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_list);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
		// These are empty strings when no one is logged in; the request below is still sent with
		// those empty values.
		userId = pref.getString("userId", "");
		token = pref.getString("token", "");

		((TextView) findViewById(R.id.message_title_name)).setText("消息中心");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		no_message_box = (LinearLayout) findViewById(R.id.no_message_box);
		messageView = (ListView) findViewById(R.id.logistics_view);
		messageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An official message: OfficilaDetail reads the id and the type "news".
				SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
				// The position indexes list directly, because the adapter's rows follow list one
				// to one.
				editor.putString("offocial_id", String.valueOf(list.get(position).id));
				editor.putString("offocial_type", "news");
				editor.commit();
				startActivity(new Intent(MessageList.this, OfficilaDetail.class));
			}
		});

		response = new StringBuilder();
		// The reply text collects in response and is parsed when message_num reaches myHandler.
		UiUtils.sendHttpRequest(baseUrl + "/msg/list?userId=" + userId + "&appkey=" + appkey + "&token=" + token,
				message_num, "GET", response, myHandler);
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case message_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// With a nonzero result the previous list and both visibilities are left as
					// they were.
					if (jsonObject.optInt("result") == 0) {
						JSONArray messages = jsonObject.getJSONArray("data");
						// Clearing before refilling stops a reload from doubling the rows.
						list.clear();
						for (int i = 0; i < messages.length(); i++) {
							JSONObject obj = messages.getJSONObject(i);
							ZiXunBean bean = new ZiXunBean();
							// getInt throws for a message without an id; the catch then ends the
							// whole load and no new adapter is set.
							bean.id = obj.getInt("id");
							bean.title = obj.optString("title");
							bean.subTitle = obj.optString("subTitle");
							bean.imgUrl = obj.optString("image");
							bean.time = obj.optString("time");
							list.add(bean);
						}
						// A fresh adapter is set on each load instead of notifying the old one.
						messageView.setAdapter(new MessageAdapter());
						// Exactly one of the list and the empty box is visible, depending on
						// whether any message arrived.
						messageView.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
						no_message_box.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
						// The list has been read: the tab's unread count goes back to 0.
						UiUtils.sendHttpRequest(baseUrl + "/msg/read?userId=" + userId + "&appkey=" + appkey + "&token="
								+ token, read_num, "PUT", new StringBuilder(), myHandler);
					}
				} catch (JSONException e) {
					// A parse failure is only printed, and the screen keeps whatever it showed
					// before.
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private class MessageAdapter extends BaseAdapter {
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when none is handed back for reuse. Every field is set
			// again below, so a reused row never keeps an earlier message's text or image.
			if (convertView == null) {
				convertView = LayoutInflater.from(MessageList.this).inflate(R.layout.message_list_item, null);
			}
			ZiXunBean bean = list.get(position);
			((TextView) convertView.findViewById(R.id.message_item_title)).setText(bean.title);
			((TextView) convertView.findViewById(R.id.message_item_subtitle)).setText(bean.subTitle);
			((TextView) convertView.findViewById(R.id.message_item_time)).setText(bean.time);
			// Picasso refuses an empty path; null shows the placeholder.
			Picasso.with(MessageList.this).load(bean.imgUrl.length() > 0 ? bean.imgUrl : null)
					.placeholder(R.drawable.zheng_zhangwei).into((ImageView) convertView.findViewById(R.id.message_item_img));
			// The same view object is returned whether it was reused or newly inflated.
			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name here must match the one in onPause so the start and end pair up.
		TCAgent.onPageStart(this, "消息中心");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This ends the page timing begun in onResume.
		TCAgent.onPageEnd(this, "消息中心");
	}
}
