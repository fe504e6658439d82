/*
 * Binds one cart group's BuyCartBean lines to buy_cart_item rows: a tick image from isSeled, the
 * title, the price after "HK$", the quantity after "x" and a Picasso-loaded picture. The list is
 * held by reference, so the owner changes isSeled or adds lines in that same list and then calls
 * notifyDataSetChanged to redraw.
 */
package com.evdevel.ahg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.BuyCartBean;
import com.squareup.picasso.Picasso;

import java.util.List;

/** The lines of one cart group: tick, picture, title, price and quantity. */
public class CartListAdapter extends BaseAdapter {
	private Context context;
	private List<BuyCartBean> list;

	public CartListAdapter(Context context, List<BuyCartBean> list) {
		this.context = context;
		this.list = list;
	}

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
		// The cart line's own id is returned rather than the position, so an id stays with its
		// line when lines move.
		return list.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Every view field is set below on each call, so a recycled row never keeps anything
			// from the line it showed before.
			convertView = LayoutInflater.from(context).inflate(R.layout.buy_cart_item, parent, false);
		}
		BuyCartBean bean = list.get(position);
		((ImageView) convertView.findViewById(R.id.cart_item_sel)).setImageResource(bean.isSeled ? R.drawable.address_gou_sel : R.drawable.address_gou_nor);
		((TextView) convertView.findViewById(R.id.cart_item_title)).setText(bean.proTitle);
		((TextView) convertView.findViewById(R.id.cart_item_price)).setText("HK$" + bean.proPrice);
		((TextView) convertView.findViewById(R.id.cart_item_num)).setText("x" + bean.proQuantity);
		// The placeholder shows until the picture loads, and also replaces an old picture in a
		// recycled row.
		Picasso.with(context).load(bean.proUrl).placeholder(R.drawable.zheng_zhangwei).into((ImageView) convertView.findViewById(R.id.cart_item_img));
		return convertView;
	}
}
