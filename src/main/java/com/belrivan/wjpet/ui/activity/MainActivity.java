package com.belrivan.wjpet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.network.socket.HeartbeatService;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.ui.activity.release.EditPicActivity;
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
			Libt2uUtil.createP2PForDevice(mActivity, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1003) {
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
		// 发布成功后回到主界面：通知关注列表刷新
		if (StringUtils.equals("uploadPic", getIntent().getStringExtra("fromTag"))) {
			LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.belrivan.wjpet.action.RELEASE"));
		}
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		findViewById(R.id.btn_my).setOnClickListener(this);
		findViewById(R.id.btn_release).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
				Intent intent = new Intent(mActivity, MultiImageSelectorActivity.class);
				intent.putExtra("show_camera", true);
				intent.putExtra("max_select_count", 1);
				intent.putExtra("select_count_mode", 0);
				startActivityForResult(intent, REQUEST_CODE_IMAGE);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_CODE_IMAGE == requestCode && resultCode == Activity.RESULT_OK) {
			List<String> imgPathList = data.getStringArrayListExtra("select_result");
			Intent intent = new Intent(this, EditPicActivity.class);
			intent.putExtra("imgPath", imgPathList.get(0));
			startActivity(intent);
		}
	}
}
