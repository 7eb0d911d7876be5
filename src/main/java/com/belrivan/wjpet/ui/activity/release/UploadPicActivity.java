/*
 * Shows a picture picked from local storage, uploads it in the background as soon as the screen
 * starts, and then lets the user publish it with a description or share it to Sina Weibo, QZone or
 * WeChat. The path from the "imgPath" extra is both displayed and handed to BitmapAsyncTask, whose
 * result comes back as a message to UploadHandler. That handler sets isUploadImg and imgName,
 * which both the share buttons and doRelease read. Publishing posts to "saveEmotion" and, on
 * status "1", opens MainActivity and closes this screen.
 */
package com.belrivan.wjpet.ui.activity.release;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.util.ShareUtil;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.belrivan.wjpet.util.media.BitmapAsyncTask;
import com.belrivan.wjpet.util.media.FileUploadUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 图片的上传及发布
 *
 */
public class UploadPicActivity extends BaseActivity implements View.OnClickListener {
    private EditText themeDesEt;
    private ImageView pictureIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rel_upload);
    }

    @Override
    protected void findViews() {
        super.findViews();
        themeDesEt = (EditText) findViewById(R.id.et_theme_des);
        pictureIv = (ImageView) findViewById(R.id.iv_picture);
    }

    private ShareUtil mShareUtil;

    @Override
    protected void initData() {
        super.initData();
        setCurrentTitle(R.string.upload_title);
        imgPath = getIntent().getStringExtra("imgPath");
        ImageLoaderUtils.getInstance(mActivity).displayImage(MediaFileUtils.getImgUriFromSDCard(imgPath), pictureIv);

        mShareUtil = new ShareUtil(this, new MyListener());
        // The upload starts here, before any tap, so it is usually done by the time the user
        // shares or publishes. The result reaches this activity only through
        // UploadHandler.handleMessage.
        new BitmapAsyncTask(mActivity, null, new UploadHandler(this), false).execute(imgPath);
    }


    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();
        findViewById(R.id.ibtn_weibo).setOnClickListener(this);
        findViewById(R.id.ibtn_qzone).setOnClickListener(this);
        findViewById(R.id.ibtn_wechat).setOnClickListener(this);
        findViewById(R.id.ll_release).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The text is read once per click, so every branch checks and sends the same description.
        final String themeDes = themeDesEt.getText().toString();
        switch (v.getId()) {
            case R.id.ibtn_weibo:
                // Every share needs a non-empty description and the upload done. The shared picture
                // is the uploaded imgName under the image host.
                if (StringUtils.isEmpty(themeDes)) {
                    ToastUtils.shortToast(mActivity, "请添加主题描述！");
                } else if (!isUploadImg) {
                    ToastUtils.shortToast(mActivity, "图片还未上传成功！");
                } else {
                    mShareUtil.shareToSinaWeibo(themeDes, imgName);
                }
                break;
            case R.id.ibtn_qzone:
                if (StringUtils.isEmpty(themeDes)) {
                    ToastUtils.shortToast(mActivity, "请添加主题描述！");
                } else if (!isUploadImg) {
                    ToastUtils.shortToast(mActivity, "图片还未上传成功！");
                } else {
                    mShareUtil.shareToQZone(getString(R.string.app_name), themeDes, imgName);
                }
                break;
            case R.id.ibtn_wechat:
                if (StringUtils.isEmpty(themeDes)) {
                    ToastUtils.shortToast(mActivity, "请添加主题描述！");
                } else if (!isUploadImg) {
                    ToastUtils.shortToast(mActivity, "图片还未上传成功！");
                } else {
                    mShareUtil.shareToWechat(getString(R.string.app_name), themeDes, imgName);
                }
                break;
            // Unlike the share buttons, this branch does not check the description or the upload
            // state itself; doRelease decides whether to upload or publish.
            case R.id.ll_release:
                doRelease();
                break;
        }
    }

    /**
     * Set once in initData and reused whenever the upload has to be started again.
     */
    private String imgPath;
    /**
     * The name the upload returned, not the local path; it stays null until an upload succeeds.
     */
    private String imgName;
    /**
     * False until UploadHandler receives a success message; it gates every share and publish.
     */
    private boolean isUploadImg;

    /**
     * 发布
     */
    private void doRelease() {
        String themeDes = themeDesEt.getText().toString();
        if (!isUploadImg) {
            // If the upload has not succeeded yet, this tap only starts another upload and
            // publishes nothing. The user has to tap again once it succeeds.
            new BitmapAsyncTask(mActivity, null, new UploadHandler(this), false).execute(imgPath);
        } else {
            String requestUrl = RequestUtil.getAbsoluteUrl("saveEmotion");

            Map<String, String> params = new HashMap<>();
            // An empty string is sent when no userId is stored in preferences.
            params.put("userid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
            params.put("name", "" + themeDes);
            // The label is optional, so activitylabelid is sent only when the extra is present.
            if (getIntent().hasExtra("labelId")) {
                params.put("activitylabelid", getIntent().getStringExtra("labelId"));
            }
            // The server receives the uploaded name, not the local imgPath.
            params.put("url", imgName);
            CusJsonObjRequest jsonObjRequest =
                    new CusJsonObjRequest(Request.Method.POST, requestUrl, params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    LogUtils.d(mActivity, "发图：" + response);
                                    // A null or empty JSON object shows the generic error toast
                                    // and stops before the status is read.
                                    if (response == null || response.length() == 0) {
                                        ToastUtils.shortToast(getApplicationContext(), R.string.response_exception);
                                        return;
                                    }
                                    String status = response.optString("status");
                                    // Only the string "1" counts as success. A missing status
                                    // reads as "" through optString, so it falls into the failure
                                    // toast.
                                    if (StringUtils.equals(status, "1")) {
                                        Intent intent = new Intent(mActivity, MainActivity.class);
                                        intent.putExtra("fromTag", "uploadPic");
                                        startActivity(intent);
                                        // Finishing removes this screen, so Back from MainActivity
                                        // does not return to a picture that was already published.
                                        finish();
                                    } else {
                                        ToastUtils.shortToast(getApplicationContext(), "发布失败！");
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            showVolleyError(volleyError);
                        }
                    });
            RequestUtil.doRelease(mActivity, jsonObjRequest);
        }
    }

    /**
     * Static and holding only a weak reference, so a pending upload result does not keep a closed
     * activity in memory. If the activity is gone, the message is dropped.
     */
    static class UploadHandler extends Handler {
        private WeakReference<UploadPicActivity> mActReference;

        UploadHandler(UploadPicActivity activity) {
            mActReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UploadPicActivity activity = mActReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case FileUploadUtil.UPLOAD_SUCCESS: {
                        // On success obj carries the uploaded image name that saveEmotion and the
                        // share links use. The handler is built on the UI thread, so these fields
                        // change only there.
                        activity.isUploadImg = true;
                        activity.imgName = (String) msg.obj;
                        LogUtils.d(activity, "图片上传成功！");
                        break;
                    }
                    case FileUploadUtil.UPLOAD_FAILURE: {
                        // On failure the flag stays false, so the next release tap retries the
                        // upload. Other what values are ignored.
                        activity.isUploadImg = false;
                        LogUtils.d(activity, "图片上传失败！");
                        break;
                    }
                }
            }
        }
    }

    class MyListener implements PlatformActionListener {

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {

        }

        @Override
        public void onCancel(Platform platform, int i) {

        }
    }
}
