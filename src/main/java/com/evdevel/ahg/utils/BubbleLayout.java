package com.evdevel.ahg.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout drawn as a speech bubble: a rounded box with a triangle under it. The triangle
 * sits at the centre moved by the offset given to setTriangleOffset (pixels, negative = left).
 */
public class BubbleLayout extends FrameLayout {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF box = new RectF();
	private final int triangle;
	private int triangleOffset;

	public BubbleLayout(Context context) {
		this(context, null);
	}

	public BubbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		triangle = (int) (6 * context.getResources().getDisplayMetrics().density);
		paint.setColor(0xffffe4e8);
		setWillNotDraw(false);
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + triangle);
	}

	public void setTriangleOffset(int offset) {
		triangleOffset = offset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight() - triangle;
		float cx = Math.max(triangle, Math.min(w - triangle, w / 2 + triangleOffset));
		box.set(0, 0, w, h);
		path.reset();
		path.addRoundRect(box, triangle, triangle, Path.Direction.CW);
		path.moveTo(cx - triangle, h - 1);
		path.lineTo(cx, h + triangle);
		path.lineTo(cx + triangle, h - 1);
		path.close();
		canvas.drawPath(path, paint);
		super.onDraw(canvas);
	}
}
