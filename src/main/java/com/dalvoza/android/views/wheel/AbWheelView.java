/*
 * Draws a vertical picker whose position is the pair currentItem plus scrollingOffset, the pixel
 * shift of the rows from their resting place. Finger moves and Scroller steps both go through
 * doScroll, which folds whole rows of offset into currentItem and leaves a remainder of about half
 * a row at most. computeScroll feeds the Scroller's positions to doScroll as deltas against
 * lastScrollerY, and when the scroller finishes, justify starts a short scroll that brings the
 * offset back to zero. Setters that replace the adapter or the item call stopScrolling first, so
 * no leftover offset or running animation acts on the new state.
 */
package com.dalvoza.android.views.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件.
 * <p>Shows five rows of the adapter's items, the current one in the middle over the centre
 * drawable, with the label after it. A vertical drag moves the rows by row height and a fling keeps
 * them going; every change of the current item is passed to the changing listeners.</p>
 */
public class AbWheelView extends View {

	/**
	 * 滚轮值改变的监听器.
	 */
	public interface AbOnWheelChangedListener {
		/**
		 * @param wheel 滚轮
		 * @param oldValue 原来的项目索引
		 * @param newValue 新的项目索引
		 */
		void onChanged(AbWheelView wheel, int oldValue, int newValue);
	}

	// 可见的行数
	private static final int VISIBLE_ITEMS = 5;

	// 回到整行位置的动画时间
	private static final int JUSTIFY_DURATION = 200;

	/**
	 * While null, getItemsCount gives zero, so only the centre drawable is drawn and touches are
	 * ignored.
	 */
	private AbWheelAdapter adapter;

	/**
	 * When true, indexes wrap modulo the item count in both drawing and scrolling, so the row
	 * above the first item shows the last one; when false, scrolling stops at the ends.
	 */
	private boolean cyclic;

	private String label;

	/**
	 * Kept in 0..count-1 by clamp or by the modulo in doScroll, and 0 when there are no items.
	 */
	private int currentItem;

	private Drawable centerSelectDrawable;

	/**
	 * Its text size also sets the row height, so changing it changes layout as well as drawing.
	 */
	private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Kept apart from valuePaint because onDraw sets the paint from it for every row before
	 * lowering that row's alpha.
	 */
	private int valueTextColor = 0xff333333;

	/**
	 * changeCurrentItem iterates over a copy, so a listener may add listeners during its callback
	 * without breaking the loop.
	 */
	private List<AbOnWheelChangedListener> changingListeners = new ArrayList<AbOnWheelChangedListener>();

	// 当前项相对中心的偏移（像素），正值向下
	private int scrollingOffset;

	private Scroller scroller;

	/**
	 * Last scroller Y passed on to doScroll; it is reset to 0 before each fling or startScroll,
	 * since both start at y 0.
	 */
	private int lastScrollerY;

	private VelocityTracker velocityTracker;

	/**
	 * Advanced only by the whole-pixel part of each move, so fractions of a pixel carry over to
	 * the next move instead of being lost.
	 */
	private float lastTouchY;

	/**
	 * Release speed in pixels per second above which the wheel flings instead of justifying.
	 */
	private int minFlingVelocity;

	public AbWheelView(Context context) {
		this(context, null);
	}

