/*
 * Binds one person row of the circle list: the avatar, nickname, pet type and city, a follow
 * toggle, and a strip of that person's pictures, each opening its own screen. The follow toggle
 * flips the icon at once, then changeAttention posts addAttention or quitAttention with the
 * logged-in user's id. On a status "1" reply it writes the new state into the row's bean and
 * rebinds; otherwise it rebinds with the old state, which puts the icon back. Rows are reused, so
 * every bind rebuilds the picture strip from scratch.
 */
package com.belrivan.wjpet.adapter.circle;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.CircleImageView;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.circle.ComPersonBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.ui.activity.picture.PicDetailActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 圈子人员列表Adapter：头像、昵称、宠物类型、城市、关注按钮和TA的图片
 */
public class PersonListAdapter extends SimpleBaseAdapter<ComPersonBean> {
	private Activity mActivity;

	public PersonListAdapter(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	public int initLayoutRes() {
		return R.layout.cir_person_list_item;
	}

	@Override
	public View getViewByViewHolder(final int position, View view, ViewGroup viewGroup) {
		CircleImageView circleImageView = ViewHolder.findViewById(view, R.id.circleImageView);
		TextView nicknameTv = ViewHolder.findViewById(view, R.id.tv_nickname);
		TextView typeTv = ViewHolder.findViewById(view, R.id.tv_type);
		TextView cityTv = ViewHolder.findViewById(view, R.id.tv_city);
		final ImageButton attentionIbtn = ViewHolder.findViewById(view, R.id.ibtn_attention);
		LinearLayout picturesLl = ViewHolder.findViewById(view, R.id.ll_pictures);
		final ComPersonBean bean = mList.get(position);

		// 头像：进入TA的主页
		ImageLoaderUtils.getInstance(mActivity).displayImage(
				MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), bean.headicon), circleImageView,
				R.drawable.def_avatar, R.drawable.def_avatar, R.drawable.def_avatar);
		circleImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, MyActivity.class);
				// The profile screen receives the target user's id and current follow flag; the
				// own-profile entry in MainActivity starts the same screen without userId.
				intent.putExtra("userId", bean.userid);
				intent.putExtra("isAttention", bean.isattention);
				mActivity.startActivity(intent);
			}
		});

		nicknameTv.setText(bean.nickname);
		typeTv.setText(bean.pettypename);
		cityTv.setText(bean.cityname);

		// 关注按钮：同粉丝列表，图标先变，请求失败时重新绑定恢复
		final String isAttention = bean.isattention;
		// The icon shows followed only for exactly "Y"; any other value shows the unfollowed icon.
		attentionIbtn.setImageResource(StringUtils.equals("Y", isAttention)
				? R.drawable.com_attention_yes : R.drawable.com_attention_no);
		attentionIbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Which way the tap goes is read from the value captured when the row was bound;
				// it changes only after notifyDataSetChanged rebinds the row.
				if (StringUtils.equals("N", isAttention)) {
					attentionIbtn.setImageResource(R.drawable.com_attention_yes);
					// The icon is set before any reply arrives, so the user sees the change
					// immediately.
					changeAttention(bean, "addAttention", "Y", "关注失败！");
				} else {
					attentionIbtn.setImageResource(R.drawable.com_attention_no);
					changeAttention(bean, "quitAttention", "N", "取消关注失败！");
				}
			}
		});

		// TA的图片：行被复用时先清空，点击进入图片详情
		picturesLl.removeAllViews();
		// The thumbnail edge is a dimension resource converted to pixels for the screen density;
		// the same number sizes the layout params and is passed to the URL builder.
		int size = mActivity.getResources().getDimensionPixelSize(R.dimen.imageview_80);
		List<ComPersonBean.PictureBean> pictures = bean.emolist;
		// A null emolist leaves the strip empty, because the loop condition checks it on every
		// pass.
		for (int i = 0; pictures != null && i < pictures.size(); i++) {
			// Each pass captures its own final picture, so every thumbnail's click opens the
			// picture it shows.
			final ComPersonBean.PictureBean picture = pictures.get(i);
			ImageView imageView = new ImageView(mActivity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			// Only a right margin is set, spacing the thumbnails along the strip; the last one
			// gets it too.
			lp.setMargins(0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.margin_4), 0);
			imageView.setLayoutParams(lp);
			ImageLoaderUtils.getInstance(mActivity).displayImage(
					MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), picture.url, size, size), imageView,
					R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, PicDetailActivity.class);
					// The detail screen is opened with the picture's emotionid under "imgId".
					intent.putExtra("imgId", picture.emotionid);
					mActivity.startActivity(intent);
				}
			});
			picturesLl.addView(imageView);
		}
		return view;
	}

	/**
	 * 关注或取消关注某人
	 *
	 * @param action     addAttention 或 quitAttention
	 * @param attention  成功后的关注状态
	 * @param failedText 服务器未给出原因时的提示
	 */
	private void changeAttention(final ComPersonBean bean, String action, final String attention, final String failedText) {
		// The action name is appended directly to the server URL, so "addAttention" and
		// "quitAttention" are separate endpoints.
		String url = RequestUtil.getAbsoluteUrl(action);
		Map<String, String> params = new HashMap<String, String>();
		// The follower is the logged-in user from preferences; with no saved userId an empty
		// string is sent.
		params.put("fromuserid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
		params.put("touserid", bean.userid);
		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(mActivity, "关注状态：" + response);
						// A null or empty reply gets a generic toast and returns before the status
						// check.
						if (null == response || 0 == response.length()) {
							ToastUtils.shortToast(mActivity, R.string.response_exception);
							return;
						}
						if (StringUtils.equals(response.optString("status"), "1")) {
							// Only here does the bean's state change; notifyDataSetChanged then
							// rebinds the row, so the captured isAttention and the icon match the
							// new value. A global broadcast follows so that other screens can
							// refresh.
							bean.isattention = attention;
							notifyDataSetChanged();
							// 发送关注状态变更广播
							mActivity.sendBroadcast(new Intent("com.belrivan.wjpet.action.ATTENTION"));
						} else {
							// On a failure status the bean still holds the old state, so rebinding
							// reverts the icon that was flipped on tap; the server's describe text
							// is shown instead of failedText when it is present.
							notifyDataSetChanged();
							String failDescribe = response.optString("describe");
							ToastUtils.shortToast(mActivity, StringUtils.isEmpty(failDescribe) ? failedText : failDescribe);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Network errors are shown only when the host activity is a BaseActivity.
						if (mActivity instanceof BaseActivity) {
							((BaseActivity) mActivity).showVolleyError(volleyError);
						}
					}
				});
		// Both RequestUtil methods enqueue the request in the same way; the target state only
		// picks which one is called.
		if (StringUtils.equals("Y", attention)) {
			RequestUtil.addAttentionSomeone(mActivity, jsonObjRequest);
		} else {
			RequestUtil.cancelAttentionSomeone(mActivity, jsonObjRequest);
		}
	}
}
