/*
 * Shows each sticker choice by loading its image over the network: the bean's relative url is
 * combined with the server address and handed to the shared image loader, with def_img passed for
 * all of its placeholder images.
 */
package com.belrivan.wjpet.adapter.release;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.release.BubbleOrStickerBean;
import com.belrivan.wjpet.network.RequestUtil;

/**
 * 贴图 图片 的适配器
 * 
 */
public class EPStickerAdapter extends SimpleBaseAdapter<BubbleOrStickerBean> {

	private Context mContext;
	
	public EPStickerAdapter(Context context) {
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
		
		// Unlike the feed picture, no target size is passed, so the address is built from the
		// server address and the url alone.
		String pictureUrl = MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), mList.get(position).url);
		ImageLoaderUtils.getInstance(mContext).displayImage(pictureUrl, pictureIv, R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
		
		return rootView;
	}

}
