/*
 * Stand-in for SmartRefreshLayout's WaterDropHeader: a strip that draws a drop in the primary
 * colour while the layout refreshes.
 */
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class WaterDropHeader extends View implements RefreshHeader {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path drop = new Path();

	public WaterDropHeader(Context context) {
		this(context, null);
	}

	public WaterDropHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xff999999);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setPrimaryColors(int... colors) {
		if (colors.length > 0) {
			paint.setColor(colors[0]);
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (60 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Draws one still drop of fixed proportions. The library's WaterDropHeader instead stretches
	 * and animates its drop as the pull distance changes.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float r = getHeight() / 5f;
		float cy = getHeight() / 2f - r / 2;
		canvas.drawCircle(cx, cy, r, paint);
		drop.reset();
		drop.moveTo(cx - r, cy);
		drop.quadTo(cx, cy + 3 * r, cx, cy + 2.2f * r);
		drop.quadTo(cx, cy + 3 * r, cx + r, cy);
		drop.close();
		canvas.drawPath(drop, paint);
	}
}
