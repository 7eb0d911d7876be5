/*
 * Small working replacement for ConvenientBanner (an auto-turning image banner; not served by
 * any registry), written from the app's callers.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A ViewPager of pages made by a holder creator, with indicator dots at the bottom centre, that
 * can turn to the next page (wrapping round) every N ms.
 */
public class ConvenientBanner<T> extends FrameLayout {
	private final ViewPager mViewPager;
	private final LinearLayout mIndicator;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int[] mIndicatorIds;
	private long mTurningMs;

	private final Runnable mTurnTask = new Runnable() {
		@Override
		public void run() {
			int count = mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
			if (count > 1) {
				mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
			}
			mHandler.postDelayed(this, mTurningMs);
		}
	};

	public ConvenientBanner(Context context) {
		this(context, null);
	}

	public ConvenientBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewPager = new ViewPager(context);
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicator = new LinearLayout(context);
		mIndicator.setOrientation(LinearLayout.HORIZONTAL);
		int padding = (int) (6 * getResources().getDisplayMetrics().density);
		mIndicator.setPadding(padding, padding, padding, padding);
		addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndicator();
			}
		});
	}

	/** Replaces the pages with one per item of datas, made by holderCreator. */
	public ConvenientBanner<T> setPages(CBViewHolderCreator<? extends CBPageAdapter.Holder<T>> holderCreator, List<T> datas) {
		mViewPager.setAdapter(new CBPageAdapter<T>(holderCreator, datas));
		setPageIndicator(mIndicatorIds);
		return this;
	}

	/** Shows one dot per page: indicatorIds[0] for the others, indicatorIds[1] for the current one. */
	public ConvenientBanner<T> setPageIndicator(int[] indicatorIds) {
		mIndicatorIds = indicatorIds;
		mIndicator.removeAllViews();
		int count = mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
		if (indicatorIds != null) {
			int margin = (int) (3 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < count; i++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(margin, 0, margin, 0);
				mIndicator.addView(new ImageView(getContext()), params);
			}
			updateIndicator();
		}
		return this;
	}

	/** Turns to the next page every turningMs while started. */
	public ConvenientBanner<T> startTurning(long turningMs) {
		stopTurning();
		mTurningMs = turningMs;
		mHandler.postDelayed(mTurnTask, turningMs);
		return this;
	}

	public void stopTurning() {
		mHandler.removeCallbacks(mTurnTask);
	}

	public int getCurrentItem() {
		return mViewPager.getCurrentItem();
	}

	private void updateIndicator() {
		int current = mViewPager.getCurrentItem();
		for (int i = 0; i < mIndicator.getChildCount(); i++) {
			((ImageView) mIndicator.getChildAt(i)).setImageResource(mIndicatorIds[i == current ? 1 : 0]);
		}
	}
}
