/*
 * Lets the user place one speech bubble and/or one sticker over a server image, then publishes the
 * result as a comment or reply. The image is shown in a square box as wide as the screen. Bubbles
 * come from local drawables and stickers from a server list, each paged four per page; the
 * fragments call back addBubbles and addStickers. The release button captures the bubble's content
 * layout (or the sticker when there is no bubble) as a PNG and uploads it. UploadHandler gets the
 * uploaded image name and passes it to doComment, which posts the comment and closes the screen on
 * success.
 */
package com.belrivan.wjpet.ui.activity.picture;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.media.FileUtils;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.BubbleView;
import com.dalvoza.android.widgets.StickerView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.release.BubbleOrStickerBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.fragment.release.BubbleFragment;
import com.belrivan.wjpet.ui.fragment.release.StickerFragment;
import com.belrivan.wjpet.util.CommonUtil;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.belrivan.wjpet.util.media.FileUploadUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 图片详情 -> 评论、回复
 */
public class CommentActivity extends BaseActivity implements
        StickerFragment.AddStickerListener, BubbleFragment.AddBubbleListener {

    /**
     * Intent extras read in initData; later read for the keys "url", "id", "username", "userid"
     * and "name".
     */
    private Bundle mBundle;

    private RelativeLayout mPictureLayoutRl;
    private ImageView pictureIv;

    private LinearLayout mBubbleLl;
    private ViewPager mBubbleViewPager;
    private CirclePageIndicator mBubbleIndicator;

    private LinearLayout mStickerLl;
    private ViewPager mStickerViewPager;
    private CirclePageIndicator mStickerIndicator;

    private RadioGroup menuRg;

    /**
     * Null when no sticker is placed; the release button and saveAndUpload read it to decide what
     * to capture.
     */
    private StickerView mCurrStickerView; // 当前贴在图片上的贴纸
    /**
     * Acts as the one-sticker gate: addStickers refuses while it is non-empty, and a sticker's
     * delete callback empties it again.
     */
    private ArrayList<View> mStickerViewList = new ArrayList<>();
    /**
     * Set by addBubbles and cleared by the bubble's delete callback; when non-null it is captured
     * in preference to the sticker.
     */
    private BubbleView mCurrBubbleView; // 当前贴在图片上的气泡
    private ArrayList<View> mBubbleViewList = new ArrayList<>();

    /**
     * Items per pager page, shared by the bubble and sticker adapters.
     */
    private static final int PAGE_SIZE_PIC = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_comment);
    }

    @Override
    protected void findViews() {
        super.findViews();
        mPictureLayoutRl = (RelativeLayout) findViewById(R.id.rl_picture_layout);
        pictureIv = (ImageView) findViewById(R.id.iv_picture);
        mBubbleLl = (LinearLayout) findViewById(R.id.ll_bubble);
        mBubbleViewPager = (ViewPager) findViewById(R.id.bubbleViewPager);
        mBubbleIndicator = (CirclePageIndicator) findViewById(R.id.bubbleIndicator);
        mStickerLl = (LinearLayout) findViewById(R.id.ll_sticker);
        mStickerViewPager = (ViewPager) findViewById(R.id.stickerViewPager);
        mStickerIndicator = (CirclePageIndicator) findViewById(R.id.stickerIndicator);
        menuRg = (RadioGroup) findViewById(R.id.radioGroup);
    }

    @Override
    protected void initData() {
        super.initData();

        // 设置标题
        String type = getIntent().getStringExtra("type");
        // Any "type" extra other than "reply", including none, is treated as a new comment.
        if (StringUtils.equals("reply", type)) {
            setCurrentTitle(R.string.comment_reply_title);
        } else {
            setCurrentTitle(R.string.comment_title);
        }
        // 设置右上角按钮
        setActionBtnText(R.string.comment_release);

        // 设置图片框的宽高
        int imgWidth = ScreenUtils.getScreenWidth(mActivity);
        // Height deliberately uses the screen width, so the box is square, e.g. 1080 x 1080 on a
        // 1080-pixel-wide screen.
        int imgHeight = ScreenUtils.getScreenWidth(mActivity);
        android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
        pictureIv.setLayoutParams(lp);
        // The overlay container gets the same size, so stickers (MATCH_PARENT) and the bubble line
        // up with the picture.
        mPictureLayoutRl.setLayoutParams(lp);

        mBundle = getIntent().getExtras();
        // Without extras the image box keeps no picture; the bundle's "url" is an image name that
        // is turned into a full URL against the server address.
        if (null != mBundle) {
            String imgName = mBundle.getString("url");
            ImageLoaderUtils.getInstance(mActivity).displayBigImage(
                    MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(), imgName), pictureIv,
                    R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
        }
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        doReturn();

        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception thrown while checking or saving is printed and swallowed here, so
                // the screen stays open.
                try {
                    // 1、先判断是否有评论
                    if (mCurrBubbleView == null && mCurrStickerView == null) {
                        ToastUtils.shortToast(mActivity, "您还没有评论任何内容！");
                    } else {
                        // 2、退出编辑状态后保存并上传
                        if (mCurrBubbleView != null) {
                            mCurrBubbleView.setIsEdit(false);
                        }
                        if (mCurrStickerView != null) {
                            mCurrStickerView.setInEdit(false);
                        }

                        saveAndUpload();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        menuRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each selection rebuilds its pager: bubbles from local resources, stickers by a
                // fresh network request whose panel only appears once a non-empty list arrives.
                switch (checkedId) {
                    case R.id.rbtn_bubble:
                        initLocalBubbles();
                        break;
                    case R.id.rbtn_sticker:
                        loadStickers();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the bubble panel is rebuilt and shown again even if the sticker
        // panel was visible before.
        initLocalBubbles();
    }

    private void initLocalBubbles() {
        // Six local bubbles; with PAGE_SIZE_PIC of 4 they are split across pager pages.
        int[] bubbleArray = new int[]{
                R.drawable.com_bubble_1, R.drawable.com_bubble_2,
                R.drawable.com_bubble_3, R.drawable.com_bubble_4,
                R.drawable.com_bubble_5, R.drawable.com_bubble_6
        };
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < bubbleArray.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            // Keys must match what BubbleFragment reads; e.g. index 2 gives bubbleId "id2" with
            // com_bubble_3.
            map.put("bubbleId", "id" + i);
            map.put("bubbleResId", bubbleArray[i]);
            list.add(map);
        }
        // A new adapter is built on each call, replacing the previous one on the same pager.
        BubblePagerAdapter adapter = new BubblePagerAdapter(getSupportFragmentManager(), list);
        mBubbleViewPager.setAdapter(adapter);
        mBubbleIndicator.setViewPager(mBubbleViewPager);

        mBubbleLl.setVisibility(View.VISIBLE);
        mStickerLl.setVisibility(View.GONE);
    }

    private void loadStickers() {
        String url = RequestUtil.getAbsoluteUrl("getDecals");
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.d(mActivity, "贴纸列表：" + response);

                // An empty body, an unparsable body (null bean) and a non-"1" status each give a
                // toast; a "1" status with an empty or null list changes nothing.
                if (StringUtils.isEmpty(response)) {
                    ToastUtils.shortToast(mActivity, R.string.response_exception);
                } else {
                    Type type = new TypeToken<ResponseBean<BubbleOrStickerBean>>() {
                    }.getType();
                    ResponseBean<BubbleOrStickerBean> responseBean = GsonUtils.jsonToObject(response, type);
                    if (null == responseBean) {
                        ToastUtils.shortToast(mActivity, R.string.response_exception);
                    } else if (StringUtils.equals(responseBean.status, "1")) {
                        List<BubbleOrStickerBean> list = responseBean.objlist;
                        if (list != null && !list.isEmpty()) {

                            StickerPagerAdapter adapter = new StickerPagerAdapter(getSupportFragmentManager(), list);
                            mStickerViewPager.setAdapter(adapter);
                            mStickerIndicator.setViewPager(mStickerViewPager);

                            mBubbleLl.setVisibility(View.GONE);
                            mStickerLl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Uses the server's describe text when present, otherwise a generic
                        // failure message.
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
        // The request is handed to RequestUtil rather than queued here; the listeners above run
        // when it completes.
        RequestUtil.loadStickers(this, stringRequest);
    }

    @Override
    public void addStickers(long stickerId, String stickerUrl) {
        // Only one sticker may be on the picture at a time.
        if (!mStickerViewList.isEmpty()) {
            ToastUtils.shortToast(mActivity, "只能选择一张贴纸！");
        } else {
            final StickerView stickerView = new StickerView(this);
            // Placeholder shown until the sticker image finishes loading; the listener then swaps
            // in the downloaded bitmap.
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
                    // Clearing both the current pointer and the list lets the user add another
                    // sticker afterwards.
                    mCurrStickerView = null;
                    mStickerViewList.remove(stickerView);
                    mPictureLayoutRl.removeView(stickerView);
                }

                @Override
                public void onEdit(StickerView stickerView) {
                    // Moves edit mode from the current sticker to the one being edited.
                    mCurrStickerView.setInEdit(false);
                    mCurrStickerView = stickerView;
                    mCurrStickerView.setInEdit(true);
                }
            });
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Added at full size on top of the picture, then recorded and made the editing
            // sticker.
            mPictureLayoutRl.addView(stickerView, lp);
            mStickerViewList.add(stickerView);
            setCurrStickerEdit(stickerView);
        }
    }

    /**
     * Turns off edit mode on the previous sticker (if any) before making the given one current and
     * editable.
     */
    private void setCurrStickerEdit(StickerView stickerView) {
        if (null != mCurrStickerView) {
            mCurrStickerView.setInEdit(false);
        }
        mCurrStickerView = stickerView;
        stickerView.setInEdit(true);
    }

    @Override
    public void addBubbles(String bubbleId, int bubbleResId) {
        // Only one bubble may be on the picture at a time.
        if (!mBubbleViewList.isEmpty()) {
            ToastUtils.shortToast(mActivity, "只能添加一个气泡！");
        } else {
            final BubbleView bubbleView = new BubbleView(this);

            bubbleView.displayImage(bubbleResId);
            bubbleView.setIsRemovable(false);

            String type = getIntent().getStringExtra("type");
            // For a reply the bubble starts with a prefilled line naming the user from the
            // bundle's "username" extra.
            if (StringUtils.equals("reply", type)) {
                bubbleView.setTextViewContent(String.format(getString(R.string.comment_reply_someone), mBundle.getString("username")));
            }

            bubbleView.setOperationListener(new BubbleView.OperationListener() {
                @Override
                public void onDeleteView() {
                    // Clearing both fields lets a new bubble be added and makes the release button
                    // fall back to the sticker.
                    mCurrBubbleView = null;
                    mBubbleViewList.remove(bubbleView);
                    mPictureLayoutRl.removeView(bubbleView);
                }
            });
            // No previous bubble can exist here, so it is made current directly without switching
            // another off.
            bubbleView.setIsEdit(true);
            mCurrBubbleView = bubbleView;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchored bottom-centre of the picture with a 5-pixel bottom margin (layout margins
            // are in pixels).
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.bottomMargin = 5;
            mPictureLayoutRl.addView(bubbleView, lp);
            mBubbleViewList.add(bubbleView);
        }
    }

    /**
     * 保存图片并上传到网络
     */
    private void saveAndUpload() {
        // Renders the bubble's content layout (the sticker when there is no bubble) into a PNG
        // temp file, then uploads its bytes. The result comes back on UploadHandler, which then
        // posts the comment.
        View commentView = mCurrBubbleView != null ? mCurrBubbleView.getContentLayout() : mCurrStickerView;
        File file = FileUtils.createMediaFile(mActivity, FileUtils.TYPE_IMAGE, "wjpet", "img_temp");
        FileOutputStream fos = null;
        try {
            commentView.setDrawingCacheEnabled(true);
            commentView.buildDrawingCache();
            fos = new FileOutputStream(file);
            Bitmap bitmap = Bitmap.createBitmap(commentView.getDrawingCache());
            // Compression happens inside the try, before the finally block destroys the cache that
            // the bitmap was made from. compress reports a failed write (e.g. a full disk) by its result.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                throw new IOException("compress failed");
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // 图片没有写成：不上传残缺的文件
            ToastUtils.shortToast(mActivity, "评论失败！");
            return;
        } finally {
            // Runs even when writing fails, so each save rebuilds the cache from the current
            // content, and the file is closed.
            commentView.setDrawingCacheEnabled(false);
            commentView.destroyDrawingCache();
            FileUtils.close(fos);
        }
        // Read only after the finally block has closed the stream, so the file holds the whole
        // PNG.
        byte[] data = FileUtils.getByteArrayByFilePath(file.getAbsolutePath());
        // The handler is created on the UI thread during the click, so its messages are handled on
        // that thread.
        FileUploadUtil.getInstance().initAndUploadFile(mActivity, 0,
                data, null, null, new UploadHandler(this), false);
    }

    /**
     * Static and holding the activity weakly, so a pending upload result does not keep a closed
     * screen alive; if the activity is gone the message is dropped.
     */
    static class UploadHandler extends Handler {

        private WeakReference<CommentActivity> mActReference;

        UploadHandler(CommentActivity activity) {
            mActReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            CommentActivity activity = mActReference.get();
            if (null != activity) {
                switch (msg.what) {
                    case FileUploadUtil.UPLOAD_SUCCESS: // 上传成功
                        // On success msg.obj carries the uploaded image's name, which becomes the
                        // comment's image in a "G" publish.
                        activity.doComment("G", (String) msg.obj);
                        LogUtils.d(activity, "图片上传成功！");
                        break;
                    case FileUploadUtil.UPLOAD_FAILURE: // 上传失败
                        // A failed upload is only logged; the screen stays open with its overlays.
                        LogUtils.d(activity, "图片上传失败！");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 发布评论、回复
     *
     * @param commentType 发布类型（P 或 G）
     * @param imgName     图片名称
     */
    private void doComment(String commentType, String imgName) {
        // Builds the POST form from the bundle, the stored user id and the overlay state; for
        // example, a reply with a bubble sends isreply "1", touserid from the bundle and the
        // bubble's text as content.
        String url = RequestUtil.getAbsoluteUrl("pubComment");
        Map<String, String> params = new HashMap<>();
        // The user id falls back to null when nothing is stored under "userId".
        params.put("fromuserid", SharedPrefsUtil.getInstance(mActivity).getString("userId", null));
        params.put("emotionid", mBundle.getString("id"));
        params.put("type", "1");
        params.put("publishtype", commentType);
        params.put("imageurl", imgName);
        // Only a "P" publish also sends the original picture's url and name.
        if (StringUtils.equals("P", commentType)) {
            params.put("emotionurl", mBundle.getString("url"));
            params.put("emotionname", mBundle.getString("name"));
        }

        String type = getIntent().getStringExtra("type");
        if (StringUtils.equals("reply", type)) {
            params.put("isreply", "1");
            params.put("touserid", mBundle.getString("userid"));
        } else {
            params.put("isreply", "0");
            params.put("touserid", "");
        }

        // A sticker-only comment sends no content field.
        if (mCurrBubbleView != null) {
            params.put("content", mCurrBubbleView.getTextContent());
        }
        CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.d(mActivity, "评论：" + response);

                // A null or empty JSON object is treated as a bad response.
                if (null == response || 0 == response.length()) {
                    ToastUtils.shortToast(mActivity, R.string.response_exception);
                } else {
                    if (StringUtils.equals(response.optString("status"), "1")) {
                        ToastUtils.shortToast(mActivity, "评论发布成功！");

                        // Reports success to the caller and closes the screen.
                        CommentActivity.this.setResult(RESULT_OK);
                        finish();
                    } else {
                        String failDescribe = response.optString("describe");
                        ToastUtils.shortToast(mActivity, StringUtils.isEmpty(failDescribe) ? "评论失败！" : failDescribe);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showVolleyError(volleyError);
            }
        });
        RequestUtil.doComment(this, jsonObjRequest);
    }

    /**
     * Pages stickers for the pager; each page gets up to PAGE_SIZE_PIC items.
     */
    class StickerPagerAdapter extends FragmentPagerAdapter {
        int pageNum = 0;
        List<BubbleOrStickerBean> list;

        /**
         * Used alone it leaves the list null and the count 0, so getItem is never asked for a
         * page.
         */
        public StickerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public StickerPagerAdapter(FragmentManager fm, List<BubbleOrStickerBean> list) {
            this(fm);
            // Page count comes from the list size and the page size; the constructor needs a
            // non-null list.
            this.pageNum = CommonUtil.getViewPagerCount(list.size(), PAGE_SIZE_PIC);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            // Pager positions start at 0, while getSubList is given position + 1 as the page
            // number, e.g. position 0 asks for page 1.
            List<BubbleOrStickerBean> subList = CommonUtil.getSubList(list, position + 1, PAGE_SIZE_PIC);
            return StickerFragment.newInstance(subList);
        }

        @Override
        public int getCount() {
            return pageNum;
        }
    }

    /**
     * Same paging scheme as the sticker adapter, but over the local bubble maps built in
     * initLocalBubbles.
     */
    class BubblePagerAdapter extends FragmentPagerAdapter {
        int pageNum = 0;
        List<HashMap<String, Object>> list;

        public BubblePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public BubblePagerAdapter(FragmentManager fm, List<HashMap<String, Object>> list) {
            this(fm);
            this.pageNum = CommonUtil.getViewPagerCount(list.size(), PAGE_SIZE_PIC);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            List<HashMap<String, Object>> subList = CommonUtil.getSubList(list, position + 1, PAGE_SIZE_PIC);
            // BubbleFragment receives its page through setList rather than through a factory
            // method.
            BubbleFragment fragment = new BubbleFragment();
            fragment.setList(subList);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageNum;
        }
    }

}
