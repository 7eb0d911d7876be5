/*
 * Shows one expression passed in the launching intent as a ComAttentionBean under "attentionBean":
 * its square picture, the poster's avatar, nickname and relative post time, its text, and a
 * rotating banner of its comment pictures fetched from the server. initData fills the header from
 * the extra, keeps the expression id in mId, and starts the comment request, whose getParams reads
 * mId and page. A successful response hands the comment list to the banner, which builds one
 * CommentHolder page per comment. The action button opens CommentActivity to comment and a tapped
 * banner page opens it to reply; a RESULT_OK return from either reloads the list.
 */
package com.belrivan.wjpet.ui.activity.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bigkoo.convenientbanner.CBPageAdapter;
import com.bigkoo.convenientbanner.CBViewHolderCreator;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.DateTimeUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.CircleImageView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.picture.ComAttentionBean;
import com.belrivan.wjpet.bean.picture.CommentBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.widgets.CusConvenientBanner;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全屏浏览
 */
public class FullScreenActivity extends BaseActivity {

    private CircleImageView mCircleImageView;
    private TextView nicknameTv;
    private TextView timeTv;
    private TextView contentTv;
    private ImageView pictureIv;
    private CusConvenientBanner mConvenientBanner;

    /**
     * The comment launch and the reply launch both use this code, so onActivityResult cannot tell
     * them apart and refreshes the list after either one.
     */
    private static final int REQUEST_CODE_COMMENT_OR_REPLY = 100;

    /**
     * Only getParams reads this, and nothing in this class changes it, so every comment request
     * asks for page 1.
     */
    private int page = 1;

