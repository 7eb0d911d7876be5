/*
 * Binds feed plan entries to rows of the plan editing list, numbering each row as a meal and
 * prefixing its time and feed weight with localized labels. The meal number comes from the row
 * position, not from the bean, so the numbering always follows list order.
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
 * 我的编辑计划Adapter
 * 
 */
public class PEditPlanAdapter extends SimpleBaseAdapter<FeedPlanBean> {
	/**
	 * Kept alongside the base class so the label strings can be loaded from resources while
	 * binding.
	 */
	private Context mContext;

	public PEditPlanAdapter(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public int initLayoutRes() {
		return R.layout.equ_p_edit_item;
	}

	@Override
	public View getViewByViewHolder(int position, View view, ViewGroup parent) {
		TextView mealNumTv = ViewHolder.findViewById(view, R.id.tv_meal_num);
		TextView timeTv = ViewHolder.findViewById(view, R.id.tv_time);
		TextView feedNumTv = ViewHolder.findViewById(view, R.id.tv_feed_num);

		// Meals are numbered from one, so position 0 formats as meal 1 and position 2 as meal 3.
		mealNumTv.setText(String.format(mContext.getString(R.string.p_edit_meal_num), (position + 1)));

		// The time text is the label, a tab, then timeconvert reformatted from HH:mm:ss to HH:mm,
		// e.g. the label, a tab and 07:15.
		StringBuffer time = new StringBuffer();
		time.append(mContext.getString(R.string.p_edit_time)).append("\t");
		time.append(DateTimeUtils.getStringDateTime(mList.get(position).timeconvert,
				"HH:mm:ss", "HH:mm"));
		timeTv.setText(time);

		// Unlike the plain feed plan list, the weight is appended with no unit, so a feed_weight
		// of 20 shows as the label, a tab and 20.
		StringBuffer feedNum = new StringBuffer();
		feedNum.append(mContext.getString(R.string.p_edit_feeds)).append("\t");
		feedNum.append(mList.get(position).feed_weight);
		feedNumTv.setText(feedNum);
		return view;
	}
}
