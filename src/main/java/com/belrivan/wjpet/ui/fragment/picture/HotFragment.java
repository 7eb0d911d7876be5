/*
 * Builds a label page from three independent POST requests. Banner labels (type 0) and hot labels
 * (type 1) both come from the getBannerList endpoint, and a paged recommend list comes from
 * getChoiceList. initData fires all three once. Pull-down resets page to 1 and fires all three
 * again, while pull-up advances page and fetches only the recommend list. Only the recommend
 * request drives the progress dialog and ends the pull-to-refresh animation, and the two pull
 * flags decide how its items reach the adapter and how an empty page is handled. Tapping a banner
 * page or hot label opens LabelDetailActivity with the label's id and name when logged in,
 * otherwise the login screen.
 */
package com.belrivan.wjpet.ui.fragment.picture;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bigkoo.convenientbanner.CBPageAdapter;
import com.bigkoo.convenientbanner.CBViewHolderCreator;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.dalvoza.android.graphics.drawable.DrawableUtils;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.FlowLayout;
import com.dalvoza.android.widgets.ScrollListView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.picture.RecommendAdapter;
import com.belrivan.wjpet.bean.ComLabelBean;
import com.belrivan.wjpet.bean.picture.ComAttentionBean;
import com.belrivan.wjpet.config.ConstantsUtil;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.picture.LabelDetailActivity;
import com.belrivan.wjpet.ui.fragment.BaseFragment;
import com.belrivan.wjpet.util.CommonUtil;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 标签-热门
 * <p/>
 * HotFragment
 */
public class HotFragment extends BaseFragment {

    private PullToRefreshScrollView mRefreshScrollView;
    private ConvenientBanner mConvenientBanner;
    private FlowLayout mFlowLayout;
    private ScrollListView mScrollListView;

    /**
     * Container of the recommend section. It is hidden when a first-load or pull-down page comes
     * back empty, and shown again by the next page that has items.
     */
    private LinearLayout recommendLl;

    /**
     * Set in initData and used only by the click handlers, to check login before opening a label.
     */
    private CommonUtil mCommonUtil;
    private RecommendAdapter mAdapter;

    /**
     * Only the recommend list is paged. Pull-down resets this to 1 and pull-up adds one; a pull-up
     * that fails or comes back empty takes it back, so the next pull-up asks for the same page.
     */
    private int page = 1;
    /**
     * Both flags stay false for the load started in initData. Each pull sets one and clears the
     * other, and they keep those values until the next pull, so every later recommend reply is
     * read against the last gesture.
     */
    protected boolean isPullDownToRefresh = false;
    protected boolean isPullUpToRefresh = false;

