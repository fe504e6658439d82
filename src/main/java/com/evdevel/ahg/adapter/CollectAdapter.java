package com.evdevel.ahg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.CollectBean;
import com.squareup.picasso.Picasso;

import java.util.List;

/** Rows of the favourites list: picture, title and price. */
public class CollectAdapter extends BaseAdapter {
	private Context context;
	private List<CollectBean> mList;

	public CollectAdapter(Context context, List<CollectBean> list) {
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
		CollectBean bean = mList.get(position);
		viewHolder.img.setVisibility(View.VISIBLE);
		Picasso.with(context).load(bean.collect_img).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.img);
		viewHolder.title.setText(bean.collect_title);
		viewHolder.note.setText("");
		viewHolder.value.setText(bean.collect_price == null ? "" : "HK$" + bean.collect_price);
		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView title;
		TextView note;
		TextView value;
	}
}
