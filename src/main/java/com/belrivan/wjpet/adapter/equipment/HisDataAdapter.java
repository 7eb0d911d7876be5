/*
 * Shows one feeding record per row, with the amount in grams and the feed time, reusing the
 * feed-plan item layout.
 */
package com.belrivan.wjpet.adapter.equipment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.equipment.HisDataBean;
import com.dalvoza.android.adapter.SimpleBaseAdapter;

/**
 * 喂食历史adapter：每次喂食的食量与时间
 */
public class HisDataAdapter extends SimpleBaseAdapter<HisDataBean> {

	public HisDataAdapter(Context context) {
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
		// The amount gets a gram suffix by string concatenation, so a feeded of 30 shows as "30g";
		// the time is shown as received.
		feedNumTv.setText(mList.get(position).feeded + "g");
		timeTv.setText(mList.get(position).feedtime);
		return view;
	}
}
