/*
 * Binds fans to list rows and lets the user follow or unfollow each one from the row. Binding
 * draws the avatar, nickname and a follow icon chosen from the bean's isattention flag. A tap on
 * the icon flips the icon at once, then posts an add or quit attention request for that user. A
 * successful response writes the new flag into the bean and rebinds the list. A failed status only
 * rebinds, which redraws the icon from the unchanged flag and so reverts it.
 */
package com.belrivan.wjpet.adapter.my;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import com.belrivan.wjpet.bean.my.FansBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 粉丝列表Adapter
 * 
 */
public class FansAdapter extends SimpleBaseAdapter<FansBean> {
	/**
	 * Needed as an Activity to start MyActivity and to show request errors when it is a
	 * BaseActivity.
	 */
	private Activity mActivity;

	public FansAdapter(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	public int initLayoutRes() {
		return R.layout.my_fans_list_item;
	}

	@Override
	public View getViewByViewHolder(final int position, View view, ViewGroup viewGroup) {
		CircleImageView circleImageView = (CircleImageView) ViewHolder.findViewById(view,
				R.id.circleImageView);
		TextView nicknameTv = ViewHolder.findViewById(view, R.id.tv_nickname);
		// final because the click listener below changes this button's icon.
		final ImageButton attentionIbtn = ViewHolder.findViewById(view, R.id.ibtn_attention);

		ImageLoaderUtils.getInstance(mActivity).displayImage(
				MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(),
						mList.get(position).headicon), circleImageView, R.drawable.def_avatar,
				R.drawable.def_avatar, R.drawable.def_avatar);
		circleImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, MyActivity.class);
				intent.putExtra("userId", mList.get(position).userid);
				intent.putExtra("isAttention", mList.get(position).isattention);
				mActivity.startActivity(intent);
			}
		});

		nicknameTv.setText(mList.get(position).nickname);

		// The flag is captured when the row is bound, so a click decides its action from the value
		// drawn, not from any later change to the bean.
		final String isAttention = mList.get(position).isattention;
		// Only exactly Y shows the followed icon; N, an empty string or null all show the
		// not-followed icon.
		if (StringUtils.equals("Y", isAttention)) {
			attentionIbtn.setImageResource(R.drawable.com_attention_yes);
		} else {
			attentionIbtn.setImageResource(R.drawable.com_attention_no);
		}
		attentionIbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only exactly N sends a follow request; Y, null or any other value sends an
				// unfollow request.
				if (StringUtils.equals("N", isAttention)) {
					// The icon is switched before the server answers; only a response with a
					// status other than 1 rebinds and restores it from the unchanged flag.
					attentionIbtn.setImageResource(R.drawable.com_attention_yes);
					addAttentionSomeone(position);
				} else {
					attentionIbtn.setImageResource(R.drawable.com_attention_no);
					cancelAttentionSomeone(position);
				}
			}
		});

		return view;
	}

	/** 关注某人 */
	private void addAttentionSomeone(final int position) {
		// The endpoint is named by its action, addAttention here and quitAttention for
		// unfollowing.
		String url = RequestUtil.getAbsoluteUrl("addAttention");

		Map<String, String> params = new HashMap<String, String>();
		// The follower is the logged-in user id stored in preferences; with none stored, an empty
		// string is sent.
		params.put("fromuserid",
				SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
		params.put("touserid", mList.get(position).userid);

		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(mActivity, "关注某人：" + response);
						// A null or empty body only shows a toast and does not rebind, so the icon
						// stays switched even though the flag was not changed.
						if (null == response || 0 == response.length()) {
							ToastUtils.shortToast(mActivity, R.string.response_exception);
							return;
						}

						String statusCode = response.optString("status");
						// Only status 1 counts as success; the bean is then set to Y so later
						// binds and clicks treat this fan as followed.
						if (StringUtils.equals(statusCode, "1")) {// 请求成功
							mList.get(position).isattention = "Y";
							notifyDataSetChanged();
						} else {
							// Rebinding with the flag unchanged turns the icon back; the server's
							// describe text is shown, or a default message when it is empty.
							notifyDataSetChanged();
							String failDescribe = response.optString("describe");
							ToastUtils.shortToast(mActivity,
									StringUtils.isEmpty(failDescribe) ? "关注失败！" : failDescribe);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// The error is only reported when the host is a BaseActivity; either way
						// no rebind happens, so the switched icon is left in place.
						if (mActivity instanceof BaseActivity) {
							((BaseActivity) mActivity).showVolleyError(volleyError);
						}
					}
				});
		RequestUtil.addAttentionSomeone(mActivity, jsonObjRequest);
	}

	/** 取消关注某人 */
	private void cancelAttentionSomeone(final int position) {
		String url = RequestUtil.getAbsoluteUrl("quitAttention");

		Map<String, String> params = new HashMap<String, String>();
		params.put("fromuserid",
				SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
		// The same position captured at bind time is used, so the request targets the row that was
		// clicked.
		params.put("touserid", mList.get(position).userid);

		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(mActivity, "取消关注某人：" + response);
						if (null == response || 0 == response.length()) {
							ToastUtils.shortToast(mActivity, R.string.response_exception);
							return;
						}

						String statusCode = response.optString("status");
						if (StringUtils.equals(statusCode, "1")) {// 请求成功
							// Success sets the flag to N, so the next click on this row sends a
							// follow request.
							mList.get(position).isattention = "N";
							notifyDataSetChanged();
						} else {
							notifyDataSetChanged();
							String failDescribe = response.optString("describe");
							ToastUtils.shortToast(mActivity,
									StringUtils.isEmpty(failDescribe) ? "取消关注失败！" : failDescribe);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						if (mActivity instanceof BaseActivity) {
							((BaseActivity) mActivity).showVolleyError(volleyError);
						}
					}
				});
		RequestUtil.cancelAttentionSomeone(mActivity, jsonObjRequest);
	}
}
