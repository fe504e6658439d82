package com.evdevel.ahg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.FanLiBean;

import java.util.List;

/** Rows of the rebate-points log: what earned or spent the points, when, and how many. */
public class FanLiAdapter extends BaseAdapter {
	private Context context;
	private List<FanLiBean> mList;

	public FanLiAdapter(Context context, List<FanLiBean> list) {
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
		FanLiBean bean = mList.get(position);
		viewHolder.title.setText(bean.content);
		viewHolder.note.setText(bean.validTime);
		viewHolder.value.setText(bean.value);
		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView title;
		TextView note;
		TextView value;
	}
}
