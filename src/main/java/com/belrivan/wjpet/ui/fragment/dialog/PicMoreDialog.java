/*
 * Shows a bottom sheet for a large picture with three actions: save the picture to a media file,
 * report it, or close. Its inputs live in static fields set by newInstance, so the sheet reads
 * whatever the latest call stored, and the network and image callbacks reach the activity only
 * through the weak reference. Saving downloads the image with the Universal Image Loader singleton
 * and writes it as a JPEG, and reporting posts the ids in a Volley request. Both actions run
 * asynchronously and the sheet closes half a second later, while results show as toasts.
 */
package com.belrivan.wjpet.ui.fragment.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.android.media.FileUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
  图片大图---更多
 */

public class PicMoreDialog extends DialogFragment implements View.OnClickListener {
    /**
     * These are static, so every instance shares them and the latest newInstance call overwrites
     * the values of any earlier one. The activity is only weakly held, so a finished one is not
     * kept in memory.
     */
    private static WeakReference<Activity> mActivity = new WeakReference<>(null);
    private static String mId, mUserId, mUrl;

    public static PicMoreDialog newInstance(Activity activity, String id, String userId, String url) {
        mActivity = new WeakReference<>(activity);
        mId = id;
        mUserId = userId;
        mUrl = url;
        // No arguments bundle is used, so the returned fragment carries no state of its own.
        return new PicMoreDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping outside or pressing Back closes the sheet, and the click handlers also test
        // isCancelable before dismissing.
        setCancelable(true);
        // STYLE_NO_TITLE with theme 0 drops the dialog title bar and keeps the default dialog
        // theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dia_pic_more, container, false);

        Button savePicBtn = (Button) rootView.findViewById(R.id.btn_save_pic);
        savePicBtn.setOnClickListener(this);
        Button reportBtn = (Button) rootView.findViewById(R.id.btn_report);
        reportBtn.setOnClickListener(this);
        Button cancelBtn = (Button) rootView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, when getDialog has a window. Gravity is set on the
        // window's own attribute object and the setLayout call after it applies those attributes,
        // so the sheet sits at the bottom at full width and at its content's height.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The background colour is black at alpha 0x33, about 20 percent opaque.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33000000")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_pic:
                // savePicture only starts the load. Its result toast comes later through the
                // activity reference, so it still shows after the sheet is gone.
                savePicture();

                // The delayed dismiss checks isVisible, so it does nothing if the sheet was
                // already closed during the 500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelable() && isVisible()) {
                            dismiss();
                        }
                    }
                }, 500);
                break;
            case R.id.btn_report:
                // Without both ids no report is sent, but the sheet still closes after the delay.
                if (mId != null && mUserId != null) {
                    doReport();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelable() && isVisible()) {
                            dismiss();
                        }
                    }
                }, 500);
                break;
            case R.id.btn_cancel:
                if (isCancelable() && isVisible()) {
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    /*
     * 保存图片
     **/
    private void savePicture() {
        // A null mUrl does nothing and shows no toast.
        if (mUrl != null) {
            // RGB_565 uses two bytes per pixel and has no alpha channel, which a JPEG cannot store
            // anyway.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

            // The address to load is built by MediaFileUtils from RequestUtil's server URL and
            // mUrl.
            ImageLoader.getInstance().loadImage(MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), mUrl), options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // Any load failure shows the same toast as a failed write.
                    ToastUtils.shortToast(mActivity.get(), "图片保存失败！");
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The target file is made by FileUtils as an image-type media file under the
                    // wjpet name.
                    File file = FileUtils.createMediaFile(mActivity.get(), FileUtils.TYPE_IMAGE, "wjpet", null);

                    //将bitmap转换成流数据
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // Quality 100 is the highest JPEG quality. compress returns false when the
                        // bitmap could not be written, and that picks the failure toast without
                        // any exception.
                        boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        ToastUtils.shortToast(mActivity.get(), saved ? "图片保存成功！" : "图片保存失败！");
                    } catch (IOException e) {
                        e.printStackTrace();
                        ToastUtils.shortToast(mActivity.get(), "图片保存失败！");
                    } finally {
                        // The file is closed whether or not the write threw.
                        FileUtils.close(fos);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
    }

    /*
     * 举报
     **/
    private void doReport() {
        // The report is a POST to the report endpoint with three form fields: the current user,
        // the picture's id as emotionid and its owner as touserid.
        String url = RequestUtil.getAbsoluteUrl("report");

        Map<String, String> params = new HashMap<>();
        // The sender id is read from shared preferences and is "" when no "userId" has been
        // stored (getString turns the null default into "").
        params.put("fromuserid", SharedPrefsUtil.getInstance(mActivity.get()).getString("userId", null));
        params.put("emotionid", mId);
        params.put("touserid", mUserId);

        CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                LogUtils.d(mActivity.get(), "举报：" + jsonObject);

                // A null or empty JSON object counts as a bad response, not as a failed report.
                if (jsonObject == null || jsonObject.length() == 0) {
                    ToastUtils.shortToast(mActivity.get(), R.string.response_exception);
                    return;
                }

                // Only a status equal to "1" counts as success. optString yields "" for a missing
                // key, so a missing status counts as a failure.
                if (StringUtils.equals(jsonObject.optString("status"), "1")) {
                    ToastUtils.shortToast(mActivity.get(), "举报成功！");
                } else {
                    ToastUtils.shortToast(mActivity.get(), "举报失败！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Activity activity = mActivity.get();
                // Errors are shown only when the live activity is a BaseActivity; otherwise, or
                // once the activity is gone, they are dropped silently.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showVolleyError(volleyError);
                }
            }
        });

        // The request goes out through RequestUtil.doReport together with the activity.
        RequestUtil.doReport(mActivity.get(), jsonObjRequest);
    }
}
