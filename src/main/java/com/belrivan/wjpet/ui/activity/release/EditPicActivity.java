/*
 * Lets the user decorate one picture, named by the "imgPath" intent extra, with one bubble, one
 * sticker and one label picked from a list, then opens UploadPicActivity. A bottom radio group
 * switches between three paged pickers. Bubbles come from six local drawables, while stickers and
 * labels are fetched from the server each time their button is chosen. The picker fragments call
 * back into addBubbles, addStickers and addLabels, which place views over the picture inside
 * mPictureLayoutRl and record them in the mCurr* fields and the per-kind lists. On completion, if
 * any mCurr* field is set, the whole layout is drawn into a bitmap and written as a JPEG, and that
 * file's path is sent on; otherwise the original path is passed unchanged.
 */
package com.belrivan.wjpet.ui.activity.release;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.media.FileUtils;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.KeyboardUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.BubbleView;
import com.dalvoza.android.widgets.LabelView;
import com.dalvoza.android.widgets.StickerView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.ComLabelBean;
import com.belrivan.wjpet.bean.release.BubbleOrStickerBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.fragment.release.BubbleFragment;
import com.belrivan.wjpet.ui.fragment.release.LabelFragment;
import com.belrivan.wjpet.ui.fragment.release.StickerFragment;
import com.belrivan.wjpet.util.CommonUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 发布页面--1. 对上传的图片或拍摄的照片添加气泡、贴纸和标签；
 */
