/*
 * Shows one full-screen guide image chosen by its page position. newInstance stores the position
 * in the arguments bundle, and initData reads it back, maps positions 0, 1 and 2 to three
 * drawables, and hands the resulting URI to the image loader.
 */
package com.belrivan.wjpet.ui.fragment;

import android.os.Bundle;
import android.widget.ImageView;

import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.belrivan.wjpet.R;

/**
 * 引导页
 *
 */
public class GuidePageFragment extends BaseFragment {
    int currentPage = 0;
    private ImageView mImageView;

    /**
     * The position travels in the arguments rather than a field, because the system keeps
     * arguments when it re-creates a fragment.
     */
    public static GuidePageFragment newInstance(int currentPage) {
        GuidePageFragment fragment = new GuidePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", currentPage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCountPage = false;
        setContentLayout(R.layout.com_imageview);
    }

    @Override
    protected void findViews() {
        super.findViews();
        mImageView = (ImageView) rootView.findViewById(R.id.imageView);
    }

    @Override
    protected void initData() {
        super.initData();
        String imgUri = null;
        currentPage = getArguments().getInt("position");
        // Any position outside 0 to 2 leaves imgUri null, and that null is passed to
        // displayBigImage unchanged.
        switch (currentPage) {
            case 0:
                imgUri = MediaFileUtils.getImgUriFromDrawable(R.drawable.guide_page_bg1);
                break;
            case 1:
                imgUri = MediaFileUtils.getImgUriFromDrawable(R.drawable.guide_page_bg2);
                break;
            case 2:
                imgUri = MediaFileUtils.getImgUriFromDrawable(R.drawable.guide_page_bg3);
                break;
        }
        ImageLoaderUtils.getInstance(getActivity()).displayBigImage(imgUri, mImageView);
    }

}
