/*
 * Binds each praise entry to a list row: a picture, plus one inflated inner row for every user in
 * its praiselist, each showing avatar, nickname, pet type, time and a follow button. Tapping the
 * button flips its icon at once and posts addAttention or quitAttention for that user. On status
 * "1" the callback writes the new isattention into the shared list entry, rebinds through
 * notifyDataSetChanged and broadcasts the attention action. On any other status, or on a network
 * error, it rebinds with the flag unchanged, which redraws the original icon. contentLp is built
 * once in initBasicData and applied to every inner row.
 */
package com.belrivan.wjpet.adapter.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.CircleImageView;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.news.PraiseBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 消息界面“赞我的”模块列表适配器
 * 
 */

public class PraiseAdapter extends SimpleBaseAdapter<PraiseBean> {

	/**
	 * Held as an Activity, not just a Context, because the callbacks send broadcasts and call
	 * showVolleyError when it is a BaseActivity.
	 */
	private Activity mActivity;
	/**
	 * A single LayoutParams object is shared by all inner rows.
	 */
	private LinearLayout.LayoutParams contentLp;

	public PraiseAdapter(Activity activity) {
		super(activity);
		this.mActivity = activity;
	}

	@Override
	public int initLayoutRes() {
		return R.layout.news_praise_list_item;
	}
	
	@Override
	protected void initBasicData(Context context) {
		super.initBasicData(context);
		contentLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so each inner row gets an 8 px gap below it.
		contentLp.setMargins(0, 0, 0, 8);
	}

	@Override
	public View getViewByViewHolder(int position, View convertView, ViewGroup parent) {
		ImageView ivPicture =  ViewHolder.findViewById(convertView, R.id.iv_picture);
		// Holds the inner rows, one per praising user.
		LinearLayout contentLayoutLl =  ViewHolder.findViewById(convertView, R.id.ll_content_layout);
		
		//显示图片
		ImageLoaderUtils.getInstance(mActivity).displayImage(
				MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), mList.get(position).url), ivPicture,
				R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
		
