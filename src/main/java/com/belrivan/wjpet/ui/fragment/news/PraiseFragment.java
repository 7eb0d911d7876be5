/*
 * Shows the paged list of praise messages the user has received, ten per page. loadingData posts
 * the user id and page number, then binds each returned PraiseBean row through bindingDatasToPage.
 * On the first page it also saves a createtime taken from the first row's own praiselist under
 * msgPraiseTime. Errors end the refresh, step page back after a failed pull-up, and show the
 * Volley error.
 */
package com.belrivan.wjpet.ui.fragment.news;

import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.news.PraiseAdapter;
import com.belrivan.wjpet.bean.news.PraiseBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.fragment.ListBaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 抱抱消息列表
 */
public class PraiseFragment extends ListBaseFragment {
	private PraiseAdapter mAdapter;

	public static PraiseFragment newInstance() {
		return new PraiseFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses news_praise_list instead of the com_list_fragment_8 layout that the other message
		// lists use.
		setContentLayout(R.layout.news_praise_list);
	}

	@Override
	protected void initData() {
		super.initData();
		mAdapter = new PraiseAdapter(getActivity());
		mRefreshListView.setAdapter(mAdapter);
	}

	/**
	 * Only the inherited listeners are set, so this class adds no row click handling.
	 */
	@Override
	protected void setListeners() {
		super.setListeners();

	}

	@Override
	protected void loadingData() {
		String url = RequestUtil.getAbsoluteUrl("getPraiseList");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.d(getActivity(), "抱抱列表：" + response);
				refreshComplete();
				// An empty or unparsable body gives the generic toast. A status other than "1"
				// shows describe, or a fixed praise-list message when describe is empty.
				if (StringUtils.isEmpty(response)) {
					ToastUtils.shortToast(getActivity(), R.string.response_exception);
				} else {
					Type type = new TypeToken<ResponseBean<PraiseBean>>() {
					}.getType();
					ResponseBean<PraiseBean> responseBean = GsonUtils.jsonToObject(response, type);
					if (null == responseBean) {
						ToastUtils.shortToast(getActivity(), R.string.response_exception);
					} else if (StringUtils.equals(responseBean.status, "1")) {
						List<PraiseBean> list = responseBean.objlist;
						bindingDatasToPage(list, mAdapter);
						// Each praise row carries its own praiselist. The stored time is the
						// createtime of the first entry in the first row's praiselist. It is
						// skipped when either list is null or empty, and set from the first page
						// only.
						if (page == 1 && list != null && !list.isEmpty() && list.get(0).praiselist != null && !list.get(0).praiselist.isEmpty()) {
							SharedPrefsUtil.getInstance(getActivity()).setString("msgPraiseTime", list.get(0).praiselist.get(0).createtime);
						}
					} else {
						ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(responseBean.describe) ? "获取抱抱列表失败！" : responseBean.describe);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				refreshComplete();
				// A failed pull-up load steps page back by one, for example 3 to 2, before
				// getParams reads it again. A failed pull-down leaves page unchanged.
				if (isPullUpToRefresh) {
					page--;
				}
				showVolleyError(volleyError);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// An absent userId is sent as an empty string. The page size is fixed at 10 per
				// request.
				params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", ""));
				params.put("page", page + "");
				params.put("pageSize", "10");
				return params;
			}
		};
		RequestUtil.loadPraiseList(getActivity(), stringRequest);
	}
}
