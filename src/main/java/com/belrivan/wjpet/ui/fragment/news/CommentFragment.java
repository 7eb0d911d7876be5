/*
 * Shows the user's comment messages as a paged list of ten per page. Tapping a row opens
 * PicDetailActivity with that comment's emotionid passed as imgId. loadingData posts the user id
 * and page number and binds the returned rows through bindingDatasToPage. On the first page it
 * also stores the newest row's createtime under msgCommentTime in shared preferences.
 */
package com.belrivan.wjpet.ui.fragment.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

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
import com.belrivan.wjpet.adapter.news.CommentAdapter;
import com.belrivan.wjpet.bean.news.CommentBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.picture.PicDetailActivity;
import com.belrivan.wjpet.ui.fragment.ListBaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评论
 */
public class CommentFragment extends ListBaseFragment {
	private CommentAdapter mAdapter;

	public static CommentFragment newInstance() {
		return new CommentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.com_list_fragment_8);
	}

	@Override
	protected void initData() {
		super.initData();
		mAdapter = new CommentAdapter(getActivity());
		mRefreshListView.setAdapter(mAdapter);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		mRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the clicked list's own adapter, so it uses the same position
				// numbering as the click. If the item is null, nothing is opened.
				CommentBean commentBean = (CommentBean) parent.getAdapter().getItem(position);
				if (commentBean != null) {
					Intent intent = new Intent(getActivity(), PicDetailActivity.class);
					intent.putExtra("imgId", commentBean.emotionid);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void loadingData() {
		String url = RequestUtil.getAbsoluteUrl("getComtList");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.d(getActivity(), "评论列表：" + response);
				// No progress dialog is shown here, so refreshComplete alone ends the loading
				// state in both listeners.
				refreshComplete();
				// An empty or unparsable body gives the generic toast. A status other than "1"
				// shows describe, or a fixed message when describe is empty.
				if (StringUtils.isEmpty(response)) {
					ToastUtils.shortToast(getActivity(), R.string.response_exception);
				} else {
					Type type = new TypeToken<ResponseBean<CommentBean>>() {
					}.getType();
					ResponseBean<CommentBean> responseBean = GsonUtils.jsonToObject(response, type);
					if (null == responseBean) {
						ToastUtils.shortToast(getActivity(), R.string.response_exception);
					} else if (StringUtils.equals(responseBean.status, "1")) {
						List<CommentBean> list = responseBean.objlist;
						bindingDatasToPage(list, mAdapter);
						// The first row's createtime is saved as msgCommentTime, from the first
						// page only (later pages hold older rows). An empty page leaves it unchanged.
						if (page == 1 && list != null && !list.isEmpty()) {
							SharedPrefsUtil.getInstance(getActivity()).setString("msgCommentTime", list.get(0).createtime);
						}
					} else {
						ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(responseBean.describe) ? "获取评论列表失败！" : responseBean.describe);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				refreshComplete();
				// A failed pull-up load moves page back by one, for example 2 to 1, before
				// getParams reads it again. A failed pull-down keeps page as it was.
				if (isPullUpToRefresh) {
					page--;
				}
				showVolleyError(volleyError);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// An absent userId is sent as an empty string. The page size is fixed at 10 and
				// the page number comes from the inherited counter.
				params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", ""));
				params.put("page", page + "");
				params.put("pageSize", "10");
				return params;
			}
		};
		RequestUtil.loadCommentListForNews(getActivity(), stringRequest);
	}
}
