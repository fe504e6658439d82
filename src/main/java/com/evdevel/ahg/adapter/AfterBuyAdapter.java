package com.evdevel.ahg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.bean.LogisticBean;
import com.squareup.picasso.Picasso;

import java.util.List;

/** Rows of the after-sales list: goods picture and title, order number, time, state and refund. */
public class AfterBuyAdapter extends BaseAdapter {
	private Context context;
	private List<LogisticBean> mList;

	public AfterBuyAdapter(Context context, List<LogisticBean> list) {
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
		LogisticBean bean = mList.get(position);
		viewHolder.img.setVisibility(View.VISIBLE);
		Picasso.with(context).load(bean.tradeImg).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.img);
		viewHolder.title.setText(bean.tradeTitle);
		viewHolder.note.setText("訂單號：" + bean.orderId + "\n" + bean.time + "  " + bean.statue);
		viewHolder.value.setText("HK$" + bean.refundMoney);
		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView title;
		TextView note;
		TextView value;
	}
}
