/*
 * Binds each ComAttentionBean to a pic_attention_item row: a square full-width picture, the
 * poster's avatar, nickname, relative post time, comment and praise counts, and share and more
 * buttons. Every click listener is attached again on each bind and reads mList at the captured
 * position, so a recycled row acts on the item it currently shows. Most actions first check
 * mCommonUtil.isLogin() and open the login screen otherwise; opening the poster's profile from the
 * avatar does not check. A praise click changes the icon at once, then doPraise posts to the
 * server and, on its reply, writes ispraise and praisecnt back into the bean and the row.
 */
package com.belrivan.wjpet.adapter.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.DateTimeUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.CircleImageView;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.picture.ComAttentionBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.ui.activity.picture.CommentActivity;
import com.belrivan.wjpet.ui.activity.picture.FullScreenActivity;
import com.belrivan.wjpet.ui.fragment.dialog.PicMoreDialog;
import com.belrivan.wjpet.ui.fragment.dialog.ShareDialog;
import com.belrivan.wjpet.util.CommonUtil;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AttentionAdapter extends SimpleBaseAdapter<ComAttentionBean> {
    private static final String TAG = AttentionAdapter.class.getSimpleName();
    /**
     * Kept as an Activity rather than a plain Context because the listeners start activities and
     * cast it to BaseActivity for the fragment manager and for showing Volley errors.
     */
    private Activity mActivity;
    /**
     * One instance is shared by every row; it is built once in initBasicData so each bind reuses
     * the same square size.
     */
    private RelativeLayout.LayoutParams imgParams;
    private int imgWidth, imgHeight;
    private CommonUtil mCommonUtil;

    public AttentionAdapter(Activity context) {
        super(context);
        this.mActivity = context;
        mCommonUtil = CommonUtil.getInstance(mActivity);
    }

    @Override
    protected void initBasicData(Context context) {
        super.initBasicData(context);
        // Both sides take the screen width, giving a square image as wide as the screen; on a 1080
        // px wide screen the view and the requested image are both 1080 x 1080.
        imgWidth = ScreenUtils.getScreenWidth(context);
        imgHeight = ScreenUtils.getScreenWidth(context);
        imgParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
    }

    @Override
    public int initLayoutRes() {
        return R.layout.pic_attention_item;
    }

    @Override
    public View getViewByViewHolder(final int position, View convertView, ViewGroup parent) {
        final TextView contentTv = (TextView) ViewHolder.findViewById(convertView, R.id.tv_content);
        final ImageView pictureIv = (ImageView) ViewHolder.findViewById(convertView, R.id.iv_picture);
        CircleImageView avatar = (CircleImageView) ViewHolder.findViewById(convertView, R.id.circleImageView);
        TextView nicknameTv = (TextView) ViewHolder.findViewById(convertView, R.id.tv_nickname);
        TextView timeTv = (TextView) ViewHolder.findViewById(convertView, R.id.tv_time);
        final TextView commentTv = (TextView) ViewHolder.findViewById(convertView, R.id.tv_comment);
        final TextView praiseTv = (TextView) ViewHolder.findViewById(convertView, R.id.tv_praise);
        ImageButton shareIbtn = (ImageButton) ViewHolder.findViewById(convertView, R.id.ibtn_share);
        ImageButton moreIbtn = (ImageButton) ViewHolder.findViewById(convertView, R.id.ibtn_more);

        contentTv.setText(mList.get(position).name);

        // The square size is applied before loading, and the same width and height go into the
        // image URL so the fetched image matches the slot.
        pictureIv.setLayoutParams(imgParams);
        ImageLoaderUtils.getInstance(mActivity).displayBigImage(MediaFileUtils.getImgUrlFromNetwork(
                RequestUtil.getServerUrl(), mList.get(position).url,imgWidth,imgHeight), pictureIv,
                R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
        pictureIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-screen view is only for logged-in users; otherwise the login screen
                // opens and nothing else happens.
                if (mCommonUtil.isLogin()) {
                    Intent intent = new Intent(mActivity, FullScreenActivity.class);
                    // The bean is passed as a Serializable extra, so ComAttentionBean must
                    // implement Serializable.
                    intent.putExtra("attentionBean", mList.get(position));
                    mActivity.startActivity(intent);
                } else {
                    mCommonUtil.startLoginActivity();
                }
            }
        });

        ImageLoaderUtils.getInstance(mActivity).displayImage(MediaFileUtils.getImgUrlFromNetwork(
                RequestUtil.getServerUrl(), mList.get(position).headicon), avatar,
                R.drawable.def_avatar, R.drawable.def_avatar, R.drawable.def_avatar);
        // 设置点击事件
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no login check here, so the profile screen opens for any user; it
                // receives the poster's id and whether the current user follows them.
                Intent intent = new Intent(mActivity, MyActivity.class);
                intent.putExtra("userId", mList.get(position).userid);
                intent.putExtra("isAttention", mList.get(position).isattention);
                mActivity.startActivity(intent);
            }
        });
        nicknameTv.setText(mList.get(position).username);
        // 设置时间
        timeTv.setText(DateTimeUtils.getTimeDifference(mList.get(position).createtime));
        commentTv.setText(mList.get(position).commentcnt);
        commentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否登录，没有登录跳转到登录界面
                if (mCommonUtil.isLogin()) {
                    // The comment screen gets the picture's id, title and image path and the
                    // poster's id and name in one Bundle, with type set to "comment".
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(mActivity, CommentActivity.class);
                    bundle.putString("type", "comment");
                    bundle.putString("id", mList.get(position).id);
                    bundle.putString("name", mList.get(position).name);
                    bundle.putString("url", mList.get(position).url);
                    bundle.putString("userid", mList.get(position).userid);
                    bundle.putString("username", mList.get(position).username);
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                } else {
                    mCommonUtil.startLoginActivity();
                }
            }
        });

        // Only the exact string "1" counts as praised; any other value shows the unpraised icon.
        // The drawable is set on every bind because a recycled row may still show the previous
        // item's icon.
        String praiseTag = mList.get(position).ispraise;
        if (StringUtils.equals("1", praiseTag)) {// 已点赞
            praiseTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pic_praise_c, 0, 0, 0);
        } else {// 未点赞
            praiseTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pic_praise_n, 0, 0, 0);
        }
        praiseTv.setText(String.valueOf(mList.get(position).praisecnt));
        praiseTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCommonUtil.isLogin()) {
                    // The filled icon is set before the request is sent, so the user sees it at
                    // once; only the server reply changes the count and the bean.
                    praiseTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pic_praise_c, 0, 0, 0);
                    doPraise(position, praiseTv);
                } else {
                    mCommonUtil.startLoginActivity();
                }
            }
        });

        // 设置分享按钮
        shareIbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dialogs need getSupportFragmentManager, so in an Activity that is not a
                // BaseActivity this button does nothing at all, not even the login prompt.
                if (mActivity instanceof BaseActivity) {
                    if (mCommonUtil.isLogin())
                        ShareDialog.newInstance(mActivity, "", mList.get(position).name, mList.get(position).url)
                                .show(((BaseActivity) mActivity).getSupportFragmentManager(), TAG);
                    else
                        mCommonUtil.startLoginActivity();
                }
            }
        });
        // 设置更多
        moreIbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity instanceof BaseActivity) {
                    if (mCommonUtil.isLogin())
                        PicMoreDialog.newInstance(mActivity, mList.get(position).id, mList.get(position).userid,
                                mList.get(position).url).show(((BaseActivity) mActivity).getSupportFragmentManager(),
                                TAG);
                    else
                        mCommonUtil.startLoginActivity();
                }
            }
        });

        return convertView;
    }

    /**
     * Sends one POST to the "praise" endpoint with the current user's id from shared preferences
     * (an empty string if none is stored), the poster's id as userid and the item id as emotionid,
     * then hands the request to RequestUtil.doPraise. The position and praiseTv captured at click
     * time are used when the reply arrives.
     */
    private void doPraise(final int position, final TextView praiseTv) {
        String url_praisePic = RequestUtil.getAbsoluteUrl("praise");
        Map<String, String> params = new HashMap<>();
        params.put("fromuserid", SharedPrefsUtil.getInstance(mActivity).getString("userId", ""));
        params.put("userid", mList.get(position).userid);
        params.put("emotionid", String.valueOf(mList.get(position).id));

        CusJsonObjRequest jsObjRequest = new CusJsonObjRequest(Request.Method.POST, url_praisePic, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.d(mActivity, "点赞（抱抱）："+response);
                        // A null or empty JSON reply is treated as a server fault and only raises
                        // a toast; the bean is left untouched.
                        if (response != null && response.length() != 0) {
                            // Status "1" means a new praise: the text is set from the old count
                            // plus one, then the bean is raised to match, so with praisecnt 5 the
                            // row shows 6 and the bean holds 6.
                            if (StringUtils.equals(response.optString("status"), "1")) {
                                // 点赞成功
                                mList.get(position).ispraise = "1";
                                praiseTv.setText(String.valueOf(mList.get(position).praisecnt + 1));
                                mList.get(position).praisecnt = mList.get(position).praisecnt + 1;
                            } else {// 已点赞
                                // Any other status is taken as already praised: the flag is set to
                                // "1" so later binds keep the filled icon, and the count is shown
                                // unchanged.
                                mList.get(position).ispraise = "1";
                                praiseTv.setText(String.valueOf(mList.get(position).praisecnt));
                                ToastUtils.shortToast(mActivity, "您已经赞过啦！");
                            }
                        } else {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors reach showVolleyError only when the host is a
                // BaseActivity; otherwise they pass with no message.
                if (mActivity instanceof BaseActivity) {
                    ((BaseActivity) mActivity).showVolleyError(error);
                }
            }
        });

        RequestUtil.doPraise(mActivity, jsObjRequest);
    }

}
