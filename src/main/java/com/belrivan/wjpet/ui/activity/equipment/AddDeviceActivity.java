/*
 * Runs the add-device flow as one screen whose step fragments swap in and out of R.id.frameLayout.
 * The first step is added without a back-stack entry, and each later step replaces the current one
 * with an entry. So the return button either pops back one step or, on the first step, closes the
 * screen. The second step's next button branches on the Android version: from Lollipop on it
 * starts AddDevice3 for a result, and below that it moves on to AddDeviceFragment3 inside this
 * screen. A RESULT_OK coming back ends this screen with RESULT_OK too.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.fragment.BaseFragment;
import com.belrivan.wjpet.ui.fragment.equipment.AddDeviceFragment3;

/** 
*   Description：添加设备
*/
public class AddDeviceActivity extends BaseActivity {
	private FragmentTransaction mTransaction;
	private ImageButton returnIbtn;
	private static final int REQUEST_CODE_ADD = 111;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_add_device);
	}
	
	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.add_device_title);
		mTransaction = getSupportFragmentManager().beginTransaction();
		// Not put on the back stack, so while this first step shows, the back-stack count is 0 and
		// the return button finishes the activity.
		mTransaction.add(R.id.frameLayout, new AddDeviceFragment1()).commit();
	}
	
	@Override
	protected void findViews() {
		super.findViews();
		returnIbtn = (ImageButton) findViewById(R.id.ibtn_return);
		returnIbtn.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
		// Set after doReturn(); a view holds one click listener, so this one replaces any that
		// doReturn() may have put on the same button.
		returnIbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
				if (backStackEntryCount == 0) {
					finish();
				} else {
					getSupportFragmentManager().popBackStack();
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked, so any request that comes back with RESULT_OK, including
		// REQUEST_CODE_ADD from the second step, passes success on to this activity's caller and
		// closes it.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	
	public static class AddDeviceFragment1 extends BaseFragment {
		@SuppressWarnings("unused") 
		private final String TAG = AddDeviceFragment1.class.getSimpleName();
		private ImageView stepTipIv;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The first and second steps share this layout and differ only by the tip image set in
			// initData.
			setContentLayout(R.layout.equ_add_device_1_2);
		}
		
		@Override
		protected void findViews() {
			super.findViews();
			stepTipIv = (ImageView) rootView.findViewById(R.id.iv_step_tip);
		}
		
		@Override
		protected void initData() {
			super.initData();
			stepTipIv.setImageResource(R.drawable.equ_add_device_1);
			
		}
		
		@Override
		protected void setListeners() {
			super.setListeners();
			rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().beginTransaction().replace(R.id.frameLayout, new AddDeviceFragment2())
					.addToBackStack(TAG).commit();
				}
			});
		}
	}
	public static class AddDeviceFragment2 extends BaseFragment {
		private final String TAG = AddDeviceFragment2.class.getSimpleName();
		private ImageView stepTipIv;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentLayout(R.layout.equ_add_device_1_2);
		}
		
		@Override
		protected void findViews() {
			super.findViews();
			stepTipIv = (ImageView) rootView.findViewById(R.id.iv_step_tip);
			// The next button's listener is set here for Lollipop and later, and in setListeners
			// below that; the two version checks are complementary, so exactly one listener is
			// attached on any device.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Button btn = (Button) rootView.findViewById(R.id.btn_next);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivityForResult(AddDevice3.class, REQUEST_CODE_ADD);
					}
				});
				
			}
		}
		
		@Override
		protected void initData() {
			super.initData();
			stepTipIv.setImageResource(R.drawable.equ_add_device_2);
		}
		
		@Override
		protected void setListeners() {
			super.setListeners();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getFragmentManager().beginTransaction().replace(R.id.frameLayout, AddDeviceFragment3.newInstance())
						.addToBackStack(TAG).commit();
					}
				});
			}
		}
	}
}
