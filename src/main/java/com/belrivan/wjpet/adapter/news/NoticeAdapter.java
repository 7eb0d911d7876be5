/*
 * Binds each notice entry to a list row, showing its title, description and the time since it was
 * created.
 */
package com.belrivan.wjpet.adapter.news;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.utils.DateTimeUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.news.NoticeBean;

/**
 * 消息界面“通知信息”模块列表适配器
 * 
 */

public class NoticeAdapter extends SimpleBaseAdapter<NoticeBean> {

	public NoticeAdapter(Context context) {
		super(context);
	}

	@Override
	public int initLayoutRes() {
		return R.layout.news_notice_list_item;
	}

	@Override
	public View getViewByViewHolder(int position, View convertView, ViewGroup parent) {
		// Each row shows only text, so it needs no context or image loader.
		TextView titleTv =  ViewHolder.findViewById(convertView, R.id.tv_title);
		TextView contentTv =  ViewHolder.findViewById(convertView, R.id.tv_content);
		TextView timeTv =  ViewHolder.findViewById(convertView, R.id.tv_time);
		
		titleTv.setText(mList.get(position).title);
		contentTv.setText(mList.get(position).description);
		// createtime is shown as a difference from now rather than as a date.
		timeTv.setText(DateTimeUtils.getTimeDifference(mList.get(position).createtime));
		
		return convertView;
	}
	
}
