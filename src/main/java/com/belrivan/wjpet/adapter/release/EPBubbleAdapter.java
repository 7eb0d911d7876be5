/*
 * Shows each bubble choice as a local drawable: every item is a map whose "bubbleResId" entry
 * holds the drawable resource id, set into the row's image view.
 */
package com.belrivan.wjpet.adapter.release;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.belrivan.wjpet.R;

import java.util.HashMap;

/**
 * 气泡 图片 的适配器
 * 
 */
public class EPBubbleAdapter extends SimpleBaseAdapter<HashMap<String, Object>> {

	private Context mContext;
	
	public EPBubbleAdapter(Context context) {
		super(context);
		
		mContext = context;
	}

	@Override
	public int initLayoutRes() {
		return R.layout.rel_edit_pic_item_img;
	}

	@Override
	public View getViewByViewHolder(int position, View convertView,
			ViewGroup parent) {
		View rootView = convertView;
		ImageView pictureIv = ViewHolder.findViewById(rootView, R.id.iv_picture);
		
		// The entry must be an Integer; a missing key or a value of another type fails with an
		// exception at this cast.
		pictureIv.setImageResource((Integer) mList.get(position).get("bubbleResId"));
		
		return rootView;
	}

}
