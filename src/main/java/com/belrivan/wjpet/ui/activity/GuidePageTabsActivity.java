/*
 * Shows a first-run guide: a ViewPager of three GuidePageFragment pages with a circle indicator.
 * Reaching the last page schedules a 500 ms delayed switch to MainActivity, which also stores
 * isFirstStart as false. The pager, adapter and listener are wired through BaseActivity's
 * setContentView hooks, called from onCreate.
 */
package com.belrivan.wjpet.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.fragment.GuidePageFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class GuidePageTabsActivity extends BaseActivity {

    /**
     * Only the length is used, as the page count and to find the last index.
     */
    private static final String[] TABS = {"GuidePage1", "GuidePage2", "GuidePage3"};

    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    /** 到达最后一页 500 ms 后跳转 */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
    }

    /**
     * 离开引导页（如按返回键）后不再跳转
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void findViews() {
        super.findViews();
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
    }

    @Override
    protected void initData() {
        super.initData();
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mIndicator.setViewPager(mViewPager);
        float density = getResources().getDisplayMetrics().density;//屏幕的渲染因子
        mIndicator.setBackgroundColor(Color.TRANSPARENT);
        // The radius is given in dp and scaled to pixels: at density 2.0 it is 16 px.
        mIndicator.setRadius(8 * density);
        mIndicator.setPageColor(Color.WHITE);
        mIndicator.setFillColor(0x7FFFD700);
        mIndicator.setStrokeWidth(0);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        // Set on the indicator rather than the pager because the indicator registers itself as the
        // pager's listener and forwards the events.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                // With three tabs this fires on position 2.
                if (position == TABS.length - 1) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(MainActivity.class);
                            finish();
                            // Written after finish but in the same runnable, so it is skipped only
                            // if onDestroy removes the callback first.
                            SharedPrefsUtil.getInstance(mActivity).setBoolean("isFirstStart", false);
                        }

                    }, 500);
                }
            }

        });
    }

    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment gets its page index.
            return GuidePageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return TABS.length;
        }

    }

}
