/*
 * Stand-in for SmartRefreshLayout's RefreshHeader interface: a view shown above the content
 * while a refresh runs.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {

	View getView();

	void setPrimaryColors(int... colors);
}