    /**
     * 表情ID
     */
    private String mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_full_screen);
    }

    @Override
    protected void findViews() {
        super.findViews();
        mCircleImageView = (CircleImageView) findViewById(R.id.circleImageView);
        nicknameTv = (TextView) findViewById(R.id.tv_nickname);
        timeTv = (TextView) findViewById(R.id.tv_time);
        contentTv = (TextView) findViewById(R.id.tv_content);
        pictureIv = (ImageView) findViewById(R.id.iv_picture);
        mConvenientBanner = (CusConvenientBanner) findViewById(R.id.convenientBanner);
    }

    @Override
    protected void initData() {
        super.initData();
        setCurrentTitle(R.string.full_screen_title);
        setActionBtnText(R.string.full_screen_comment);
        // The extra may be absent; then the header keeps its layout defaults, mId stays null, and
        // the comment request below still runs.
        ComAttentionBean bean = (ComAttentionBean) getIntent().getSerializableExtra("attentionBean");
        if (null != bean) {
            mId = bean.id;
            setData(bean);
        }
        // mId must be set before this call, because getParams reads it when Volley builds the POST
        // body.
        loadCommentList();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();
        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The expression is read again from the intent on each tap; the userid and
                // username sent here belong to the expression's poster, whereas a reply sends the
                // commenter's.
                ComAttentionBean bean = (ComAttentionBean) getIntent().getSerializableExtra(
                        "attentionBean");
                bundle.putString("type", "comment");
                bundle.putString("id", bean.id);
                bundle.putString("name", bean.name);
                bundle.putString("url", bean.url);
                bundle.putString("userid", bean.userid);
                bundle.putString("username", bean.username);
                startActivityForResult(CommentActivity.class, bundle, REQUEST_CODE_COMMENT_OR_REPLY);
            }
        });
    }

    private void setData(ComAttentionBean bean) {
        contentTv.setText(bean.name);
        // The picture becomes a square as wide as the screen: on a screen 1080 pixels wide the
        // view is set to 1080 by 1080 before the image loads into it.
        int imgSize = ScreenUtils.getScreenWidth(mActivity);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(imgSize, imgSize);
        pictureIv.setLayoutParams(imgParams);
        // bean.url is combined with the server URL into the address to load, and the same default
        // drawable is passed for all three placeholder slots; the avatar below follows the same
        // pattern with its own default.
        ImageLoaderUtils.getInstance(mActivity).displayBigImage(
                MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), bean.url),
                pictureIv, R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
        ImageLoaderUtils.getInstance(mActivity).displayImage(
                MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), bean.headicon),
                mCircleImageView, R.drawable.def_avatar, R.drawable.def_avatar,
                R.drawable.def_avatar);
        nicknameTv.setText(bean.username);
        timeTv.setText(DateTimeUtils.getTimeDifference(bean.createtime));
    }

    /**
     * 加载评论列表
     */
    private void loadCommentList() {
        String url = RequestUtil.getAbsoluteUrl("getComList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(mActivity, "评论列表：" + response);
                        // An empty body and one that does not parse both get the same generic
                        // toast; a status other than "1" shows the server's describe text, or a
                        // fixed message when that is empty.
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else {
                            Type type = new TypeToken<ResponseBean<CommentBean>>() {
                            }.getType();
                            ResponseBean<CommentBean> responseBean = GsonUtils.jsonToObject(response, type);
                            if (null == responseBean) {
                                ToastUtils.shortToast(mActivity, R.string.response_exception);
                            } else if (StringUtils.equals(responseBean.status, "1")) {
                                List<CommentBean> list = responseBean.objlist;
                                // A missing or empty list leaves the banner untouched, so after a
                                // reload that returns nothing, the pages shown before stay in
                                // place.
                                if (null != list && !list.isEmpty()) {
                                    // setPages gives the banner one page per comment, each built
                                    // by a new CommentHolder, and the indicator uses the
                                    // dot_normal and dot_selected drawables.
                                    mConvenientBanner
                                            .setPages(
                                                    new CBViewHolderCreator<CommentHolder>() {
                                                        @Override
                                                        public CommentHolder createHolder() {
                                                            return new CommentHolder();
                                                        }
                                                    }, list
                                            )
                                            .setPageIndicator(
                                                    new int[]{R.drawable.dot_normal, R.drawable.dot_selected}
                                            );
                                }
                            } else {
                                ToastUtils.shortToast(mActivity, StringUtils.isEmpty(
                                        responseBean.describe) ? "获取评论列表失败！" : responseBean.describe);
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
                params.put("page", "" + page);
                // Six comments per page, and emotionid ties the list to the expression being
                // shown.
                params.put("pageSize", "6");
                params.put("emotionid", mId);
                return params;
            }
        };
        RequestUtil.loadCommentList(this, stringRequest);
    }

    @Override
    protected void onResume() {
        // Paired with stopTurning in onPause, so the banner advances every 3500 milliseconds only
        // while this screen is in the foreground.
        super.onResume();
        //开始自动翻页
        mConvenientBanner.startTurning(3500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //停止自动翻页
        mConvenientBanner.stopTurning();
    }

    /**
     * 自定义holder（评论）
     */
    class CommentHolder implements CBPageAdapter.Holder<CommentBean> {

        /**
         * Each page is its own image view, showing that page's comment picture.
         */
        private ImageView contentIv;

        /**
         * createView makes the page's image view and keeps it in contentIv, which UpdateUI then
         * fills, so each holder serves a single page view and createView must run before UpdateUI.
         */
        @Override
        public View createView(Context context) {
            contentIv = new ImageView(context);
            return contentIv;
        }

        @Override
        public void UpdateUI(Context context, int position, final CommentBean data) {
            // Loads the comment's picture with com_bubble_1 in every placeholder slot; data is
            // final so the click listener below can read the commenter's id and name from it.
            ImageLoaderUtils.getInstance(context).displayBigImage(
                    MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), data.url),
                    contentIv, R.drawable.com_bubble_1, R.drawable.com_bubble_1,
                    R.drawable.com_bubble_1);
            contentIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A reply carries the expression's fields from the intent, and this page's
                    // commenter as the one replied to.
                    Intent intent = new Intent(mActivity, CommentActivity.class);
                    ComAttentionBean bean = (ComAttentionBean) getIntent().getSerializableExtra(
                            "attentionBean");
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "reply");
                    bundle.putString("id", bean.id);
                    bundle.putString("name", bean.name);
                    bundle.putString("url", bean.url);
                    bundle.putString("userid", data.fromuserid);
                    bundle.putString("username", data.fromusername);
                    intent.putExtras(bundle);
                    // Uses the same request code as the comment button, so a successful reply also
                    // reloads the banner.
                    startActivityForResult(intent, REQUEST_CODE_COMMENT_OR_REPLY);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of CommentActivity, is only logged and the list is
        // left as it is.
        if (resultCode != Activity.RESULT_OK) {
            LogUtils.d(mActivity, "resultCode != Activity.RESULT_OK");
        } else {
            switch (requestCode) {
                case REQUEST_CODE_COMMENT_OR_REPLY:
                    //评论或回复评论成功后，刷新评论列表
                    loadCommentList();
                    break;
                default:
                    break;
            }
        }
    }
}
