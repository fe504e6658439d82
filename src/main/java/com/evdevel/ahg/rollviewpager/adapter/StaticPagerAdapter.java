package com.evdevel.ahg.rollviewpager.adapter;

import android.view.View;
import android.view.ViewGroup;

/** Gives RollPagerView its pages: each page view is made once, by position. */
public abstract class StaticPagerAdapter {

	public abstract View getView(ViewGroup container, int position);

	public abstract int getCount();
}
