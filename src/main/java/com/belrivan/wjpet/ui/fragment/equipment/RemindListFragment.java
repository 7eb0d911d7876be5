/*
 * Shows a paged list of reminder messages and adds a floating button that opens a customer-service
 * chat. initData places that button in the root RelativeLayout and attaches a RemindAdapter to the
 * inherited list. setListeners then wires the button, so it depends on initData having created it.
 * loadingData posts the stored user id, the current page and a fixed page size of 10. It then
 * either hands the returned objlist to bindingDatasToPage or shows a toast.
 */
package com.belrivan.wjpet.ui.fragment.equipment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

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
import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCOnlineConfig;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.equipment.RemindAdapter;
import com.belrivan.wjpet.bean.equipment.RemindMsgBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.fragment.ListBaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提醒消息列表
 */
public class RemindListFragment extends ListBaseFragment {
	/**
	 * Created in code by initData rather than declared in the layout, so it is null until initData
	 * has run.
	 */
	private ImageButton imageButton;
	private RemindAdapter mAdapter;

	public static RemindListFragment newInstance() {
		RemindListFragment fragment = new RemindListFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.com_list_fragment_8);
	}

	@Override
	protected void initData() {
		super.initData();

		RelativeLayout rootLayoutRl = (RelativeLayout) rootView.findViewById(R.id.rl_layout);
		// The button wraps its drawable and sits in the bottom-right corner of rl_layout, inset by
		// margin_12 from the right edge and margin_16 from the bottom.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_12), getResources().getDimensionPixelSize(R.dimen.margin_16));
		imageButton = new ImageButton(getActivity());
		imageButton.setBackgroundResource(R.drawable.equ_customer_service);
		imageButton.setLayoutParams(lp);

		rootLayoutRl.addView(imageButton);
		// bindingDatasToPage in loadingData is given this same adapter, so every loaded page ends
		// up in the list set here.
		mAdapter = new RemindAdapter(getActivity());
		mRefreshListView.setAdapter(mAdapter);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new default MCOnlineConfig is built on each click, and no settings are passed
				// to the chat screen.
				MCOnlineConfig onlineConfig = new MCOnlineConfig();
				MCClient.getInstance().startMCConversationActivity(onlineConfig);
			}
		});
	}

	@Override
	protected void loadingData() {
		// The dialog shown here is dismissed in both the success and the error listener, so each
		// outcome ends it.
		showProgressDialog(getActivity(), null, "1");
		String url = RequestUtil.getAbsoluteUrl("getSysList");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.d(getActivity(), "提醒消息列表：" + response);
				dismissProgressDialog();
				refreshComplete();
				// There are three outcomes on success. An empty or unparsable body gives the
				// generic response_exception toast, and status "1" binds the rows. Any other
				// status shows the server's describe text, or a fixed message when describe is
				// empty.
				if (StringUtils.isEmpty(response)) {
					ToastUtils.shortToast(getActivity(), R.string.response_exception);
				} else {
					Type type = new TypeToken<ResponseBean<RemindMsgBean>>() {
					}.getType();
					ResponseBean<RemindMsgBean> responseBean = GsonUtils.jsonToObject(response, type);
					if (null == responseBean) {
						ToastUtils.shortToast(getActivity(), R.string.response_exception);
					} else if (StringUtils.equals(responseBean.status, "1")) {
						List<RemindMsgBean> list = responseBean.objlist;
						bindingDatasToPage(list, mAdapter);
					} else {
						ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(responseBean.describe) ? "获取提醒消息列表失败！" : responseBean.describe);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				dismissProgressDialog();
				refreshComplete();
				// Only a failed pull-up load steps page back; for example 3 becomes 2, so the next
				// getParams sends the earlier number again. A failed pull-down leaves page
				// unchanged.
				if (isPullUpToRefresh) {
					page--;
				}
				showVolleyError(volleyError);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// A missing userId is sent as an empty string, not left out of the form.
				params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", ""));
				params.put("page", page + "");
				params.put("pageSize", "10");
				return params;
			}
		};
		RequestUtil.loadRemindList(getActivity(), stringRequest);
	}
}
