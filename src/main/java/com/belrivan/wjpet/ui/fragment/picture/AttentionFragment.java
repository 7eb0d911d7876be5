/*
 * Loads a paged list of ComAttentionBean items for the stored user id, five per request, using the
 * list, paging and pull-to-refresh handling inherited from ListBaseFragment. loadingData posts the
 * page number, page size and user id, parses the reply as a ResponseBean of ComAttentionBean, and
 * passes the list to bindingDatasToPage together with the adapter built in initData. A local
 * broadcast receiver is registered in initData and unregistered in onDestroyView. Whenever the
 * release action arrives, it calls loadingData again, so other screens can make this list reload.
 */
package com.belrivan.wjpet.ui.fragment.picture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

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
import com.belrivan.wjpet.adapter.picture.AttentionAdapter;
import com.belrivan.wjpet.bean.picture.ComAttentionBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.fragment.ListBaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 标签-我的关注
 * <p/>
 * AttentionFragment
 */
public class AttentionFragment extends ListBaseFragment {

    private AttentionAdapter mAdapter;

    public static AttentionFragment newInstance() {
        return new AttentionFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.com_list_fragment_8);
    }

    @Override
    protected void initData() {
        super.initData();
        // mAdapter is created once here and reused for every page; each successful reply in
        // loadingData is bound into this same instance.
        mAdapter = new AttentionAdapter(getActivity());
        mRefreshListView.setAdapter(mAdapter);

        // This registration pairs with the unregister in onDestroyView; without that pair the
        // receiver would keep calling loadingData after the view is gone.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belrivan.wjpet.action.RELEASE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 页面不在了（如重新显示图片栏目），不再收发布的广播
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    protected void loadingData() {
        // Both the success and error paths dismiss this dialog and end the refresh before the
        // isAdded check, so neither stays up when the reply comes after the fragment has left.
        showProgressDialog(getActivity(), null, "1");
        String url = RequestUtil.getAbsoluteUrl("getEmotionList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                LogUtils.d(getActivity(), "关注列表：" + response);
                dismissProgressDialog();
                refreshComplete();
                // 页面已移除（如重新显示了栏目）：回复不再处理
                if (!isAdded()) {
                    return;
                }
                if (StringUtils.isEmpty(response)) {
                    ToastUtils.shortToast(getActivity(), R.string.response_exception);
                } else {
                    Type type = new TypeToken<ResponseBean<ComAttentionBean>>() {
                    }.getType();
                    ResponseBean<ComAttentionBean> responseBean = GsonUtils.jsonToObject(response, type);
                    // A null parse result is handled like an empty body: both show the same
                    // response_exception toast.
                    if (null == responseBean) {
                        ToastUtils.shortToast(getActivity(), R.string.response_exception);
                    } else if (StringUtils.equals(responseBean.status, "1")) {
                        List<ComAttentionBean> list = responseBean.objlist;
                        bindingDatasToPage(list, mAdapter);
                    } else {
                        ToastUtils.shortToast(getActivity(),
                                StringUtils.isEmpty(responseBean.describe) ? "获取关注列表失败！" : responseBean.describe);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissProgressDialog();
                refreshComplete();
                // A failed pull-up takes back one page, so the next pull-up asks for the same page
                // again. This runs before the isAdded check, so the counter is restored even if
                // the fragment has left.
                if (isPullUpToRefresh) {
                    page--;
                }
                // 页面已移除（如重新显示了栏目）：回复不再处理
                if (!isAdded()) {
                    return;
                }
                showVolleyError(volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // getParams is read when Volley builds the request body, so page is taken at send
                // time, not when the request object is made.
                params.put("page", page + "");
                params.put("pageSize", "5");
                // When no user id is stored, an empty string is sent as userid.
                params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", ""));
                return params;
            }
        };
        RequestUtil.loadAttentionList(getActivity(), stringRequest);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers only the release action; this check also ignores any other
            // action that might reach the receiver.
            if (StringUtils.equals("com.belrivan.wjpet.action.RELEASE", action)) {
                loadingData();
            }
        }
    };

}
