/*
 * Shows the OtherPicBean entries of a picture detail as the same square, three-across cells, each
 * one clickable. initBasicData computes the cell size once, and every bind reuses it for the view
 * layout and for the size requested in the image URL. A click opens PicDetailActivity for that
 * picture's id and finishes the hosting activity, so the new detail screen replaces the current
 * one instead of stacking on top of it.
 */
package com.belrivan.wjpet.adapter.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.picture.PicDetailBean;
import com.belrivan.wjpet.ui.activity.picture.PicDetailActivity;
import com.belrivan.wjpet.network.RequestUtil;

public class OtherPicAdapter extends SimpleBaseAdapter<PicDetailBean.OtherPicBean> {

    /**
     * Held as an Activity because the click listener both starts the detail screen and calls
     * finish() on it.
     */
    private Activity mActivity;

    public OtherPicAdapter(Activity context) {
        super(context);
        this.mActivity = context;
    }

    private int imgSize;
    private AbsListView.LayoutParams lp;

    @Override
    protected void initBasicData(Context context) {
        super.initBasicData(context);
        // The same formula: screen width less four padding_4 gaps, split three ways and floored;
        // for example (720 - 4 × 8) / 3 = 229 px.
        imgSize = (ScreenUtils.getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.padding_4) * 4) / 3;
        lp = new AbsListView.LayoutParams(imgSize, imgSize);
    }

    @Override
    public int initLayoutRes() {
        return R.layout.com_imageview;
    }

    @Override
    public View getViewByViewHolder(final int position, View convertView, ViewGroup parent) {
        ImageView pictureIv = (ImageView) ViewHolder.findViewById(convertView, R.id.imageView);
        convertView.setLayoutParams(lp);
        ImageLoaderUtils.getInstance(mActivity).displayImage(MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(),
                mList.get(position).url,imgSize,imgSize),
                pictureIv, R.drawable.def_img, R.drawable.def_img, R.drawable.def_img);
        pictureIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, PicDetailActivity.class);
                intent.putExtra("imgId", mList.get(position).id);
                mActivity.startActivity(intent);
                // Closing the current screen means Back from the new detail skips the one it came
                // from, and repeated taps through related pictures do not pile up detail screens.
                mActivity.finish();
            }
        });

        return convertView;
    }
}
