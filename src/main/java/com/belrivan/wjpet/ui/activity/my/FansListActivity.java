/*
 * Shows a paged list of the fans of a given user, using the same flow as the follow list but with
 * the myFansList endpoint and a FansAdapter. initData takes the target user from the "userId"
 * intent extra before running the base setup and binding the adapter. loadingData posts userid,
 * page and a fixed pageSize of 10. A parsed reply whose status is "1" sends objlist to
 * bindingDatasToPage, and failures show a toast.
 */
package com.belrivan.wjpet.ui.activity.my;

import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.my.FansAdapter;
import com.belrivan.wjpet.bean.my.FansBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.ListBaseActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的粉丝列表
 *
 */
public class FansListActivity extends ListBaseActivity {
	
	private FansAdapter mAdapter;
	private String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_list_activity_1);
    }

    @Override
    protected void initData() {
    	// This is set ahead of super.initData() so that any load the base class triggers there
    	// already has the id. A missing extra leaves it null.
    	mUserId = getIntent().getStringExtra("userId");
    	
        super.initData();
        
        setCurrentTitle(R.string.fans_title);
        
        mAdapter = new FansAdapter(this);
        mRefreshListView.setAdapter(mAdapter);
    }

    @Override
    protected void setListeners() {
    	super.setListeners();
    	
    	doReturn();
    }

    @Override
    protected void loadingData() {
    	// 拼装URL，POST方式请求数据
    	String url = RequestUtil.getAbsoluteUrl("myFansList");
        StringRequest stringRequest = 
        		new StringRequest(Method.POST, url, new Response.Listener<String>() {

    				@Override
    				public void onResponse(String response) {
    					LogUtils.d(mActivity, "粉丝列表：" + response);
    					
    					// This runs first so the refresh indicator stops on every reply, including
    					// an empty or unparseable one.
    					refreshComplete();
    					
    	            	if (StringUtils.isEmpty(response)) {
    						ToastUtils.shortToast(mActivity, R.string.response_exception);
    					} else {
    						Type type = new TypeToken<ResponseBean<FansBean>>(){}.getType();
    						// A null result means Gson could not map the text onto
    						// ResponseBean<FansBean>, which is reported like an empty reply.
    						ResponseBean<FansBean> responseBean = GsonUtils.jsonToObject(response, type);
    						
    						if (null == responseBean) {
    							ToastUtils.shortToast(mActivity, R.string.response_exception);
    						} else if (StringUtils.equals(responseBean.status, "1")) {
    							List<FansBean> list = responseBean.objlist;
    							bindingDatasToPage(list, mAdapter);
    						} else {
    							// The server's describe text is preferred, and the fixed message
    							// is used only when describe is empty.
    							ToastUtils.shortToast(mActivity, StringUtils.isEmpty(responseBean.describe) ? 
    			        				"加载失败！" : responseBean.describe);
    						}
    					}
    				}
        		}, new Response.ErrorListener() {
			
        			@Override
        			public void onErrorResponse(VolleyError error) {
        				refreshComplete();
        				// The page counter drops by one only when the failed request was a pull-up
        				// load, and stays as is for a pull-down refresh.
        				if (isPullUpToRefresh) {
        					page--;
        				}
        				showVolleyError(error);
        			}
        		}) {
			
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						// Because Volley asks for these params when sending, the page value
						// reflects page at that moment. For example, page 1 gives page "1" with
						// pageSize "10".
						Map<String, String> params = new HashMap<String, String>();
						params.put("userid", mUserId);
						params.put("page", page+"");
						params.put("pageSize", "10");
						return params;
					}
        };
        RequestUtil.loadingFansList(this, stringRequest);
    }

}
