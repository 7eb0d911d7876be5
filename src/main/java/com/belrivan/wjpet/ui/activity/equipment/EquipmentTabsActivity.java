/*
 * Hosts two fragments stacked in the same fl_content container and switches between them with show
 * and hide instead of replacing them, so each keeps its view and state while hidden. Pairing is
 * judged from the "uuid" preference: it picks the left fragment at startup, and is checked again
 * when the unpaired page's listener or the DEVICE_STATUS broadcast asks for a switch. Both of
 * those paths end in showFeedFragment, and later calls do nothing once the left fragment is a
 * FeedFragment. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.fragment.equipment.FeedFragment;
import com.belrivan.wjpet.ui.fragment.equipment.RemindListFragment;
import com.belrivan.wjpet.ui.fragment.equipment.UnpairedFragment;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.dalvoza.android.utils.StringUtils;

/**
 * 喂食器：左页为设备（未配对时 UnpairedFragment，已配对即 prefs "uuid" 不为空时 FeedFragment），右页为提醒消息。
 * 添加设备成功后（UnpairedFragment 的 onSwitchFragment，或添加设备页发出的 DEVICE_STATUS 广播）左页换成 FeedFragment。
 * The fragments start their screens with Fragment.startActivityForResult, so
 * FragmentActivity.onActivityResult hands each result on to the fragment that asked.
 */
public class EquipmentTabsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Public, so code outside this class can send the broadcast the receiver below listens for.
	 */
	public static final String ACTION_DEVICE_STATUS = "com.belrivan.wjpet.action.DEVICE_STATUS";

	private Fragment mDeviceFragment;
	private Fragment mRemindFragment;

	/** 切换Fragment监听：设备添加成功后由未配对页调用 */
	public interface OnSwitchFragmentListener {
		void onSwitchFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_tabs);
		registerReceiver(mDeviceStatusReceiver, new IntentFilter(ACTION_DEVICE_STATUS));
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.equipment_title);
		// Field initializers run when the activity is constructed, before onCreate, so
		// mSwitchListener is already set when it is passed here.
		mDeviceFragment = isPaired() ? FeedFragment.newInstance() : UnpairedFragment.newInstance(mSwitchListener);
		mRemindFragment = RemindListFragment.newInstance();
		// The remind list is added already hidden, so the device page is what shows first,
		// matching the left tab.
		getSupportFragmentManager().beginTransaction().add(R.id.fl_content, mDeviceFragment)
				.add(R.id.fl_content, mRemindFragment).hide(mRemindFragment).commit();
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
		findViewById(R.id.rbtn_tab_left).setOnClickListener(this);
		findViewById(R.id.rbtn_tab_right).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the left tab counts as the right tab; background resource 0
		// removes the indicator from the unselected tab.
		boolean device = v.getId() == R.id.rbtn_tab_left;
		findViewById(R.id.rbtn_tab_left).setBackgroundResource(device ? R.drawable.tab_indicator_ic : 0);
		findViewById(R.id.rbtn_tab_right).setBackgroundResource(device ? 0 : R.drawable.tab_indicator_ic);
		getSupportFragmentManager().beginTransaction().show(device ? mDeviceFragment : mRemindFragment)
				.hide(device ? mRemindFragment : mDeviceFragment).commit();
	}

	private boolean isPaired() {
		return !StringUtils.isEmpty(SharedPrefsUtil.getInstance(this).getString("uuid", ""));
	}

	private OnSwitchFragmentListener mSwitchListener = new OnSwitchFragmentListener() {
		@Override
		public void onSwitchFragment() {
			showFeedFragment();
		}
	};

	/** 已配对而左页仍是未配对页时，换成 FeedFragment */
	private void showFeedFragment() {
		// The guard makes repeated triggers harmless: if both the listener and the broadcast fire,
		// the second call finds a FeedFragment and does nothing.
		if (isPaired() && !(mDeviceFragment instanceof FeedFragment)) {
			// The new page takes over the old one's visibility: if the remind list is hidden, the
			// left tab is showing, so the remind list stays hidden and the feed shows; otherwise
			// the feed itself is hidden behind the visible remind list.
			Fragment feed = FeedFragment.newInstance();
			// may come while another screen is on top (the broadcast), after the state was saved
			getSupportFragmentManager().beginTransaction().remove(mDeviceFragment).add(R.id.fl_content, feed)
					.hide(mRemindFragment.isHidden() ? mRemindFragment : feed).commitAllowingStateLoss();
			// Reassigned so that later tab clicks show and hide the new fragment rather than the
			// removed one.
			mDeviceFragment = feed;
		}
	}

	private BroadcastReceiver mDeviceStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showFeedFragment();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mDeviceStatusReceiver);
	}
}
