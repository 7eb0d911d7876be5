package com.dalvoza.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：the drawable is drawn as ImageView draws it, then cut to the largest circle centred in
 * the content area. Without a scaleType in XML the image is centre-cropped so the circle is full.
 */
public class CircleImageView extends ImageView {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	// 圆形遮罩图层的合成方式
	private final Paint mMaskPaint = new Paint();

	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int w = getWidth() - left - getPaddingRight();
		int h = getHeight() - top - getPaddingBottom();
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.onDraw(canvas);
		// 只保留圆形内的像素：the mask layer, clear outside the circle, is merged with DST_IN
		canvas.saveLayer(0, 0, getWidth(), getHeight(), mMaskPaint);
		canvas.drawCircle(left + w / 2f, top + h / 2f, Math.min(w, h) / 2f, mCirclePaint);
		canvas.restoreToCount(layer);
	}
}
