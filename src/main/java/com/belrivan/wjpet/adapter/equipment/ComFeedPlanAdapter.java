/*
 * Binds each feed plan entry to a row of the equ_feed_plan_item layout, showing its feed weight in
 * grams and its time without seconds.
 */
package com.belrivan.wjpet.adapter.equipment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.utils.DateTimeUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.equipment.FeedPlanBean;

/**
 * 我的喂养计划adapter
 * 
 */
public class ComFeedPlanAdapter extends SimpleBaseAdapter<FeedPlanBean> {

	public ComFeedPlanAdapter(Context context) {
		super(context);
	}

	@Override
	public int initLayoutRes() {
		return R.layout.equ_feed_plan_item;
	}

	@Override
	public View getViewByViewHolder(int position, View view, ViewGroup parent) {
		TextView feedNumTv = ViewHolder.findViewById(view, R.id.tv_feed_num);
		TextView timeTv = ViewHolder.findViewById(view, R.id.tv_time);

		// The weight is shown with a literal "g" appended, so a feed_weight of 20 reads as 20g.
		feedNumTv.setText(mList.get(position).feed_weight + "g");

		// timeconvert is read with the HH:mm:ss pattern and written back with HH:mm, so a stored
		// 08:30:00 is shown as 08:30.
		timeTv.setText(DateTimeUtils.getStringDateTime(mList.get(position).timeconvert,
				"HH:mm:ss", "HH:mm"));

		return view;
	}
}
