package com.evdevel.ahg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.CouponBean;

import java.util.List;

/** Rows of the coupon list: name, condition, validity and state, amount (grey once used or expired). */
public class CouponAdapter extends BaseAdapter {
	private Context context;
	private List<CouponBean> mList;

	public CouponAdapter(Context context, List<CouponBean> list) {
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
		CouponBean bean = mList.get(position);
		viewHolder.title.setText(bean.name + "  " + bean.description);
		// flag: 0 usable, 1 used, 2 expired
		String state = bean.flag == 1 ? "（已使用）" : bean.flag == 2 ? "（已過期）" : "";
		viewHolder.note.setText((bean.condition.equals("0") ? "無門檻" : "滿HK$" + bean.condition + "可用") + "  "
				+ bean.validTime + " 至 " + bean.invalidTime + state);
		viewHolder.value.setText("HK$" + bean.money);
		viewHolder.value.setTextColor(bean.flag == 0 ? 0xffe31436 : 0xff999999);
		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView title;
		TextView note;
		TextView value;
	}
}
