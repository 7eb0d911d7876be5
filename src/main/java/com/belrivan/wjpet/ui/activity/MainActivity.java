/*
 * Main screen with bottom buttons for pictures, circle, device, news, profile and publishing. The
 * picture and news sections are shown in place by rebuilding one ViewPager and its row of tab
 * labels with new fragments. The other buttons start separate screens, most of them after a login
 * check. On creation, a logged-in user with a saved device uuid gets a P2P command channel, and
 * the heartbeat starts once that channel succeeds. An image picked for publishing comes back
 * through onActivityResult and moves on to the editor.
 */
package com.belrivan.wjpet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.network.socket.HeartbeatService;
import com.belrivan.wjpet.ui.activity.circle.CircleTabsActivity;
import com.belrivan.wjpet.ui.activity.equipment.EquipmentTabsActivity;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.ui.activity.release.EditPicActivity;
import com.belrivan.wjpet.ui.fragment.news.CommentFragment;
import com.belrivan.wjpet.ui.fragment.news.NoticeListFragment;
import com.belrivan.wjpet.ui.fragment.news.PraiseFragment;
import com.belrivan.wjpet.ui.fragment.picture.AttentionFragment;
import com.belrivan.wjpet.ui.fragment.picture.HotFragment;
import com.belrivan.wjpet.util.CommonUtil;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.dalvoza.android.image.MultiImageSelectorActivity;
import com.dalvoza.android.utils.StringUtils;

import java.util.List;

