/*
 * Draws the tag through an off-screen TextView into a bitmap and sets that bitmap as an ImageSpan
 * over the tag's own characters at the start of this view's text, so the tag shows as a filled
 * label and the content follows as plain text. setTagsBackgroundStyle only affects labels built by
 * later calls to setSingleTagAndContent, not text already set.
 */
package com.evdevel.ahg.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/** A TextView that can show a small tag (drawn on a background) in front of its text. */
public class TagAndTextView extends TextView {

	private int tagsBackgroundStyle;

	public TagAndTextView(Context context) {
		super(context);
	}

	public TagAndTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTagsBackgroundStyle(int drawableRes) {
		tagsBackgroundStyle = drawableRes;
	}

	/** Shows tag as a small label followed by content. */
	public void setSingleTagAndContent(String tag, String content) {
		TextView tagView = new TextView(getContext());
		tagView.setText(tag);
		tagView.setTextColor(0xffffffff);
		// The label text is three quarters of this view's size: 16px gives 12px.
		tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * 0.75f);
		// 3dp, truncated: at density 2.75 this is 8px.
		int pad = (int) (3 * getResources().getDisplayMetrics().density);
		tagView.setPadding(pad, 0, pad, 0);
		if (tagsBackgroundStyle != 0) {
			tagView.setBackgroundResource(tagsBackgroundStyle);
		} else {
			tagView.setBackgroundColor(0xffe31436);
		}
		// The label has no parent, so UNSPECIFIED lets it take its natural size.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		tagView.measure(spec, spec);
		// createBitmap rejects a zero width or height, so an empty tag still gets a 1x1 bitmap.
		int w = Math.max(1, tagView.getMeasuredWidth()), h = Math.max(1, tagView.getMeasuredHeight());
		tagView.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		tagView.draw(new Canvas(bitmap));
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		// ImageSpan takes its size from these bounds.
		drawable.setBounds(0, 0, w, h);
		// The tag characters stay in the text so the span has characters to cover.
		SpannableString text = new SpannableString(tag + content);
		text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(text);
	}
}
