/*
 * Draws count dots in one row, centred horizontally and vertically. RollPagerView passes the count
 * and current index through initView and setCurrent, and each call redraws. Its height is three
 * dot diameters unless the parent fixes it.
 */
package com.evdevel.ahg.rollviewpager.hintview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** One dot per page under a RollPagerView, the current page's dot in the focus colour. */
public class ColorPointHintView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int focusColor;
	private final int normalColor;
	/**
	 * Dot diameter: 6 dp converted to pixels; dots sit two diameters apart, centre to centre.
	 */
	private final float dot;
	private int count;
	private int current;

	public ColorPointHintView(Context context, int focusColor, int normalColor) {
		super(context);
		this.focusColor = focusColor;
		this.normalColor = normalColor;
		dot = 6 * context.getResources().getDisplayMetrics().density;
	}

	public void initView(int count, int current) {
		this.count = count;
		this.current = current;
		invalidate();
	}

	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize((int) (dot * 3), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = dot * 2;
		// First dot centre, placed so the row is centred: width 300 and dot 6 give step 12; with 3
		// dots, x = (300 - 36 + 6) / 2 + 3 = 138, so the centres are at 138, 150 and 162.
		float x = (getWidth() - step * count + dot) / 2 + dot / 2;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? focusColor : normalColor);
			canvas.drawCircle(x + i * step, getHeight() / 2f, dot / 2, paint);
		}
	}
}
