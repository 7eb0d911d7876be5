/*
 * Binds followed users to rows of the attention list, loading each avatar from the server and
 * showing the nickname. Tapping an avatar opens MyActivity for that user and passes along whether
 * they are followed.
 */
package com.belrivan.wjpet.adapter.my;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.widgets.CircleImageView;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.my.AttentionBean;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.network.RequestUtil;

/**
 * 关注列表Adapter
 * 
 */
public class AttentionAdapter extends SimpleBaseAdapter<AttentionBean> {
	/**
	 * An Activity rather than a plain Context is kept because the avatar click starts another
	 * activity from it.
	 */
	private Activity mActivity;

	public AttentionAdapter(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	public int initLayoutRes() {
		return R.layout.my_attention_list_item;
	}

	@Override
	public View getViewByViewHolder(final int position, View view, ViewGroup viewGroup) {
		CircleImageView circleImageView = (CircleImageView) ViewHolder.findViewById(view,
				R.id.circleImageView);
		TextView nicknameTv = ViewHolder.findViewById(view, R.id.tv_nickname);

		// The avatar path is resolved against the server URL, and def_avatar is shown while
		// loading, on failure and when there is no image.
		ImageLoaderUtils.getInstance(mActivity).displayImage(
				MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(),
						mList.get(position).headicon), circleImageView, R.drawable.def_avatar,
				R.drawable.def_avatar, R.drawable.def_avatar);
		// The listener is set again on every bind, so a recycled row never keeps the previous
		// user's click target; position is final so the click can look up the entry.
		circleImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, MyActivity.class);
				// The entry is read at click time, so the extras reflect the list as it stands
				// when the avatar is tapped.
				intent.putExtra("userId", mList.get(position).userid);
				intent.putExtra("isAttention", mList.get(position).isattention);
				mActivity.startActivity(intent);
			}
		});

		nicknameTv.setText(mList.get(position).nickname);
		return view;
	}
}
