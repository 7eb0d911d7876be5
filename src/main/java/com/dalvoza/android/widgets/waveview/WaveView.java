package com.dalvoza.android.widgets.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 声波动画：two sine curves across the view that keep moving while it is shown. Each frame asks
 * for the next one, so the animation stops by itself when the view is hidden or detached.
 */
public class WaveView extends View {

	// 帧间隔（毫秒）
	private static final long FRAME_DELAY = 30;

	// 每帧相位的增量
	private static final float PHASE_STEP = 0.25f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Path mPath = new Path();

	private float mPhase;

	public WaveView(Context context) {
		this(context, null);
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mPaint.setColor(0xff33b5e5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		// 振幅随时间起伏，像说话的声音
		float amplitude = height * 0.4f * (0.6f + 0.4f * (float) Math.abs(Math.sin(mPhase / 5)));
		drawWave(canvas, width, height / 2f, amplitude, mPhase, 255);
		drawWave(canvas, width, height / 2f, amplitude * 0.6f, -mPhase * 0.8f, 120);
		mPhase += PHASE_STEP;
		if (getVisibility() == VISIBLE) {
			postInvalidateDelayed(FRAME_DELAY);
		}
	}

	private void drawWave(Canvas canvas, int width, float centerY, float amplitude, float phase, int alpha) {
		mPath.reset();
		// 视图宽度内画两个周期
		double k = 4 * Math.PI / width;
		for (int x = 0; x <= width; x += 4) {
			float y = centerY + amplitude * (float) Math.sin(k * x + phase);
			if (x == 0) {
				mPath.moveTo(x, y);
			} else {
				mPath.lineTo(x, y);
			}
		}
		mPaint.setAlpha(alpha);
		canvas.drawPath(mPath, mPaint);
	}
}
