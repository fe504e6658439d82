/*
 * Fills one page of a paged recommendation grid with SearchBean goods: a picture whose height
 * matches the column width, the title and a two-decimal price. The column count only sizes the
 * pictures, and the page index only offsets the item ids.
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
import com.evdevel.ahg.bean.SearchBean;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 為妳推薦：翻頁推薦區的一頁商品（圖片、標題、價格），每行 columns 個
 */
public class ProDetailTuijianAdapter extends BaseAdapter {
	private List<SearchBean> mList;
	private LayoutInflater mInflater;
	private Context context;
	private int imgSize;
	/**
	 * The pager page this grid shows (0-based).
	 */
	private int page;

	/**
	 * The column count is clamped to at least 1, so the width division never divides by zero. For
	 * example, a 1080-pixel-wide screen with 3 columns gives 360-pixel pictures.
	 */
	public ProDetailTuijianAdapter(Context context, List<SearchBean> mList, int columns, int page) {
		this.context = context;
		this.mList = mList;
		this.page = page;
		mInflater = LayoutInflater.from(context);
		// Square pictures: the screen width shared by the columns.
		imgSize = context.getResources().getDisplayMetrics().widthPixels / Math.max(columns, 1);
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
		// Ids assume six goods per page, so page 2, position 4 gives id 16. Ids stay distinct
		// across pages only while no page holds more than six goods.
		return page * 6 + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pro_detail_tuijian_item, null);
			viewHolder.tradeImg = (ImageView) convertView.findViewById(R.id.tuijian_img);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tuijian_title);
			viewHolder.price = (TextView) convertView.findViewById(R.id.tuijian_price);
			// The picture height is set once, when the row is inflated. Recycled rows keep it,
			// because imgSize is fixed for the adapter.
			viewHolder.tradeImg.getLayoutParams().height = imgSize;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		SearchBean bean = mList.get(position);
		viewHolder.title.setText(bean.tradeTitle);
		// A member price, when there is one, is what the member pays.
		double price = bean.vipStorePrice != 0 ? bean.vipStorePrice : bean.price;
		// A vipStorePrice of 0 means there is no member price, and the normal price is shown
		// instead. %.2f always prints two decimals, so 12.5 shows as HK$12.50.
		viewHolder.price.setText("HK$" + String.format("%.2f", price));
		Picasso.with(context).load(bean.tradeImg).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);
		return convertView;
	}

	private static class ViewHolder {
		public ImageView tradeImg;
		public TextView title;
		public TextView price;
	}
}
