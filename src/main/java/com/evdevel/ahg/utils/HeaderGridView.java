/*
 * Wraps the adapter so header cells come first, followed by the inner items shifted by the header
 * cell count. HeaderAdapter maps each position: a position below headerCells() belongs to a header
 * row, and any other position minus headerCells() is the inner position. The column count comes
 * from the last setNumColumns call, falling back to getNumColumns and then to 1. The wrapper reads
 * the headers list live, so header count and column count must not change while it is in use.
 */
package com.evdevel.ahg.utils;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView with header views above its items, each header spanning the full width. Headers
 * are added before setAdapter. Each header takes one row: its first cell holds the header
 * (measured to the grid's width) and the other cells are empty spacers of the same height.
 */
public class HeaderGridView extends GridView {

	private final List<View> headers = new ArrayList<View>();
	/**
	 * The count last passed to setNumColumns, or 0 until then.
	 */
	private int requestedColumns;

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addHeaderView(View view) {
		headers.add(view);
	}

	@Override
	public void setNumColumns(int numColumns) {
		requestedColumns = numColumns;
		super.setNumColumns(numColumns);
	}

	private int columns() {
		int n = requestedColumns > 0 ? requestedColumns : getNumColumns();
		// A non-positive count, such as auto-fit's, counts as one column, so the division and
		// modulo in getView never see zero.
		return n > 0 ? n : 1;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// With no headers, or no adapter, the adapter is passed through unwrapped.
		super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
	}

	private class HeaderAdapter extends BaseAdapter {
		private final ListAdapter inner;

		HeaderAdapter(ListAdapter inner) {
			this.inner = inner;
		}

		private int headerCells() {
			// For example, 2 headers in 3 columns take positions 0 to 5, so inner item 0 sits at
			// position 6.
			return headers.size() * columns();
		}

		public int getCount() {
			return headerCells() + inner.getCount();
		}

		public Object getItem(int position) {
			return position < headerCells() ? null : inner.getItem(position - headerCells());
		}

		public long getItemId(int position) {
			return position < headerCells() ? -1 : inner.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return inner.hasStableIds();
		}

		@Override
		public boolean isEnabled(int position) {
			// Header cells and spacers are not tappable; areAllItemsEnabled returns false so the
			// grid asks about each position.
			return position >= headerCells() && inner.isEnabled(position - headerCells());
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getViewTypeCount() {
			return inner.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// IGNORE_ITEM_VIEW_TYPE keeps header views out of recycling, so a header holder is
			// never passed to the inner adapter as a convertView.
			return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE : inner.getItemViewType(position - headerCells());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return inner.getView(position - headerCells(), convertView, parent);
			}
			// With 3 columns, positions 3, 4 and 5 belong to header 1: position 3 gets the header,
			// and 4 and 5 get spacers.
			final View header = headers.get(position / columns());
			if (position % columns() != 0) {
				return new View(getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						// A spacer takes the header's measured height, so the row is as tall as
						// the header.
						setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
					}
				};
			}
			// A view can have only one parent, so when the row is rebuilt the header is detached
			// from its old holder before it goes into the new one.
			if (header.getParent() instanceof ViewGroup) {
				((ViewGroup) header.getParent()).removeView(header);
			}
			FrameLayout holder = new FrameLayout(getContext()) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// The holder is measured to the grid's inner width, not the cell width, so the
					// header is laid out across all columns.
					int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
							- HeaderGridView.this.getPaddingRight();
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			};
			holder.addView(header);
			return holder;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered on the inner adapter, so its change notices refresh the
			// grid.
			inner.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			inner.unregisterDataSetObserver(observer);
		}
	}
}
