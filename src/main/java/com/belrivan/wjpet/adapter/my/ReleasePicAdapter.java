/*
 * Binds the user's published pictures to list rows, each showing the post date and a content row
 * holding the picture and its name. The content row is inflated fresh on each bind and placed into
 * the item's container after the old one is cleared.
 */
package com.belrivan.wjpet.adapter.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.utils.DateTimeUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.my.ReleasePicBean;
import com.belrivan.wjpet.network.RequestUtil;

/**
 * 发布的图片Adapter
 * 
 */
public class ReleasePicAdapter extends SimpleBaseAdapter<ReleasePicBean> {
	/**
	 * Kept for the layout inflater and the image loader used while binding.
	 */
	private Context mContext;

	public ReleasePicAdapter(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public int initLayoutRes() {
		return R.layout.my_main_rele_pic_item;
	}

	@Override
	public View getViewByViewHolder(int position, View view, ViewGroup viewGroup) {
		TextView timeTv = ViewHolder.findViewById(view, R.id.tv_time);
		LinearLayout contentLayoutLl = ViewHolder.findViewById(view, R.id.ll_content_layout);

		// createtime is formatted as month and day with Chinese unit characters, e.g. 05月12日.
		timeTv.setText(DateTimeUtils.getStringDateTime(mList.get(position).createtime, "MM月dd日"));

		// A recycled item view still holds the previous post's content row: it is replaced, so the
		// row shows this post's picture and name and never stacks a second row.
		contentLayoutLl.removeAllViews();
		// attachToRoot is false, so the view is not added to the list itself; it is added to the
		// content container further down.
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.my_main_rele_pic_item_content, viewGroup, false);
		ImageView pictureIv = (ImageView) contentView.findViewById(R.id.iv_picture);
		TextView contentTv = (TextView) contentView.findViewById(R.id.tv_content);

		// The picture path is joined with the server URL, and def_img is shown while loading, on
		// failure and when there is no image.
		ImageLoaderUtils.getInstance(mContext).displayImage(
				MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(),
						mList.get(position).url), pictureIv, R.drawable.def_img,
				R.drawable.def_img, R.drawable.def_img);
		contentTv.setText(mList.get(position).name);

		// Added only after its picture and name are set, so the container holds exactly one
		// content row for this post.
		contentLayoutLl.addView(contentView);
		return view;
	}
}
