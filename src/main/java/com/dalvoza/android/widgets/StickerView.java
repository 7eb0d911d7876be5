/*
 * Keeps the picture's placement as one Matrix from bitmap pixels to view pixels. Drags post
 * translations, while the handle and two-finger gestures post scales and rotations about a pivot.
 * Hit tests map touches back through the inverse matrix or map the bitmap corners forward. A touch
 * down chooses a mode from what it hits, and later move, pointer and up events act by that mode
 * alone. The first draw after a new bitmap, once the view has a size, resets the matrix to a
 * centred placement.
 */
package com.dalvoza.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * 贴纸：a picture laid over its parent that one finger drags, and that the corner handle or two
 * fingers scale and turn. While in edit it draws a border, a delete circle on the top-left corner
 * and a scale/rotate circle on the bottom-right one. Touches that miss the sticker and its handles
 * are left to the views below.
 */
public class StickerView extends View {

	/**
	 * 贴纸操作的监听器.
	 */
	public interface OperationListener {
		/** 点击了删除角 */
		void onDeleteClick();

		/** 贴纸被按下，成为当前编辑的贴纸 */
		void onEdit(StickerView stickerView);
	}

	/**
	 * MODE_TWO_FINGER is reached only from a drag when a second finger lands; MODE_DELETE clicks
	 * only if the finger is still on the circle when it lifts.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_HANDLE = 2;
	private static final int MODE_TWO_FINGER = 3;
	private static final int MODE_DELETE = 4;

	/**
	 * While null, the view neither draws nor takes touches.
	 */
	private Bitmap mBitmap;

	/**
	 * Every gesture posts onto this matrix, so changes compose in view coordinates.
	 */
	private final Matrix mMatrix = new Matrix();

	// 需要在有尺寸后把贴纸放到中间
	private boolean mNeedPlace;

	/**
	 * The border and circles are drawn and hit-tested only while this is true; dragging the
	 * picture works either way.
	 */
	private boolean mInEdit;

	private OperationListener mListener;

	/**
	 * Bitmap filtering smooths the picture when it is scaled or rotated.
	 */
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Path mBorderPath = new Path();

	// 角上圆的半径
	private final float mHandleRadius;

	private int mMode = MODE_NONE;

	/**
	 * The last finger point while dragging, or the two fingers' midpoint in two-finger mode; each
	 * move posts the difference from it.
	 */
	private float mLastX, mLastY;

	/**
	 * Distance and angle in degrees at the last step; scaleAndRotate applies the ratio and
	 * difference from them, then replaces them.
	 */
	private float mLastDistance, mLastAngle;

	public StickerView(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		// 12 dp circles; the touch area in inCircle is 1.5 times that radius.
		mHandleRadius = 12 * density;
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(1.5f * density);
		mBorderPaint.setColor(0xffffffff);
		mMarkPaint.setStyle(Paint.Style.STROKE);
		mMarkPaint.setStrokeWidth(2 * density);
		mMarkPaint.setColor(0xffffffff);
	}

