package com.dalvoza.android.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单的列表适配器基类：子类只需给出条目布局和绑定数据的方法。
 * A base adapter over a list: subclasses give the row layout and bind one row.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {

	protected LayoutInflater mInflater;
	/** 数据源，从不为 null */
	protected List<T> mList = new ArrayList<T>();

	public SimpleBaseAdapter(Context context) {
		initBasicData(context);
	}

	/**
	 * Called once from the constructor. Subclasses that override it must call super first.
	 */
	protected void initBasicData(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** 条目布局资源 Id */
	public abstract int initLayoutRes();

	/** 绑定一个条目；convertView 已经是 initLayoutRes() 的布局 */
	public abstract View getViewByViewHolder(int position, View convertView, ViewGroup parent);

	/** 追加数据，null 忽略 */
	public void appendToList(List<T> list) {
		appendToList(false, list);
	}

	/**
	 * 追加数据。clearFirst 为 true 时先清空原有数据；list 为 null 时只清空（或什么也不追加）。
	 * The items are copied, so later changes to the caller's list do not reach the adapter.
	 */
	public void appendToList(boolean clearFirst, List<T> list) {
		List<T> copy = list == null ? null : new ArrayList<T>(list);
		if (clearFirst) {
			mList.clear();
		}
		if (copy != null) {
			mList.addAll(copy);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(initLayoutRes(), parent, false);
		}
		return getViewByViewHolder(position, convertView, parent);
	}

	/**
	 * 缓存条目中的子 View：每个 convertView 的 tag 中保存一个 SparseArray。
	 */
	public static class ViewHolder {

		@SuppressWarnings("unchecked")
		public static <V extends View> V findViewById(View convertView, int id) {
			SparseArray<View> holder = null;
			Object tag = convertView.getTag();
			if (tag instanceof SparseArray) {
				holder = (SparseArray<View>) tag;
			} else {
				holder = new SparseArray<View>();
				convertView.setTag(holder);
			}
			View childView = holder.get(id);
			if (childView == null) {
				childView = convertView.findViewById(id);
				holder.put(id, childView);
			}
			return (V) childView;
		}
	}
}