/**
 * 主界面：底部各栏目的入口
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	/** 发布：选择图片的请求码 */
	private static final int REQUEST_CODE_IMAGE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// 已配对设备的用户：建立设备通道，成功后开始心跳（同添加设备）
		if (CommonUtil.getInstance(mActivity).isLogin()
				&& !StringUtils.isEmpty(SharedPrefsUtil.getInstance(mActivity).getString("uuid", ""))) {
			// The Handler is created on the main thread, so the result posted from Libt2uUtil's
			// worker thread is handled on the UI thread; any outcome other than success is
			// ignored.
			Libt2uUtil.createP2PForDevice(mActivity, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == Libt2uUtil.CREATE_SUCCESS) {
						HeartbeatService.getInstance().startHeartbeat(false);
					}
				}
			});
		}
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.app_name);
		// 开始时显示图片栏目
		showPicturePages();
		// 发布成功后回到主界面：通知关注列表刷新
		if (StringUtils.equals("uploadPic", getIntent().getStringExtra("fromTag"))) {
			// A local broadcast reaches only receivers registered with LocalBroadcastManager in
			// this process, unlike the global broadcast sent after a follow change.
			LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.belrivan.wjpet.action.RELEASE"));
		}
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		findViewById(R.id.btn_equipment).setOnClickListener(this);
		findViewById(R.id.btn_picture).setOnClickListener(this);
		findViewById(R.id.btn_my).setOnClickListener(this);
		findViewById(R.id.btn_release).setOnClickListener(this);
		findViewById(R.id.btn_circle).setOnClickListener(this);
		findViewById(R.id.btn_news).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_picture:
			showPicturePages();
			break;
		case R.id.btn_equipment:
			// 喂食器：登录后进入
			if (!CommonUtil.getInstance(mActivity).isLogin()) {
				CommonUtil.getInstance(mActivity).startLoginActivity();
			} else {
				startActivity(EquipmentTabsActivity.class);
			}
			break;
		case R.id.btn_my:
			CommonUtil commonUtil = CommonUtil.getInstance(mActivity);
			if (!commonUtil.isLogin()) {
				commonUtil.startLoginActivity();
			} else {
				// 我的：自己的主页（不带 userId）
				startActivity(MyActivity.class);
			}
			break;
		case R.id.btn_release:
			// 发布：登录后选择一张图片（可拍照），再去编辑
			if (!CommonUtil.getInstance(mActivity).isLogin()) {
				CommonUtil.getInstance(mActivity).startLoginActivity();
			} else {
				// The selector is asked for one picture in single mode with a camera option; its
				// result comes back under REQUEST_CODE_IMAGE.
				Intent intent = new Intent(mActivity, MultiImageSelectorActivity.class);
				intent.putExtra("show_camera", true);
				intent.putExtra("max_select_count", 1);
				intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
				startActivityForResult(intent, REQUEST_CODE_IMAGE);
			}
			break;
		case R.id.btn_circle:
			// 圈子：发现好友、订阅标签
			startActivity(CircleTabsActivity.class);
			break;
		case R.id.btn_news:
			// 消息：评论、通知、抱抱（登录后）
			if (!CommonUtil.getInstance(mActivity).isLogin()) {
				CommonUtil.getInstance(mActivity).startLoginActivity();
			} else {
				// Each visit builds new fragment instances, and the titles array gives one tab
				// label per page in the same order.
				showPages(new int[]{R.string.news_tab_comment, R.string.news_tab_notice, R.string.news_tab_praise},
						CommentFragment.newInstance(), NoticeListFragment.newInstance(), PraiseFragment.newInstance());
			}
			break;

		default:
			break;
		}
	}

	/** 图片栏目：热门、关注 */
	private void showPicturePages() {
		showPages(new int[]{R.string.pic_hot_title, R.string.pic_attention_title}, HotFragment.newInstance(),
				AttentionFragment.newInstance());
	}

	/**
	 * 在主界面显示一个栏目：各页放在 ViewPager 中，页签在标题栏下
	 *
	 * @param titles 各页标题
	 * @param pages  各页
	 */
	protected void showPages(int[] titles, final Fragment... pages) {
		// Both views are shared by every section. Each call replaces the tabs, the page listener
		// and the adapter, so switching sections discards the old pages.
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		final LinearLayout tabsLl = (LinearLayout) findViewById(R.id.ll_page_tabs);
		tabsLl.removeAllViews();
		// The tab row is hidden when a section has a single page. Tabs are built from titles, so
		// titles and pages need equal lengths.
		tabsLl.setVisibility(pages.length > 1 ? View.VISIBLE : View.GONE);
		for (int i = 0; i < titles.length; i++) {
			// Copying i into a final local lets each tab's click listener jump to its own page.
			final int position = i;
			TextView tabTv = new TextView(mActivity);
			tabTv.setText(titles[i]);
			tabTv.setGravity(Gravity.CENTER);
			tabTv.setTextColor(getResources().getColor(R.color.text_gray));
			tabTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// A width of 0 with weight 1 makes the tabs share the row equally.
			tabsLl.addView(tabTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		// Removing the previous listener keeps listeners from piling up across repeated calls.
		viewPager.clearOnPageChangeListeners();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabsLl.getChildCount(); i++) {
					((TextView) tabsLl.getChildAt(i)).setTextColor(getResources().getColor(
							i == position ? R.color.text_black : R.color.text_gray));
				}
			}
		});
		// A fresh FragmentStatePagerAdapter returns the given fragments by index, so the page
		// count equals the number of fragments passed in.
		viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
		// Setting the adapter does not report page 0 as selected, so the first tab is highlighted
		// by hand.
		if (tabsLl.getChildCount() > 0) {
			((TextView) tabsLl.getChildAt(0)).setTextColor(getResources().getColor(R.color.text_black));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick for this request code continues; since just one picture can be
		// chosen, the first path goes to the editor under "imgPath".
		if (REQUEST_CODE_IMAGE == requestCode && resultCode == Activity.RESULT_OK) {
			List<String> imgPathList = data.getStringArrayListExtra("select_result");
			Intent intent = new Intent(this, EditPicActivity.class);
			intent.putExtra("imgPath", imgPathList.get(0));
			startActivity(intent);
		}
	}
}
