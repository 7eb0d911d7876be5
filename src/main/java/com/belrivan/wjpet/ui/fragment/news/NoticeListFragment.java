/*
 * Shows a paged list of public notices, ten per page. The request carries only page and pageSize,
 * with no user id. On success the rows go through bindingDatasToPage, and page 1 also records the
 * first row's createtime under msgNoticeTime. On failure the refresh is ended, page is stepped
 * back after a failed pull-up, and the Volley error is shown.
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
import com.belrivan.wjpet.adapter.news.NoticeAdapter;
import com.belrivan.wjpet.bean.news.NoticeBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.fragment.ListBaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通告列表
 */
public class NoticeListFragment extends ListBaseFragment {
	private NoticeAdapter mAdapter;

	public static NoticeListFragment newInstance() {
		return new NoticeListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.com_list_fragment_8);
	}

	@Override
	protected void initData() {
		super.initData();
		mAdapter = new NoticeAdapter(getActivity());
		mRefreshListView.setAdapter(mAdapter);
	}

	@Override
	protected void loadingData() {
		String url = RequestUtil.getAbsoluteUrl("getNoticeList");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.d(getActivity(), "通知列表：" + response);
				// With no progress dialog here, refreshComplete is the only loading state to end
				// before the body is checked.
				refreshComplete();
				// An empty or unparsable body gives the generic toast. A status other than "1"
				// shows describe, or a fixed notice-list message when describe is empty.
				if (StringUtils.isEmpty(response)) {
					ToastUtils.shortToast(getActivity(), R.string.response_exception);
				} else {
					Type type = new TypeToken<ResponseBean<NoticeBean>>() {
					}.getType();
					ResponseBean<NoticeBean> responseBean = GsonUtils.jsonToObject(response, type);
					if (null == responseBean) {
						ToastUtils.shortToast(getActivity(), R.string.response_exception);
					} else if (StringUtils.equals(responseBean.status, "1")) {
						List<NoticeBean> list = responseBean.objlist;
						bindingDatasToPage(list, mAdapter);
						if (page == 1 && list != null && !list.isEmpty()) {
							// Appending "" stores createtime as text whatever its type; a null
							// value would be saved as "null". Only the first page (the newest
							// rows) sets msgNoticeTime.
							SharedPrefsUtil.getInstance(getActivity()).setString("msgNoticeTime", list.get(0).createtime + "");
						}
					} else {
						ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(responseBean.describe) ? "获取通知列表失败！" : responseBean.describe);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				refreshComplete();
				// Only a failed pull-up load lowers page, for example 4 to 3, so the same number
				// is requested again. A failed pull-down leaves it alone.
				if (isPullUpToRefresh) {
					page--;
				}
				showVolleyError(volleyError);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// No userid is sent, so every user asks for the same notice pages.
				params.put("page", page + "");
				params.put("pageSize", "10");
				return params;
			}
		};
		RequestUtil.loadNoticeList(getActivity(), stringRequest);
	}
}
