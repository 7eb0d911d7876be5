/*
 * Pairs two radio-button tabs with a ViewPager of two fragment pages. A tab click only moves the
 * pager, and the page-change listener then repaints both tab indicators, so taps and swipes end in
 * the same state. mCurrentPage holds the last tapped tab. TabsAdapter supplies the recommend page
 * at position 0 and the editing page at position 1.
 */
package com.belrivan.wjpet.ui.activity.equipment;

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
import com.belrivan.wjpet.ui.fragment.equipment.PEditFragment;
import com.belrivan.wjpet.ui.fragment.equipment.PRecommendFragment;

/**
 * 喂食方案：推荐方案与我的方案两页（同 CircleTabsActivity 的 com_tabs）。由喂食页以请求码 100 打开。
 * The pages open the meal editor themselves (Fragment.startActivityForResult), so
 * FragmentActivity.onActivityResult hands those results on to the page that asked.
 */
public class PlanTabsActivity extends BaseActivity implements View.OnClickListener {
	/** Only the length is read: the page count. */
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
		tabLeftRbtn.setText(R.string.plan_tab_recommend);
		tabRightRbtn.setText(R.string.plan_tab_edit);
		mViewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
		// Page 0 is the recommend page, matching the left tab's label set just above.
		mViewPager.setCurrentItem(0);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		tabLeftRbtn.setOnClickListener(this);
		tabRightRbtn.setOnClickListener(this);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The selected tab gets the indicator drawable; resource 0 clears the other one.
				tabLeftRbtn.setBackgroundResource(position == 0 ? R.drawable.tab_indicator_ic : 0);
				tabRightRbtn.setBackgroundResource(position == 1 ? R.drawable.tab_indicator_ic : 0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rbtn_tab_left:
			mCurrentPage = 0;
			break;
		case R.id.rbtn_tab_right:
			mCurrentPage = 1;
			break;
		}
		// Changing the item fires onPageSelected, which is what updates the tab backgrounds;
		// tapping the tab that is already current changes nothing.
		mViewPager.setCurrentItem(mCurrentPage);
	}

	class TabsAdapter extends FragmentPagerAdapter {

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			switch (position) {
			case 0:
				fragment = PRecommendFragment.newInstance();
				break;
			case 1:
				fragment = PEditFragment.newInstance();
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
