/*
 * Stand-in for SmartRefreshLayout's RefreshLayout interface (the library is not served under
 * this package). Only the members the app calls are kept.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

	RefreshLayout finishRefresh();

	RefreshLayout finishLoadMore();

	RefreshLayout setNoMoreData(boolean noMoreData);
}
