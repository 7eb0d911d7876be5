/*
 * Shares text and an image through ShareSDK to Sina Weibo, WeChat friends, WeChat Moments and
 * QZone. The constructor initializes the SDK. Each share method builds that platform's params,
 * attaches the one listener given at construction, and calls share. Results arrive later through
 * the listener, not as return values. Image names are turned into full URLs on the app's server,
 * one as a thumbnail and one at full size.
 */
package com.belrivan.wjpet.util;

import android.app.Activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.utils.StringUtils;
import com.belrivan.wjpet.network.RequestUtil;

/**
 * 分享工具类
 */
public class ShareUtil {

    /**
     * These codes are for callers that turn listener callbacks into messages; nothing in this
     * class reads them.
     */
    public static final int MSG_SUCCESS_WECHAT = 1;
    public static final int MSG_SUCCESS_WECHAT_MOMENTS = 2;
    public static final int MSG_SUCCESS_SINA_WEIBO = 3;
    public static final int MSG_SUCCESS_QZONE = 4;
    public static final int MSG_ERROR = 5;
    public static final int MSG_CANCEL = 6;

    private Activity mActivity;
    private PlatformActionListener mListener;

    /** 构造方法 */
    public ShareUtil(Activity activity, PlatformActionListener listener) {
        // The SDK is initialized each time a ShareUtil is built, before any getPlatform call runs.
        ShareSDK.initSDK(activity);

        this.mActivity = activity;
        this.mListener = listener;
    }

    /** 分享到新浪微博 */
    public void shareToSinaWeibo(String tipText, String imgName) {
        SinaWeibo.ShareParams shareParams = new SinaWeibo.ShareParams();
        shareParams.setText(tipText);
        // Weibo gets only the text and the 200x200 image URL, with no title or link.
        shareParams.setImageUrl(getImgUrl(imgName));
        Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        sinaWeibo.setPlatformActionListener(mListener);
        sinaWeibo.share(shareParams);
    }

    /** 分享到微信 */
    public void shareToWechat(String titleName, String tipText, String imgName) {
        Wechat.ShareParams shareParams = new Wechat.ShareParams();
        // With the webpage share type, the link opened on tap is the full-size image URL set
        // below, while the 200x200 image serves as the preview.
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        shareParams.setTitle(titleName);
        shareParams.setText(tipText);
        shareParams.setImageUrl(getImgUrl(imgName));
        shareParams.setUrl(getBigImgUrl(imgName));
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.setPlatformActionListener(mListener);
        wechat.share(shareParams);
    }

    /** 分享到微信朋友圈 */
    public void shareToWechatMoments(String titleName, String tipText, String imgName) {
        WechatMoments.ShareParams shareParams = new WechatMoments.ShareParams();
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        shareParams.setTitle(titleName);
        shareParams.setText(tipText);
        shareParams.setImageUrl(getImgUrl(imgName));
        shareParams.setUrl(getBigImgUrl(imgName));
        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        wechatMoments.setPlatformActionListener(mListener);
        wechatMoments.share(shareParams);
    }

    /** 分享到QQ空间 */
    public void shareToQZone(String titleName, String tipText, String imgName) {
        QZone.ShareParams shareParams = new QZone.ShareParams();

        shareParams.setTitle(titleName); //分享标题
        // The title link and site fields are constant here; they do not come from the method's
        // arguments.
        shareParams.setTitleUrl("http://www.baidu.com"); // 标题的超链接
        shareParams.setText(tipText);
        shareParams.setImageUrl(getImgUrl(imgName));
        shareParams.setSite("发布分享的网站名称");
        shareParams.setSiteUrl("发布分享网站的地址");

        Platform qZone = ShareSDK.getPlatform(QZone.NAME);
        // The same listener serves every platform, so it has to tell results apart by the Platform
        // it receives.
        qZone.setPlatformActionListener(mListener);
        qZone.share(shareParams);
    }

    /** 获取图片路径 */
    private String getImgUrl(String imgName) {
        String imgUrl = null;

        // A null or empty name gives a null URL, so the share goes out without an image.
        if (!StringUtils.isEmpty(imgName)) {
            // This asks for the 200x200 variant; getBigImgUrl asks for the same name without a
            // size.
            imgUrl = MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), imgName, 200, 200);
        }

        return imgUrl;
    }

    /** 获取大图路径 */
    private String getBigImgUrl(String imgName) {
        String imgUrl = null;

        if (!StringUtils.isEmpty(imgName)) {
            imgUrl = MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), imgName);
        }

        return imgUrl;
    }

}
