/*
 * Shows a bottom sheet that shares the stored content and image through ShareSDK, via ShareUtil,
 * to WeChat friends, WeChat Moments, Sina Weibo or QZone. The dialog itself is the platform's
 * action listener: its onComplete, onError and onCancel turn each result into a message for
 * ShareHandler, which shows a toast. The content and activity are static and are set by
 * newInstance before it builds the dialog, and ShareUtil receives that activity in the
 * constructor. Each share button starts the share and then closes the sheet.
 */
package com.belrivan.wjpet.ui.fragment.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.util.ShareUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ShareDialog extends DialogFragment implements View.OnClickListener, PlatformActionListener {
    private ShareHandler mShareHandler;
    /**
     * Static and shared by all instances, and also read by the static ShareHandler; the latest
     * newInstance call wins. The activity is only weakly held, so a finished one is not kept in
     * memory.
     */
    private static WeakReference<Activity> mActivity = new WeakReference<>(null);
    private ShareUtil mShareUtil;
    private static String mTitle, mContent, mImgUrl;

    public ShareDialog() {
        // Reads the static activity that newInstance set just before, and passes this dialog as
        // the listener for share results.
        mShareUtil = new ShareUtil(mActivity.get(), this);
        // A Handler built without a looper binds to the looper of the thread that constructs the
        // dialog, so handleMessage runs there whichever thread delivers the platform callback.
        mShareHandler = new ShareHandler();
    }

    public static ShareDialog newInstance(Activity activity, String title, String content, String imgUrl) {
        mActivity = new WeakReference<>(activity);
        mTitle = title;
        mContent = content;
        mImgUrl = imgUrl;

        return new ShareDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dia_share, container, false);

        Button weChatBtn = (Button) rootView.findViewById(R.id.btn_wechat);
        weChatBtn.setOnClickListener(this);
        Button weChatMomentsBtn = (Button) rootView.findViewById(R.id.btn_wechat_moments);
        weChatMomentsBtn.setOnClickListener(this);
        Button weiBoBtn = (Button) rootView.findViewById(R.id.btn_weibo);
        weiBoBtn.setOnClickListener(this);
        Button qZoneBtn = (Button) rootView.findViewById(R.id.btn_qzone);
        qZoneBtn.setOnClickListener(this);
        Button cancelBtn = (Button) rootView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Gravity is changed on the window's attribute object and the setLayout call after it
        // applies the change. This gives a full-width sheet at the bottom, as tall as its content,
        // over black at about 20 percent opacity.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33000000")));
    }

    @Override
    public void onClick(View v) {
        // Every share button starts its share before the visibility check, so the share goes out
        // even if the sheet is no longer visible.
        switch (v.getId()) {
            case R.id.btn_weibo:
                // The share is started first, then the sheet closes at once. Results still arrive
                // here because the platform holds this dialog as its listener.
                mShareUtil.shareToSinaWeibo(mContent, mImgUrl);
                if (isCancelable() && isVisible()) {
                    dismiss();
                }
                break;
            case R.id.btn_wechat:
                // WeChat friends and Moments get an empty string as the second ShareUtil argument,
                // while QZone gets mContent in both text places.
                mShareUtil.shareToWechat(mContent, "", mImgUrl);
                if (isCancelable() && isVisible()) {
                    dismiss();
                }
                break;
            case R.id.btn_cancel:
                if (isCancelable() && isVisible()) {
                    dismiss();
                }
                break;
            case R.id.btn_wechat_moments:
                mShareUtil.shareToWechatMoments(mContent, "", mImgUrl);
                if (isCancelable() && isVisible()) {
                    dismiss();
                }
                break;
            case R.id.btn_qzone:
                mShareUtil.shareToQZone(mContent, mContent, mImgUrl);
                if (isCancelable() && isVisible()) {
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Platform results are mapped to the ShareUtil.MSG_SUCCESS_* handler codes. Any other
     * platform gets no message.
     */
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Platform names are compared with StringUtils.equals against each SDK class's NAME
        // constant, and the first match wins.
        if (StringUtils.equals(platform.getName(), Wechat.NAME)) {
            mShareHandler.sendEmptyMessage(ShareUtil.MSG_SUCCESS_WECHAT);
        } else if (StringUtils.equals(platform.getName(), WechatMoments.NAME)) {
            mShareHandler.sendEmptyMessage(ShareUtil.MSG_SUCCESS_WECHAT_MOMENTS);
        } else if (StringUtils.equals(platform.getName(), SinaWeibo.NAME)) {
            mShareHandler.sendEmptyMessage(ShareUtil.MSG_SUCCESS_SINA_WEIBO);
        } else if (StringUtils.equals(platform.getName(), QZone.NAME)) {
            mShareHandler.sendEmptyMessage(ShareUtil.MSG_SUCCESS_QZONE);
        }
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // MSG_ERROR carries the failure text in obj.
        Message message = mShareHandler.obtainMessage();
        message.what = ShareUtil.MSG_ERROR;
        // getMessage may return null, and string concatenation then shows the text "null" after
        // the colon in the toast.
        message.obj = throwable.getMessage();
        mShareHandler.sendMessage(message);
    }

    @Override
    public void onCancel(Platform platform, int i) {
        // MSG_CANCEL means the user cancelled.
        mShareHandler.sendEmptyMessage(ShareUtil.MSG_CANCEL);
    }

    /*
     * 分享处理
     **/
    static class ShareHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The base handleMessage does nothing, so calling it first changes no result.
            super.handleMessage(msg);
            switch (msg.what) {
                case ShareUtil.MSG_SUCCESS_WECHAT://微信好友
                    ToastUtils.shortToast(mActivity.get(), "分享到微信好友成功！");
                    break;
                case ShareUtil.MSG_SUCCESS_WECHAT_MOMENTS://微信朋友圈
                    ToastUtils.shortToast(mActivity.get(), "分享到微信朋友圈成功！");
                    break;
                case ShareUtil.MSG_SUCCESS_SINA_WEIBO://微博
                    ToastUtils.shortToast(mActivity.get(), "分享到新浪微博成功！");
                    break;
                case ShareUtil.MSG_SUCCESS_QZONE://QQ空间
                    ToastUtils.shortToast(mActivity.get(), "分享到QQ空间成功！");
                    break;
                // The failure toast appends msg.obj, the text that onError placed there.
                case ShareUtil.MSG_ERROR://失败
                    ToastUtils.shortToast(mActivity.get(), "分享失败：" + msg.obj);
                    break;
                case ShareUtil.MSG_CANCEL://取消
                    ToastUtils.shortToast(mActivity.get(), "已取消分享！");
                    break;
                default:
                    break;
            }
        }
    }
}
