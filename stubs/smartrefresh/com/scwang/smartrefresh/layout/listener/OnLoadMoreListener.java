/*
 * Stand-in for SmartRefreshLayout's OnLoadMoreListener: called when a pull up at the end of the
 * content asks for the next page.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {

	void onLoadMore(RefreshLayout refreshLayout);
}
