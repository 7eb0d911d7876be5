/*
 * Shows a server-computed feeding recommendation for the user and lets the user adopt it as the
 * active plan. loadRecommendPlan runs at start-up and on each pull-to-refresh. It keeps the first
 * entry of the returned list in mRecommendPlanBean, and setRecommendPlan renders it into the text
 * views and the grid adapter. Confirming serialises that bean's feedplanlist into the same
 * createFeedPlan request shape the hand-edited plan uses; on success it broadcasts FEED_PLAN and
 * finishes the host activity. Cancelling just finishes the activity. mRecommendPlanBean is the
 * state that loading and confirming share.
 */
package com.belrivan.wjpet.ui.fragment.equipment;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ScrollGridView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.equipment.ComFeedPlanAdapter;
import com.belrivan.wjpet.bean.equipment.FeedPlanBean;
import com.belrivan.wjpet.bean.equipment.RecommendPlanBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.fragment.BaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能：科学推荐方案
 */
public class PRecommendFragment extends BaseFragment implements View.OnClickListener {

	private PullToRefreshScrollView mRefreshScrollView;
	private TextView bodyDesTv;
	private TextView nowWeightTv;
	private TextView standardWeightTv;
	private ScrollGridView mScrollGridView;
	private ComFeedPlanAdapter mAdapter;
	private TextView futureTv;
	private TextView standardTv;
	/**
	 * Last recommendation loaded; it stays null until a successful response with a non-empty list,
	 * and confirmFeedPlan sends nothing while it is null.
	 */
	private RecommendPlanBean mRecommendPlanBean;