	public AbWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		float defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		valuePaint.setTextSize(defaultSize);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(defaultSize);
		labelPaint.setColor(0xffbfbfbf);
	}

	public void setAdapter(AbWheelAdapter adapter) {
		this.adapter = adapter;
		stopScrolling();
		// The old index may lie beyond the new adapter's items; clamp pulls it to the last item,
		// or 0 when empty, and listeners are not told.
		currentItem = clamp(currentItem);
		requestLayout();
		invalidate();
	}

	public AbWheelAdapter getAdapter() {
		return adapter;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/**
	 * 设置显示在当前项后面的单位文字.
	 */
	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	/**
	 * 设置当前项. An index outside the items is moved to the nearest end (first or last item).
	 */
	public void setCurrentItem(int index) {
		// The fling is stopped first so it cannot move the wheel away from the chosen item, and
		// the zeroed offset puts the item exactly in the middle.
		stopScrolling();
		changeCurrentItem(clamp(index));
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 项目文字大小（像素） */
	public void setValueTextSize(int textSize) {
		valuePaint.setTextSize(textSize);
		requestLayout();
		invalidate();
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
		invalidate();
	}

	/** 单位文字大小（像素） */
	public void setLabelTextSize(int textSize) {
		labelPaint.setTextSize(textSize);
		requestLayout();
		invalidate();
	}

	public void setLabelTextColor(int color) {
		labelPaint.setColor(color);
		invalidate();
	}

	/**
	 * 设置中间选中行的背景.
	 */
	public void setCenterSelectDrawable(Drawable drawable) {
		centerSelectDrawable = drawable;
		invalidate();
	}

	public void addChangingListener(AbOnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/**
	 * Example: with 10 items, 15 gives 9 and -3 gives 0; with no items every index gives 0.
	 */
	private int clamp(int index) {
		int count = getItemsCount();
		if (count <= 0 || index < 0) {
			return 0;
		}
		return Math.min(index, count - 1);
	}

	private void changeCurrentItem(int newItem) {
		// Scrolling within one row keeps the same index, so no callback fires.
		if (newItem == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = newItem;
		for (AbOnWheelChangedListener listener : new ArrayList<AbOnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, newItem);
		}
	}

	/** 行高为文字大小的两倍 */
	private int getItemHeight() {
		// At least 1, so the divisions in doScroll and onDraw never divide by zero. With 36 px
		// text, rows are 72 px.
		return Math.max(1, (int) (valuePaint.getTextSize() * 2));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width fits the widest item, plus (with a label) half the text size and twice the
		// label width, plus one row height of extra room. The height fits five rows.
		float maxWidth = 0;
		int count = getItemsCount();
		for (int i = 0; i < count; i++) {
			String item = adapter.getItem(i);
			if (item != null) {
				maxWidth = Math.max(maxWidth, valuePaint.measureText(item));
			}
		}
		if (label != null && label.length() > 0) {
			maxWidth += valuePaint.getTextSize() / 2 + labelPaint.measureText(label) * 2;
		}
		int width = (int) maxWidth + getPaddingLeft() + getPaddingRight() + getItemHeight();
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		int contentTop = getPaddingTop();
		int contentHeight = getHeight() - contentTop - getPaddingBottom();
		float centerY = contentTop + contentHeight / 2f;
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;

		if (centerSelectDrawable != null) {
			int top = (int) (centerY - itemHeight / 2f);
			centerSelectDrawable.setBounds(0, top, getWidth(), top + itemHeight);
			centerSelectDrawable.draw(canvas);
		}

		int count = getItemsCount();
		if (count <= 0) {
			return;
		}
		Paint.FontMetrics fm = valuePaint.getFontMetrics();
		// Shifts the baseline so the middle between ascent and descent sits on the row centre:
		// ascent -30 and descent 8 give 11.
		float baselineShift = -(fm.ascent + fm.descent) / 2f;
		// Five visible rows give range 3, one row past each visible edge, so a row sliding in
		// during a scroll is drawn before it fully enters; the clip cuts it at the padding.
		int range = VISIBLE_ITEMS / 2 + 1;
		canvas.save();
		canvas.clipRect(0, contentTop, getWidth(), contentTop + contentHeight);
		for (int i = -range; i <= range; i++) {
			int index = currentItem + i;
			if (cyclic) {
				// The double modulo keeps the index non-negative: with 10 items, -2 gives 8.
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float rowCenter = centerY + i * itemHeight + scrollingOffset;
			// 离中心越远越淡
			float distance = Math.min(1f, Math.abs(rowCenter - centerY) / (itemHeight * (range + 0.5f)));
			// Distance is 0 at the centre and reaches 1 at three and a half rows, so alpha falls
			// to 20% of the colour's alpha. A row one row away has distance about 0.29 and about
			// 77% alpha. The colour is set first because setting it also resets alpha.
			valuePaint.setColor(valueTextColor);
			valuePaint.setAlpha((int) (Color.alpha(valueTextColor) * (1f - distance * 0.8f)));
			canvas.drawText(text, centerX, rowCenter + baselineShift, valuePaint);
		}
		canvas.restore();

		if (label != null && label.length() > 0) {
			// count is known to be positive here; the label starts a quarter of the text size past
			// the right edge of the current item's text and is centred on the middle row.
			String centerText = adapter.getItem(currentItem);
			float textWidth = centerText == null ? 0 : valuePaint.measureText(centerText);
			Paint.FontMetrics lfm = labelPaint.getFontMetrics();
			canvas.drawText(label, centerX + textWidth / 2 + valuePaint.getTextSize() / 4,
					centerY - (lfm.ascent + lfm.descent) / 2f, labelPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the gesture go to other views while the wheel is disabled or empty.
		if (!isEnabled() || getItemsCount() <= 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stopScrolling();
				lastTouchY = event.getY();
				if (getParent() != null) {
					// Stops parents such as a scroll view from taking over the vertical drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int delta = (int) (event.getY() - lastTouchY);
				if (delta != 0) {
					lastTouchY += delta;
					doScroll(delta);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Velocity is in pixels per second. The tracker is recycled on up and on cancel
				// alike, so the next touch obtains a new one.
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				if (Math.abs(velocity) > minFlingVelocity) {
					lastScrollerY = 0;
					// Starts at y 0 with wide bounds both ways; doScroll ends it early at either
					// end of a non-cyclic wheel.
					scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
					invalidate();
				} else {
					justify();
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Moves the rows by delta pixels; each half row passed moves the current item by one.
	 * @return false when a non-cyclic wheel hit its first or last item
	 */
	private boolean doScroll(int delta) {
		int itemHeight = getItemHeight();
		scrollingOffset += delta;
		// Example with 72 px rows: an offset of 40 rounds to shift 1, so the item above becomes
		// current and the offset drops to -32; an offset of 30 rounds to 0 and is kept.
		int shift = Math.round((float) scrollingOffset / itemHeight);
		int newItem = currentItem - shift;
		boolean inside = true;
		int count = getItemsCount();
		if (cyclic && count > 0) {
			newItem = ((newItem % count) + count) % count;
		} else {
			// Without wrapping, the shift is recomputed from the clamped item, so the offset loses
			// only the rows actually moved.
			int clamped = clamp(newItem);
			inside = clamped == newItem;
			shift = currentItem - clamped;
			newItem = clamped;
		}
		scrollingOffset -= shift * itemHeight;
		if (!inside) {
			// Past an end, the offset is held within half a row, so the first or last item can be
			// pulled at most half a row off centre.
			scrollingOffset = Math.max(-itemHeight / 2, Math.min(itemHeight / 2, scrollingOffset));
		}
		changeCurrentItem(newItem);
		invalidate();
		return inside;
	}

	/** 滚回到整行位置 */
	private void justify() {
		// With an offset of -32, this scrolls 32 px down over 200 ms through doScroll, ending at
		// offset 0 on the same item.
		if (scrollingOffset != 0) {
			lastScrollerY = 0;
			scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
			invalidate();
		}
	}

	private void stopScrolling() {
		scroller.forceFinished(true);
		// Only the offset is reset; currentItem stays, so a partial row is dropped without
		// notifying anyone.
		scrollingOffset = 0;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			// Each step passes the change since the last step. Reaching an end stops the fling at
			// once. A finished scroller triggers justify, which does nothing once the offset is
			// zero, and that ends the loop.
			boolean inside = doScroll(y - lastScrollerY);
			lastScrollerY = y;
			if (!inside) {
				scroller.forceFinished(true);
			}
			if (scroller.isFinished()) {
				justify();
			} else {
				invalidate();
			}
		}
	}
}
