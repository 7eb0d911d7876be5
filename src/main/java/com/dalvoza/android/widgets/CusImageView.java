/*
 * A RelativeLayout holding one CircleImageView, centred horizontally and sized from dimension
 * resources. Its image is either loaded from a URL through ImageLoaderUtils or set from a drawable
 * resource.
 */
package com.dalvoza.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalvoza.android.R;
import com.dalvoza.android.media.ImageLoaderUtils;

public class CusImageView extends RelativeLayout {

    private CircleImageView mCircleImageView;

    public CusImageView(Context context) {
        this(context, null);
    }

    /**
     * initViews runs only in this constructor, after the three-argument one returns. The
     * one-argument constructor reaches it through here, but calling the three-argument constructor
     * directly leaves mCircleImageView null, and both display methods then do nothing.
     */
    public CusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initViews(context);
    }

    public CusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews(Context context) {
        mCircleImageView = new CircleImageView(context);
        // Width comes from imageview_48 and height from imageview_56, both converted to pixels.
        LayoutParams lp = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.imageview_48),
                getResources().getDimensionPixelSize(R.dimen.imageview_56)
        );
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // These margins are raw pixels, not dp: 2 left, 15 top, 2 right and 2 bottom.
        lp.setMargins(2, 15, 2, 2);
        addView(mCircleImageView, lp);
    }

    public void displayImage(String imgUrl,
                             int loadingResId, int emptyResId, int failResId) {
        if (mCircleImageView != null) {
            // The three resource ids are forwarded unchanged to ImageLoaderUtils, together with
            // the URL and the circle view.
            ImageLoaderUtils.getInstance(getContext())
                    .displayImage(imgUrl, mCircleImageView, loadingResId, emptyResId, failResId);
        }
    }

    @Deprecated
    public void displayImage(int imgResId) {
        if (mCircleImageView != null) {
            mCircleImageView.setImageResource(imgResId);
        }
    }

}
