/*
 * Binds each comment entry to a list row by filling the avatar, sender name, comment text, time
 * since creation and a picture. The picture is requested at a fixed pixel size, read once from
 * dimension resources in initBasicData and reused for every row.
 */
package com.belrivan.wjpet.adapter.news;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.utils.DateTimeUtils;
import com.dalvoza.android.widgets.CircleImageView;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.news.CommentBean;
import com.belrivan.wjpet.network.RequestUtil;

/**
 * 消息界面“好友评价”模块列表适配器
 * 
 */

public class CommentAdapter extends SimpleBaseAdapter<CommentBean> {

	/**
	 * Kept so every row can pass it to ImageLoaderUtils.getInstance.
	 */
	private Context mContext;
	private int imgWidth;			// 请求网络图片时的宽度
	private int imgHeight;			// 请求网络图片时的高度

	public CommentAdapter(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public int initLayoutRes() {
		return R.layout.news_comment_list_item;
	}
	
	@Override
	protected void initBasicData(Context context) {
		super.initBasicData(context);
		// getDimensionPixelSize turns the dimension into whole pixels for the current screen
		// density, so the picture request size follows the device.
		imgWidth = context.getResources().getDimensionPixelSize(R.dimen.imageview_108);
		imgHeight = context.getResources().getDimensionPixelSize(R.dimen.imageview_80);
	}

	@Override
	public View getViewByViewHolder(int position, View convertView, ViewGroup parent) {
		CircleImageView civ = ViewHolder.findViewById(convertView, R.id.circleImageView);
		TextView titleTv =  ViewHolder.findViewById(convertView, R.id.tv_title);
		TextView contentTv =  ViewHolder.findViewById(convertView, R.id.tv_content);
		TextView timeTv =  ViewHolder.findViewById(convertView, R.id.tv_time);
		ImageView ivPicture =  ViewHolder.findViewById(convertView, R.id.iv_picture);
		
		// 头像
		ImageLoaderUtils.getInstance(mContext)
		.displayImage(MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), mList.get(position).fromheadicon), civ,
				R.drawable.def_avatar, R.drawable.def_avatar, R.drawable.def_avatar);
		
		titleTv.setText(mList.get(position).formusername);
		contentTv.setText(mList.get(position).content);
		// createtime is shown as a difference from now rather than as a date.
		timeTv.setText(DateTimeUtils.getTimeDifference(mList.get(position).createtime));
		
		// 图片
		ImageLoaderUtils.getInstance(mContext).displayImage(
				MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), mList.get(position).url, imgWidth, imgHeight), ivPicture,
				R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
		
		return convertView;
	}

}
