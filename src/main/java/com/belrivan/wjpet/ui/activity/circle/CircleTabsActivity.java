/*
 * Shows a two-page swipeable screen whose pages are a friend-finding fragment and a
 * label-subscription fragment, switched either by swiping or by tapping one of two radio buttons.
 * findViews binds the buttons and the ViewPager, initData sets the labels and attaches the
 * adapter, and setListeners registers the listeners, so the views must be found before the other
 * two steps touch them. A tap stores the chosen index in mCurrentPage and moves the pager, and the
 * pager's page-change callback then moves the indicator background onto the button of the selected
 * page.
 */
package com.belrivan.wjpet.ui.activity.circle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.fragment.BaseFragment;
import com.belrivan.wjpet.ui.fragment.circle.FindFriendFragment;
import com.belrivan.wjpet.ui.fragment.circle.SubLabelFragment;

public class CircleTabsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Only the array's length is used: it fixes the page count at 2.
     */
    private static final String[] TAB_CONTENTS = {"tab_left", "tab_right"};

    private ViewPager mViewPager;

    private RadioButton tabLeftRbtn;
    private RadioButton tabRightRbtn;

    private int mCurrentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCountPage = false;
        setContentView(R.layout.com_tabs);
    }

    @Override
    protected void findViews() {
        super.findViews();
        tabLeftRbtn = (RadioButton) findViewById(R.id.rbtn_tab_left);
        tabRightRbtn = (RadioButton) findViewById(R.id.rbtn_tab_right);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    @Override
    protected void initData() {
        super.initData();
        tabLeftRbtn.setText(getString(R.string.circle_tab_find_friend));
        tabRightRbtn.setText(R.string.circle_tab_subscribe_label);
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        tabLeftRbtn.setOnClickListener(this);
        tabRightRbtn.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs for swipes and for the setCurrentItem call in onClick alike, so the
                // indicator follows the page however it was changed; background resource 0 clears
                // the other button.
                switch (position) {
                    case 0:
                        tabLeftRbtn.setBackgroundResource(R.drawable.tab_indicator_ic);
                        tabRightRbtn.setBackgroundResource(0);
                        break;
                    case 1:
                        tabLeftRbtn.setBackgroundResource(0);
                        tabRightRbtn.setBackgroundResource(R.drawable.tab_indicator_ic);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // An id other than the two tab buttons leaves mCurrentPage at its last value, so the pager
        // just stays on that page.
        switch (v.getId()) {
            case R.id.rbtn_tab_left:
                mCurrentPage = 0;
                break;
            case R.id.rbtn_tab_right:
                mCurrentPage = 1;
                break;
        }
        mViewPager.setCurrentItem(mCurrentPage);
    }

    class TabsAdapter extends FragmentPagerAdapter {

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a new fragment for position 0 or 1; any other position yields null, and with
         * getCount at 2 the pager asks only for 0 and 1.
         */
        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = FindFriendFragment.newInstance();
                    break;
                case 1:
                    fragment = SubLabelFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_CONTENTS.length;
        }
    }
}
