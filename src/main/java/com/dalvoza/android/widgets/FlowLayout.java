/*
 * Lays out children in rows, using the same wrapping rule in both passes: a child joins the
 * current row unless it would pass the right edge and the row already holds something. onMeasure
 * walks the children to find each row's height and the widest row. onLayout repeats the walk with
 * the measured sizes, so both passes must keep identical rules, or children would land outside the
 * measured height. GONE children take no space.
 */
package com.dalvoza.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：children are laid out left to right and wrap to a new row when the next one (with its
 * margins) would pass the right edge. A row is as tall as its tallest child with margins.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit, nothing wraps and all children share one row.
		int maxRight = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingRight();

		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// No used space is passed, so each child may be as wide as the whole layout minus
			// padding and its margins.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// The second test keeps the first child of a row there even when it is too wide: with
			// 300 px of room, a 350 px child sits alone, and the next child starts a new row.
			if (x + childWidth > maxRight && x > getPaddingLeft()) {
				// 换行
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			x += childWidth;
			// The right edge of the widest row, left padding included, which gives the
			// wrap-content width.
			usedWidth = Math.max(usedWidth, x);
			rowHeight = Math.max(rowHeight, childHeight);
		}
		// An exact width is kept as given; otherwise the layout is as wide as the widest row,
		// limited by the spec.
		int width = widthMode == MeasureSpec.EXACTLY ? widthSize
				: resolveSize(usedWidth + getPaddingRight(), widthMeasureSpec);
		// The top of the last row plus its height: rows of 40 and 60 px with 8 px padding on each
		// side give 116.
		int height = resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (x + childWidth > maxRight && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			// Margins lie outside the child's box, which starts after its left and top margins and
			// is exactly its measured size.
			int left = x + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only these params are accepted, because both passes cast to them to read margins; other
		// params are converted through generateLayoutParams.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without params wrap their content and have zero margins.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Keeps the source's margins when it has any; plain params get zero margins.
		if (p instanceof MarginLayoutParams) {
			return new LayoutParams((MarginLayoutParams) p);
		}
		return new LayoutParams(p);
	}

	/**
	 * 流式布局的布局参数（带外边距）.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}
	}
}
