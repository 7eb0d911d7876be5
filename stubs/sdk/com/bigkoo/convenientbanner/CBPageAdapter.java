/*
 * Small working replacement for ConvenientBanner (an auto-turning image banner; not served by
 * any registry), written from the app's callers.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Pages made by the holder creator, one holder per page, filled from the data list. */
public class CBPageAdapter<T> extends PagerAdapter {
	private final CBViewHolderCreator<? extends Holder<T>> mHolderCreator;
	private final List<T> mDatas;

	public CBPageAdapter(CBViewHolderCreator<? extends Holder<T>> holderCreator, List<T> datas) {
		mHolderCreator = holderCreator;
		mDatas = datas;
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Holder<T> holder = mHolderCreator.createHolder();
		View view = holder.createView(container.getContext());
		holder.UpdateUI(container.getContext(), position, mDatas.get(position));
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public interface Holder<T> {
		View createView(Context context);

		void UpdateUI(Context context, int position, T data);
	}
}
