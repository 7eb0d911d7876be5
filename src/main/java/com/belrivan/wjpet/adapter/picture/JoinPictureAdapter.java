/*
 * Shows JoinPictureBean images as square com_imageview cells sized so three fit across the screen.
 * initBasicData works out the cell size once and shares one LayoutParams among all cells; each
 * bind applies it to the row view and loads the image URL at that same size. Cells have no click
 * handling.
 */
package com.belrivan.wjpet.adapter.picture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.picture.JoinPictureBean;
import com.belrivan.wjpet.network.RequestUtil;

public class JoinPictureAdapter extends SimpleBaseAdapter<JoinPictureBean> {

    private Context mContext;

    public JoinPictureAdapter(Context context) {
        super(context);
        this.mContext = context;
    }

    private int imgSize;
    private AbsListView.LayoutParams lp;

    @Override
    protected void initBasicData(Context context) {
        super.initBasicData(context);
        // Subtracts four padding_4 gaps from the screen width and splits the rest three ways; with
        // a 1080 px screen and 12 px padding, (1080 - 48) / 3 = 344 px, and integer division drops
        // any remainder.
        imgSize = (ScreenUtils.getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.padding_4) * 4) / 3;
        lp = new AbsListView.LayoutParams(imgSize, imgSize);
    }

    @Override
    public int initLayoutRes() {
        return R.layout.com_imageview;
    }

    @Override
    public View getViewByViewHolder(int position, View convertView, ViewGroup parent) {
        ImageView pictureIv = (ImageView) ViewHolder.findViewById(convertView, R.id.imageView);
        // AbsListView.LayoutParams is used because the row view is a direct child of an
        // AbsListView parent; it is set on every bind so recycled views keep the square size.
        convertView.setLayoutParams(lp);
        ImageLoaderUtils.getInstance(mContext).displayImage(MediaFileUtils.getImgUrlFromNetwork(RequestUtil.getServerUrl(),
                mList.get(position).url,imgSize,imgSize), pictureIv, R.drawable.def_img, R.drawable.def_img,
                R.drawable.def_img);

        return convertView;
    }
}
