/*
 * Loads every recommended goods for the goodInfoId extra and shows them in a grid. onCreate reads
 * the system settings and sends the request. The handler converts each entry with toBean, which
 * uses those settings for the price choice and the copywriting fields, and sets a new adapter over
 * the refreshed list.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.ProDateilTuiJianDetailAdapter;
import com.evdevel.ahg.bean.SearchBean;
import com.evdevel.ahg.utils.UiUtils;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 為妳推薦：一件商品（goodInfoId）的全部推薦商品，可加入購物車
 */
public class ProDetailTuijianDetail extends Activity {
	private ImageView back_btn;
	private TextView title_name, error_alert;
	private GridView tuijian_grid;
	private List<SearchBean> list = new ArrayList<SearchBean>();
	private ProDateilTuiJianDetailAdapter adapter;
	private JSONObject systemSetObj;
	private String baseUrl, appkey;
	private StringBuilder response;
	/**
	 * Message code for the recommendation request; myHandler has no branch for any other code.
	 */
	private final int tuijian_num = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro_detail_tuijian_detail);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		try {
			// An empty or invalid systemSet becomes an empty object, so shipWay reads as 0 and
			// toBean uses priceApp.
			systemSetObj = new JSONObject(getSharedPreferences("mySystemPre", MODE_PRIVATE).getString("systemSet", ""));
		} catch (JSONException e) {
			systemSetObj = new JSONObject();
		}
		title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("為妳推薦");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		error_alert = (TextView) findViewById(R.id.error_alert);
		tuijian_grid = (GridView) findViewById(R.id.tuijian_grid);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		response = new StringBuilder();
		// Without the extra, getStringExtra gives null, and concatenation sends the text "null" as
		// the id.
		UiUtils.sendHttpRequest(baseUrl + "/goodinfo/apprecommend/all?goodInfoId=" + getIntent().getStringExtra("goodInfoId") + "&appkey=" + appkey,
				tuijian_num, "GET", response, myHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "為妳推薦");
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "為妳推薦");
	}

	/**
	 * Shows msg in the error_alert view.
	 */
	public void errorAlertShow(String msg) {
		error_alert.setText(msg);
		error_alert.setVisibility(View.VISIBLE);
	}

	public void errorAlertHide() {
		error_alert.setVisibility(View.GONE);
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case tuijian_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					if (jsonObject.optInt("result") == 0) {
						JSONArray goods = jsonObject.getJSONArray("goodInfoList");
						// Cleared before refilling so repeated replies do not add duplicates.
						list.clear();
						for (int i = 0; i < goods.length(); i++) {
							// Each goods is read on its own: a broken one is skipped alone.
							try {
								list.add(toBean(goods.getJSONObject(i)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						adapter = new ProDateilTuiJianDetailAdapter(ProDetailTuijianDetail.this, list);
						tuijian_grid.setAdapter(adapter);
					} else {
						UiUtils.showToast(ProDetailTuijianDetail.this, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Builds a SearchBean from one goods entry. The get calls throw when a field is missing or has
	 * the wrong type, which makes the caller skip the whole goods. The opt calls use defaults
	 * instead: dropFlag 0 and country null.
	 */
	private SearchBean toBean(JSONObject obj) throws JSONException {
		SearchBean bean = new SearchBean();
		bean.trade_id = obj.getInt("id");
		bean.tradeTitle = obj.getString("title");
		bean.tradeImg = obj.getString("imgpath");
		// shipWay 3 (direct mail) sells at the mail price, otherwise the app (store) price.
		bean.price = systemSetObj.optInt("shipWay") == 3 ? obj.getDouble("priceOverseaVAT") : obj.getDouble("priceApp");
		bean.originalPrice = obj.getDouble("originalPrice");
		String b2b = obj.optString("b2bOriginalPrice");
		// Both an empty value and the text "null" become "0"; for example, "99.5" stays "99.5".
		bean.b2bOriginalPrice = b2b.equals("") || b2b.equals("null") ? "0" : b2b;
		bean.stock = obj.getInt("warestock1");
		bean.stockStore = obj.getInt("warestock2");
		bean.stockStoreWp = obj.getInt("wpStock");
		bean.stockStoreBh = obj.getInt("bhStock");
		bean.dropFlag = obj.optInt("dropFlag");
		bean.country = obj.optJSONObject("country");
		bean.promotionTags = obj.getJSONArray("promotionTags");
		bean.goodsLabels = obj.getJSONArray("goodsLabels");
		bean.overseaFlag = obj.getInt("overseaFlag");
		bean.dutyFreeFlag = obj.getInt("dutyFreeFlag");
		bean.limitBuyFlag = obj.getInt("limitBuyFlag");
		bean.vipActivity = obj.getInt("vipActivity");
		bean.vipStorePrice = obj.getDouble("vipStorePrice");
		bean.vipOverseaPrice = obj.getDouble("vipOverseaPrice");
		bean.vipStoreDiscount = obj.getString("vipStoreDiscount");
		bean.vipOverseaDiscount = obj.getString("vipOverseaDiscount");
		// Copywriting comes from the system settings, so every bean gets the same values.
		bean.copywritingEnable = systemSetObj.optInt("copywritingEnable");
		bean.copywritingText = systemSetObj.optString("copywritingText");
		return bean;
	}
}
