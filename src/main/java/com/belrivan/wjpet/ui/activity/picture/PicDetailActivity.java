/*
 * Loads one picture's details from getPicDetail as soon as initData runs, and fills the whole
 * screen from that single response: the large image, the poster's name, the description, and the
 * grid of the poster's other pictures through mAdapter. The request is a POST whose form
 * parameters are the imgId extra and the stored user id. There is no progress dialog or retry. A
 * failed or rejected response ends in a toast, and network errors go to showVolleyError.
 */
package com.belrivan.wjpet.ui.activity.picture;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ScrollGridView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.picture.OtherPicAdapter;
import com.belrivan.wjpet.bean.picture.PicDetailBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片详情：图片、发布者、描述，以及发布者的其它图片（extra "imgId"）
 */
public class PicDetailActivity extends BaseActivity {

    private ImageView pictureIv;
    private TextView nicknameTv;
    private TextView contentTv;
    private OtherPicAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_detail);
    }

    @Override
    protected void findViews() {
        super.findViews();
        pictureIv = (ImageView) findViewById(R.id.iv_picture);
        nicknameTv = (TextView) findViewById(R.id.tv_nickname);
        contentTv = (TextView) findViewById(R.id.tv_content);
    }

    @Override
    protected void initData() {
        super.initData();
        setCurrentTitle(R.string.pic_detail_title);
        // 图片为正方形，边长为屏幕宽度
        int imgSize = ScreenUtils.getScreenWidth(mActivity);
        // The new LinearLayout.LayoutParams replace any size given in the layout file, so the
        // image's parent must be a LinearLayout; for example, a 1080px-wide screen gives a
        // 1080×1080 image.
        pictureIv.setLayoutParams(new LinearLayout.LayoutParams(imgSize, imgSize));
        mAdapter = new OtherPicAdapter(this);
        ((ScrollGridView) findViewById(R.id.scrollGridView)).setAdapter(mAdapter);
        // The grid has its adapter before the request goes out, so the response only has to append
        // items.
        loadPicDetail();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();
    }

    /**
     * 加载图片详情
     */
    private void loadPicDetail() {
        String url = RequestUtil.getAbsoluteUrl("getPicDetail");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty body returns early; a null bean or a status other than "1" also
                        // stops with a toast, which prefers the server's describe text for a
                        // status failure.
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                            return;
                        }
                        // The TypeToken keeps the generic type ResponseBean<PicDetailBean>, so
                        // Gson builds obj as a PicDetailBean.
                        Type type = new TypeToken<ResponseBean<PicDetailBean>>() {
                        }.getType();
                        ResponseBean<PicDetailBean> responseBean = GsonUtils.jsonToObject(response, type);
                        if (null == responseBean) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else if (StringUtils.equals(responseBean.status, "1")) {
                            PicDetailBean bean = responseBean.obj;
                            // bean.url is joined with the server base URL before loading, and the
                            // same def_img resource fills all three drawable arguments.
                            ImageLoaderUtils.getInstance(mActivity).displayBigImage(
                                    MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), bean.url),
                                    pictureIv, R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
                            // The bean's username goes to the nickname line and its name goes to
                            // the content line.
                            nicknameTv.setText(bean.username);
                            contentTv.setText(bean.name);
                            // 发布者的其它图片，点击打开该图片的详情
                            mAdapter.appendToList(bean.otherpiclist);
                        } else {
                            ToastUtils.shortToast(mActivity, StringUtils.isEmpty(responseBean.describe)
                                    ? "获取图片详情失败！" : responseBean.describe);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the views are not updated and keep what the layout
                // gave them.
                showVolleyError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("imgId", getIntent().getStringExtra("imgId"));
                params.put("userid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
                return params;
            }
        };
        RequestUtil.loadPicDetail(this, stringRequest);
    }
}
