/*
 * Binds reminder messages to rows of the reminder list, showing each one's title, description and
 * a time derived from its creation time. The rows hold no state and set no click handling.
 */
package com.belrivan.wjpet.adapter.equipment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.utils.DateTimeUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.equipment.RemindMsgBean;

/**
 * 提醒列表adapter
 * 
 */
public class RemindAdapter extends SimpleBaseAdapter<RemindMsgBean> {

	public RemindAdapter(Context context) {
		super(context);
	}

	@Override
	public int initLayoutRes() {
		return R.layout.equ_remind_list_item;
	}

	@Override
	public View getViewByViewHolder(int position, View view, ViewGroup viewGroup) {
		TextView titleTv = ViewHolder.findViewById(view, R.id.tv_title);
		TextView contentTv = ViewHolder.findViewById(view, R.id.tv_content);
		TextView timeTv = ViewHolder.findViewById(view, R.id.tv_time);

		titleTv.setText(mList.get(position).title);
		contentTv.setText(mList.get(position).description);

		// The row shows the text that getTimeDifference derives from createtime, not the raw
		// creation time.
		timeTv.setText(DateTimeUtils.getTimeDifference(mList.get(position).createtime));
		return view;
	}
}
