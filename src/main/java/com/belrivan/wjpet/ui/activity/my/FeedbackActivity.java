/*
 * Lets the signed-in user send feedback text to the userFeedback endpoint. findViews sets the
 * title, labels the action button as confirm and finds the input box, and setListeners wires that
 * button to doFeedback. doFeedback rejects empty text with a toast. Otherwise it posts the text
 * with the userId stored in shared preferences, and on status "1" shows a success toast and closes
 * the screen.
 */
package com.belrivan.wjpet.ui.activity.my;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 意见反馈
 *
 */
public class FeedbackActivity extends BaseActivity {
	
	private EditText contentEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_feedback);
	}
	
	@Override
	protected void findViews() {
		super.findViews();
		
		setCurrentTitle(R.string.feedback_title);
		setActionBtnText(R.string.com_confirm);
		
		contentEt = (EditText) findViewById(R.id.et_content);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		
		doReturn();
		
		// 确定按钮
		findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doFeedback();
			}
		});
	}
	
	/**
	 * 意见反馈
	 */
	private void doFeedback() {
		String content = contentEt.getText().toString();
		if (StringUtils.isEmpty(content)) {
			ToastUtils.shortToast(mActivity, getString(R.string.feedback_not_empty));
		} else {
			String url = RequestUtil.getAbsoluteUrl("userFeedback");
			Map<String, String> params = new HashMap<>();
			// The id comes from shared preferences with a null default, so with no stored userId
			// the userid value is null.
			params.put("userid", SharedPrefsUtil.getInstance(this).getString("userId", null));
			params.put("feedback", content);
			CusJsonObjRequest jsonObjRequest = 
					new CusJsonObjRequest(Method.POST, url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					LogUtils.d(mActivity, "意见反馈：" + response);
					
					// An empty JSON object is treated the same as no reply, since it holds no
					// status to test.
					if (null == response || response.length() == 0) {
						ToastUtils.shortToast(mActivity, R.string.response_exception);
					} else {
						// optString returns an empty string for a missing key. A reply without
						// status therefore falls to the failure branch, and one without describe
						// gets the fixed failure text.
						if (StringUtils.equals(response.optString("status"), "1")) {
							ToastUtils.shortToast(mActivity, "意见反馈提交成功！");
							// finish() runs only on success. On failure the screen stays open with
							// the typed text intact, so the user can submit again.
							finish();
						} else {
							String failDescribe = response.optString("describe");
							ToastUtils.shortToast(mActivity, StringUtils.isEmpty(failDescribe) ? "意见反馈提交失败！" : failDescribe);
						}
					}
				}
			}, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					showVolleyError(error);
				}
			});
			RequestUtil.doFeedback(this, jsonObjRequest);
		}
	}

}
