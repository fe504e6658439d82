package com.evdevel.ahg.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.OfficialDetailBean;
import com.evdevel.ahg.ui.ProDetail;
import com.evdevel.ahg.utils.TagLayout;
import com.evdevel.ahg.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The goods grid of OfficilaDetail (an official message, banner or template), in the cells of the
 * other goods grids: picture, title, brand country, stock, direct-mail badge, promotion tags and
 * prices. Tapping a cell opens ProDetail. The list is kept by reference: the screen appends pages
 * to it and notifies.
 */
public class OfficialDetailAdapter extends BaseAdapter {
	private Context context;
	private List<OfficialDetailBean> mList;
	private LayoutInflater mInflater;

	public OfficialDetailAdapter(Context context, List<OfficialDetailBean> mList) {
		this.context = context;
		this.mList = mList;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** "12.<small><small>50</small></small>" as the grids show a price. */
	private static String price(double value) {
		return UiUtils.divide(value)[0] + ".<small><small>" + UiUtils.divide(value)[1] + "</small></small>";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_result_item, null);
		}
		final OfficialDetailBean bean = mList.get(position);
		ImageView tradeImg = (ImageView) convertView.findViewById(R.id.search_result_img);
		TextView price = (TextView) convertView.findViewById(R.id.search_result_price);
		TextView priceOrigin = (TextView) convertView.findViewById(R.id.search_result_price_new);
		TextView discount_box = (TextView) convertView.findViewById(R.id.discount_box);
		RelativeLayout huiyuanBox = (RelativeLayout) convertView.findViewById(R.id.huiyuanBox);
		TagLayout pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);
		RelativeLayout zhiyouBox = (RelativeLayout) convertView.findViewById(R.id.search_is_zhiyou_img);

		((TextView) convertView.findViewById(R.id.search_result_introduce)).setText(bean.trade_title);
		Picasso.with(context).load(bean.trade_img.length() > 0 ? bean.trade_img : null).placeholder(R.drawable.zheng_zhangwei).into(tradeImg);
		((TextView) convertView.findViewById(R.id.countryName)).setText(bean.country.optString("cnName") + "品牌");
		Picasso.with(context).load(bean.country.optString("logo").length() > 0 ? bean.country.optString("logo") : null)
				.into((ImageView) convertView.findViewById(R.id.countryImg));
		// This grid has no cart button: the goods are bought from their detail page.
		convertView.findViewById(R.id.search_result_cart).setVisibility(View.GONE);

		pro_tags.removeAllViews();
		JSONArray tags = new JSONArray();
		for (int i = 0; i < bean.promotionTags.length() && i < 3; i++) {
			tags.put(bean.promotionTags.opt(i));
		}
		try {
			UiUtils.addTag(context, pro_tags, tags);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Sold out: the picture tells which stores still hold it (as in the other grids).
		if (bean.stock <= 0) {
			convertView.findViewById(R.id.search_no_stock_img).setVisibility(View.VISIBLE);
			((ImageView) convertView.findViewById(R.id.no_stock_pic)).setImageResource(bean.stockStore > 0
					? (bean.stockStoreWp > 0 ? R.drawable.pic_middle_xinkangxinxiang : R.drawable.pic_middle_xinkang)
					: (bean.stockStoreWp > 0 ? R.drawable.pic_middle_xinxiang : R.drawable.pic_middle_qiangguang));
		} else {
			convertView.findViewById(R.id.search_no_stock_img).setVisibility(View.GONE);
		}
		zhiyouBox.setVisibility(bean.overseaFlag == 1 ? View.VISIBLE : View.GONE);
		((ImageView) convertView.findViewById(R.id.zhiyou_img))
				.setImageResource(bean.dutyFreeFlag == 1 ? R.drawable.tag_zhiyoubaoshui_large : R.drawable.tag_zhiyou_large);

		// Prices as in the other grids: a member price replaces the original price and discount;
		// otherwise limitBuyFlag 1 strikes the original price through, 0 shows the wholesale price
		// (prefixed by copywritingText when copywritingEnable is 0) and 2 the flash-sale price.
		price.setText(Html.fromHtml(price(bean.trade_price)));
		priceOrigin.getPaint().setFlags(0);
		priceOrigin.setVisibility(View.GONE);
		discount_box.setVisibility(View.GONE);
		huiyuanBox.setVisibility(bean.vipStorePrice != 0 ? View.VISIBLE : View.GONE);
		double b2b = Double.parseDouble(bean.b2bOriginalPrice);
		if (bean.vipStorePrice != 0) {
			((TextView) convertView.findViewById(R.id.huiyuanPrice)).setText(Html.fromHtml("<small>HK$ </small>" + price(bean.vipStorePrice)));
		} else if (bean.limitBuyFlag == 1 || (bean.limitBuyFlag == 0 && b2b > 0)) {
			double origin = bean.limitBuyFlag == 1 ? bean.originalPrice : b2b;
			String txt = bean.limitBuyFlag == 1 ? "原價" : (bean.copywritingEnable == 0 ? bean.copywritingText + " " : "");
			priceOrigin.setVisibility(View.VISIBLE);
			priceOrigin.setText(Html.fromHtml(txt + "<small><small>HK$</small></small>" + price(origin)));
			priceOrigin.setTextColor(bean.limitBuyFlag == 1 ? 0xFF858585 : 0xFFF3A147);
			if (bean.limitBuyFlag == 1) {
				priceOrigin.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}
			discount_box.setVisibility(View.VISIBLE);
			discount_box.setText(String.format("%.1f", bean.trade_price * 10 / origin) + "折");
		} else if (bean.limitBuyFlag == 2) {
			priceOrigin.setVisibility(View.VISIBLE);
			priceOrigin.setText(Html.fromHtml("搶購價 <small><small>HK$</small></small>" + price(bean.originalPrice)));
			priceOrigin.setTextColor(0xFFF3A147);
		}

		convertView.findViewById(R.id.result_item_bg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent inToDetail = new Intent(context, ProDetail.class);
				Bundle bundle = new Bundle();
				bundle.putString("proData", String.valueOf(bean.trade_id));
				inToDetail.putExtras(bundle);
				context.startActivity(inToDetail);
			}
		});
		return convertView;
	}
}
