/*
 * Serves as the base activity for the app's screens. It reports page and session analytics in
 * onResume/onPause, and runs the findViews → initData → setListeners hooks from setContentView. It
 * also offers helpers for starting activities, filling a title bar (tv_title, ibtn_return,
 * btn_action, ibtn_action, rl_title_bar), showing Volley errors, a progress dialog and an error
 * alert. Subclasses do their view setup by overriding the three hooks. Each title-bar helper does
 * nothing when the layout lacks its view.
 */
package com.belrivan.wjpet.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvoza.android.network.volley.VolleyErrorUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Lets anonymous inner classes refer to the activity, where this would mean the inner object.
     */
    protected BaseActivity mActivity = this;

    /**
     * Set in initData and null before it, which turns showing and dismissing into no-ops.
     */
    private ProgressDialog mProgressDialog;

    /**
     * 是否需要友盟统计页面
     */
    protected boolean isCountPage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added. Running it here puts it ahead
        // of a subclass setContentView that follows super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sets the shared LogUtils.isDebug flag to false on every activity creation, overriding
        // any earlier value.
        LogUtils.isDebug = false;
        LogUtils.d(this, "Activity---> onCreate() is execute!");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is the runtime subclass name. onPageStart here pairs with onPageEnd in
        // onPause, so isCountPage should be set before onResume for the two to match. The session
        // calls are made either way.
        if (isCountPage) {
            MobclickAgent.onPageStart(getClass().getSimpleName());
        }
        MobclickAgent.onResume(this);
        LogUtils.d(this, "Activity onResume() is execute!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isCountPage) {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
        MobclickAgent.onPause(this);
        LogUtils.d(this, "Activity onPause() is execute!");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d(this, "Activity onStop() is execute!");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d(this, "Activity onRestart() is execute!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d(this, "Activity onDestroy() is execute!");
    }

    @Override
    public void setContentView(int layoutResID) {
        // Views are found first so initData can bind into them, and listeners come last once
        // adapters are set. For example, GuidePageTabsActivity gives its pager an adapter in
        // initData.
        super.setContentView(layoutResID);
        findViews();
        initData();
        setListeners();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        findViews();
        initData();
        setListeners();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // This overload skips the three hooks, so a subclass using it must call them itself.
        super.setContentView(view, params);
    }

    /**
     * 找到各个布局控件的id值
     */
    protected void findViews() {
    }

    /**
     * 实例化数据等等
     */
    protected void initData() {
        // A subclass overriding initData must call super, or the progress helpers see a null
        // dialog.
        mProgressDialog = CommonUtil.getInstance(this).getProgressDialog();
    }

    /**
     * 设置事件监听器
     */
    protected void setListeners() {
    }

    // ----------------------------------------------------------

    /**
     * 跳转Activity
     *
     * @param cls 跳转对象
     */
    protected void startActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * 跳转Activity
     *
     * @param cls    跳转对象
     * @param bundle 携带的数据
     */
    protected void startActivity(Class<?> cls, @Nullable Bundle bundle) {
        Intent intent = new Intent(this, cls);
        // With a null bundle the activity is started with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * 跳转Activity 获取返回数据
     *
     * @param cls
     * @param requestCode
     */
    protected void startActivityForResult(Class<?> cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转Activity 获取返回数据
     *
     * @param cls
     * @param bundle
     * @param requestCode
     */
    protected void startActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    // ----------------------------------------------------------

    /**
     * 设置页面标题
     *
     * @param text 文本
     */
    protected void setCurrentTitle(@StringRes int text) {
        // Does nothing on layouts without tv_title.
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        if (null != titleTv) {
            titleTv.setText(text);
        }
    }

    /**
     * 设置页面标题
     *
     * @param text 文本
     */
    protected void setCurrentTitle(CharSequence text) {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        if (null != titleTv) {
            // A null or empty text falls back to the app name.
            titleTv.setText(StringUtils.isEmpty(text) ? getString(R.string.app_name) : text);
        }
    }

    /**
     * 设置页面标题颜色
     *
     * @param color 颜色值
     */
    @SuppressWarnings("deprecation")
    protected void setCurrentTitleWithColor(@StringRes int text, @ColorInt int color) {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        if (null != titleTv) {
            titleTv.setText(text);
            // color is a resolved ARGB value, not a resource id.
            titleTv.setTextColor(color);
        }
    }

    /**
     * 返回
     */
    protected void doReturn() {
        ImageButton returnIbtn = (ImageButton) findViewById(R.id.ibtn_return);
        if (null != returnIbtn) {
            returnIbtn.setVisibility(View.VISIBLE);
            returnIbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes without setting a result, so a caller that used
                    // startActivityForResult gets RESULT_CANCELED.
                    finish();
                }
            });
        }
    }

    /**
     * 设置返回按钮背景图
     *
     * @param drawableId
     */
    protected void setReturnIbtnIcon(@DrawableRes int drawableId) {
        ImageButton returnIbtn = (ImageButton) findViewById(R.id.ibtn_return);
        // 0 means no resource and leaves the button untouched.
        if (null != returnIbtn && 0 != drawableId) {
            returnIbtn.setVisibility(View.VISIBLE);
            returnIbtn.setBackgroundResource(drawableId);

            // Replaces any layout params from XML with wrap-content, vertically centred params and
            // a margin_12 left margin. These are RelativeLayout params, so they only apply inside
            // a RelativeLayout parent.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_12), 0, 0, 0);
            returnIbtn.setLayoutParams(lp);
        }
    }

    /**
     * 设置返回头文本按钮
     */
    protected void setActionBtnText(@StringRes int text) {
        Button actionBtn = (Button) findViewById(R.id.btn_action);
        if (null != actionBtn && 0 != text) {
            // getText keeps any styling in the string resource.
            actionBtn.setText(getResources().getText(text));
            actionBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置返回头文本按钮
     *
     * @param text 文本
     */
    @Deprecated
    protected void setActionBtnText(CharSequence text) {
        Button actionBtn = (Button) findViewById(R.id.btn_action);
        // Null or empty text leaves the button untouched.
        if (null != actionBtn && !StringUtils.isEmpty(text)) {
            actionBtn.setText(text);
            actionBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置返回头图片按钮
     *
     * @param drawableId 图片资源
     */
    protected void setActionIbtnIcon(@DrawableRes int drawableId) {
        ImageButton actionIbtn = (ImageButton) findViewById(R.id.ibtn_action);
        // 0 leaves the button hidden and unchanged.
        if (null != actionIbtn && 0 != drawableId) {
            actionIbtn.setBackgroundResource(drawableId);
            actionIbtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置标题栏背景
     *
     * @param drawalbeId
     */
    protected void setTitleBarBg(@DrawableRes int drawalbeId) {
        RelativeLayout titleBarBgRl = (RelativeLayout) findViewById(R.id.rl_title_bar);
        if (null != titleBarBgRl && 0 != drawalbeId) {
            titleBarBgRl.setBackgroundResource(drawalbeId);
        }
    }

    /**
     * @param error 网络访问的错误对象
     */
    public void showVolleyError(VolleyError error) {
        LogUtils.e(TAG, error.getMessage());
        // The raw message goes to the log, and a readable message from VolleyErrorUtils goes to
        // the toast.
        ToastUtils.shortToast(this, VolleyErrorUtils.getMessage(error));
    }

    @SuppressLint("InlinedApi")
    protected void showProgressDialog(Activity activity, String message, String progress) {
        // When message is empty, progress picks the text: "0" gives com_pd_upload and "1" gives
        // com_pd_loading. For example, (this, null, "1") shows the loading text. Any other value
        // leaves message empty.
        if (StringUtils.isEmpty(message)) {
            if (StringUtils.equals("0", progress)) {
                message = this.getString(R.string.com_pd_upload);
            } else if (StringUtils.equals("1", progress)) {
                message = this.getString(R.string.com_pd_loading);
            }
        }
        // Posted through runOnUiThread so background threads may call it. On the UI thread it runs
        // at once.
        runOnUiThread(new ProgressRunnable(message));
    }

    protected void dismissProgressDialog() {
        // Does nothing if the dialog was never created or is not showing.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private class ProgressRunnable implements Runnable {
        private String msg;

        ProgressRunnable(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            if (mProgressDialog != null) {
                // The text is replaced on every call and the dialog is shown only when hidden.
                // Repeated calls therefore update one dialog instead of stacking new ones.
                mProgressDialog.setMessage(msg);
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        }

    }

    protected void showError(String msg) {
        // Build
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Builds a new dialog on each call and, unlike showProgressDialog, does not switch to the
        // UI thread.
        builder.setMessage(msg);
        // With a null listener the button only dismisses the dialog.
        builder.setPositiveButton("确认", null);
        // Show
        builder.create().show();

    }

}