public class EditPicActivity extends BaseActivity implements StickerFragment.AddStickerListener,
        LabelFragment.AddLabelListener, BubbleFragment.AddBubbleListener {
    /* 每页图片数 */
    private static final int PAGE_SIZE_PIC = 4;
    /* 每页文字数 */
    private static final int PAGE_SIZE_TXT = 5;
    /* 图片 */
    private RelativeLayout mPictureLayoutRl;
    /**
     * Sized to a square in initData; its width and height also set the size of the bitmap saved in
     * saveAndStartUploadAct.
     */
    private ImageView pictureIv;
    /* 气泡布局 */
    private LinearLayout mBubbleLl;
    /* 气泡布局 */
    private ViewPager mBubbleViewPager;
    /* 气泡布局 */
    private CirclePageIndicator mBubbleIndicator;
    /* 标签布局 */
    private LinearLayout mLabelLl;
    /* 标签布局 */
    private ViewPager mLabelViewPager;
    /* 标签布局 */
    private CirclePageIndicator mLabelIndicator;
    /* 贴纸布局 */
    private LinearLayout mStickerLl;
    /* 贴纸布局 */
    private ViewPager mStickerViewPager;
    /* 贴纸布局 */
    private CirclePageIndicator mStickerIndicator;

    /* 底部菜单Group */
    private RadioGroup menuRg;

    /**
     * The view of each kind now being edited. The completion button checks whether all three are
     * null to choose between forwarding the original picture and saving a composed one.
     * mCurrLabelView is also set by addDefaultLabel.
     */
    private StickerView mCurrStickerView;
    private LabelView mCurrLabelView;
    private BubbleView mCurrBubbleView;
    /**
     * One list per kind, holding the views added through the pickers. A non-empty list makes the
     * matching add method refuse another view, so each list holds at most one. The intent-supplied
     * default label is never put in mLabelViews.
     */
    private ArrayList<View> mStickerViews = new ArrayList<View>();
    private ArrayList<View> mLabelViews = new ArrayList<View>();
    private ArrayList<View> mBubbleViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here. The views are looked up in findViews, which must run before
        // initData, setListeners or onResume touch any of these fields.
        setContentView(R.layout.rel_edit_picure);
    }

    @Override
    protected void findViews() {
        super.findViews();
        mPictureLayoutRl = (RelativeLayout) findViewById(R.id.rl_picture_layout);
        pictureIv = (ImageView) findViewById(R.id.iv_picture);

        mBubbleLl = (LinearLayout) findViewById(R.id.ll_bubble);
        mBubbleViewPager = (ViewPager) findViewById(R.id.bubbleViewPager);
        mBubbleIndicator = (CirclePageIndicator) findViewById(R.id.bubbleIndicator);

        mLabelLl = (LinearLayout) findViewById(R.id.ll_label);
        mLabelViewPager = (ViewPager) findViewById(R.id.labelViewPager);
        mLabelIndicator = (CirclePageIndicator) findViewById(R.id.labelIndicator);

        mStickerLl = (LinearLayout) findViewById(R.id.ll_sticker);
        mStickerViewPager = (ViewPager) findViewById(R.id.stickerViewPager);
        mStickerIndicator = (CirclePageIndicator) findViewById(R.id.stickerIndicator);


        menuRg = (RadioGroup) findViewById(R.id.radioGroup);
    }

    @Override
    protected void initData() {
        super.initData();
        // 设置页面标题及上部导航栏按钮
        setCurrentTitle(R.string.edit_pic_title);
        setActionBtnText(R.string.edit_pic_complete);
        // 图片
        int imgWidth = ScreenUtils.getScreenWidth(mActivity);
        // The height is also the screen width, so the picture and its overlay layout are square; a
        // 1080 px wide screen gives a 1080 × 1080 area.
        int imgHeight = ScreenUtils.getScreenWidth(mActivity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
        pictureIv.setLayoutParams(lp);
        // The overlay layout gets the same params, so views added to it line up with the picture
        // and the saved bitmap covers this area.
        mPictureLayoutRl.setLayoutParams(lp);

        String imgPath = getIntent().getStringExtra("imgPath");
        ImageLoaderUtils.getInstance(mActivity).displayBigImage(MediaFileUtils.getImgUriFromSDCard(imgPath), pictureIv);

        // Both extras are needed to show the default label. The completion button and the save
        // step look only at "labelId".
        if (getIntent().hasExtra("labelId") && getIntent().hasExtra("labelName")) {
            addDefaultLabel(getIntent().getStringExtra("labelId"), getIntent().getStringExtra("labelName"));
        }
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();

        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // When the intent supplied both label extras, initData has already set
                    // mCurrLabelView, so this branch is skipped and the picture is always redrawn
                    // and saved.
                    if (mCurrStickerView == null && mCurrBubbleView == null && mCurrLabelView == null) {
                        // 不添加任何贴纸、标签或气泡时，跳转到图片上传页面
                        Intent intent = new Intent(mActivity, UploadPicActivity.class);
                        // The untouched source file is forwarded, together with the intent's label
                        // id if there is one.
                        intent.putExtra("imgPath", getIntent().getStringExtra("imgPath"));
                        if (getIntent().hasExtra("labelId")) {
                            intent.putExtra("labelId", getIntent().getStringExtra("labelId"));
                        }
                        startActivity(intent);

                    } else {
                        // Edit mode is switched off before the snapshot is taken, so the sticker
                        // and bubble are drawn in their non-edit state.
                        if (mCurrStickerView != null) {
                            mCurrStickerView.setInEdit(false);
                        }
                        if (mCurrBubbleView != null) {
                            mCurrBubbleView.setIsEdit(false);
                        }
                        // mCurrBubbleView is null when only a sticker or label was added. A
                        // NullPointerException from this call is caught so the save is still
                        // scheduled.
                        try {
                            KeyboardUtils.hideKeyboard(mActivity, mCurrBubbleView);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        // The save is posted 300 ms later on this thread's looper instead of
                        // running at once, so the changes above are processed before the layout is
                        // drawn into the bitmap.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                saveAndStartUploadAct();
                            }
                        }, 300);
                    }
                } catch (Exception e) {
                    // Any other failure is only logged, and the user stays on this page.
                    e.printStackTrace();
                }
            }
        });

        menuRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing stickers or labels sends a new request each time; bubbles are rebuilt
                // locally.
                switch (checkedId) {
                    case R.id.rbtn_bubble:
                        // 气泡
                        initLocalBubbles();
                        break;
                    case R.id.rbtn_sticker:
                        loadStickers();
                        break;
                    case R.id.rbtn_label:
                        loadLabels();
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume rebuilds the bubble pager and switches the panel and its menu button back to
        // bubbles.
        initLocalBubbles();
        // If the bubble button was not already checked, check fires the listener above, which
        // calls initLocalBubbles a second time.
        menuRg.check(R.id.rbtn_bubble);
    }

    /**
     * Builds six bubble entries and swaps in a new adapter on each call, then shows only the
     * bubble panel.
     */
    private void initLocalBubbles() {
        int[] bubbleArray = new int[]{R.drawable.com_bubble_1, R.drawable.com_bubble_2, R.drawable.com_bubble_3,
                R.drawable.com_bubble_4, R.drawable.com_bubble_5, R.drawable.com_bubble_6};
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < bubbleArray.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            // Ids come from the index: the third drawable, com_bubble_3, gets "id2".
            map.put("bubbleId", "id" + i);
            map.put("bubbleResId", bubbleArray[i]);
            list.add(map);
        }

        BubblePagerAdapter adapter = new BubblePagerAdapter(getSupportFragmentManager(), list);
        mBubbleViewPager.setAdapter(adapter);
        mBubbleIndicator.setViewPager(mBubbleViewPager);

        mBubbleLl.setVisibility(View.VISIBLE);
        mStickerLl.setVisibility(View.GONE);
        mLabelLl.setVisibility(View.GONE);
    }

    /**
     * 加载贴纸列表
     */
    private void loadStickers() {
        String url = RequestUtil.getAbsoluteUrl("getDecals");
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(mActivity, "贴纸列表：" + response);
                        // Three failure cases are handled. An empty body or unparsable JSON shows
                        // the generic response error. A status other than "1" shows the server's
                        // describe text, or a fixed message when that text is empty.
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else {
                            Type type = new TypeToken<ResponseBean<BubbleOrStickerBean>>() {
                            }.getType();
                            // A null result from GsonUtils is treated as a parse failure.
                            ResponseBean<BubbleOrStickerBean> responseBean = GsonUtils.jsonToObject(response, type);
                            if (null == responseBean) {
                                ToastUtils.shortToast(mActivity, R.string.response_exception);
                            } else if (StringUtils.equals(responseBean.status, "1")) {
                                List<BubbleOrStickerBean> list = responseBean.objlist;
                                // A successful but empty list changes nothing. The sticker button
                                // stays checked, the previously shown panel stays visible, and no
                                // message appears.
                                if (list != null && !list.isEmpty()) {
                                    // A fresh adapter replaces the old one, so the pages reflect
                                    // the latest response.
                                    StickerPagerAdapter adapter = new StickerPagerAdapter(getSupportFragmentManager(), list);
                                    mStickerViewPager.setAdapter(adapter);
                                    mStickerIndicator.setViewPager(mStickerViewPager);

                                    mBubbleLl.setVisibility(View.GONE);
                                    mStickerLl.setVisibility(View.VISIBLE);
                                    mLabelLl.setVisibility(View.GONE);
                                }
                            } else {
                                ToastUtils.shortToast(mActivity, StringUtils.isEmpty(responseBean.describe) ? "获取贴纸失败！" : responseBean.describe);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showVolleyError(volleyError);
            }
        });

        // The request is handed to RequestUtil.loadStickers along with this activity. The handlers
        // above run only when a response or an error comes back.
        RequestUtil.loadStickers(this, stringRequest);
    }

    /**
     * Same flow as loadStickers, but it parses ComLabelBean items, pages them five per page and
     * shows the label panel.
     */
    private void loadLabels() {
        String url = RequestUtil.getAbsoluteUrl("getActivitylabel");
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(mActivity, "标签：" + response);
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else {
                            Type type = new TypeToken<ResponseBean<ComLabelBean>>() {
                            }.getType();
                            ResponseBean<ComLabelBean> responseBean = GsonUtils.jsonToObject(response, type);
                            if (null == responseBean) {
                                ToastUtils.shortToast(mActivity, R.string.response_exception);
                            } else if (StringUtils.equals(responseBean.status, "1")) {
                                List<ComLabelBean> list = responseBean.objlist;
                                // As with stickers, an empty success list leaves the panels as
                                // they were.
                                if (list != null && !list.isEmpty()) {
                                    LabelPagerAdapter adapter = new LabelPagerAdapter(getSupportFragmentManager(), list);
                                    mLabelViewPager.setAdapter(adapter);
                                    mLabelIndicator.setViewPager(mLabelViewPager);

                                    mBubbleLl.setVisibility(View.GONE);
                                    mStickerLl.setVisibility(View.GONE);
                                    mLabelLl.setVisibility(View.VISIBLE);
                                }
                            } else {
                                ToastUtils.shortToast(mActivity, StringUtils.isEmpty(responseBean.describe) ? "获取标签失败！" : responseBean.describe);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showVolleyError(volleyError);
            }
        });

        RequestUtil.loadLabels(this, stringRequest);
    }

    /**
     * 选中贴纸，添加到图片上
     *
     * @param stickerId  贴纸id
     * @param stickerUrl 贴纸图片（服务器上的图片名）
     */
    @Override
    public void addStickers(long stickerId, String stickerUrl) {
        // A second sticker is refused while one is on the picture. Deleting it empties the list
        // and allows a new one.
        if (!mStickerViews.isEmpty()) {
            ToastUtils.shortToast(mActivity, "只能选择一张贴纸！");
        } else {
            final StickerView stickerView = new StickerView(this);
            // The placeholder shows until the download finishes. The listener overrides only the
            // completion callback, so on a failed load the placeholder stays.
            stickerView.setImageResource(R.drawable.def_img);
            // 贴纸图片下载后替换占位图
            ImageLoader.getInstance().loadImage(MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), stickerUrl),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            stickerView.setBitmap(loadedImage);
                        }
                    });
            stickerView.setOperationListener(new StickerView.OperationListener() {
                @Override
                public void onDeleteClick() {
                    // The completion button checks only mCurrStickerView, not mStickerViews, so it
                    // is cleared with the view.
                    mStickerViews.remove(stickerView);
                    mPictureLayoutRl.removeView(stickerView);
                    mCurrStickerView = null;
                }

                @Override
                public void onEdit(StickerView stickerView) {
                    // Moves edit mode from the current sticker to the one reported by the view.
                    mCurrStickerView.setInEdit(false);
                    mCurrStickerView = stickerView;
                    mCurrStickerView.setInEdit(true);
                }
            });
            // The sticker view fills the whole picture layout rather than wrapping its image.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPictureLayoutRl.addView(stickerView, lp);
            mStickerViews.add(stickerView);
            // Makes the new sticker the current one, turning edit mode off on any earlier sticker
            // first.
            setCurrStickerEdit(stickerView);
        }
    }

    /**
     * 贴纸列表适配器
     */
    class StickerPagerAdapter extends FragmentPagerAdapter {
        /**
         * Stays 0 when the one-argument constructor is used, so such an adapter shows no pages.
         */
        int pageNum = 0;
        List<BubbleOrStickerBean> list;

        public StickerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public StickerPagerAdapter(FragmentManager fm, List<BubbleOrStickerBean> list) {
            this(fm);
            // list.size() needs a non-null list; loadStickers passes only non-empty lists.
            pageNum = CommonUtil.getViewPagerCount(list.size(), PAGE_SIZE_PIC);
            this.list = list;
        }

        /**
         * ViewPager position i is built from page i + 1 in CommonUtil.getSubList's counting,
         * PAGE_SIZE_PIC items per page, and wrapped in a new StickerFragment.
         */
        @Override
        public Fragment getItem(int position) {
            // 截取list
            List<BubbleOrStickerBean> subList = CommonUtil.getSubList(list, position + 1, PAGE_SIZE_PIC);
            return StickerFragment.newInstance(subList);
        }

        @Override
        public int getCount() {
            return pageNum;
        }
    }

    /**
     * 标签列表适配器
     */
    class LabelPagerAdapter extends FragmentPagerAdapter {
        int pageNum = 0;
        List<ComLabelBean> list;

        public LabelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public LabelPagerAdapter(FragmentManager fm, List<ComLabelBean> list) {
            this(fm);
            // Labels are text, so five go on each page instead of four.
            pageNum = CommonUtil.getViewPagerCount(list.size(), PAGE_SIZE_TXT);
            this.list = list;
        }

        /**
         * Each page the pager asks for gets a new LabelFragment, which receives its slice of up to
         * PAGE_SIZE_TXT labels through setParam. Position 0 maps to page 1.
         */
        @Override
        public Fragment getItem(int position) {
            // 截取list
            List<ComLabelBean> subList = CommonUtil.getSubList(list, position + 1, PAGE_SIZE_TXT);

            LabelFragment fragment = new LabelFragment();
            fragment.setParam(subList);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageNum;
        }
    }

    /**
     * 选中标签，添加到图片上
     *
     * @param labelId   标签id
     * @param labelName 标签名称
     */
    @Override
    public void addLabels(String labelId, String labelName) {
        // Only labels added here count. The intent-supplied default label is not in mLabelViews,
        // so one picked label can be added beside it.
        if (!mLabelViews.isEmpty()) {
            ToastUtils.shortToast(mActivity, "只能添加一个标签！");
        } else {
            final LabelView labelView = new LabelView(this);
            labelView.setLabelText(labelName);
            // The label id is kept in the view's tag. When the intent has no labelId,
            // saveAndStartUploadAct reads it back with getTag().toString().
            labelView.setTag(labelId);
            labelView.setOnOperationListener(new LabelView.OnOperationListener() {
                @Override
                public void onDeleteView() {
                    mPictureLayoutRl.removeView(labelView);
                    mLabelViews.remove(labelView);
                    // An intent-supplied label is still on the picture and keeps the save path.
                    if (!getIntent().hasExtra("labelId")) {
                        mCurrLabelView = null;
                    }
                }
            });
            // 设置当前操作的标签
            mCurrLabelView = labelView;
            // 添加到图片中
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // A picked label starts at the centre of the picture.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mPictureLayoutRl.addView(labelView, lp);
            mLabelViews.add(labelView);
        }
    }

    /**
     * 气泡文字列表适配器
     */
    class BubblePagerAdapter extends FragmentPagerAdapter {
        int pageNum = 0;
        List<HashMap<String, Object>> list;

        public BubblePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public BubblePagerAdapter(FragmentManager fm, List<HashMap<String, Object>> list) {
            this(fm);
            // Bubbles are pictures in the same four-column grid as stickers, so they page the same.
            pageNum = CommonUtil.getViewPagerCount(list.size(), PAGE_SIZE_PIC);
            this.list = list;
        }

        /**
         * Slices PAGE_SIZE_PIC bubble maps per page, again passing position + 1 as the page
         * number, and hands them to a new BubbleFragment.
         */
        @Override
        public Fragment getItem(int position) {
            // 截取list
            List<HashMap<String, Object>> subList = CommonUtil.getSubList(list, position + 1, PAGE_SIZE_PIC);

            BubbleFragment fragment = new BubbleFragment();
            fragment.setList(subList);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageNum;
        }
    }

    /**
     * 选中气泡文字，添加到图片上
     *
     * @param bubbleId    气泡id
     * @param bubbleResId 气泡图片资源id
     */
    @Override
    public void addBubbles(String bubbleId, int bubbleResId) {
        // Only one bubble at a time; deleting it clears both the list and mCurrBubbleView.
        if (!mBubbleViews.isEmpty()) {
            ToastUtils.shortToast(mActivity, "只能添加一个气泡！");
        } else {
            final BubbleView bubbleView = new BubbleView(this);
            bubbleView.displayImage(bubbleResId);
            bubbleView.setOperationListener(new BubbleView.OperationListener() {
                @Override
                public void onDeleteView() {
                    mBubbleViews.remove(bubbleView);
                    mPictureLayoutRl.removeView(bubbleView);
                    mCurrBubbleView = null;
                }
            });
            // A new bubble starts in edit mode; the completion button turns it off before saving.
            bubbleView.setIsEdit(true);
            // 设置当前操作的气泡
            mCurrBubbleView = bubbleView;
            // 添加到图片中
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // The bottom margin is a fifth of the layout's current height. A 1080 px high area
            // puts the bubble's bottom edge 216 px above the picture's bottom.
            lp.setMargins(0, 0, 0, mPictureLayoutRl.getHeight() / 5);
            mPictureLayoutRl.addView(bubbleView, lp);
            mBubbleViews.add(bubbleView);
        }
    }

    /**
     * 保存添加了气泡、贴纸和标签的图片，跳转到图片上传页面
     */
    private void saveAndStartUploadAct() {
        // 保存图片
        Bitmap bitmap = Bitmap.createBitmap(pictureIv.getWidth(), pictureIv.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap has the picture view's size. At 1080 × 1080 with 4 bytes per ARGB_8888 pixel
        // it takes 4,665,600 bytes.
        Canvas canvas = new Canvas(bitmap);

        // Drawing the whole overlay layout, not just the ImageView, flattens the picture and every
        // view added over it into one image.
        mPictureLayoutRl.draw(canvas);

        // 保存图片
        File file = FileUtils.createMediaFile(mActivity, FileUtils.TYPE_IMAGE, "wjpet", "release_img");
        // fos is declared outside the try so the catch can close it through FileUtils.close.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // JPEG has no alpha channel, so transparent areas are flattened. Quality 100 keeps the
            // least compression. compress reports a failed write (e.g. a full disk) by its result.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                throw new IOException("compress failed");
            }
            // Flush and close are inside the try, so an IOException while closing also reaches the
            // catch and stops the upload.
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            FileUtils.close(fos);
            // 保存失败时留在本页，不把空的或不全的文件交给上传页面
            ToastUtils.shortToast(mActivity, "保存图片失败！");
            return;
        }
        // 跳转到图片上传页面
        Intent intent = new Intent(this, UploadPicActivity.class);
        // The upload page receives the newly composed file, not the original path.
        intent.putExtra("imgPath", file.getAbsolutePath());

        // The intent's label id wins over a label picked on this page. With labelId "7" from the
        // intent and a picked label tagged "9", "7" is sent.
        if (getIntent().hasExtra("labelId")) {
            intent.putExtra("labelId", getIntent().getStringExtra("labelId"));
        } else if (mCurrLabelView != null && mCurrLabelView.getTag() != null) {
            intent.putExtra("labelId", mCurrLabelView.getTag().toString());
        }
        startActivity(intent);
    }

    /**
     * 设置当前选中的贴纸
     *
     * @param stickerView 贴纸View
     */
    private void setCurrStickerEdit(StickerView stickerView) {
        // There is no earlier sticker the first time, hence the null check.
        if (mCurrStickerView != null) {
            mCurrStickerView.setInEdit(false);
        }
        mCurrStickerView = stickerView;
        stickerView.setInEdit(true);
    }

    /**
     * Places the intent's label in the picture's top-right corner. Unlike addLabels, it sets no
     * delete listener and does not add the view to mLabelViews. The view stays on the picture, and
     * mCurrLabelView is non-null from here on.
     */
    public void addDefaultLabel(String labelId, String labelName) {
        LabelView labelView = new LabelView(this);
        labelView.setLabelText(labelName);
        labelView.setTag(labelId);
        mCurrLabelView = labelView;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // These margins are raw pixels, 16 px from the top and right edges, whatever the screen
        // density.
        lp.setMargins(0, 16, 16, 0);
        mPictureLayoutRl.addView(labelView, lp);
    }
}
