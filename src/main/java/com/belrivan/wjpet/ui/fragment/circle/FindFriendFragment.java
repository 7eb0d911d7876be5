/*
 * Shows three rows of up to four user avatars (recommended experts, same-city friends, newest
 * arrivals), each row filled by its own POST request, plus a "more" button per row that opens
 * PersonListActivity with the full list. initData sizes the square tiles from the screen width and
 * starts all three loaders, and pulling the scroll view down stamps the refresh time and starts
 * them again. Each loader parses its reply into a ResponseBean of ComPersonBean, rebuilds only its
 * own row as image views, and ends the pull-to-refresh state. Tapping an avatar opens MyActivity
 * with that user's id and attention flag.
 */
package com.belrivan.wjpet.ui.fragment.circle;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.circle.ComPersonBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.circle.PersonListActivity;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.ui.fragment.BaseFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发现好友Fragment
 */
public class FindFriendFragment extends BaseFragment implements View.OnClickListener {

    /** PullToRefreshScrollView */
    private PullToRefreshScrollView mRefreshScrollView;

    /** 达人推荐容器  */
    private LinearLayout recommendLl;

    /** 同城好友容器  */
    private LinearLayout cityLl;

    /** 最新报到容器  */
    private LinearLayout newPersonLl;

    /** 图片尺寸大小 */
    private int imgSize;

    /**
     * Template size (imgSize by imgSize) that every tile copies; the right margin is set on each
     * copy, so it never changes this shared object.
     */
    private LinearLayout.LayoutParams imgLp;

