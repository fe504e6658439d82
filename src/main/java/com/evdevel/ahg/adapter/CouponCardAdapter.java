package com.evdevel.ahg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.CouponCardBean;

import java.util.List;

/** Rows of the rebate-card list: content, validity, saving percent (grey once used). */
public class CouponCardAdapter extends BaseAdapter {
	private Context context;
	private List<CouponCardBean> mList;

	public CouponCardAdapter(Context context, List<CouponCardBean> list) {
		this.context = context;
		this.mList = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.account_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.img = (ImageView) convertView.findViewById(R.id.account_item_img);
			viewHolder.title = (TextView) convertView.findViewById(R.id.account_item_title);
			viewHolder.note = (TextView) convertView.findViewById(R.id.account_item_note);
			viewHolder.value = (TextView) convertView.findViewById(R.id.account_item_value);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CouponCardBean bean = mList.get(position);
		viewHolder.title.setText(bean.content);
		viewHolder.note.setText("有效期至 " + bean.validTime + (bean.isUsed ? "（已使用）" : ""));
		viewHolder.value.setText("省" + (bean.savePercent == (int) bean.savePercent ? (int) bean.savePercent + "" : bean.savePercent + "") + "%");
		viewHolder.value.setTextColor(bean.isUsed ? 0xff999999 : 0xffe31436);
		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView title;
		TextView note;
		TextView value;
	}
}
