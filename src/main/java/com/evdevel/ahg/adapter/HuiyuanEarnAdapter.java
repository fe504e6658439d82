/*
 * Shows one HuiyuanBean per row: the order number, its creation time and the amount the membership
 * saved, each after its label. The three TextViews are kept in a holder in the row's tag, so a
 * recycled row is only refilled and its views are not looked up again.
 */
package com.evdevel.ahg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.HuiyuanBean;

import java.util.List;

/**
 * 會員優惠詳情: one row per order of /member/getorderviprecordlist (order number, time and the
 * money the membership saved on it).
 */
public class HuiyuanEarnAdapter extends BaseAdapter {
	private List<HuiyuanBean> mList;
	private LayoutInflater mInflater;

	public HuiyuanEarnAdapter(Context context, List<HuiyuanBean> data) {
		this.mList = data;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.huiyuan_earn_item, null);
			viewHolder.earn_order_no = (TextView) convertView.findViewById(R.id.earn_order_no);
			viewHolder.earn_time = (TextView) convertView.findViewById(R.id.earn_time);
			viewHolder.earn_money = (TextView) convertView.findViewById(R.id.earn_money);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// All three texts are rewritten on every call, so a recycled row shows nothing from its
		// earlier record.
		HuiyuanBean bean = mList.get(position);
		viewHolder.earn_order_no.setText("訂單號：" + bean.outOrderNo);
		viewHolder.earn_time.setText(bean.createTime);
		// costSaving is appended as it stands, with no rounding or formatting applied here.
		viewHolder.earn_money.setText("會員省HK$" + bean.costSaving);
		return convertView;
	}

	private static class ViewHolder {
		public TextView earn_order_no;
		public TextView earn_time;
		public TextView earn_money;
	}
}
