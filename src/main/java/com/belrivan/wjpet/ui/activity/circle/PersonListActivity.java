/*
 * Loads a paged list of people from a server address given by the launching intent and shows it
 * through a PersonListAdapter. initData sets the title from the intent and attaches the adapter to
 * the list inherited from ListBaseActivity. loadingData builds a POST request whose form
 * parameters carry the stored user id, an optional city id, the current page and a page size of 5.
 * The success callback parses the JSON into a ResponseBean and hands its objlist to
 * bindingDatasToPage only when status is "1"; other outcomes are shown as toasts, and a network
 * error on a pull-up load steps the page counter back.
 */
package com.belrivan.wjpet.ui.activity.circle;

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
import com.belrivan.wjpet.adapter.circle.PersonListAdapter;
import com.belrivan.wjpet.bean.circle.ComPersonBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.ListBaseActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Intent参数：title - 标题
 * url - 请求地址
 * typeTag - 请求参数cityid标识，空标识无城市参数；有参数标识：city
 */
public class PersonListActivity extends ListBaseActivity {

    private PersonListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_list_activity_8);
    }

    @Override
    protected void initData() {
        super.initData();
        setCurrentTitle(getIntent().getStringExtra("title"));
        mAdapter = new PersonListAdapter(this);
        mRefreshListView.setAdapter(mAdapter);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();
    }

    @Override
    protected void loadingData() {
        String url = RequestUtil.getAbsoluteUrl(getIntent().getStringExtra("url"));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                LogUtils.d(mActivity, getIntent().getStringExtra("title") + "——人员列表：" + response);
                refreshComplete();
                // Every outcome ends the refresh first; then an empty body, a null parse result
                // and a status other than "1" each end in a toast, the last one using the server's
                // describe text when it is non-empty and a fixed message otherwise.
                if (StringUtils.isEmpty(response)) {
                    ToastUtils.shortToast(mActivity, R.string.response_exception);
                } else {
                    Type type = new TypeToken<ResponseBean<ComPersonBean>>() {
                    }.getType();
                    ResponseBean<ComPersonBean> responseBean = GsonUtils.jsonToObject(response, type);
                    if (null == responseBean) {
                        ToastUtils.shortToast(mActivity, R.string.response_exception);
                    } else if (StringUtils.equals("1", responseBean.status)) {
                        List<ComPersonBean> list = responseBean.objlist;
                        bindingDatasToPage(list, mAdapter);
                    } else {
                        ToastUtils.shortToast(mActivity, StringUtils.isEmpty(responseBean.describe) ? "加载失败！" : responseBean.describe);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                refreshComplete();
                // A failed pull-up load takes page back down by one, for example from 3 to 2,
                // before the error is shown.
                if (isPullUpToRefresh) {
                    page--;
                }
                showVolleyError(volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("userid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
                // cityid is sent only when typeTag is exactly "city": with typeTag "city" the form
                // has four fields (userid, cityid, page, pageSize), otherwise three.
                if (!StringUtils.isEmpty(getIntent().getStringExtra("typeTag")) && StringUtils.equals("city", getIntent().getStringExtra("typeTag"))) {
                    map.put("cityid", SharedPrefsUtil.getInstance(mActivity).getString("cityId", ""));
                }
                map.put("page", "" + page);
                map.put("pageSize", "5");
                return map;
            }
        };
        RequestUtil.loadPersonList(mActivity, stringRequest);
    }
}
