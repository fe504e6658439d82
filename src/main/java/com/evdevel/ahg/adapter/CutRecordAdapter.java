/*
 * Lists the friends who helped cut a bargain price. Each CutBean row shows the friend's avatar and
 * nickname, read from its user JSON, and the amount cut. A ViewHolder kept in the row's tag holds
 * the three views, so a row's views are looked up only once, when it is inflated.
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
import com.evdevel.ahg.bean.CutBean;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 砍價記錄：幫忙砍價的好友（頭像、暱稱）和他砍掉的金額
 */
public class CutRecordAdapter extends BaseAdapter {
	private List<CutBean> mList;
	private LayoutInflater mInflater;
	private Context context;

	public CutRecordAdapter(Context context, List<CutBean> mList) {
		this.context = context;
		this.mList = mList;
		mInflater = LayoutInflater.from(context);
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
			convertView = mInflater.inflate(R.layout.cut_record_item, null);
			viewHolder.userImg = (ImageView) convertView.findViewById(R.id.cut_user_img);
			viewHolder.userName = (TextView) convertView.findViewById(R.id.cut_user_name);
			viewHolder.cutPrice = (TextView) convertView.findViewById(R.id.cut_user_price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CutBean bean = mList.get(position);
		// These defaults cover a missing user object or an empty nickname: the generic name 好友 and
		// no picture.
		String name = "好友";
		String image = "";
		if (bean.user != null) {
			// optString returns an empty string for a missing key, so a missing nickname keeps the
			// default name.
			if (!bean.user.optString("nickname").equals("")) {
				name = bean.user.optString("nickname");
			}
			image = bean.user.optString("image");
		}
		viewHolder.userName.setText(name);
		viewHolder.cutPrice.setText("砍掉" + bean.cutPrice + "元");
		// The default avatar is set first. That way a recycled row never keeps the previous
		// friend's picture when this friend has none.
		viewHolder.userImg.setImageResource(R.drawable.morentouxiang1);
		// An empty string and the text "null" both mean no picture. optString returns the text
		// "null" when the JSON value is null.
		if (!image.equals("") && !image.equals("null")) {
			Picasso.with(context).load(image).placeholder(R.drawable.morentouxiang1).into(viewHolder.userImg);
		}
		return convertView;
	}

	private static class ViewHolder {
		public ImageView userImg;
		public TextView userName;
		public TextView cutPrice;
	}
}
