/*
 * Base class for the app's fragments. It leaves the layout choice to setContentLayout, then runs a
 * fixed setup sequence inside onCreateView. Each fragment has its own progress dialog, and page
 * start and end are reported to Umeng analytics from onResume and onPause under the class's simple
 * name. A subclass that overrides initData must keep the super call, because that is where the
 * progress dialog is fetched.
 */
package com.belrivan.wjpet.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.util.CommonUtil;
import com.dalvoza.android.network.volley.VolleyErrorUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Subclasses call setContentLayout in onCreate; onCreateView inflates it into rootView and runs
 * findViews, initData and setListeners in that order.
 */
public class BaseFragment extends Fragment {
	private static final String TAG = "BaseFragment";
	protected View rootView;
	/** 是否需要友盟统计页面 */
	protected boolean isCountPage = true;
	/**
	 * This is 0 until setContentLayout runs, and onCreateView inflates whatever it holds, so
	 * setContentLayout must be called before the view is created.
	 */
	private int mLayoutRes;
	private ProgressDialog mProgressDialog;

	protected void setContentLayout(int layoutRes) {
		this.mLayoutRes = layoutRes;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(mLayoutRes, container, false);
		findViews();
		initData();
		setListeners();
		return rootView;
	}

	protected void findViews() {
	}

	protected void initData() {
		// Without this call the dialog stays null, and both showProgressDialog and
		// dismissProgressDialog quietly do nothing.
		mProgressDialog = CommonUtil.getInstance(getActivity()).getProgressDialog();
	}

	protected void setListeners() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// isCountPage is read on every resume and every pause, so a subclass that turns it off
		// must do so before the first onResume; that keeps onPageStart and onPageEnd paired under
		// the same name.
		if (isCountPage) {
			MobclickAgent.onPageStart(getClass().getSimpleName());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isCountPage) {
			MobclickAgent.onPageEnd(getClass().getSimpleName());
		}
	}

	protected void startActivity(Class<?> cls) {
		startActivity(new Intent(getActivity(), cls));
	}

	protected void startActivityForResult(Class<?> cls, int requestCode) {
		startActivityForResult(new Intent(getActivity(), cls), requestCode);
	}

	protected void showProgressDialog(Activity activity, String message, String progress) {
		// An explicit message wins. With no message, "0" picks the upload text and "1" the loading
		// text, and any other code leaves the message as it was passed.
		if (StringUtils.isEmpty(message)) {
			if (StringUtils.equals("0", progress)) {
				message = getString(R.string.com_pd_upload);
			} else if (StringUtils.equals("1", progress)) {
				message = getString(R.string.com_pd_loading);
			}
		}
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(message);
			// Calling again while the dialog is showing only changes its text.
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}
	}

	protected void dismissProgressDialog() {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public void showVolleyError(VolleyError error) {
		LogUtils.e(TAG, error.getMessage());
		ToastUtils.shortToast(getActivity(), VolleyErrorUtils.getMessage(error));
	}
}
