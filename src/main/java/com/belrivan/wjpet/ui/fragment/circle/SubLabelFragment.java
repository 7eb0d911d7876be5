/*
 * Lists the user's subscribed labels in a pull-to-refresh list, fetched from the subLabelList
 * endpoint five items at a time. initData attaches a SubLabelAdapter, and the loadingData override
 * posts the current page number and passes the parsed beans with that adapter to
 * bindingDatasToPage. Tapping a row opens LabelDetailActivity for that label.
 */
package com.belrivan.wjpet.ui.fragment.circle;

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
import com.belrivan.wjpet.adapter.circle.SubLabelAdapter;
import com.belrivan.wjpet.bean.circle.SubLabelBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.picture.LabelDetailActivity;
import com.belrivan.wjpet.ui.fragment.ListBaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订阅标签Fragment
 */
public class SubLabelFragment extends ListBaseFragment {

    /**
     * Created in initData and passed to bindingDatasToPage with each successful reply, so initData
     * must run before the first reply is handled.
     */
    private SubLabelAdapter mAdapter;

    public static SubLabelFragment newInstance() {
        return new SubLabelFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.com_list_fragment_8);
    }

    @Override
    protected void initData() {
        super.initData();
        mAdapter = new SubLabelAdapter(getActivity());
        mRefreshListView.setAdapter(mAdapter);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        // 点击跳转标签详情页面
        mRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the parent's adapter rather than mAdapter, so the
                // position is resolved by the list view's own adapter; the null check skips any
                // position without a bean.
                SubLabelBean subLabelBean = (SubLabelBean) parent.getAdapter().getItem(position);
                if (subLabelBean != null) {
                    Intent intent = new Intent(getActivity(), LabelDetailActivity.class);
                    // The detail screen expects the label under "labelId", which here is the
                    // bean's activityid, and its name under "labelName" (passed on to releasing).
                    intent.putExtra("labelId", subLabelBean.activityid);
                    intent.putExtra("labelName", subLabelBean.name);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void loadingData() {
        showProgressDialog(getActivity(), null, "1");
        String url = RequestUtil.getAbsoluteUrl("subLabelList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        LogUtils.d(getActivity(), "订阅标签：" + response);
                        dismissProgressDialog();
                        // Ends the refresh state before the reply is checked, so empty or bad
                        // replies also stop the indicator.
                        refreshComplete();
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                            return;
                        }
                        // The TypeToken subclass keeps SubLabelBean as the element type for
                        // parsing objlist.
                        Type type = new TypeToken<ResponseBean<SubLabelBean>>(){}.getType();
                        final ResponseBean<SubLabelBean> responseBean = GsonUtils.jsonToObject(response, type);
                        if (null == responseBean) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                        } else if (StringUtils.equals(responseBean.status, "1")) {
                            final List<SubLabelBean> list = responseBean.objlist;
                            // The list is passed as parsed, with no null or empty check here, to
                            // bindingDatasToPage together with mAdapter.
                            bindingDatasToPage(list, mAdapter);
                        } else {
                            ToastUtils.shortToast(getActivity(),
                                    StringUtils.isEmpty(responseBean.describe) ? "获取订阅标签失败！" : responseBean.describe);
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                refreshComplete();
                // After a failed pull-up load, page is stepped back by one; a failed pull-down
                // load leaves page unchanged.
                if (isPullUpToRefresh) {
                    page--;
                }
                showVolleyError(error);
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", ""));
                // page is the base class counter sent as text, and pageSize 5 sets how many labels
                // each request asks for.
                params.put("page", "" + page);
                params.put("pageSize", "5");
                return params;
            }
        };
        // Handed to RequestUtil, which receives the fully built request including the form
        // parameters above.
        RequestUtil.loadSubscribeLabel(getActivity(), stringRequest);
    }

}