	public static PRecommendFragment newInstance() {
		return new PRecommendFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.equ_p_recommend);
	}

	@Override
	protected void findViews() {
		super.findViews();
		mRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.refreshScrollView);
		bodyDesTv = (TextView) rootView.findViewById(R.id.tv_body_des);
		nowWeightTv = (TextView) rootView.findViewById(R.id.tv_now_weight);
		standardWeightTv = (TextView) rootView.findViewById(R.id.tv_standard_weight);
		mScrollGridView = (ScrollGridView) rootView.findViewById(R.id.scrollGridView);
		futureTv = (TextView) rootView.findViewById(R.id.tv_future);
		standardTv = (TextView) rootView.findViewById(R.id.tv_standard);
	}

	@Override
	protected void initData() {
		super.initData();
		// The request is issued before mAdapter is created on the next lines; setRecommendPlan
		// writes to mAdapter, so this order relies on the response arriving only after initData
		// returns.
		loadRecommendPlan();
		mAdapter = new ComFeedPlanAdapter(getActivity());
		mScrollGridView.setAdapter(mAdapter);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Stamps the pull-to-refresh header with the current date and time in abbreviated
				// form before reloading.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadRecommendPlan();
			}
		});
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// Cancel leaves without sending anything to the server.
			getActivity().finish();
			break;
		case R.id.btn_confirm:
			confirmFeedPlan();
			break;
		}
	}

	private void loadRecommendPlan() {
		String url = RequestUtil.getAbsoluteUrl("scienceRecommend");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.d(getActivity(), "科学推荐方案：" + response);
						// Both the success and error listeners end the refresh, so the pull
						// indicator stops whatever the outcome.
						mRefreshScrollView.onRefreshComplete();
						if (StringUtils.isEmpty(response)) {
							ToastUtils.shortToast(getActivity(), R.string.response_exception);
						} else {
							Type type = new TypeToken<ResponseBean<RecommendPlanBean>>() {
							}.getType();
							ResponseBean<RecommendPlanBean> responseBean = GsonUtils
									.jsonToObject(response, type);
							if (null == responseBean) {
								ToastUtils.shortToast(getActivity(), R.string.response_exception);
							} else if (StringUtils.equals(responseBean.status, "1")) {
								// Only the first recommendation is used; an empty or missing list
								// leaves the previous bean and the screen unchanged.
								List<RecommendPlanBean> list = responseBean.objlist;
								if (list != null && !list.isEmpty()) {
									mRecommendPlanBean = list.get(0);
									setRecommendPlan();
								}
							} else {
								ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(responseBean.describe) ? "获取科学推荐方案失败！"
										: responseBean.describe);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mRefreshScrollView.onRefreshComplete();
						showVolleyError(error);
					}
				}) {
			// Volley reads these form fields when it builds the POST body.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// The default here is null, which getString turns into "" when no userId is stored.
				params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", null));
				return params;
			}
		};
		RequestUtil.loadRecommendPlan(getActivity(), stringRequest);
	}

	/**
	 * Fills the summary texts from format strings and hands the bean's feedplanlist to the grid
	 * adapter. It does nothing while no recommendation is loaded.
	 */
	private void setRecommendPlan() {
		if (mRecommendPlanBean != null) {
			bodyDesTv.setText(String.format(getString(R.string.recommend_body_des), mRecommendPlanBean.name,
					mRecommendPlanBean.weightdesc));
			nowWeightTv.setText(String.format(getString(R.string.recommend_now_weight), mRecommendPlanBean.weight));
			standardWeightTv.setText(String.format(getString(R.string.recommend_standard_weight),
					mRecommendPlanBean.futureWeight));
			mAdapter.appendToList(true, mRecommendPlanBean.feedplanlist);
			standardTv.setText(String.format(getString(R.string.recommend_standard_weight),
					mRecommendPlanBean.standardWeight));
			futureTv.setText(String.format(getString(R.string.recommend_future_weight),
					mRecommendPlanBean.futureStandardWeight));
		}
	}

	private void confirmFeedPlan() {
		// Guards against confirming before any recommendation has loaded, for example right after
		// start-up or after a failed request.
		if (mRecommendPlanBean == null) {
			ToastUtils.shortToast(getActivity(), "请选择推荐的方案或进行自动匹配！");
		} else {
			String requestUrl = RequestUtil.getAbsoluteUrl("createFeedPlan");
			Map<String, String> params = new HashMap<String, String>();
			params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", ""));

			List<FeedPlanBean> feePlanList = mRecommendPlanBean.feedplanlist;
			List<Map<String, String>> jsonList = new ArrayList<Map<String, String>>();
			Map<String, String> map;
			for (FeedPlanBean beanTemp : feePlanList) {
				map = new HashMap<String, String>();
				// Unlike the hand-edited plan, seq comes from each meal's planid as the server
				// sent it, not from its position in the list.
				map.put("seq", beanTemp.planid);
				map.put("feedtime", beanTemp.timeconvert);
				map.put("feed_weight", beanTemp.feed_weight);
				jsonList.add(map);
			}
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			jsonMap.put("planlist", jsonList);
			// The plan field carries the same {"planlist":[...]} JSON shape that PEditFragment
			// sends to createFeedPlan.
			params.put("plan", GsonUtils.objectToJson(jsonMap));

			CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, requestUrl, params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogUtils.d(getActivity(), "确认方案：" + response);
							if (response == null || response.length() == 0) {
								ToastUtils.shortToast(getActivity(), R.string.response_exception);
							} else {
								// Success broadcasts FEED_PLAN before finishing the host activity.
								// Any other status shows describe, or a fixed fallback when it is
								// empty.
								if (StringUtils.equals(response.optString("status"), "1")) {
									ToastUtils.shortToast(getActivity(), "方案确认成功！");
									getActivity().sendBroadcast(new Intent("com.belrivan.wjpet.action.FEED_PLAN"));
									getActivity().finish();
								} else {
									String failDescribe = response.optString("describe");
									ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(failDescribe) ? "方案确认失败！"
											: failDescribe);
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showVolleyError(error);
						}
					});
			RequestUtil.confirmFeedPlan(getActivity(), jsonObjRequest);
		}
	}
}
