/*
 * Screen for a user with no paired device. It shows one recommended feeding plan and offers
 * buttons to add or buy a device. initData sends the recommendation request and binds the grid
 * adapter, and each pull-to-refresh sends the request again. Only the first RecommendPlanBean in
 * the response is used: its feedplanlist fills the grid and its two weights fill the text views.
 * When the add-device activity returns RESULT_OK, the static listener given to newInstance is told
 * to switch fragments.
 */
package com.belrivan.wjpet.ui.fragment.equipment;

import android.app.Activity;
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
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ScrollGridView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.equipment.ComFeedPlanAdapter;
import com.belrivan.wjpet.bean.equipment.RecommendPlanBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.equipment.AddDeviceActivity;
import com.belrivan.wjpet.ui.activity.equipment.BuyEquActivity;
import com.belrivan.wjpet.ui.activity.equipment.EquipmentTabsActivity;
import com.belrivan.wjpet.ui.fragment.BaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 未配对
 */
public class UnpairedFragment extends BaseFragment implements View.OnClickListener {
	private PullToRefreshScrollView mRefreshScrollView;
	private ScrollGridView mScrollGridView;
	private TextView futureTv, standardTv;
	private ComFeedPlanAdapter mAdapter;
	/**
	 * Matched in onActivityResult to tell the add-device result apart from any other.
	 */
	private static final int REQUEST_CODE_ADD = 110;
	/**
	 * Because the field is static, every instance shares it. Each newInstance call replaces it,
	 * and onActivityResult uses whichever listener was set last.
	 */
	static EquipmentTabsActivity.OnSwitchFragmentListener mListener;// 切换Fragment监听

	public static UnpairedFragment newInstance(EquipmentTabsActivity.OnSwitchFragmentListener listener) {
		mListener = listener;
		UnpairedFragment fragment = new UnpairedFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.equ_unpaired);
	}

	@Override
	protected void findViews() {
		super.findViews();

		mRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.refreshScrollView);
		mScrollGridView = (ScrollGridView) rootView.findViewById(R.id.scrollGridView);

		futureTv = (TextView) rootView.findViewById(R.id.tv_future);
		standardTv = (TextView) rootView.findViewById(R.id.tv_standard);
	}

	@Override
	protected void initData() {
		super.initData();
		// The request is sent before mAdapter is assigned below; setRecommendPlan reads mAdapter
		// only when a successful response is handled.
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
				// The last-updated label is the current date and time in abbreviated form, set
				// before the reload is sent.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadRecommendPlan();

			}
		});
		rootView.findViewById(R.id.ibtn_add).setOnClickListener(this);
		rootView.findViewById(R.id.ibtn_buy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_add:
			// Started for a result so that onActivityResult can react when a device has been
			// added.
			startActivityForResult(AddDeviceActivity.class, REQUEST_CODE_ADD);
			break;

		case R.id.ibtn_buy:
			// Buying needs no result back, so a plain start is used.
			startActivity(BuyEquActivity.class);
			break;
		}
	}

	/** 给未配对设备推荐方案 */
	private void loadRecommendPlan() {
		String url = RequestUtil.getAbsoluteUrl("scienceRecommend");
		// No progress dialog or refresh-complete call surrounds this request, and the error path
		// only shows the Volley error.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.d(getActivity(), "科学推荐方案：" + response);
				if (StringUtils.isEmpty(response)) {
					ToastUtils.shortToast(getActivity(), R.string.response_exception);
				} else {
					Type type = new TypeToken<ResponseBean<RecommendPlanBean>>() {
					}.getType();
					ResponseBean<RecommendPlanBean> responseBean = GsonUtils.jsonToObject(response, type);
					if (null == responseBean) {
						ToastUtils.shortToast(getActivity(), R.string.response_exception);
					} else if (StringUtils.equals(responseBean.status, "1")) {
						List<RecommendPlanBean> list = responseBean.objlist;
						// A null or empty objlist is ignored without a toast, which leaves the
						// previous plan on screen.
						if (list != null && !list.isEmpty()) {
							setRecommendPlan(list.get(0));
						}
					} else {
						ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(responseBean.describe) ? "获取科学推荐方案失败！" : responseBean.describe);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showVolleyError(error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// The default is null here, but getString turns it into "", as on the list screens.
				params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", null));
				return params;
			}
		};
		RequestUtil.loadRecommendPlan(getActivity(), stringRequest);
	}

	/** 给未配对设备推荐方案 */
	private void setRecommendPlan(RecommendPlanBean recommendPlanBean) {
		// A null plan changes nothing, so the grid and both labels keep their earlier values.
		if (recommendPlanBean != null) {
			mAdapter.appendToList(true, recommendPlanBean.feedplanlist);
			// Each weight is put into its string-resource template with String.format, so the
			// template's placeholder must accept the weight's type.
			standardTv.setText(String.format(getString(R.string.recommend_standard_weight), recommendPlanBean.standardWeight));
			futureTv.setText(String.format(getString(R.string.recommend_future_weight), recommendPlanBean.futureStandardWeight));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks are needed: a cancelled add, or a result for any other request code, leaves
		// the screen as it is.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ADD) {
			mListener.onSwitchFragment();
		}
	}

}
