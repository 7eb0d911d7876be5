/*
 * Shows a paged list of the users that a given user follows. initData reads the user id from the
 * "userId" intent extra, sets the title and attaches an AttentionAdapter to the list view
 * inherited from ListBaseActivity. Each call to loadingData posts the user id, the current page
 * and a page size of 10 to the myAttentionList endpoint. A reply with status "1" has its objlist
 * passed with the adapter to bindingDatasToPage, and any other outcome ends in a toast.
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
import com.belrivan.wjpet.adapter.my.AttentionAdapter;
import com.belrivan.wjpet.bean.my.AttentionBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.ListBaseActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的关注列表
 *
 */
public class AttentionListActivity extends ListBaseActivity {
	
	private AttentionAdapter mAdapter;
	private String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_list_activity_1);
    }

    @Override
    protected void initData() {
    	// The id is read before super.initData(), so it is already set if the base class starts a
    	// load from there. If the extra is absent, mUserId stays null and is sent that way as
    	// userid.
    	mUserId = getIntent().getStringExtra("userId");
    	
        super.initData();
        
        setCurrentTitle(R.string.attention_title);
        
        mAdapter = new AttentionAdapter(this);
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
    	String url = RequestUtil.getAbsoluteUrl("myAttentionList");
        StringRequest stringRequest = 
        		new StringRequest(Method.POST, url, new Response.Listener<String>() {

    				@Override
    				public void onResponse(String response) {
    					LogUtils.d(mActivity, "关注列表：" + response);
    					// Refresh state is ended before any parsing, so the pull indicator stops
    					// whether the reply is good, empty or malformed.
    					refreshComplete();
    					
    					if (StringUtils.isEmpty(response)) {
    						ToastUtils.shortToast(mActivity, R.string.response_exception);
    					} else {
    						// The anonymous TypeToken subclass keeps the generic argument, so Gson
    						// fills objlist with AttentionBean items instead of untyped maps.
    						Type type = new TypeToken<ResponseBean<AttentionBean>>(){}.getType();
    						ResponseBean<AttentionBean> responseBean = GsonUtils.jsonToObject(response, type);
    						
    						if (null == responseBean) {
    							ToastUtils.shortToast(mActivity, R.string.response_exception);
    						} else if (StringUtils.equals(responseBean.status, "1")) {
    							List<AttentionBean> list = responseBean.objlist;
    							bindingDatasToPage(list, mAdapter);
    						} else {
    							ToastUtils.shortToast(mActivity, StringUtils.isEmpty(responseBean.describe) ? 
    			        				"加载失败！" : responseBean.describe);
    						}
    					}
    				}
        		}, new Response.ErrorListener() {
        			
					@Override
					public void onErrorResponse(VolleyError error) {
						refreshComplete();
						// Only a failed pull-up (next-page) load steps page back by one. A failed
						// pull-down refresh leaves page unchanged.
						if (isPullUpToRefresh) {
							page--;
						}
						showVolleyError(error);
					}
        		}) {
			
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						// Volley calls getParams when it builds the POST body, so page is read at
						// send time. For example, page 3 yields userid, page "3" and pageSize
						// "10".
						Map<String, String> params = new HashMap<String, String>();
						params.put("userid", mUserId);
						params.put("page", page + "");
						params.put("pageSize", "10");
						return params;
					}
        };
        RequestUtil.loadMyAttentionList(this, stringRequest);
    }

}
