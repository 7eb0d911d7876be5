/*
 * Fetches the feeder's feeding history page by page from the getFeedHistory endpoint and passes
 * each successful page, with mAdapter, to ListBaseActivity's bindingDatasToPage. loadingData,
 * overridden from the list base class, builds a POST StringRequest whose form parameters are the
 * stored user id, the current page and a page size of 10. The success path and the error path both
 * close the progress dialog and end the pull-to-refresh before doing anything else.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.equipment.HisDataAdapter;
import com.belrivan.wjpet.bean.equipment.HisDataBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.ListBaseActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 历史数据：喂食器的喂食记录（getFeedHistory，每页10条，最新的在前）
 */
public class HisDataActivity extends ListBaseActivity {
	private HisDataAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_his_data);
	}

	@Override
	protected void initData() {
		// the adapter is on the list before the first load that ListBaseActivity.initData starts
		mAdapter = new HisDataAdapter(this);
		super.initData();
		setCurrentTitle(R.string.his_data_title);
		mRefreshListView.setAdapter(mAdapter);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
	}

	@Override
	protected void loadingData() {
		showProgressDialog(mActivity, null, "1");
		String url = RequestUtil.getAbsoluteUrl("getFeedHistory");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.d(mActivity, "喂食历史：" + response);
				dismissProgressDialog();
				refreshComplete();
				// An empty body, a null bean and a status other than "1" each end in a toast and
				// leave the list untouched; for a status failure the server's describe text is
				// preferred when it is present.
				if (StringUtils.isEmpty(response)) {
					ToastUtils.shortToast(mActivity, R.string.response_exception);
				} else {
					// The TypeToken keeps the generic type ResponseBean<HisDataBean>, so Gson
					// fills objlist with HisDataBean items rather than raw maps.
					Type type = new TypeToken<ResponseBean<HisDataBean>>() {
					}.getType();
					ResponseBean<HisDataBean> responseBean = GsonUtils.jsonToObject(response, type);
					if (null == responseBean) {
						ToastUtils.shortToast(mActivity, R.string.response_exception);
					} else if (StringUtils.equals(responseBean.status, "1")) {
						bindingDatasToPage(responseBean.objlist, mAdapter);
					} else {
						ToastUtils.shortToast(mActivity, StringUtils.isEmpty(responseBean.describe) ? "获取喂食历史失败！" : responseBean.describe);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				dismissProgressDialog();
				refreshComplete();
				// Only a failed pull-up (load-more) request decrements page; a failed pull-down
				// refresh leaves the counter as it is.
				if (isPullUpToRefresh) {
					page--;
				}
				showVolleyError(volleyError);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
				params.put("page", page + "");
				params.put("pageSize", "10");
				return params;
			}
		};
		RequestUtil.loadFeedHistory(mActivity, stringRequest);
	}
}
