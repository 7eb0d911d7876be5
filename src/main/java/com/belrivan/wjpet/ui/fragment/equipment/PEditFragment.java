/*
 * Lets the user build a list of up to four feeding times with portion weights, starting from the
 * plan the server returns, and then send it back as a new plan. initData attaches the adapter and
 * loads the current plan. The add button and row taps open MealEditActivity, and onActivityResult
 * merges its result into mList, re-sorts by time, refills the adapter and recomputes the meal
 * count and weight total. The confirm button serialises mList into a JSON plan and posts it. On
 * success it sends a FEED_PLAN broadcast and finishes the host activity. mList is the one store
 * that the load, edit and confirm steps all read and rewrite.
 */
package com.belrivan.wjpet.ui.fragment.equipment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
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
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.equipment.PEditPlanAdapter;
import com.belrivan.wjpet.bean.equipment.FeedPlanBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.equipment.MealEditActivity;
import com.belrivan.wjpet.ui.fragment.BaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能：喂食方案编辑
 */
public class PEditFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Request codes that tell onActivityResult whether the returned meal is appended to mList or
	 * overwrites the entry at the returned position.
	 */
	private static final int REQUEST_CODE_ADD = 100;
	private static final int REQUEST_CODE_EDIT = 101;

	private ImageButton addIbtn;
	private ListView mListView;
	private TextView totalNumTv;

	private PEditPlanAdapter mAdapter;
	/**
	 * Working copy of the plan; the adapter is refilled from it after each change, and
	 * confirmFeedPlan sends it in its current order.
	 */
	private List<FeedPlanBean> mList = new ArrayList<FeedPlanBean>();

	public static PEditFragment newInstance() {
		return new PEditFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.equ_p_edit);
	}

	@Override
	protected void findViews() {
		super.findViews();
		addIbtn = (ImageButton) rootView.findViewById(R.id.ibtn_add);
		mListView = (ListView) rootView.findViewById(R.id.listView);
		totalNumTv = (TextView) rootView.findViewById(R.id.tv_total_num);
	}

	@Override
	protected void initData() {
		super.initData();
		mAdapter = new PEditPlanAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		// Loading starts only after the adapter is attached, because the response handler writes
		// into mAdapter.
		loadCurrFeedPlan();
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		addIbtn.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row index is sent to MealEditActivity and comes back in the result, where it
				// indexes mList directly, so the adapter rows must stay in mList's order.
				FeedPlanBean bean = (FeedPlanBean) parent.getAdapter().getItem(position);
				if (bean != null) {
					Intent intent = new Intent(getActivity(), MealEditActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("time", bean.timeconvert);
					intent.putExtra("feedNum", bean.feed_weight);
					startActivityForResult(intent, REQUEST_CODE_EDIT);
				}
			}
		});
		rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_add:
			// Unlike the edit path, no position, time or weight extras are passed here.
			startActivityForResult(MealEditActivity.class, REQUEST_CODE_ADD);
			break;
		case R.id.btn_confirm:
			confirmFeedPlan();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data change nothing; a request code other than the
		// two below is also ignored.
		if (resultCode == Activity.RESULT_OK && data != null) {
			String time = data.getStringExtra("time");
			String feedNum = data.getStringExtra("feedNum");
			FeedPlanBean bean;
			int position;
			// Drop the trailing unit character from the weight text
			if (!StringUtils.isEmpty(feedNum)) {
				feedNum = StringUtils.substring(feedNum, 0, feedNum.length() - 1);
			}
			// Running sum of every feed_weight, each of which must parse as an int; weights "30"
			// and "45" give 75, so the label is formatted with (2, 75).
			int totalFeed = 0;
			switch (requestCode) {
			case REQUEST_CODE_ADD:
				bean = new FeedPlanBean();
				bean.timeconvert = time;
				bean.feed_weight = feedNum;
				mList.add(bean);
				// sorted by time as after an edit
				sortList(mList);
				mAdapter.appendToList(true, mList);
				for (FeedPlanBean beanTemp : mList) {
					totalFeed += Integer.parseInt(beanTemp.feed_weight);
				}
				totalNumTv.setText(String.format(getString(R.string.p_edit_total_num), mList.size(), totalFeed));
				// Four meals is the cap: reaching it hides the add button, so no fifth meal can be
				// requested from this screen.
				if (mList.size() >= 4) {
					addIbtn.setVisibility(View.GONE);
				} else {
					addIbtn.setVisibility(View.VISIBLE);
				}
				break;
			case REQUEST_CODE_EDIT:
				// Falls back to 0 if the extra is missing, which would overwrite the first meal.
				position = data.getIntExtra("position", 0);
				bean = mList.get(position);
				bean.timeconvert = time;
				bean.feed_weight = feedNum;
				// The new time may move the edited meal to another index, so the list is re-sorted
				// before the adapter is refilled.
				sortList(mList);
				mAdapter.appendToList(true, mList);
				for (FeedPlanBean beanTemp : mList) {
					totalFeed += Integer.parseInt(beanTemp.feed_weight);
				}
				// An edit does not change the meal count, so the add button's visibility is left
				// as it was.
				totalNumTv.setText(String.format(getString(R.string.p_edit_total_num), mList.size(), totalFeed));
				break;
			}
		}
	}

	/**
	 * Fetches the user's current plan by POST, sending the stored userId (or "" if none) as the
	 * userid form field. When status is "1" it replaces mList with the returned objlist.
	 */
	private void loadCurrFeedPlan() {
		String url = RequestUtil.getAbsoluteUrl("getFeedPlan");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.d(getActivity(), "当前喂食方案：" + response);
						// An empty body and a body that Gson cannot turn into a ResponseBean both
						// show the same generic error toast.
						if (StringUtils.isEmpty(response)) {
							ToastUtils.shortToast(getActivity(), R.string.response_exception);
						} else {
							Type type = new TypeToken<ResponseBean<FeedPlanBean>>() {
							}.getType();
							ResponseBean<FeedPlanBean> responseBean = GsonUtils
									.jsonToObject(response, type);
							if (null == responseBean) {
								ToastUtils.shortToast(getActivity(), R.string.response_exception);
							} else if (StringUtils.equals(responseBean.status, "1")) {
								// Old entries are dropped before the server list is copied in, so
								// a reload never duplicates meals.
								if (!mList.isEmpty()) {
									mList.clear();
								}
								mList.addAll(responseBean.objlist);
								if (mList != null && !mList.isEmpty()) {
									mAdapter.appendToList(mList);
									int mealNum = mList.size();
									int totalFeed = 0;
									for (FeedPlanBean beanTemp : mList) {
										totalFeed += Integer.parseInt(beanTemp.feed_weight);
									}
									totalNumTv.setText(String.format(getString(R.string.p_edit_total_num), mealNum,
											totalFeed));
									if (mealNum >= 4) {
										addIbtn.setVisibility(View.GONE);
									} else {
										addIbtn.setVisibility(View.VISIBLE);
									}
								} else {
									// With no meals returned, only the add button is updated; the
									// adapter and the total text keep what they showed before.
									addIbtn.setVisibility(View.VISIBLE);
								}
							} else {
								// Any status other than "1" shows the server's describe text, or a
								// fixed fallback when that is empty.
								ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(responseBean.describe) ? "获取当前喂食方案失败！"
										: responseBean.describe);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showVolleyError(error);
					}
				}) {
			// Volley reads these form fields when it builds the POST body.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", ""));
				return params;
			}
		};
		RequestUtil.loadCurrFeedPlan(getActivity(), stringRequest);
	}

	/**
	 * Posts mList as a new plan: userid plus a plan field holding JSON of the form
	 * {"planlist":[{"seq":..,"feedtime":..,"feed_weight":..}]}. An empty mList sends an empty
	 * planlist array.
	 */
	private void confirmFeedPlan() {
		String requestUrl = RequestUtil.getAbsoluteUrl("createFeedPlan");
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", ""));

		List<Map<String, String>> jsonList = new ArrayList<Map<String, String>>();
		Map<String, String> map;
		for (int i = 0; i < mList.size(); i++) {
			map = new HashMap<String, String>();
			// seq is the 1-based position in the time-sorted list, so three meals get "1", "2" and
			// "3".
			map.put("seq", "" + (i + 1));
			map.put("feedtime", mList.get(i).timeconvert);
			map.put("feed_weight", mList.get(i).feed_weight);
			jsonList.add(map);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("planlist", jsonList);
		LogUtils.d(getActivity(), "jsonMap=" + jsonMap.toString());
		LogUtils.d(getActivity(), "plan=" + GsonUtils.objectToJson(jsonMap));
		params.put("plan", GsonUtils.objectToJson(jsonMap));

		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, requestUrl, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(getActivity(), "确认方案：" + response);
						if (response == null || response.length() == 0) {
							ToastUtils.shortToast(getActivity(), R.string.response_exception);
						} else {
							// Only status "1" counts as success; the FEED_PLAN broadcast goes out
							// before the host activity is finished.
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

	/**
	 * Orders meals by comparing timeconvert as plain strings, which matches clock order only for
	 * fixed-width text: "08:30" sorts before "12:00", but "8:30" sorts after it. A null
	 * timeconvert makes compareTo throw.
	 */
	private void sortList(List<FeedPlanBean> list) {
		Collections.sort(list, new Comparator<FeedPlanBean>() {
			@Override
			public int compare(FeedPlanBean arg0, FeedPlanBean arg1) {
				return arg0.timeconvert.compareTo(arg1.timeconvert);
			}
		});
	}

}
