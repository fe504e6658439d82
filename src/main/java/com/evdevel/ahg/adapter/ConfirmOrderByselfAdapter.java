/*
 * Builds checkout goods rows from ConfirmOrderByselfBean: an optional warehouse header, the title
 * (tagged 活動 for activity goods), the price with an optional VIP tag, the count and the picture.
 * The member flag, VIP-order flag and ship way are fixed when the adapter is built. Because no
 * setter is shown, a change in any of them needs a new adapter.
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
import com.evdevel.ahg.bean.ConfirmOrderByselfBean;
import com.evdevel.ahg.utils.TagAndTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Goods rows of a checkout (OrderGoodList, the invalid box of ConfirmOrderPost). Members and VIP
 * orders see the VIP price of the ship way ("ziti" = store price, else the direct-mail price) when
 * it is above 0. A row that starts a new warehouse shows the warehouse name above it.
 */
public class ConfirmOrderByselfAdapter extends BaseAdapter {
	private Context context;
	private List<ConfirmOrderByselfBean> list;
	private int member, vipOrder;
	private String isZiti;

	public ConfirmOrderByselfAdapter(Context context, List<ConfirmOrderByselfBean> list, int member, String isZiti, int vipOrder) {
		this.context = context;
		this.list = list;
		this.member = member;
		this.isZiti = isZiti;
		this.vipOrder = vipOrder;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.confirm_order_byself_item, parent, false);
		}
		ConfirmOrderByselfBean bean = list.get(position);
		TextView warehouse = (TextView) convertView.findViewById(R.id.order_good_warehouse);
		// The header appears only when a row's warehouse name differs from the row above it. For
		// example, names A, A, B show headers on rows 0 and 2. Rows of one warehouse therefore
		// have to be adjacent, or the name is shown again. A null name never shows a header.
		boolean newWarehouse = bean.warehouseName != null
				&& (position == 0 || !bean.warehouseName.equals(list.get(position - 1).warehouseName));
		warehouse.setVisibility(newWarehouse ? View.VISIBLE : View.GONE);
		warehouse.setText(bean.warehouseName);
		TagAndTextView title = (TagAndTextView) convertView.findViewById(R.id.order_good_title);
		// Any nonzero isActivity puts the 活動 tag before the title. The leading space keeps the
		// title text apart from the tag.
		if (bean.isActivity == 0) {
			title.setText(bean.trade_title);
		} else {
			title.setTagsBackgroundStyle(R.drawable.shape_textview_tags_bg);
			title.setSingleTagAndContent("活動", " " + bean.trade_title);
		}
		// Only the exact string "ziti" picks the store prices. Null or any other value picks the
		// oversea prices.
		boolean ziti = "ziti".equals(isZiti);
		double vipPrice = ziti ? bean.vipStorePrice : bean.vipOverseaPrice;
		String discount = ziti ? bean.vipStoreDiscount : bean.vipOverseaDiscount;
		// The VIP price shows when the user is a member or the order is a VIP order, and the
		// chosen price is above 0. For example, member 0, vipOrder 1 and vipOverseaPrice 88.5 show
		// HK$88.5. A VIP price of 0 falls back to trade_price and hides the tag.
		boolean vip = (member == 1 || vipOrder == 1) && vipPrice > 0;
		((TextView) convertView.findViewById(R.id.order_good_price)).setText("HK$" + (vip ? vipPrice : bean.trade_price));
		TextView vipTag = (TextView) convertView.findViewById(R.id.order_good_vip);
		vipTag.setVisibility(vip ? View.VISIBLE : View.GONE);
		// A null or empty discount shows the generic 會員價 label. Otherwise the label is 會員 followed
		// by the discount text.
		vipTag.setText(discount == null || discount.length() == 0 ? "會員價" : "會員" + discount);
		((TextView) convertView.findViewById(R.id.order_good_num)).setText("x" + bean.trade_num);
		Picasso.with(context).load(bean.trade_img).placeholder(R.drawable.zheng_zhangwei).into((ImageView) convertView.findViewById(R.id.order_good_img));
		return convertView;
	}
}
