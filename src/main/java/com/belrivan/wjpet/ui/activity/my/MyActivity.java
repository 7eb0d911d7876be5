/*
 * Shows a user's profile header (avatar, blurred background, nickname and counts) above a
 * pull-to-refresh list of that user's released pictures. Launched with a "userId" extra it shows
 * that other user and turns the action button into a follow toggle; without it, it shows the
 * logged-in user, links to settings and profile editing, and listens for an attention broadcast
 * that reloads the header. loadUserInfo and loadReleasePictures both post mUserId. The page number
 * and the two pull flags are shared with the picture response listeners, which use them to decide
 * how results reach the adapter and whether a failed page is rolled back.
 */
package com.belrivan.wjpet.ui.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.CircleImageView;
import com.dalvoza.android.widgets.ScrollListView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.my.ReleasePicAdapter;
import com.belrivan.wjpet.bean.my.ReleasePicBean;
import com.belrivan.wjpet.bean.my.UserInfoBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.account.ModifyInfoActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.belrivan.wjpet.widgets.BlurImageView;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的界面
 * 
 */
public class MyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Matched in onActivityResult, so the header is reloaded only when ModifyInfoActivity returns
	 * RESULT_OK.
	 */
	private static final int REQUEST_CODE_MODIFY_INFO = 100;

	private PullToRefreshScrollView mRefreshScrollView;
	private RelativeLayout topLayoutRl;
	private BlurImageView mBlurImageView;
	private RelativeLayout titleBarRl;
	private CircleImageView mCircleImageView;
	private TextView nicknameTv;
	private TextView albumCountTv;
	private TextView attentionCountTv;
	private TextView fansCountTv;
	private ScrollListView mScrollListView;

	private ReleasePicAdapter mAdapter;

	/**
	 * The user whose profile is shown: the "userId" extra, or the stored "userId" ("" if none is
	 * stored). It is posted as "userid" by both loads and handed to the attention and fans lists.
	 */
	private String mUserId;

	/**
	 * "Y" means the viewed user is followed; any other value, null included, counts as not
	 * followed. The follow listeners change it only after a status "1" reply.
	 */
	private String isAttention;

	/**
	 * 1-based page sent with each picture request; pages hold 5 items.
	 */
	private int page = 1;
	/**
	 * Both false for the load started in initData; after any pull exactly one is true. The picture
	 * listeners read them when the reply arrives.
	 */
	protected boolean isPullDownToRefresh = false;
	protected boolean isPullUpToRefresh = false;

	/**
	 * True only in own-profile mode, where the receiver is registered, so onDestroy never
	 * unregisters a receiver that was never registered (Android throws in that case).
	 */
	private boolean isRegisterReceiver = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_main);
	}

	@Override
	protected void findViews() {
		super.findViews();
		mRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.refreshScrollView);
		topLayoutRl = (RelativeLayout) findViewById(R.id.rl_top_layout);
		mBlurImageView = (BlurImageView) findViewById(R.id.blurImageView);
		titleBarRl = (RelativeLayout) findViewById(R.id.rl_title_bar);
		mCircleImageView = (CircleImageView) findViewById(R.id.circleImageView);
		nicknameTv = (TextView) findViewById(R.id.tv_nickname);
		albumCountTv = (TextView) findViewById(R.id.tv_album_count);
		attentionCountTv = (TextView) findViewById(R.id.tv_attention_count);
		fansCountTv = (TextView) findViewById(R.id.tv_fans_count);
		mScrollListView = (ScrollListView) findViewById(R.id.scrollListView);
	}

	@Override
	protected void initData() {
		super.initData();

		titleBarRl.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		// 设置下拉刷新

		mRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);

		// 上方空间下移
		topLayoutRl.setFocusable(true);
		topLayoutRl.setFocusableInTouchMode(true);
		topLayoutRl.requestFocus();

		// 带ID启动时，显示的是他人的信息；不带ID启动，显示的是自己的发布信息
		if (getIntent().hasExtra("userId")) {
			setReturnIbtnIcon(R.drawable.pic_return_1);
			mUserId = getIntent().getStringExtra("userId");
			// 是否已关注，Y：已关注，N：未关注
			isAttention = getIntent().getStringExtra("isAttention");
			// Only the exact value "Y" shows the followed icon; a missing extra or any other value
			// falls to the else branch.
			if (!StringUtils.isEmpty(isAttention)
					&& StringUtils.equals("Y", isAttention)) {
				setActionIbtnIcon(R.drawable.pic_subscribe_yes);
			} else {
				setActionIbtnIcon(R.drawable.pic_subscribe_no);
			}
		} else {
			setActionIbtnIcon(R.drawable.my_settings);
			// With no stored user this is "", and both loads then post an empty userid.
			mUserId = SharedPrefsUtil.getInstance(mActivity).getString(
					"userId", "");
			// The receiver reloads only the header, so the own counts update when this broadcast
			// is sent from elsewhere.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belrivan.wjpet.action.ATTENTION");
			registerReceiver(mBroadcastReceiver, intentFilter);
			isRegisterReceiver = true;
		}

		// 加载用户信息
		loadUserInfo();

		// The adapter must exist before loadReleasePictures, because its response listener appends
		// to mAdapter.
		mAdapter = new ReleasePicAdapter(this);
		mScrollListView.setAdapter(mAdapter);

		loadReleasePictures();
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		// doReturn is wired only in other-user mode, which matches the return icon set in
		// initData.
		if (getIntent().hasExtra("userId")) {
			doReturn();
		}
		findViewById(R.id.ibtn_action).setOnClickListener(this);
		findViewById(R.id.ll_user_info).setOnClickListener(this);
		findViewById(R.id.ll_attention).setOnClickListener(this);
		findViewById(R.id.ll_fans).setOnClickListener(this);

		// Set a listener to be invoked when the list should be refreshed.
		mRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Do work to refresh the list here.
						String label = DateUtils.formatDateTime(mActivity,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// The pull header shows the time of this refresh as an abbreviated date
						// and time.
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Pull-down restarts paging at page 1 and reloads the header info too.
						// Pull-up only moves to the next page (and back if its load fails), so after
						// the first load and two pull-ups page is 3.
						page = 1;
						// The flags are set before the loads start, because the listeners read
						// them only once the replies come back.
						isPullDownToRefresh = true;
						isPullUpToRefresh = false;
						loadUserInfo();
						loadReleasePictures();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Do work to refresh the list here.
						page++;
						// page is raised before the load because getParams reads the field when
						// Volley builds the request body. Example: page 1 becomes 2, and the
						// request posts page=2.
						isPullDownToRefresh = false;
						isPullUpToRefresh = true;
						loadReleasePictures();
					}

				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_action:
			// In other-user mode the action button toggles following; in own-profile mode it opens
			// settings.
			if (getIntent().hasExtra("userId")) {
				// The icon flips before the server replies. isAttention changes only once the
				// server returns status "1"; on a failed status or request the listener puts the
				// icon back.
				if (StringUtils.equals("Y", isAttention)) {
					setActionIbtnIcon(R.drawable.pic_subscribe_no);
					cancelAttentionSomeone(getIntent().getStringExtra("userId"));
				} else {
					setActionIbtnIcon(R.drawable.pic_subscribe_yes);
					addAttentionSomeone(getIntent().getStringExtra("userId"));
				}
			} else {
				Intent intent = new Intent(mActivity, SettingsActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.ll_user_info:
			// 别人的信息，不能编辑
			if (!getIntent().hasExtra("userId"))
				startActivityForResult(ModifyInfoActivity.class,
						REQUEST_CODE_MODIFY_INFO);
			break;
		case R.id.ll_attention:
			// Both lists get mUserId, so they show the displayed user's attention and fans lists
			// in either mode.
			Intent intent = new Intent(mActivity, AttentionListActivity.class);
			intent.putExtra("userId", mUserId);
			startActivity(intent);
			break;
		case R.id.ll_fans:
			Intent fansIntent = new Intent(mActivity, FansListActivity.class);
			fansIntent.putExtra("userId", mUserId);
			startActivity(fansIntent);
			break;

		}
	}

	/**
	 * 请求加载用户信息
	 */
	private void loadUserInfo() {
		// Posts userid to "userInfo" and parses the reply as ResponseBean<UserInfoBean>. An empty
		// reply or a null parse result gives the generic toast. Status "1" fills the header only
		// when obj is non-null, and a null obj is ignored silently. Any other status shows
		// describe, or a default text when describe is empty. Network failures go to
		// showVolleyError.
		String url = RequestUtil.getAbsoluteUrl("userInfo");
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.d(mActivity, "用户详情：" + response);
						if (StringUtils.isEmpty(response)) {
							ToastUtils.shortToast(mActivity,
									R.string.response_exception);
						} else {
							Type type = new TypeToken<ResponseBean<UserInfoBean>>() {
							}.getType();
							ResponseBean<UserInfoBean> responseBean = GsonUtils
									.jsonToObject(response, type);
							if (null == responseBean) {
								ToastUtils.shortToast(mActivity, R.string.response_exception);
							} else if (StringUtils.equals(responseBean.status, "1")) {
								UserInfoBean userInfoBean = responseBean.obj;
								if (userInfoBean != null) {
									setUserInfo(userInfoBean);
								}
							} else {
								ToastUtils
										.shortToast(
												mActivity,
												StringUtils
														.isEmpty(responseBean.describe) ? "获取用户详情失败！"
														: responseBean.describe);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						showVolleyError(volleyError);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// mUserId is read when the request is sent, not when it is built.
				params.put("userid", mUserId);
				return params;
			}
		};
		RequestUtil.loadUserInfo(this, stringRequest);
	}

	private void setUserInfo(UserInfoBean userInfoBean) {
		// The same headicon URL feeds both the blurred background and the circular avatar;
		// def_avatar is passed for all three image placeholders.
		mBlurImageView.setImgUrl(MediaFileUtils.getImgUrlFromNetwork(
				RequestUtil.getServerUrl(), userInfoBean.headicon));
		mBlurImageView.setIsBlurImage(true);
		ImageLoaderUtils.getInstance(this).displayImage(
				MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(),
						userInfoBean.headicon), mCircleImageView,
				R.drawable.def_avatar, R.drawable.def_avatar,
				R.drawable.def_avatar);
		nicknameTv.setText(userInfoBean.nickname);
		albumCountTv.setText(userInfoBean.photonum);
		attentionCountTv.setText(userInfoBean.attentionnum);
		fansCountTv.setText(userInfoBean.fansnum);
	}

	/**
	 * 请求加载用户发布的照片
	 */
	private void loadReleasePictures() {
		// The progress dialog is shown for every picture load, pull refreshes included.
		showProgressDialog(mActivity, null, "1");
		String url = RequestUtil.getAbsoluteUrl("userEmotionList");
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.d(mActivity, "发布的图片：" + response);
						dismissProgressDialog();
						// The pull indicator is reset only when a pull started this load; the
						// initial load never set it running.
						if (isPullDownToRefresh || isPullUpToRefresh) {
							mRefreshScrollView.onRefreshComplete();
						}
						dismissProgressDialog();
						if (StringUtils.isEmpty(response)) {
							ToastUtils.shortToast(mActivity,
									R.string.response_exception);
						} else {
							Type type = new TypeToken<ResponseBean<ReleasePicBean>>() {
							}.getType();
							ResponseBean<ReleasePicBean> responseBean = GsonUtils
									.jsonToObject(response, type);
							if (null == responseBean) {
								ToastUtils.shortToast(mActivity, R.string.response_exception);
							} else if (StringUtils.equals(responseBean.status, "1")) {
								List<ReleasePicBean> list = responseBean.objlist;
								if (list != null && !list.isEmpty()) {
									// Pull-down and the initial load both pass true, and pull-up
									// is the only case that passes false, so page 1 and later
									// pages reach the adapter differently.
									if (isPullDownToRefresh) {
										mAdapter.appendToList(true, list);
									} else if (isPullUpToRefresh) {
										mAdapter.appendToList(false, list);
									} else {
										mAdapter.appendToList(true, list);
									}
								} else {
									// An empty list on pull-up says "no more data", otherwise "no
									// data". page is not rolled back here: if page 2 comes back
									// empty, page stays 2 and the next pull-up asks for 3.
									if (isPullDownToRefresh) {
										ToastUtils.shortToast(mActivity,
												R.string.response_no_datas);
									} else if (isPullUpToRefresh) {
										ToastUtils.shortToast(mActivity,
												R.string.response_no_more_datas);
									} else {
										ToastUtils.shortToast(mActivity,
												R.string.response_no_datas);
									}
								}
							} else {
								// A non-"1" status on a pull-up rolls page back so the same page
								// is asked for again. Pull-down and the initial load stay on page
								// 1.
								if (isPullUpToRefresh) {
									page--;
								}
								ToastUtils
										.shortToast(
												mActivity,
												StringUtils
														.isEmpty(responseBean.describe) ? "获取发布的图片失败！"
														: responseBean.describe);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// As in the success path, only a pull-started load has an indicator to
						// reset.
						if (isPullDownToRefresh || isPullUpToRefresh) {
							mRefreshScrollView.onRefreshComplete();
						}
						// The page that failed is asked for again on the next pull-up.
						if (isPullUpToRefresh) {
							page--;
						}
						dismissProgressDialog();
						showVolleyError(volleyError);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userid", mUserId);
				// page is sent as a decimal string; pageSize is fixed at "5".
				params.put("page", "" + page);
				params.put("pageSize", "5");
				return params;
			}
		};
		RequestUtil.loadReleasePictures(this, stringRequest);
	}

	/**
	 * 加关注
	 */
	private void addAttentionSomeone(String toUserId) {
		// fromuserid is the logged-in user from preferences and touserid is the viewed user. The
		// icon has already been flipped to followed by onClick.
		String url = RequestUtil.getAbsoluteUrl("addAttention");
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromuserid", SharedPrefsUtil
				.getInstance(mActivity).getString("userId", ""));
		params.put("touserid", toUserId);
		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(
				Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(mActivity, "关注某人：" + response);
						// An empty reply shows the generic toast and leaves both the flipped icon
						// and isAttention as they are.
						if (response == null || response.length() == 0) {
							ToastUtils.shortToast(mActivity,
									R.string.response_exception);
						} else {
							if (StringUtils.equals(response.optString("status"),
									"1")) {
								// Setting "Y" only on status "1" makes the next tap take the
								// cancel path.
								isAttention = "Y";
							} else {
								// A refused follow puts back the not-followed icon; isAttention
								// was never changed.
								setActionIbtnIcon(R.drawable.pic_subscribe_no);
								String failDescribe = response
										.optString("describe");
								ToastUtils
										.shortToast(
												mActivity,
												StringUtils
														.isEmpty(failDescribe) ? "关注失败！"
														: failDescribe);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						setActionIbtnIcon(R.drawable.pic_subscribe_no);
						showVolleyError(volleyError);
					}
				});
		RequestUtil.addAttentionSomeone(mActivity, jsonObjRequest);
	}

	/**
	 * 取消关注
	 */
	private void cancelAttentionSomeone(String toUserId) {
		// Mirrors addAttentionSomeone against "quitAttention", with the icons and the isAttention
		// value swapped.
		String url = RequestUtil.getAbsoluteUrl("quitAttention");
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromuserid", SharedPrefsUtil
				.getInstance(mActivity).getString("userId", ""));
		params.put("touserid", toUserId);
		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(
				Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(mActivity, "取消关注某人：" + response);
						if (response == null || response.length() == 0) {
							ToastUtils.shortToast(mActivity,
									R.string.response_exception);
						} else {
							if (StringUtils.equals(response.optString("status"),
									"1")) {
								// Setting "N" only on status "1" makes the next tap take the
								// follow path again.
								isAttention = "N";
							} else {
								setActionIbtnIcon(R.drawable.pic_subscribe_yes);
								String failDescribe = response
										.optString("describe");
								ToastUtils
										.shortToast(
												mActivity,
												StringUtils
														.isEmpty(failDescribe) ? "取消关注失败！"
														: failDescribe);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						setActionIbtnIcon(R.drawable.pic_subscribe_yes);
						showVolleyError(volleyError);
					}
				});
		RequestUtil.cancelAttentionSomeone(mActivity, jsonObjRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered only in own-profile mode, which the flag records.
		if(isRegisterReceiver && mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and RESULT_OK must match, so backing out of the edit screen
		// reloads nothing.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_MODIFY_INFO) {
			LogUtils.d(mActivity, "重新加载用户信息！");
			loadUserInfo();
		}
	}

	/**
	 * Registered only in own-profile mode. The action check repeats the IntentFilter's single
	 * action, so only that broadcast reloads the header.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (StringUtils.equals(intent.getAction(),
					"com.belrivan.wjpet.action.ATTENTION")) {
				loadUserInfo();
			}
		}
	};

}
