/*
 * Stand-in for SmartRefreshLayout (com.scwang.smartrefresh), which no registry serves under this
 * package. A FrameLayout holding one content view (plus an optional RefreshHeader child from XML):
 * a pull down while the content is at its top starts a refresh and calls the refresh listener;
 * a pull up at the end calls the load-more listener unless no more data is set. autoRefresh()
 * remembers its request until a refresh listener is there to run it. finishRefresh and
 * finishLoadMore end the indicators; the header shows while refreshing.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int touchSlop;
	private final int triggerDistance;
	private View content;
	private View header;
	private TextView footer;
	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private boolean enableLoadMore = true;
	private boolean noMoreData;
	private boolean disableContentWhenLoading;
	private boolean refreshing;
	private boolean loading;
	private boolean pendingRefresh;
	private float downY;
	private int dragging; // 1 = pulling down, -1 = pulling up, 0 = none

	public SmartRefreshLayout(Context context) {
		this(context, null);
	}

	public SmartRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		triggerDistance = (int) (60 * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (child instanceof RefreshHeader) {
			header = child;
			header.setVisibility(refreshing ? VISIBLE : GONE);
		} else if (content == null && child != footer) {
			content = child;
		}
	}

	public SmartRefreshLayout setRefreshHeader(RefreshHeader refreshHeader) {
		if (header != null) {
			removeView(header);
		}
		addView(refreshHeader.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		return this;
	}

	public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
		enableLoadMore = enabled;
		return this;
	}

	public SmartRefreshLayout setDisableContentWhenLoading(boolean disable) {
		disableContentWhenLoading = disable;
		return this;
	}

	public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
		if (pendingRefresh) {
			handler.post(runPendingRefresh);
		}
		return this;
	}

	public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
		return this;
	}

	/** Shows the header and runs the refresh listener, now or as soon as one is set. */
	public boolean autoRefresh() {
		if (refreshing || loading) {
			return false;
		}
		setRefreshing(true);
		pendingRefresh = true;
		handler.post(runPendingRefresh);
		return true;
	}

	private final Runnable runPendingRefresh = new Runnable() {
		public void run() {
			if (pendingRefresh && refreshListener != null) {
				pendingRefresh = false;
				refreshListener.onRefresh(SmartRefreshLayout.this);
			}
		}
	};

	public boolean isRefreshing() {
		return refreshing;
	}

	public boolean isLoading() {
		return loading;
	}

	@Override
	public SmartRefreshLayout finishRefresh() {
		// Hides the header at once. The library's finishRefresh instead animates the header back
		// out.
		setRefreshing(false);
		return this;
	}

	@Override
	public SmartRefreshLayout finishLoadMore() {
		setLoading(false);
		return this;
	}

	public SmartRefreshLayout finishLoadMoreWithNoMoreData() {
		setLoading(false);
		return setNoMoreData(true);
	}

	@Override
	public SmartRefreshLayout setNoMoreData(boolean noMoreData) {
		// This stub only stores the flag, which keeps canPullUp false. The library also switches
		// its footer into a no-more-data state.
		this.noMoreData = noMoreData;
		return this;
	}

	private void setRefreshing(boolean on) {
		refreshing = on;
		if (header != null) {
			header.setVisibility(on ? VISIBLE : GONE);
		}
	}

	private void setLoading(boolean on) {
		loading = on;
		if (on && footer == null) {
			footer = new TextView(getContext());
			footer.setText("加載中...");
			footer.setGravity(Gravity.CENTER);
			footer.setBackgroundColor(0xfff2f2f2);
			footer.setTextColor(0xff666666);
			int pad = triggerDistance / 4;
			footer.setPadding(pad, pad, pad, pad);
			addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		if (footer != null) {
			footer.setVisibility(on ? VISIBLE : GONE);
		}
	}

	private boolean busy() {
		return refreshing || loading;
	}

	private boolean canPullDown() {
		return !busy() && refreshListener != null && content != null && !content.canScrollVertically(-1);
	}

	private boolean canPullUp() {
		return !busy() && enableLoadMore && !noMoreData && loadMoreListener != null && content != null
				&& !content.canScrollVertically(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// In this stub the flag swallows every touch while either a refresh or a load-more runs,
		// unlike the library, which keeps this flag for load-more only and uses
		// setDisableContentWhenRefresh for refreshing.
		if (disableContentWhenLoading && busy()) {
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			if (dy > touchSlop && canPullDown()) {
				dragging = 1;
			} else if (dy < -touchSlop && canPullUp()) {
				dragging = -1;
			}
			return dragging != 0;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (disableContentWhenLoading && busy()) {
			return true;
		}
		float dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging == 0) {
				dragging = dy > touchSlop && canPullDown() ? 1 : dy < -touchSlop && canPullUp() ? -1 : 0;
			}
			if (dragging != 0 && content != null) {
				content.setTranslationY(dragging > 0 ? Math.max(0, dy / 2) : Math.min(0, dy / 2));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (content != null) {
				content.setTranslationY(0);
			}
			boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (released && dragging > 0 && dy / 2 >= triggerDistance / 2f && canPullDown()) {
				setRefreshing(true);
				refreshListener.onRefresh(this);
			} else if (released && dragging < 0 && -dy / 2 >= triggerDistance / 2f && canPullUp()) {
				setLoading(true);
				loadMoreListener.onLoadMore(this);
			}
			dragging = 0;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
