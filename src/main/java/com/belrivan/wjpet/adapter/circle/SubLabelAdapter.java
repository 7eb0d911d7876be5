/*
 * Binds one subscribed-label row: the label's icon, name and description, and a horizontal strip
 * of thumbnails for the pictures under it. No click listeners are set here, and the strip is
 * rebuilt on every bind because rows are reused.
 */
package com.belrivan.wjpet.adapter.circle;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.circle.SubLabelBean;
import com.belrivan.wjpet.network.RequestUtil;

import java.util.List;

/**
 * 订阅标签Adapter：标签图标、名称、描述和标签下的图片（行的点击由Fragment处理）
 */
public class SubLabelAdapter extends SimpleBaseAdapter<SubLabelBean> {
	private Context mContext;

	public SubLabelAdapter(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public int initLayoutRes() {
		return R.layout.cir_sub_label_list_item;
	}

	@Override
	public View getViewByViewHolder(int position, View view, ViewGroup viewGroup) {
		ImageView iconIv = ViewHolder.findViewById(view, R.id.iv_icon);
		TextView nameTv = ViewHolder.findViewById(view, R.id.tv_name);
		TextView contentTv = ViewHolder.findViewById(view, R.id.tv_content);
		LinearLayout picturesLl = ViewHolder.findViewById(view, R.id.ll_pictures);
		SubLabelBean bean = mList.get(position);

		// def_img is passed for all three drawable arguments, so a missing or failed icon shows
		// the default image.
		ImageLoaderUtils.getInstance(mContext).displayImage(
				MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), bean.icon), iconIv,
				R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
		nameTv.setText(bean.name);
		contentTv.setText(bean.description);

		// 标签下的图片：行被复用时先清空
		picturesLl.removeAllViews();
		// Thumbnails are squares whose edge is the imageview_80 dimension in pixels; the same
		// number goes into the layout params and into the image URL builder.
		int size = mContext.getResources().getDimensionPixelSize(R.dimen.imageview_80);
		List<SubLabelBean.LabelPicBean> pictures = bean.emolist;
		// A null emolist gives an empty strip. Without the removeAllViews above, a reused row
		// would keep the previous label's thumbnails and append these after them.
		for (int i = 0; pictures != null && i < pictures.size(); i++) {
			ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			// Only a right margin is applied, spacing the thumbnails along the strip.
			lp.setMargins(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.margin_4), 0);
			imageView.setLayoutParams(lp);
			ImageLoaderUtils.getInstance(mContext).displayImage(
					MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), pictures.get(i).url, size, size), imageView,
					R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
			picturesLl.addView(imageView);
		}
		return view;
	}
}
