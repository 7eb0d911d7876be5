/*
 * Shows one label, identified by the "labelId" and "labelName" intent extras: its header picture,
 * name and description come from one request, and a grid of pictures users have joined to it comes
 * from a second. A scroll callback fades the initially transparent title bar toward black, moves
 * the header picture at half the scroll rate, and changes the title text colour in step. The
 * action button flips the subscription according to subscribeTag, which the detail response sets;
 * each successful change then updates that tag and the button icon. The release button opens a
 * single-image picker whose chosen path goes to EditPicActivity with the label's id and name, and
 * tapping a grid item opens PicDetailActivity.
 */
package com.belrivan.wjpet.ui.activity.picture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.image.MultiImageSelectorActivity;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ScrollGridView;
import com.dalvoza.android.widgets.ToastUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.view.ViewHelper;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.picture.JoinPictureAdapter;
import com.belrivan.wjpet.bean.picture.JoinPictureBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.release.EditPicActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 标签详情
 */
public class LabelDetailActivity extends BaseActivity implements View.OnClickListener,
        ObservableScrollViewCallbacks {

    private RelativeLayout titleBarRl;
    private TextView titleTv;
    /**
     * Scroll distance in pixels over which the title bar reaches full opacity; initData reads it
     * from a dimension resource, and onScrollChanged divides the scroll position by it.
     */
    private int mParallaxImageHeight;
    private ObservableScrollView mScrollView;
    private ImageView pictureIv;
    private TextView labelNameTv;
    private TextView explanationTv;
    private ScrollGridView mScrollGridView;
    private JoinPictureAdapter mAdapter;

    /**
     * Holds the server's issub string, "0" for not subscribed and "1" for subscribed; it is null
     * until the detail response or a successful subscribe change sets it.
     */
    private String subscribeTag;
    private String mLabelId;
    /**
     * Only passed on to EditPicActivity; the name shown on screen comes from the detail response
     * instead.
     */
    private String mLabelName;

    /**
     * Request code for the image picker; onActivityResult handles no other code.
     */
    private static final int REQUEST_CODE_IMAGE = 100;

    /**
     * Nothing in this class changes it, so the grid always asks for page 1.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_label_detail);
    }

    @Override
    protected void findViews() {
        super.findViews();
        titleBarRl = (RelativeLayout) findViewById(R.id.rl_title_bar);
        titleTv = (TextView) findViewById(R.id.tv_title);
        mScrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        pictureIv = (ImageView) findViewById(R.id.iv_picture);
        labelNameTv = (TextView) findViewById(R.id.tv_label_name);
        explanationTv = (TextView) findViewById(R.id.tv_explanation);
        mScrollGridView = (ScrollGridView) findViewById(R.id.scrollGridView);
    }

    @Override
    protected void initData() {
        super.initData();
        // The bar starts transparent, which matches an alpha of 0 at the top of the scroll;
        // onScrollChanged sets the colour from then on.
        titleBarRl.setBackgroundColor(getResources().getColor(R.color.transparent));
        setReturnIbtnIcon(R.drawable.pic_return_1);
        mParallaxImageHeight = getResources().getDimensionPixelSize(R.dimen.pic_label_detail_top);
        mLabelId = getIntent().getStringExtra("labelId");
        mLabelName = getIntent().getStringExtra("labelName");
        mAdapter = new JoinPictureAdapter(this);
        mScrollGridView.setAdapter(mAdapter);
        // The two requests are queued separately and may finish in either order; the detail reply
        // fills the header views and subscribeTag, and the grid reply fills the adapter.
        loadLabelDetail();
        loadJoinPictures();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();
        findViewById(R.id.ibtn_action).setOnClickListener(this);
        mScrollView.setScrollViewCallbacks(this);
        mScrollGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bean is read from the grid's adapter by position, and its emotionid is what
                // PicDetailActivity receives as imgId.
                JoinPictureBean bean = (JoinPictureBean) parent.getAdapter().getItem(
                        position);
                if (bean != null) {
                    Intent intent = new Intent(mActivity, PicDetailActivity.class);
                    intent.putExtra("imgId", bean.emotionid);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.ibtn_release).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ibtn_action:
            // The request is chosen from the current tag: "0" asks to subscribe with "Y", and any
            // other tag asks to cancel with "N".
            if (StringUtils.equals("0", subscribeTag)) {
                subscribeOrCancel("Y");
            } else {
                subscribeOrCancel("N");
            }
            break;
        case R.id.ibtn_release:
            Intent intent = new Intent(mActivity, MultiImageSelectorActivity.class);
            intent.putExtra("show_camera", true);
            // With a maximum of one and single mode, the picker returns a single path, which
            // onActivityResult reads as the first list entry.
            intent.putExtra("max_select_count", 1);
            // 单选模式
            intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
            startActivityForResult(intent, REQUEST_CODE_IMAGE);
            break;
        default:
            break;
        }
    }

    /**
     * 加载标签详情
     */
    private void loadLabelDetail() {
        String url = RequestUtil.getAbsoluteUrl("getActInfo");
        Map<String, String> params = new HashMap<String, String>();
        // The user id comes from shared preferences and is an empty string when none is stored.
        params.put("userid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
        params.put("activityid", mLabelId);
        CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.d(mActivity, "标签详情：" + response);
                        // A missing or empty JSON object counts as a bad response; otherwise
                        // status "1" means success, and any other status shows describe or a fixed
                        // message.
                        if (null == response || response.length() == 0) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else {
                            if (StringUtils.equals(
                                    response.optString("status"),
                                    "1")) {
                                JSONObject jsonObject = response.optJSONObject("obj");
                                labelNameTv.setText(jsonObject.optString("name"));
                                explanationTv.setText(jsonObject.optString("description"));
                                ImageLoaderUtils.getInstance(mActivity).displayBigImage(
                                        MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(),
                                                jsonObject.optString("icon")), pictureIv,
                                        R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
                                // Only "0" and "1" change the icon; any other issub value leaves
                                // the earlier icon in place but is still stored for the click
                                // handler.
                                subscribeTag = jsonObject.optString("issub");
                                if (StringUtils.equals("0", subscribeTag)) {
                                    setActionIbtnIcon(R.drawable.pic_subscribe_no);
                                } else if (StringUtils.equals("1", subscribeTag)) {
                                    setActionIbtnIcon(R.drawable.pic_subscribe_yes);
                                }
                            } else {
                                String failDescribe = response.optString("describe");
                                ToastUtils.shortToast(
                                        mActivity,
                                        StringUtils.isEmpty(failDescribe) ? "获取标签详情失败！"
                                                : failDescribe);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showVolleyError(error);
                    }
                });
        // The parameters are built up front and passed to the CusJsonObjRequest constructor, while
        // the grid request supplies its parameters from getParams instead.
        RequestUtil.loadLabelDetail(mActivity, jsonObjRequest);
    }

    /**
     * 加载加入的图片列表
     */
    private void loadJoinPictures() {
        String url = RequestUtil.getAbsoluteUrl("joinActUserList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(mActivity, "加入的图片：" + response);
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else {
                            Type type = new TypeToken<ResponseBean<JoinPictureBean>>() {
                            }.getType();
                            ResponseBean<JoinPictureBean> responseBean = GsonUtils
                                    .jsonToObject(response, type);
                            if (null == responseBean) {
                                ToastUtils.shortToast(mActivity, R.string.response_exception);
                            } else if (StringUtils.equals(responseBean.status, "1")) {
                                List<JoinPictureBean> list = responseBean.objlist;
                                if (null != list && !list.isEmpty()) {
                                    // A missing or empty list leaves the grid as it is; otherwise
                                    // the list goes to the adapter through appendToList.
                                    mAdapter.appendToList(list);
                                }
                            } else {
                                ToastUtils.shortToast(
                                        mActivity,
                                        StringUtils.isEmpty(responseBean.describe) ? "获取加入的图片失败！"
                                                : responseBean.describe);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showVolleyError(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("activityid", mLabelId);
                params.put("page", "" + page);
                // Twelve pictures per page, fetched for this label's id.
                params.put("pageSize", "12");
                return params;
            }
        };
        RequestUtil.loadJoinPictures(this, stringRequest);
    }

    /**
     * 订阅或取消订阅标签
     * 
     * @param subscribeType
     *            'Y'表示订阅，'N'表示取消订阅
     */
    private void subscribeOrCancel(final String subscribeType) {
        String url = RequestUtil.getAbsoluteUrl("isSub");
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
        params.put("activityid", mLabelId);
        // "Y" subscribes and "N" cancels, as chosen in onClick from subscribeTag.
        params.put("issub", subscribeType);
        CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.d(mActivity, "订阅或取消订阅：" + response);
                        if (null == response || response.length() == 0) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else {
                            if (StringUtils.equals(
                                    response.optString("status"),
                                    "1")) {
                                // On success the local tag is set instead of reloading the
                                // detail. The branch follows the subscribeType that was sent, so
                                // a second reply to a double tap sets the same state again.
                                if (StringUtils.equals("Y", subscribeType)) {
                                    setActionIbtnIcon(R.drawable.pic_subscribe_yes);
                                    subscribeTag = "1";
                                    ToastUtils.shortToast(mActivity, "订阅成功！");
                                } else {
                                    setActionIbtnIcon(R.drawable.pic_subscribe_no);
                                    subscribeTag = "0";
                                    ToastUtils.shortToast(mActivity, "取消订阅成功！");
                                }
                            } else {
                                String failDescribe = response.optString("describe");
                                // The fallback failure text is chosen from the type sent, and
                                // the server's describe is preferred when present.
                                String describe = StringUtils.equals("Y", subscribeType) ? "订阅失败！"
                                        : "取消订阅失败！";
                                ToastUtils
                                        .shortToast(mActivity,
                                                StringUtils.isEmpty(failDescribe) ? describe
                                                        : failDescribe);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showVolleyError(error);
                    }
                });
        RequestUtil.subscribeOrCancel(this, jsonObjRequest);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Recomputes the bar colour, picture offset and title colour from the restored scroll
        // position as if a scroll had just happened; onScrollChanged does not read the two flags.
        onScrollChanged(mScrollView.getCurrentScrollY(), false, false);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        int baseColor = getResources().getColor(R.color.black);
        int textColor = getResources().getColor(R.color.white);
        // alpha rises linearly from 0 at the top to 1 after mParallaxImageHeight pixels and stays
        // there: with a height of 400, a scrollY of 100 gives 0.25 and a scrollY of 800 gives 1.
        float alpha = Math.min(1, (float) scrollY / mParallaxImageHeight);
        titleBarRl.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, baseColor));
        // Integer division halves the offset, so the picture moves down by half the scroll and
        // appears to scroll at half speed; a scrollY of 151 moves it 75 pixels.
        ViewHelper.setTranslationY(pictureIv, scrollY / 2);
        // The title colour is mixed from black and white using the same alpha, so it changes
        // together with the bar background.
        titleTv.setTextColor(ScrollUtils.mixColors(baseColor, textColor, alpha));
    }

    /**
     * Required by ObservableScrollViewCallbacks; touch down and touch up need no handling here.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_IMAGE == requestCode && resultCode == Activity.RESULT_OK) {
            // 获取返回的图片列表
            List<String> imgPathList = data.getStringArrayListExtra("select_result");
            // Only the first selected path is used, which matches the picker's maximum of one.
            LogUtils.d(this, "选择图片数量：" + imgPathList.size());
            LogUtils.d(this, "图片路径：" + imgPathList.get(0));
            // The chosen image goes to EditPicActivity together with the label's id and name taken
            // from this activity's own extras.
            Intent intent = new Intent(this, EditPicActivity.class);
            intent.putExtra("imgPath", imgPathList.get(0));
            intent.putExtra("labelId", mLabelId);
            intent.putExtra("labelName", mLabelName);
            startActivity(intent);
        }
    }
}
