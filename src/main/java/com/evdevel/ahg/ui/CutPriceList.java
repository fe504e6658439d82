/*
 * Shows every goods item of one bargain activity. A single GET sends only the activity id and
 * appkey, with no user credentials. Each reply object becomes a CutBean in list, and the list view
 * or the empty box is shown. A tap opens CutPostWay with the goods id, title, image and that goods
 * item's own cutPriceId. The layout is the shared huiyuan_list.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.Intent;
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
import com.evdevel.ahg.bean.CutBean;
import com.evdevel.ahg.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 砍價免費拿：一個砍價活動（cutPriceId）的全部商品，點擊商品選擇取貨方式
 */
public class CutPriceList extends Activity {
	private ListView cutListView;
	/**
	 * Cleared and refilled on each successful reply; both the adapter and the tap handler index
	 * into it.
	 */
	private List<CutBean> list = new ArrayList<CutBean>();
	private ImageView back_btn;
	private LinearLayout no_message_box;
	private TextView title_name;

	private StringBuilder response;
	private final int list_num = 1;
	private String baseUrl;
	private String appkey;
	private String cutPriceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_list);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		// The activity id must be given by the caller; it goes into the request as is.
		cutPriceId = getIntent().getStringExtra("cutPriceId");

		initial();

		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CutPriceList.this.finish();
			}
		});

		// Set before any data arrives, but rows only exist once the adapter is installed, so each
		// tapped position is in list.
		cutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CutBean bean = list.get(position);
				Intent intent = new Intent(CutPriceList.this, CutPostWay.class);
				Bundle bundle = new Bundle();
				bundle.putString("proId", bean.goodsId);
				bundle.putString("title", bean.title);
				bundle.putString("imgPath", bean.imgpath);
				// Sends the goods item's own bargain id, not the activity's cutPriceId.
				bundle.putString("cutPriceId", bean.inId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name.
		TCAgent.onPageStart(this, "砍價商品列表");
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "砍價商品列表");
	}

	private void initial() {
		title_name = (TextView) this.findViewById(R.id.message_title_name);
		title_name.setText("砍價免費拿");
		back_btn = (ImageView) this.findViewById(R.id.message_back_btn);
		no_message_box = (LinearLayout) this.findViewById(R.id.no_message_box);
		cutListView = (ListView) this.findViewById(R.id.logistics_view);
		cutListView.setBackgroundColor(0xfff5f5f5);

		response = new StringBuilder();
		// The handler reads this builder when message list_num arrives.
		UiUtils.sendHttpRequest(baseUrl + "/cutprice/goodslist?cutPriceId=" + cutPriceId + "&appkey=" + appkey, list_num, "GET", response, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case list_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					if (jsonObject.optInt("result") == 0) {
						// optJSONArray gives null when goodsList is missing or not an array.
						JSONArray goodsList = jsonObject.optJSONArray("goodsList");
						list.clear();
						// The null check in the loop condition turns a missing array into an empty
						// list and the empty box.
						for (int i = 0; goodsList != null && i < goodsList.length(); i++) {
							JSONObject obj = goodsList.optJSONObject(i);
							CutBean bean = new CutBean();
							// Each goods of the activity has its own bargain (its cutPriceId).
							bean.inId = obj.optString("cutPriceId");
							bean.goodsId = obj.optString("id");
							bean.title = obj.optString("title");
							bean.imgpath = obj.optString("imgpath");
							bean.cutGoodsValue = obj.optString("cutGoodsValue");
							bean.saveNum = obj.optString("saveNum");
							list.add(bean);
						}
						if (list.size() > 0) {
							cutListView.setVisibility(View.VISIBLE);
							no_message_box.setVisibility(View.GONE);
							// A new adapter on each reply, so the list redraws from the refilled
							// list.
							cutListView.setAdapter(new CutPriceListAdapter());
						} else {
							cutListView.setVisibility(View.GONE);
							no_message_box.setVisibility(View.VISIBLE);
						}
					} else {
						// A non-zero result shows the server's msg and leaves the list as it was.
						UiUtils.showToast(CutPriceList.this, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * One row per bargain goods: picture, title, value and how many were already won.
	 */
	private class CutPriceListAdapter extends BaseAdapter {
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
			if (convertView == null) {
				convertView = LayoutInflater.from(CutPriceList.this).inflate(R.layout.cut_price_list_item, null);
			}
			CutBean bean = list.get(position);
			((TextView) convertView.findViewById(R.id.cut_item_title)).setText(bean.title);
			((TextView) convertView.findViewById(R.id.cut_item_value)).setText("價值HK$" + bean.cutGoodsValue);
			((TextView) convertView.findViewById(R.id.cut_item_num)).setText("已有" + bean.saveNum + "人免費拿");
			Picasso.with(CutPriceList.this).load(bean.imgpath).placeholder(R.drawable.zheng_zhangwei)
					.into((ImageView) convertView.findViewById(R.id.cut_item_img));
			return convertView;
		}
	}
}