    public static HotFragment newInstance() {
        return new HotFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.pic_hot);
    }

    @Override
    protected void findViews() {
        super.findViews();
        mRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.refreshScrollView);

        mConvenientBanner = (ConvenientBanner) rootView.findViewById(R.id.convenientBanner);
        mFlowLayout = (FlowLayout) rootView.findViewById(R.id.flowLayout);
        recommendLl = (LinearLayout) rootView.findViewById(R.id.ll_recommend);
        mScrollListView = (ScrollListView) rootView.findViewById(R.id.scrollListView);
    }

    @Override
    protected void initData() {
        super.initData();
        // BOTH enables pull-down and pull-up, which map to the two callbacks set in setListeners.
        mRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        mCommonUtil = CommonUtil.getInstance(getActivity());
        mConvenientBanner.setFocusable(true);
        mConvenientBanner.setFocusableInTouchMode(true);
        mConvenientBanner.requestFocus();

        mAdapter = new RecommendAdapter(getActivity());
        // The adapter is attached before loadRecommendList runs, so the first reply already has a
        // list to fill.
        mScrollListView.setAdapter(mAdapter);

        // The three requests run independently and their replies can arrive in any order; each
        // reply touches only its own section.
        loadBannerLabels();
        loadHotLabels();
        loadRecommendList();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The label is the current date and time in abbreviated form, shown as the
                // last-updated text of the pull header.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // page is reset before loadRecommendList is called, because its getParams reads
                // page when the request is sent.
                page = 1;
                isPullDownToRefresh = true;
                isPullUpToRefresh = false;

                // Pull-down reloads all three sections, but only the recommend reply or its error
                // calls onRefreshComplete, so the pull header stays until that one answers.
                loadBannerLabels();
                loadHotLabels();
                loadRecommendList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Example: after pages 1 and 2 have loaded, page becomes 3. If page 3 fails or
                // comes back empty, page drops back to 2, and the next pull-up asks for 3 again.
                page += 1;
                isPullDownToRefresh = false;
                isPullUpToRefresh = true;
                loadRecommendList();
            }
        });
    }

    /**
     * 加载Banner标签
     */
    private void loadBannerLabels() {
        // Banner and hot labels share this endpoint; only the type parameter set in getParams (0
        // here, 1 for hot labels) tells the two requests apart.
        String url = RequestUtil.getAbsoluteUrl("getBannerList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // 页面已移除（如重新显示了栏目）：回复不再处理
                if (!isAdded()) {
                    return;
                }

                LogUtils.d(getActivity(), "Banner标签：" + response);
                if (StringUtils.isEmpty(response)) {
                    ToastUtils.shortToast(getActivity(), R.string.response_exception);
                } else {
                    Type type = new TypeToken<ResponseBean<ComLabelBean>>() {
                    }.getType();
                    ResponseBean<ComLabelBean> responseBean = GsonUtils.jsonToObject(response, type);
                    if (null == responseBean) {
                        ToastUtils.shortToast(getActivity(), R.string.response_exception);
                    } else if (StringUtils.equals(responseBean.status, "1")) {
                        List<ComLabelBean> list = responseBean.objlist;
                        // A null or empty list leaves the pages already in the banner untouched
                        // and shows no toast.
                        if (null != list && !list.isEmpty()) {
                            // The creator builds one BannerLabelHolder per page; the two drawables
                            // are passed as the indicator dots, normal first and selected second.
                            mConvenientBanner.setPages(new CBViewHolderCreator<BannerLabelHolder>() {
                                @Override
                                public BannerLabelHolder createHolder() {
                                    return new BannerLabelHolder();
                                }
                            }, list).setPageIndicator(new int[]{R.drawable.dot_normal, R.drawable.dot_selected});
                        }
                    } else {
                        ToastUtils.shortToast(getActivity(),
                                StringUtils.isEmpty(responseBean.describe) ? "获取Banner标签失败！" : responseBean.describe);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // 页面已移除（如重新显示了栏目）：回复不再处理
                if (!isAdded()) {
                    return;
                }
                // Errors from the two label requests only show a message. They neither dismiss the
                // progress dialog nor end the pull refresh; the recommend request handles both.
                showVolleyError(volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "0");
                return params;
            }
        };
        RequestUtil.loadPicLabels(getActivity(), stringRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-turning runs only while the fragment is resumed. It is started here with a 5000 ms
        // interval and stopped in onPause, so a paused page does not keep cycling.
        mConvenientBanner.startTurning(5000);
    }

    @Override
    public void onPause() {
        super.onPause();
        mConvenientBanner.stopTurning();
    }

    /**
     * 加载热门标签
     */
    private void loadHotLabels() {
        // This uses the same endpoint as loadBannerLabels; type 1 in getParams selects the hot
        // labels.
        String url = RequestUtil.getAbsoluteUrl("getBannerList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // 页面已移除（如重新显示了栏目）：回复不再处理
                if (!isAdded()) {
                    return;
                }

                LogUtils.d(getActivity(), "热门标签：" + response);
                if (StringUtils.isEmpty(response)) {
                    ToastUtils.shortToast(getActivity(), R.string.response_exception);
                } else {
                    Type type = new TypeToken<ResponseBean<ComLabelBean>>() {
                    }.getType();
                    ResponseBean<ComLabelBean> responseBean = GsonUtils.jsonToObject(response, type);
                    if (null == responseBean) {
                        ToastUtils.shortToast(getActivity(), R.string.response_exception);
                    } else if (StringUtils.equals(responseBean.status, "1")) {
                        final List<ComLabelBean> list = responseBean.objlist;
                        if (null != list && !list.isEmpty()) {
                            // Old chips are removed first so a pull-down reload replaces the
                            // labels instead of adding a second set.
                            if (mFlowLayout.getChildCount() > 0) {
                                mFlowLayout.removeAllViews();
                            }
                            // One LayoutParams object is shared by all chips. Its margins and the
                            // chip padding below are in pixels, while the text size is in sp.
                            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(8, 8, 8, 8);
                            // At most ten labels are shown: a list of 14 gives 10 chips, and a
                            // list of 6 gives 6. LABEL_COLORS is indexed by the same i, so it
                            // needs an entry for each of the first ten positions.
                            int size = 10;
                            if (list.size() <= 10) {
                                size = list.size();
                            }
                            for (int i = 0; i < size; i++) {
                                final TextView textView = new TextView(getActivity());
                                textView.setText("# " + list.get(i).name + " #");
                                // The tag holds the chip's index into this reply's list; the click
                                // handler reads it back to find the label's id and name.
                                textView.setTag(i);
                                textView.setLayoutParams(params);
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                // setBackground exists from API 16. It is used above JELLY_BEAN,
                                // that is API 17 and up, and older versions fall back to
                                // setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                    textView.setBackground(DrawableUtils.getGradientDrawable(28, ConstantsUtil.LABEL_COLORS[i]));
                                } else {
                                    textView.setBackgroundDrawable(DrawableUtils.getGradientDrawable(28, ConstantsUtil.LABEL_COLORS[i]));
                                }
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Without login, a tap opens the login screen instead of
                                        // the detail page; banner taps follow the same rule.
                                        if (!mCommonUtil.isLogin()) {
                                            mCommonUtil.startLoginActivity();
                                        } else {
                                            Intent intent = new Intent(getActivity(), LabelDetailActivity.class);
                                            // list is the final reference captured from this
                                            // reply. A later reload removes these chips and builds
                                            // new ones with their own listeners, rather than
                                            // changing this one.
                                            intent.putExtra("labelId", list.get((int) textView.getTag()).id);
                                            intent.putExtra("labelName", list.get((int) textView.getTag()).name);
                                            startActivity(intent);
                                        }
                                    }
                                });
                                textView.setPadding(16, 4, 16, 4);
                                mFlowLayout.addView(textView);
                            }
                        }
                    } else {
                        // A status other than "1" shows the server's describe text, or the fixed
                        // fallback when describe is empty.
                        ToastUtils.shortToast(getActivity(),
                                StringUtils.isEmpty(responseBean.describe) ? "获取热门标签失败！" : responseBean.describe);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // 页面已移除（如重新显示了栏目）：回复不再处理
                if (!isAdded()) {
                    return;
                }
                showVolleyError(volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "1");
                return params;
            }
        };
        RequestUtil.loadPicLabels(getActivity(), stringRequest);
    }

    /**
     * 加载小编推荐
     */
    private void loadRecommendList() {
        // Every recommend load shows the dialog, including pull-up. Both the success and error
        // paths dismiss it before the isAdded check, so it is closed even if the fragment has
        // left.
        showProgressDialog(getActivity(), null, "1");
        String url = RequestUtil.getAbsoluteUrl("getChoiceList");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                LogUtils.d(getActivity(), "小编推荐列表：" + response);
                dismissProgressDialog();
                // The load started from initData has both flags false and began no pull, so there
                // is no refresh to complete.
                if (isPullDownToRefresh || isPullUpToRefresh) {
                    mRefreshScrollView.onRefreshComplete();
                }
                // 页面已移除（如重新显示了栏目）：回复不再处理
                if (!isAdded()) {
                    return;
                }

                if (StringUtils.isEmpty(response)) {
                    ToastUtils.shortToast(getActivity(), R.string.response_exception);
                } else {
                    Type type = new TypeToken<ResponseBean<ComAttentionBean>>() {
                    }.getType();
                    ResponseBean<ComAttentionBean> responseBean = GsonUtils.jsonToObject(response, type);
                    if (null == responseBean) {
                        ToastUtils.shortToast(getActivity(), R.string.response_exception);
                    } else if (StringUtils.equals(responseBean.status, "1")) {
                        List<ComAttentionBean> list = responseBean.objlist;
                        if (null != list && !list.isEmpty()) {
                            recommendLl.setVisibility(View.VISIBLE);
                            // The initial load and pull-down both pass true to appendToList; only
                            // pull-up passes false.
                            if (isPullDownToRefresh) {
                                mAdapter.appendToList(true, list);
                            } else if (isPullUpToRefresh) {
                                mAdapter.appendToList(false, list);
                            } else {
                                mAdapter.appendToList(true, list);
                            }
                        } else {
                            // An empty first page hides the recommend section until a page with
                            // items comes. An empty pull-up page shows a toast and keeps the
                            // current items.
                            if (isPullDownToRefresh) {
                                recommendLl.setVisibility(View.GONE);
                                // On pull-down, the empty or null list still goes through the same
                                // true path that a non-empty pull-down page would take.
                                mAdapter.appendToList(true, list);
                                ToastUtils.shortToast(getActivity(), R.string.response_no_datas);
                            } else if (isPullUpToRefresh) {
                                page--;
                                ToastUtils.shortToast(getActivity(), R.string.response_no_more_datas);
                            } else {
                                // An empty initial load hides the section and leaves the adapter
                                // as it was.
                                recommendLl.setVisibility(View.GONE);
                                ToastUtils.shortToast(getActivity(), R.string.response_no_datas);
                            }
                        }
                    } else {
                        ToastUtils.shortToast(getActivity(),
                                StringUtils.isEmpty(responseBean.describe) ? "获取小编推荐失败！" : responseBean.describe);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissProgressDialog();
                if (isPullDownToRefresh || isPullUpToRefresh) {
                    mRefreshScrollView.onRefreshComplete();
                }
                // Only a pull-up rolls page back, since pull-down already set page to 1. This runs
                // before the isAdded check, so the counter is restored even if the fragment has
                // left.
                if (isPullUpToRefresh) {
                    page--;
                }
                // 页面已移除（如重新显示了栏目）：回复不再处理
                if (!isAdded()) {
                    return;
                }
                showVolleyError(volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // page is read when Volley builds the body, so the reset or increment made by the
                // pull callback before the call is the value that gets sent.
                params.put("page", page + "");
                params.put("pageSize", "5");
                String userId = SharedPrefsUtil.getInstance(getActivity()).getString("userId", "");
                // With no stored user id, the request sends an empty userid and type N; with one,
                // it sends that id and type Y.
                if (StringUtils.isEmpty(userId)) {
                    params.put("userid", "");
                    params.put("type", "N");
                } else {
                    params.put("userid", userId);
                    params.put("type", "Y");
                }
                return params;
            }
        };
        RequestUtil.loadRecommendList(getActivity(), stringRequest);
    }

    /**
     * Banner标签
     */
    class BannerLabelHolder implements CBPageAdapter.Holder<ComLabelBean> {

        /**
         * The holder is an inner class, not a static one, so its click handler can reach
         * mCommonUtil and the fragment's startActivity. imageView is set in createView and reused
         * by each UpdateUI call on this holder.
         */
        ImageView imageView;

        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            // FIT_XY stretches the icon to fill the page without keeping its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, final ComLabelBean data) {
            // The image URL joins the server URL with the label's icon path; def_img is passed for
            // all three drawable arguments of displayBigImage.
            ImageLoaderUtils.getInstance(context).displayBigImage(MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), data.icon), imageView, R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
            // The listener is set again on every UpdateUI call, so it holds the label now bound to
            // this page rather than one from an earlier position.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mCommonUtil.isLogin()) {
                        mCommonUtil.startLoginActivity();
                    } else {
                        Intent intent = new Intent(getActivity(), LabelDetailActivity.class);
                        intent.putExtra("labelId", data.id);
                        intent.putExtra("labelName", data.name);
                        startActivity(intent);
                    }
                }
            });
        }
    }
}
