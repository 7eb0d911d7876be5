/*
 * Binds each ComAttentionBean in mList to a feed row: caption, a square network picture, the
 * poster's avatar, nickname, relative time, comment count and praise count, plus click handlers.
 * All handlers except the avatar's first check login through CommonUtil and open the login screen
 * otherwise. Picture, comment, share and more actions open activities or dialogs with the item's
 * fields. The praise button posts to the server through doPraise, whose callback updates both the
 * row and the item in mList, so a later rebind shows the same state.
 */
package com.belrivan.wjpet.adapter.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.DateTimeUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.CircleImageView;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.picture.ComAttentionBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.ui.activity.picture.CommentActivity;
import com.belrivan.wjpet.ui.activity.picture.FullScreenActivity;
import com.belrivan.wjpet.ui.fragment.dialog.PicMoreDialog;
import com.belrivan.wjpet.ui.fragment.dialog.ShareDialog;
import com.belrivan.wjpet.util.CommonUtil;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RecommendAdapter extends SimpleBaseAdapter<ComAttentionBean> {

	private static final String TAG = RecommendAdapter.class.getSimpleName();

	private Activity mActivity;
	/**
	 * Target size of the feed picture in pixels; both come from the screen width, so the picture
	 * is a square as wide as the screen.
	 */
	private int imgWidth, imgHeight;
	/**
	 * Built once and shared by every row's picture view instead of being created on each bind.
	 */
	private RelativeLayout.LayoutParams imgParams;

	private CommonUtil mCommonUtil;

	public RecommendAdapter(Activity activity) {
		super(activity);

		mActivity = activity;
		mCommonUtil = CommonUtil.getInstance(activity);
	}

	@Override
	protected void initBasicData(Context context) {
		super.initBasicData(context);

		// On a 1080-pixel-wide screen both values are 1080, giving a 1080x1080 picture; the same
		// size is also passed to the URL builder below.
		imgWidth = ScreenUtils.getScreenWidth(context);
		imgHeight = ScreenUtils.getScreenWidth(context);
		imgParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
	}

	@Override
	public int initLayoutRes() {
		return R.layout.pic_recommend_item;
	}

	@Override
	public View getViewByViewHolder(int position, View convertView, ViewGroup parent) {
		// The row is not inflated here; convertView is used as the root for every view lookup.
		View rootView = convertView;
		TextView contentTv = ViewHolder.findViewById(rootView, R.id.tv_content);
		ImageView pictureIv = ViewHolder.findViewById(rootView, R.id.iv_picture);
		CircleImageView circleImageView = ViewHolder.findViewById(rootView, R.id.circleImageView);
		TextView nicknameTv = ViewHolder.findViewById(rootView, R.id.tv_nickname);
		TextView timeTv = ViewHolder.findViewById(rootView, R.id.tv_time);
		TextView commentTv = ViewHolder.findViewById(rootView, R.id.tv_comment);
		final TextView praiseTv = ViewHolder.findViewById(rootView, R.id.tv_praise);
		ImageButton shareIbtn = ViewHolder.findViewById(rootView, R.id.ibtn_share);
		ImageButton moreIbtn = ViewHolder.findViewById(rootView, R.id.ibtn_more);

		contentTv.setText(mList.get(position).name);
		pictureIv.setLayoutParams(imgParams);
		// The square size is passed along with the item's relative url and the server address to
		// build the picture's request address.
		String pictureUrl = MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), mList.get(position).url, imgWidth, imgHeight);
        ImageLoaderUtils.getInstance(mActivity).displayBigImage(pictureUrl, pictureIv, R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);  
		pictureIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Full-screen viewing needs a logged-in user; the whole item is handed over under
				// the extra "attentionBean".
				if (mCommonUtil.isLogin()) {
					Intent intent = new Intent(mActivity, FullScreenActivity.class);
					intent.putExtra("attentionBean", mList.get(position));
					mActivity.startActivity(intent);
				} else {	// 未登录
					mCommonUtil.startLoginActivity();
				}
			}
		});
		String avatarUrl = MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), mList.get(position).headicon);
        ImageLoaderUtils.getInstance(mActivity).displayImage(avatarUrl, circleImageView, R.drawable.def_avatar, R.drawable.def_avatar, R.drawable.def_avatar);  
        // Unlike the other actions, opening the poster's page needs no login; it passes the poster
        // id and the follow flag.
        circleImageView.setOnClickListener(new View.OnClickListener() {  
   		 @Override  
   		 public void onClick(View v) {  
   			 Intent intent = new Intent(mActivity, MyActivity.class);
   			 intent.putExtra("userId", mList.get(position).userid);
   			intent.putExtra("isAttention", mList.get(position).isattention);
   			 mActivity.startActivity(intent);
   		 }  
   	    });
		nicknameTv.setText(mList.get(position).username);
		// Shows createtime as a difference from now rather than as an absolute time.
		timeTv.setText(DateTimeUtils.getTimeDifference(mList.get(position).createtime));
		commentTv.setText(mList.get(position).commentcnt);
		commentTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCommonUtil.isLogin()) {
					// The comment screen gets the item's id, caption, picture url and poster in a
					// Bundle, with type fixed to "comment".
					Bundle bundle = new Bundle();
					Intent intent = new Intent(mActivity, CommentActivity.class);
					bundle.putString("type", "comment");
					bundle.putString("id", mList.get(position).id);
					bundle.putString("name", mList.get(position).name);
					bundle.putString("url", mList.get(position).url);
					bundle.putString("userid", mList.get(position).userid);
					bundle.putString("username", mList.get(position).username);
					intent.putExtras(bundle);
					mActivity.startActivity(intent);
				} else {	// 未登录
					mCommonUtil.startLoginActivity();
				}
			}
		});
		String praiseTag = mList.get(position).ispraise;
		// Only the string "1" marks the item as already praised; any other value shows the plain
		// icon.
		if (StringUtils.equals("1", praiseTag)) {
			praiseTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pic_praise_c, 0, 0, 0);
		} else {
			praiseTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pic_praise_n, 0, 0, 0);
		}
		praiseTv.setText(String.valueOf(mList.get(position).praisecnt));
		praiseTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCommonUtil.isLogin()) {
					// The filled icon is shown at once, before the server answers; the count
					// changes only in doPraise's callback.
					praiseTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pic_praise_c, 0, 0, 0);
					doPraise(position, praiseTv);
				} else {	// 未登录
					mCommonUtil.startLoginActivity();
				}
			}
		});
		shareIbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Share needs BaseActivity's fragment manager to show its dialog, so in any other
				// activity this button does nothing.
				if (mActivity instanceof BaseActivity) {
					if (mCommonUtil.isLogin()) {
						ShareDialog.newInstance(mActivity, "", mList.get(position).name, mList.get(position).url).show(((BaseActivity) mActivity).getSupportFragmentManager(), TAG);
					} else {
						mCommonUtil.startLoginActivity();
					}
				}
			}
		});
		moreIbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as share: the more dialog is shown only from a BaseActivity, after the
				// login check.
				if (mActivity instanceof BaseActivity) {
					if (mCommonUtil.isLogin()) {
						PicMoreDialog.newInstance(mActivity, mList.get(position).id, mList.get(position).userid, mList.get(position).url).show(((BaseActivity) mActivity).getSupportFragmentManager(), TAG);
					} else {
						mCommonUtil.startLoginActivity();
					}
				}
			}
		});

		return rootView;
	}

	/**
	 * 发送点赞（抱抱）信息，到后台
	 *
	 * @param position
	 * @param praiseTv
	 */
	private void doPraise(final int position, final TextView praiseTv) {
		// Posts the praise to the "praise" endpoint; row and item are updated only when the
		// response arrives.
		String url = RequestUtil.getAbsoluteUrl("praise");

		Map<String, String> params = new HashMap<>();
		// The sender is the user id saved in shared preferences, or an empty string if none is
		// stored; the receiver is the poster, and emotionid is the item id turned into a string.
		params.put("fromuserid", SharedPrefsUtil.getInstance(mActivity).getString(
				"userId", ""));
		params.put("userid", mList.get(position).userid);
		params.put("emotionid", "" + mList.get(position).id);

		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(
				Request.Method.POST,
				url,
				params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(mActivity, "点赞（抱抱）：" + response);
						// A null or empty JSON body counts as a bad response and only shows a
						// toast, leaving the item unchanged.
						if (response != null && response.length() != 0) {
							if (StringUtils.equals(response.optString("status"), "1")) {	// 点赞成功，更新UI界面
								// Example: with praisecnt 5 the row shows 6 and the item then
								// stores 6, so a rebind draws 6 with the filled icon.
								mList.get(position).ispraise = "1";
								praiseTv.setText(String.valueOf(mList.get(position).praisecnt + 1));
								mList.get(position).praisecnt = mList.get(position).praisecnt + 1;
							} else{
								// Any other status is taken as already praised: the flag is set
								// but the count stays as it was.
								mList.get(position).ispraise = "1";
								praiseTv.setText(String.valueOf(mList.get(position).praisecnt));
								ToastUtils.shortToast(mActivity, "您已经赞过啦！");
							}
						} else {
							ToastUtils.shortToast(mActivity, R.string.response_exception);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors are shown only when the host is a BaseActivity; the
						// item's data is not changed.
						if (mActivity instanceof BaseActivity) {
							((BaseActivity) mActivity).showVolleyError(error);
						}
					}
				}
		);

		// RequestUtil.doPraise sends the request; the handlers above run later, after this method
		// has returned.
		RequestUtil.doPraise(mActivity, jsonObjRequest);
	}

}
