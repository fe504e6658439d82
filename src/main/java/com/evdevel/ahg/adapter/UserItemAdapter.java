/*
 * Binds UserItemBean entries to manage_user_item cells. Each cell shows the entry's name and, when
 * its bubble text means something, a bubble with that text. Cell views are cached in a holder in
 * the cell's tag.
 */
package com.evdevel.ahg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.UserItemBean;

import java.util.List;

/**
 * The grid of the account tab: each entry shows its name and, when its bubble text is neither
 * empty nor "0", a small red bubble with that text (a count, or "new").
 */
public class UserItemAdapter extends BaseAdapter {
	private Context context;
	private List<UserItemBean> mList;

	public UserItemAdapter(Context context, List<UserItemBean> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.manage_user_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.itemName = (TextView) convertView.findViewById(R.id.user_item_name);
			viewHolder.itemBubble = (TextView) convertView.findViewById(R.id.user_item_bubble);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		UserItemBean bean = mList.get(position);
		viewHolder.itemName.setText(bean.itemName);
		// A null bubble is treated like an empty one, so the checks below never meet null.
		String bubble = bean.itemBubble == null ? "" : bean.itemBubble;
		// Both an empty text and "0" hide the bubble, so a zero count shows nothing. A value such
		// as "3" shows a bubble reading 3.
		if (bubble.equals("") || bubble.equals("0")) {
			viewHolder.itemBubble.setVisibility(View.GONE);
		} else {
			viewHolder.itemBubble.setText(bubble);
			// Visibility is set in both branches because a recycled cell may still be hidden or
			// shown from another entry.
			viewHolder.itemBubble.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView itemName;
		TextView itemBubble;
	}
}