	/**
	 * 设置贴纸图片.
	 */
	public void setImageResource(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		if (bitmap == null) {
			Drawable drawable = getResources().getDrawable(resId);
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// A drawable that is not a bitmap is drawn into a new bitmap at its intrinsic
				// size, or a square eight circle radii wide for a side with no size.
				int size = (int) (mHandleRadius * 8);
				int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
				int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				drawable.setBounds(0, 0, w, h);
				drawable.draw(new Canvas(bitmap));
			}
		}
		setBitmap(bitmap);
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		// Placement waits for onDraw, as the view may not have a size yet; a new bitmap always
		// loses the previous scale and rotation.
		mNeedPlace = true;
		invalidate();
	}

	public void setInEdit(boolean inEdit) {
		mInEdit = inEdit;
		invalidate();
	}

	public void setOperationListener(OperationListener listener) {
		mListener = listener;
	}

	/** 贴纸的四个角：左上、右上、右下、左下 */
	private float[] getCorners() {
		// Returns a new array of corners after scale, rotation and translation, so the circles
		// follow the turned picture.
		float w = mBitmap.getWidth();
		float h = mBitmap.getHeight();
		float[] pts = {0, 0, w, 0, w, h, 0, h};
		mMatrix.mapPoints(pts);
		return pts;
	}

	private float[] getCenter() {
		float[] c = {mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f};
		mMatrix.mapPoints(c);
		return c;
	}

	/** 初始大小为视图短边的一半，放在中间 */
	private void place() {
		// Example: a 400x300 view and a 200x100 bitmap give target 150 and scale 0.75, so the
		// 150x75 picture is moved to (125, 112.5).
		float target = Math.min(getWidth(), getHeight()) / 2f;
		float scale = target / Math.max(mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.reset();
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2f,
				(getHeight() - mBitmap.getHeight() * scale) / 2f);
		mNeedPlace = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		if (mNeedPlace) {
			place();
		}
		canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
		if (!mInEdit) {
			return;
		}
		float[] p = getCorners();
		mBorderPath.reset();
		mBorderPath.moveTo(p[0], p[1]);
		mBorderPath.lineTo(p[2], p[3]);
		mBorderPath.lineTo(p[4], p[5]);
		mBorderPath.lineTo(p[6], p[7]);
		mBorderPath.close();
		canvas.drawPath(mBorderPath, mBorderPaint);

		// Half the length of the cross and slash strokes, 0.4 of the radius.
		float d = mHandleRadius * 0.4f;
		// 删除角：红底白叉
		mHandlePaint.setColor(0xffe53935);
		canvas.drawCircle(p[0], p[1], mHandleRadius, mHandlePaint);
		canvas.drawLine(p[0] - d, p[1] - d, p[0] + d, p[1] + d, mMarkPaint);
		canvas.drawLine(p[0] - d, p[1] + d, p[0] + d, p[1] - d, mMarkPaint);
		// 缩放旋转角：蓝底白色斜线
		mHandlePaint.setColor(0xff1e88e5);
		canvas.drawCircle(p[4], p[5], mHandleRadius, mHandlePaint);
		canvas.drawLine(p[4] - d, p[5] - d, p[4] + d, p[5] + d, mMarkPaint);
	}

	private boolean inCircle(float x, float y, float cx, float cy) {
		return Math.hypot(x - cx, y - cy) <= mHandleRadius * 1.5f;
	}

	private boolean inSticker(float x, float y) {
		// Maps the touch back into bitmap pixels and tests it against the bitmap rectangle, so the
		// test follows rotation; a matrix that cannot be inverted hits nothing.
		Matrix inverse = new Matrix();
		if (!mMatrix.invert(inverse)) {
			return false;
		}
		float[] pt = {x, y};
		inverse.mapPoints(pt);
		return pt[0] >= 0 && pt[1] >= 0 && pt[0] <= mBitmap.getWidth() && pt[1] <= mBitmap.getHeight();
	}

	/** 两指（或手指与中心）间的距离和角度 */
	private void remember(float x0, float y0, float x1, float y1) {
		// The angle is measured from the x axis; with y pointing down, it grows clockwise.
		mLastDistance = (float) Math.hypot(x1 - x0, y1 - y0);
		mLastAngle = (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
	}

	/** 以 (px, py) 为中心按新的距离和角度缩放、旋转 */
	private void scaleAndRotate(float x0, float y0, float x1, float y1, float px, float py) {
		float distance = (float) Math.hypot(x1 - x0, y1 - y0);
		float angle = (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
		// Scales only when both distances are positive, which avoids dividing by zero. Fingers
		// going from 100 to 120 px apart give a scale of 1.2.
		if (mLastDistance > 0 && distance > 0) {
			float scale = distance / mLastDistance;
			float[] p = getCorners();
			// The top edge's length on screen. Shrinking is refused once that edge would drop
			// below four radii, two circle widths, while growing and rotating still apply.
			float side = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
			// 不小于两个角圆的大小
			if (scale >= 1 || side * scale >= mHandleRadius * 4) {
				mMatrix.postScale(scale, scale, px, py);
			}
		}
		// Rotates by the change in the line's angle, about the same pivot.
		mMatrix.postRotate(angle - mLastAngle, px, py);
		mLastDistance = distance;
		mLastAngle = angle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				float[] p = getCorners();
				// The delete circle is tried first, then the handle, then the picture, so a circle
				// over the picture wins.
				if (mInEdit && inCircle(x, y, p[0], p[1])) {
					mMode = MODE_DELETE;
				} else if (mInEdit && inCircle(x, y, p[4], p[5])) {
					mMode = MODE_HANDLE;
					float[] c = getCenter();
					// Distance and angle are taken from the picture's centre to the finger, so
					// moving the finger outward enlarges the picture and moving it around turns
					// it.
					remember(c[0], c[1], x, y);
				} else if (inSticker(x, y)) {
					mMode = MODE_DRAG;
					if (mListener != null) {
						mListener.onEdit(this);
					}
				} else {
					mMode = MODE_NONE;
					// Returning false on down leaves this whole gesture to the views below.
					return false;
				}
				mLastX = x;
				mLastY = y;
				if (getParent() != null) {
					// Keeps parents from taking over the gesture once it has begun here.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only a drag becomes a two-finger gesture, and only with exactly two fingers
				// down; the midpoint becomes the reference, so the picture does not jump.
				if (mMode == MODE_DRAG && event.getPointerCount() == 2) {
					mMode = MODE_TWO_FINGER;
					remember(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
					mLastX = (event.getX(0) + event.getX(1)) / 2;
					mLastY = (event.getY(0) + event.getY(1)) / 2;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMode == MODE_DRAG) {
					mMatrix.postTranslate(x - mLastX, y - mLastY);
					mLastX = x;
					mLastY = y;
					invalidate();
				} else if (mMode == MODE_HANDLE) {
					float[] c = getCenter();
					// The centre is recomputed on each move; pivoting at it keeps it in place, so
					// scale and rotation come from the finger alone.
					scaleAndRotate(c[0], c[1], x, y, c[0], c[1]);
					invalidate();
				} else if (mMode == MODE_TWO_FINGER && event.getPointerCount() >= 2) {
					float midX = (event.getX(0) + event.getX(1)) / 2;
					float midY = (event.getY(0) + event.getY(1)) / 2;
					// The picture first follows the midpoint, then scales and turns about the new
					// midpoint.
					mMatrix.postTranslate(midX - mLastX, midY - mLastY);
					scaleAndRotate(event.getX(0), event.getY(0), event.getX(1), event.getY(1), midX, midY);
					mLastX = midX;
					mLastY = midY;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers ends the gesture; the remaining finger does not drag
				// until a new touch down.
				if (mMode == MODE_TWO_FINGER) {
					mMode = MODE_NONE;
				}
				break;
			case MotionEvent.ACTION_UP: {
				float[] p = getCorners();
				// Fires only when the finger lifts still inside the delete circle, as a click
				// would; the view does not remove itself.
				if (mMode == MODE_DELETE && inCircle(x, y, p[0], p[1]) && mListener != null) {
					mListener.onDeleteClick();
				}
				mMode = MODE_NONE;
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				mMode = MODE_NONE;
				break;
			default:
				break;
		}
		return true;
	}
}