		// 赞列表
		final List<PraiseBean.PraiseUserBean> list = mList.get(position).praiselist;
		// A recycled convertView still holds the rows of its previous item: they are cleared first,
		// also for an empty praiselist.
		if (contentLayoutLl.getChildCount() > 0) {
			contentLayoutLl.removeAllViews();
		}
		if (list == null || list.isEmpty()) {
			return convertView;
		}
		for (int i = 0; i < list.size(); i++) {
			// parent is passed only to resolve the inflated root's attributes. attachToRoot is
			// false, so the view is added to contentLayoutLl further down instead.
			View contentView = LayoutInflater.from(mActivity).inflate(
					R.layout.news_praise_list_item_content, parent, false);
			RelativeLayout contentBgRl = (RelativeLayout) contentView.findViewById(R.id.rl_content_bg);
			// Replaces the params built for the list parent with LinearLayout params, which match
			// the container the row is added to.
			contentBgRl.setLayoutParams(contentLp);
			
			CircleImageView civ = (CircleImageView) contentView.findViewById(R.id.circleImageView);
			TextView nicknameTv = (TextView) contentView.findViewById(R.id.tv_nickname);
			TextView typeTv = (TextView) contentView.findViewById(R.id.tv_type);
			TextView timeTv = (TextView) contentView.findViewById(R.id.tv_time);
			final ImageButton attentionIbtn = (ImageButton) contentView.findViewById(R.id.ibtn_attention);
			// The index into praiselist is stored on the button and read back on click as the
			// position the callbacks update.
			attentionIbtn.setTag(i);
			
			// Only the first user gets bg1; with three users the backgrounds run bg1, bg2, bg2.
			if (i == 0) {
				contentBgRl.setBackgroundResource(R.drawable.com_msg_bg1);
			} else {
				contentBgRl.setBackgroundResource(R.drawable.com_msg_bg2);
			}
			
			//头像
			ImageLoaderUtils.getInstance(mActivity)
			.displayImage(MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), list.get(i).headicon), civ,
					R.drawable.def_avatar, R.drawable.def_avatar, R.drawable.def_avatar);
			
			nicknameTv.setText(list.get(i).fromusername);
			typeTv.setText(list.get(i).pettypename);
			// createtime arrives as a string and is parsed to a long before being shown as a time
			// difference.
			timeTv.setText(DateTimeUtils.getTimeDifference(Long.parseLong(list.get(i).createtime)));
			
			// attention 是否是关注状态
			final String attentionTag = list.get(i).isattention;
			final String fromuserid = list.get(i).fromuserid;
			// Only the exact string "Y" shows the followed icon; "N", null or any other value
			// shows the not-followed one.
			if (StringUtils.equals("Y", attentionTag)) {
				attentionIbtn.setImageResource(R.drawable.com_attention_yes);
			} else {
				attentionIbtn.setImageResource(R.drawable.com_attention_no);
			}
			
			// 点击时从按钮的 tag 取得该条目的位置
			attentionIbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// attentionTag is fixed when the row is bound, and changes only when
					// notifyDataSetChanged rebinds the row. The icon flips before the server
					// answers. As with the icon, only "Y" counts as followed: any other value
					// (null or empty too) follows.
					if (!StringUtils.equals("Y", attentionTag)) {
						attentionIbtn.setImageResource(R.drawable.com_attention_yes);
						addAttentionSomeone(fromuserid, list, (Integer) attentionIbtn.getTag());
					} else {
						attentionIbtn.setImageResource(R.drawable.com_attention_no);
						cancelAttentionSomeone(fromuserid, list, (Integer) attentionIbtn.getTag());
					}
				}
			});
			
			// Rows are added in praiselist order, so index 0 ends up on top.
			contentLayoutLl.addView(contentView);
		}
		return convertView;
	}

	/**
	 * 关注某人
	 * 
	 * @param fromuserid 被关注人的用户id
	 */
	private void addAttentionSomeone(String fromuserid, final List<PraiseBean.PraiseUserBean> list, final int position) {
		// The action name is turned into a full request URL.
		String url = RequestUtil.getAbsoluteUrl("addAttention");
		Map<String, String> params = new HashMap<String, String>();
		// The current user's id comes from shared preferences, with "" if none is stored. The
		// praising user's fromuserid becomes touserid.
		params.put("fromuserid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
		params.put("touserid", fromuserid);
		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogUtils.d(mActivity, "关注某人：" + response);
				// An empty or null JSON object shows the generic response-exception toast.
				if (response == null || response.length() == 0) {
					ToastUtils.shortToast(mActivity, R.string.response_exception);
					return;
				}
				String status = response.optString("status");
				// Example: a user with isattention "N" is tapped, so the icon turns to yes; status
				// "1" sets the flag to "Y", and the rebind keeps the yes icon.
				if (StringUtils.equals(status, "1")) {
					list.get(position).isattention = "Y";
					notifyDataSetChanged();
					// 发送关注状态变更广播
					Intent intent = new Intent("com.belrivan.wjpet.action.ATTENTION");
					mActivity.sendBroadcast(intent);
				} else {
					// Rebinding with the unchanged flag restores the icon that was flipped on
					// click.
					notifyDataSetChanged();
					// The server's describe text is shown when present, otherwise a fixed failure
					// message.
					String failDescribe = response.optString("describe");
					ToastUtils.shortToast(mActivity, StringUtils.isEmpty(failDescribe)
							? "关注失败！" : failDescribe);
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Rebinding redraws the icon flipped on click from the unchanged isattention.
				notifyDataSetChanged();
				if (mActivity instanceof BaseActivity) {
					((BaseActivity) mActivity).showVolleyError(error);
				}
			}
		});
		// The request is queued through RequestUtil together with the activity.
		RequestUtil.addAttentionSomeone(mActivity, jsonObjRequest);
	}

	/**
	 * 取消关注某人
	 * 
	 * @param fromuserid 取消关注人的用户id
	 */
	private void cancelAttentionSomeone(String fromuserid, final List<PraiseBean.PraiseUserBean> list, final int position) {
		// Mirrors addAttentionSomeone, but calls quitAttention and writes "N" on success.
		String url = RequestUtil.getAbsoluteUrl("quitAttention");
		Map<String, String> params = new HashMap<String, String>();
		// The follower is the current user and the target is the praising user, as in the follow
		// request.
		params.put("fromuserid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
		params.put("touserid", fromuserid);
		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogUtils.d(mActivity, "取消关注某人：" + response);
				if (response == null || response.length() == 0) {
					ToastUtils.shortToast(mActivity, R.string.response_exception);
					return;
				}
				String status = response.optString("status");
				if (StringUtils.equals(status, "1")) {
					// Example: a followed user ("Y") is tapped, so the icon turns to no; status
					// "1" sets the flag to "N", and the rebind keeps it.
					list.get(position).isattention = "N";
					notifyDataSetChanged();
					// 发送关注状态变更广播
					Intent intent = new Intent("com.belrivan.wjpet.action.ATTENTION");
					mActivity.sendBroadcast(intent);
				} else {
					// Rebinding with the unchanged "Y" restores the followed icon.
					notifyDataSetChanged();
					String failDescribe = response.optString("describe");
					ToastUtils.shortToast(mActivity, StringUtils.isEmpty(failDescribe)
							? "取消关注失败！" : failDescribe);
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Redraws the icon flipped on click from the unchanged isattention.
				notifyDataSetChanged();
				if (mActivity instanceof BaseActivity) {
					((BaseActivity) mActivity).showVolleyError(error);
				}
			}
		});
		// The request is queued through RequestUtil together with the activity.
		RequestUtil.cancelAttentionSomeone(mActivity, jsonObjRequest);
	}

}