    public static FindFriendFragment newInstance() {
        return new FindFriendFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.cir_find_friend);
    }

    @Override
    protected void findViews() {
        super.findViews();
        // These lookups must be done before any loader's reply arrives, because every success and
        // error callback calls onRefreshComplete on mRefreshScrollView and adds or removes
        // children in the row containers.
        mRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.refreshScrollView);
        recommendLl = (LinearLayout) rootView.findViewById(R.id.ll_recommend);  // 达人推荐
        cityLl = (LinearLayout) rootView.findViewById(R.id.ll_city);                  // 同城好友
        newPersonLl = (LinearLayout) rootView.findViewById(R.id.ll_new_person);                // 最新报到
    }

    @Override
    protected void initData() {
        super.initData();
        // Four tiles with three gaps between them fill the width, so each tile is (width - 3 *
        // margin_4) / 4; for example a 1080 px screen with a 12 px margin gives (1080 - 36) / 4 =
        // 261, and 4 * 261 + 3 * 12 = 1080. Integer division floors, so any remainder of up to 3
        // px stays unused.
        imgSize = (ScreenUtils.getScreenWidth(getActivity())
                - getResources().getDimensionPixelSize(R.dimen.margin_4) * 3) / 4;
        // Equal width and height keep the avatars square at the size computed above.
        imgLp = new LinearLayout.LayoutParams(imgSize, imgSize);
        // The three requests run independently and may answer in any order; each callback touches
        // only its own row container, so the order does not matter.
        loadCircleRecommendList();
        loadCityFriends();
        loadNewPersons();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        rootView.findViewById(R.id.btn_recommend_more).setOnClickListener(this);   // 达人推荐更多
        rootView.findViewById(R.id.btn_city_more).setOnClickListener(this);        // 同城小伙伴更多
        rootView.findViewById(R.id.btn_new_person_more).setOnClickListener(this);  // 最新报到更多

        // 下拉刷新
        mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Builds an abbreviated date-and-time string for the current moment and shows it
                // as the pull header's last-updated text before the reload starts.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // 加载推荐、同城小伙伴、最新报到数据
                loadCircleRecommendList();
                // Each of the three replies or errors calls onRefreshComplete, so the pull
                // indicator closes when the first one returns, possibly before the other two rows
                // are rebuilt.
                loadCityFriends();
                loadNewPersons();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One intent serves all three buttons; its "url" extra is the same endpoint name the
        // matching loader passes to getAbsoluteUrl, sent along with a typeTag and the row's title
        // string.
        Intent intent = new Intent(getActivity(), PersonListActivity.class);
        switch (v.getId()) {
            case R.id.btn_recommend_more:  // 达人推荐更多
                intent.putExtra("typeTag", "recommend");
                intent.putExtra("title", getResources().getString(R.string.find_friend_recommend));
                intent.putExtra("url", "recommendList");
                startActivity(intent);
                break;
            case R.id.btn_city_more:          // 同城小伙伴更多
                intent.putExtra("typeTag", "city");
                intent.putExtra("title", getResources().getString(R.string.find_friend_city));
                intent.putExtra("url", "nearUserList");
                startActivity(intent);
                break;
            case R.id.btn_new_person_more:    // 最新报到更多
                intent.putExtra("typeTag", "new_person");
                intent.putExtra("title", getResources().getString(R.string.find_friend_new_person));
                intent.putExtra("url", "newUserList");
                startActivity(intent);
                break;
            // Any other view id starts nothing, and the prepared intent is dropped.
            default:
                break;
        }
    }

    /**
     * 发送请求获取达人推荐列表
     */
    private void loadCircleRecommendList() {
        // The dialog is shown before the request is built, and both the success and the error
        // listener dismiss it.
        showProgressDialog(getActivity(), null, "1");
        String url = RequestUtil.getAbsoluteUrl("recommendList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        LogUtils.d(getActivity(), "达人推荐：" + response);
                        dismissProgressDialog();
                        // The refresh state ends before the reply is checked, so an empty or
                        // unparseable reply still closes the pull indicator.
                        mRefreshScrollView.onRefreshComplete();
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                            return;
                        }
                        // The anonymous TypeToken subclass keeps the generic element type
                        // ComPersonBean, so objlist is parsed into person beans.
                        Type type = new TypeToken<ResponseBean<ComPersonBean>>(){}.getType();
                        final ResponseBean<ComPersonBean> responseBean = GsonUtils.jsonToObject(response, type);
                        if (null == responseBean) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                        } else if (StringUtils.equals(responseBean.status, "1")) {
                            final List<ComPersonBean> list = responseBean.objlist;
                            // A null or empty list leaves the avatars already in the row
                            // untouched; only a non-empty list clears the row and rebuilds it.
                            if (list != null && !list.isEmpty()) {
                                if (recommendLl.getChildCount() > 0) recommendLl.removeAllViews();
                                for (int i = 0; i < list.size(); i++) {
                                    final ImageView imageView = new ImageView(getActivity());
                                    // The tag holds the bean's index i, and the click listener
                                    // reads it back to pick that bean from the final list captured
                                    // by the callback.
                                    imageView.setTag(i);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    // 每张图片使用独立的布局参数，最后一张不留右边距
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgLp);
                                    // Only the last tile skips the right margin; with 4 beans,
                                    // indices 0 to 2 get a margin_4 gap and index 3 sits flush,
                                    // matching the width split in initData.
                                    if (i != list.size() - 1) lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_4), 0);
                                    imageView.setLayoutParams(lp);
                                    // Asks for an imgSize-square version of the user's headicon
                                    // from the server, with def_img passed for all three
                                    // placeholder arguments.
                                    ImageLoaderUtils.getInstance(getActivity()).displayImage(
                                            MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), list.get(i).headicon, imgSize, imgSize),
                                            imageView, R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), MyActivity.class);
                                            // Both extras come from the bean at the tagged index,
                                            // so the opened screen receives the tapped user's id
                                            // and attention flag.
                                            intent.putExtra("userId", list.get((Integer) imageView.getTag()).userid);
                                            intent.putExtra("isAttention", list.get((Integer) imageView.getTag()).isattention);
                                            startActivity(intent);
                                        }
                                    });
                                    recommendLl.addView(imageView);
                                }
                            }
                        } else {
                            // Any status other than "1": shows the server's describe text, or a
                            // fixed fallback message when that text is empty.
                            ToastUtils.shortToast(getActivity(),
                                    StringUtils.isEmpty(responseBean.describe) ? "获取达人推荐失败！" : responseBean.describe);
                        }
                    }
                }, new Response.ErrorListener() {
            // On a network failure the dialog and the refresh state are closed just as on a reply,
            // then the error is shown; the row keeps its previous avatars.
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                mRefreshScrollView.onRefreshComplete();
                showVolleyError(error);
            }
        }) {
            // Volley sends these as the POST form body; userid falls back to an empty string when
            // no userId is stored, and page 1 with pageSize 4 asks for one row of tiles.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", SharedPrefsUtil.getInstance(getActivity())
                        .getString("userId", ""));
                params.put("page", "1");
                params.put("pageSize", "4");
                return params;
            }
        };
        // The finished request is handed to RequestUtil; building a StringRequest alone sends
        // nothing.
        RequestUtil.loadCircleRecommendList(getActivity(), stringRequest);
    }

    /**
     * 发送请求获取同城好友列表
     */
    private void loadCityFriends() {
        // Same flow as loadCircleRecommendList, but it fills cityLl from the nearUserList
        // endpoint.
        showProgressDialog(getActivity(), null, "1");
        String url = RequestUtil.getAbsoluteUrl("nearUserList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        LogUtils.d(getActivity(), "同城小伙伴：" + response);
                        dismissProgressDialog();
                        // Closes the pull indicator before the checks, as the other loaders do, so
                        // a failed parse cannot leave it spinning.
                        mRefreshScrollView.onRefreshComplete();
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                            return;
                        }
                        Type type = new TypeToken<ResponseBean<ComPersonBean>>(){}.getType();
                        final ResponseBean<ComPersonBean> responseBean = GsonUtils.jsonToObject(response, type);
                        if (null == responseBean) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                        } else if (StringUtils.equals(responseBean.status, "1")) {
                            final List<ComPersonBean> list = responseBean.objlist;
                            if (list != null && !list.isEmpty()) {
                                // The row is cleared only once a non-empty list has arrived; a
                                // null or empty list keeps the current same-city avatars.
                                if (cityLl.getChildCount() > 0) cityLl.removeAllViews();
                                for (int i = 0; i < list.size(); i++) {
                                    final ImageView imageView = new ImageView(getActivity());
                                    imageView.setTag(i);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    // 每张图片使用独立的布局参数，最后一张不留右边距
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgLp);
                                    // Right margin on every tile but the last, so the row of four
                                    // fits the width computed in initData.
                                    if (i != list.size() - 1) lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_4), 0);
                                    imageView.setLayoutParams(lp);
                                    ImageLoaderUtils.getInstance(getActivity()).displayImage(
                                            MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), list.get(i).headicon, imgSize, imgSize),
                                            imageView, R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), MyActivity.class);
                                            // The tag, not the loop variable, picks the bean,
                                            // because the listener runs later, after the loop has
                                            // finished.
                                            intent.putExtra("userId", list.get((Integer) imageView.getTag()).userid);
                                            intent.putExtra("isAttention", list.get((Integer) imageView.getTag()).isattention);
                                            startActivity(intent);
                                        }
                                    });
                                    cityLl.addView(imageView);
                                }
                            }
                        } else {
                            // The fallback message is used only when the server's describe text is
                            // empty.
                            ToastUtils.shortToast(getActivity(),
                                    StringUtils.isEmpty(responseBean.describe) ? "获取同城小伙伴失败！" : responseBean.describe);
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                mRefreshScrollView.onRefreshComplete();
                showVolleyError(error);
            }
        }) {
            // Sends the same fields as the recommendation request plus the stored cityId, which is
            // an empty string when none is saved.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", SharedPrefsUtil.getInstance(getActivity())
                        .getString("userId", ""));
                params.put("cityid", SharedPrefsUtil.getInstance(getActivity())
                        .getString("cityId", ""));
                params.put("page", "1");
                params.put("pageSize", "4");
                return params;
            }
        };
        // Handed to RequestUtil like the other loaders, but through its own loadCityFriends
        // method.
        RequestUtil.loadCityFriends(getActivity(), stringRequest);
    }

    /**
     * 发送请求获取最新报到列表
     */
    private void loadNewPersons() {
        // Same flow again, for the newest-arrivals row in newPersonLl from the newUserList
        // endpoint.
        showProgressDialog(getActivity(), null, "1");
        String url = RequestUtil.getAbsoluteUrl("newUserList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        LogUtils.d(getActivity(), "新人报到：" + response);
                        dismissProgressDialog();
                        mRefreshScrollView.onRefreshComplete();
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                            return;
                        }
                        Type type = new TypeToken<ResponseBean<ComPersonBean>>(){}.getType();
                        final ResponseBean<ComPersonBean> responseBean = GsonUtils.jsonToObject(response, type);
                        if (null == responseBean) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                        } else if (StringUtils.equals(responseBean.status, "1")) {
                            final List<ComPersonBean> list = responseBean.objlist;
                            if (list != null && !list.isEmpty()) {
                                // As in the other rows, an empty or null reply list leaves the
                                // previous newest-arrival avatars in place.
                                if (newPersonLl.getChildCount() > 0) newPersonLl.removeAllViews();
                                for (int i = 0; i < list.size(); i++) {
                                    final ImageView imageView = new ImageView(getActivity());
                                    imageView.setTag(i);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    // 每张图片使用独立的布局参数，最后一张不留右边距
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgLp);
                                    if (i != list.size() - 1) lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_4), 0);
                                    imageView.setLayoutParams(lp);
                                    ImageLoaderUtils.getInstance(getActivity()).displayImage(
                                            MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), list.get(i).headicon, imgSize, imgSize),
                                            imageView, R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), MyActivity.class);
                                            intent.putExtra("userId", list.get((Integer) imageView.getTag()).userid);
                                            intent.putExtra("isAttention", list.get((Integer) imageView.getTag()).isattention);
                                            startActivity(intent);
                                        }
                                    });
                                    // Tiles are appended in list order, so the first bean in the
                                    // reply is the leftmost avatar.
                                    newPersonLl.addView(imageView);
                                }
                            }
                        } else {
                            ToastUtils.shortToast(getActivity(),
                                    StringUtils.isEmpty(responseBean.describe) ? "获取新人报到失败！" : responseBean.describe);
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                mRefreshScrollView.onRefreshComplete();
                // The error is shown only after the dialog and pull indicator are closed.
                showVolleyError(error);
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", SharedPrefsUtil.getInstance(getActivity())
                        .getString("userId", ""));
                params.put("page", "1");
                // pageSize 4 matches the four tiles that fit in one row.
                params.put("pageSize", "4");
                return params;
            }
        };
        RequestUtil.loadNewPersons(getActivity(), stringRequest);
    }

}
