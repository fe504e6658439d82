/*
 * Shows one HuiyuanBean membership record per row: the plan type, the fee, whether it was a
 * renewal or a first opening, the opening time and the validity. Five TextViews are cached in a
 * holder in the row's tag, so recycled rows are only refilled.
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
 * 會員續費與開通記錄: one row per record of /member/getmemberopenrecordlist (plan, fee, how it was
 * opened, when, and the validity).
 */
public class HuiyuanHistoryAdapter extends BaseAdapter {
	private List<HuiyuanBean> mList;
	private LayoutInflater mInflater;

	public HuiyuanHistoryAdapter(Context context, List<HuiyuanBean> data) {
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
			convertView = mInflater.inflate(R.layout.huiyuan_history_item, null);
			viewHolder.history_type = (TextView) convertView.findViewById(R.id.history_type);
			viewHolder.history_fee = (TextView) convertView.findViewById(R.id.history_fee);
			viewHolder.history_way = (TextView) convertView.findViewById(R.id.history_way);
			viewHolder.history_time = (TextView) convertView.findViewById(R.id.history_time);
			viewHolder.history_valid = (TextView) convertView.findViewById(R.id.history_valid);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		HuiyuanBean bean = mList.get(position);
		// packageType is shown exactly as received, with no label.
		viewHolder.history_type.setText(bean.packageType);
		// memberFee is appended as it stands, with no rounding.
		viewHolder.history_fee.setText("會員費：HK$" + bean.memberFee);
		// 开通方式: 2 續費 (renewed while still a member), 1 開通
		viewHolder.history_way.setText("開通方式：" + (bean.rechargeType == 2 ? "續費" : "開通"));
		viewHolder.history_time.setText("開通時間：" + bean.createTime);
		// The validity period comes first, then the expiry in full-width brackets. Both values are
		// joined as received, with no date parsing.
		viewHolder.history_valid.setText("有效期：" + bean.validTime + "（" + bean.expirationTime + "到期）");
		return convertView;
	}

	private static class ViewHolder {
		public TextView history_type;
		public TextView history_fee;
		public TextView history_way;
		public TextView history_time;
		public TextView history_valid;
	}
}
