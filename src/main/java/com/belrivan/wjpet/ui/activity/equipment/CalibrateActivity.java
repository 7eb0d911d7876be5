/*
 * Walks the user through three calibration step screens, then sends a reset command to the device
 * over the socket held by HeartbeatService. The steps are fragments swapped in R.id.frameLayout
 * with back-stack entries, so the return button steps back or, on the first step, closes the
 * screen. When the service reports online, the last step's button calls waitAndReset. That method
 * shows a progress dialog and either resets at once or waits for a connect callback. reset talks
 * to the socket on a worker thread and posts RESET_SUCCESS or RESET_FAIL to mHandler, whose
 * dialogs either close the screen or offer a retry.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.socket.HeartbeatService;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.fragment.BaseFragment;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CalibrateActivity extends BaseActivity {
	private static final String TAG = "CalibrateActivity";
	
	private static final int RESET_SUCCESS = 1;
	private static final int RESET_FAIL = 2;
	
	private FragmentTransaction mTransaction;
	private ImageButton returnIbtn;
	
	private ProgressDialog mWaitDialog;
	
	
	
	/**
	 * Fires reset once the service reports a connect, then unregisters itself so that a later
	 * reconnect does not send a second reset.
	 */
	private HeartbeatService.SocketConnectListener mSocketConnectListener = new HeartbeatService.SocketConnectListener() {
		
		@Override
		public void onSuccess() {
			reset();
			
			HeartbeatService.getInstance().removeSocketConnectListener(mSocketConnectListener);
		}
	};
	
	/**
	 * Created without a Looper while the activity is built on the main thread, so it is bound to
	 * that thread, and the worker thread in reset reaches the UI only through it.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			switch (msg.what) {
			case RESET_SUCCESS:
				if (mWaitDialog != null) {
					mWaitDialog.dismiss();
				}
				builder.setMessage("清零成功，请愉快的使用吧");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
				break;

			case RESET_FAIL:
				if (mWaitDialog != null) {
					mWaitDialog.dismiss();
				}
				// msg.obj holds the reply status; after an empty reply or a failed exchange it is
				// null and the text ends in "null".
				builder.setMessage("清零失败，请重试 "+msg.obj);
				builder.setTitle("提示");
				// Retry runs the whole wait-and-reset path again, including a new progress dialog;
				// cancel just closes the dialog and leaves the screen on the last step.
				builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						waitAndReset();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_add_device);
	}
	
	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.calibrate_title);
		mTransaction = getSupportFragmentManager().beginTransaction();
		// Added without a back-stack entry, so the first step is where the return button finishes
		// the activity.
		mTransaction.add(R.id.frameLayout, new CalibreateFragment1()).commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a reset still waiting for the connect ends with the screen
		HeartbeatService.getInstance().removeSocketConnectListener(mSocketConnectListener);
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
	
	/**
	 * 
	 * 再次等待或立即清零
	 *
	 */
	private void waitAndReset() {
		// Kept in mWaitDialog so that the handler can dismiss it once reset reports either
		// outcome.
		mWaitDialog = ProgressDialog.show(this, "清零状态", "正在清零，请稍后...");
		// The value returned by getSocket is not used here; isSocketAvailble then decides between
		// resetting now and waiting for mSocketConnectListener.
		HeartbeatService.getInstance().getSocket();
		if (HeartbeatService.getInstance().isSocketAvailble()) {
			 reset();
		} else {
			HeartbeatService.getInstance().addSocketConnectListener(mSocketConnectListener);			
		}
	}
	
	private void reset() {
		// Socket writes and the blocking read cannot run on the main thread, so the exchange runs
		// on a new thread and reports back only through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket = HeartbeatService.getInstance().getSocket();
				try {
					Map<String, String> map = new HashMap<String, String>();
					// GsonUtils turns this two-key map into the JSON text of the request; HashMap
					// order is not fixed, so the key order in that text may vary.
					map.put("cmd", "RESET_MCU");
					map.put("reset_type", "1");
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
							socket.getOutputStream()));
					String json = GsonUtils.objectToJson(map);
					writer.write(json);
					// A single zero character follows the JSON and ends the message; the writer is
					// flushed but not closed, since closing it would close the shared socket's
					// stream.
					writer.write(0);
					writer.flush();
					
					// 获取socket返回信息
					InputStream inputStream = socket.getInputStream();
					byte[] buffer = new byte[1024];
					// One read of at most 1024 bytes: the reply has to arrive in that single read,
					// and a longer or split reply reaches the parser cut short, ending in the
					// JSONException branch if that is not valid JSON.
					inputStream.read(buffer, 0, buffer.length);
					String result = new String(buffer);
					// new String(buffer) decodes all 1024 bytes, so a 60-byte reply is followed by
					// 964 zero characters; trim removes them because they are below the space
					// character.
					result = result.trim();
					LogUtils.d(TAG, "Socket响应结果：" + result);
					// An all-zero buffer, as after end of stream, trims to empty and is reported
					// as a failure with no status.
					if (!StringUtils.isEmpty(result)) {
						JSONObject resultObject = new JSONObject(result);
						resultObject.optString("cmd");
						String status = resultObject.optString("status");
						resultObject.optString("describe");
						LogUtils.d(TAG, "status："+status);
						// Only status "100" counts as success; any other value, including an empty
						// string when the key is missing, goes to the failure dialog as msg.obj.
						if (StringUtils.equals("100", status)) {
							mHandler.sendEmptyMessage(RESET_SUCCESS);
						} else {
							Message msg = mHandler.obtainMessage(RESET_FAIL);
							msg.obj = status;
							mHandler.sendMessage(msg);
						}
					} else {
						mHandler.sendEmptyMessage(RESET_FAIL);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Write, read and parse failures all end in RESET_FAIL with msg.obj left null,
					// so the dialog cannot tell them apart.
					mHandler.sendEmptyMessage(RESET_FAIL);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(RESET_FAIL);
				}
			}
		}).start();
	}
	
	
	public static class CalibreateFragment1 extends BaseFragment {
		@SuppressWarnings("unused") 
		private final String TAG = CalibreateFragment1.class.getSimpleName();
		private ImageView stepTipIv;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// All three steps share this layout and differ by the image set in initData; the third
			// also differs by its button text.
			setContentLayout(R.layout.equ_calibrate);
		}
		
		@Override
		protected void findViews() {
			super.findViews();
			stepTipIv = (ImageView) rootView.findViewById(R.id.iv_cal);
		}

		@Override
		protected void initData() {
			super.initData();
			stepTipIv.setImageResource(R.drawable.cal_1);
		}
		
		@Override
		protected void setListeners() {
			super.setListeners();
			rootView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().beginTransaction().replace(R.id.frameLayout, new CalibreateFragment2())
					.addToBackStack(TAG).commit();
				}
			});
		}
	}
	public static class CalibreateFragment2 extends BaseFragment {
		@SuppressWarnings("unused") 
		private final String TAG = CalibreateFragment1.class.getSimpleName();
		private ImageView stepTipIv;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentLayout(R.layout.equ_calibrate);
		}
		
		@Override
		protected void findViews() {
			super.findViews();
			stepTipIv = (ImageView) rootView.findViewById(R.id.iv_cal);
		}

		@Override
		protected void initData() {
			super.initData();
			stepTipIv.setImageResource(R.drawable.cal_2);
		}
		
		@Override
		protected void setListeners() {
			super.setListeners();
			rootView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().beginTransaction().replace(R.id.frameLayout, new CalibreateFragment3())
					.addToBackStack(TAG).commit();
				}
			});
		}
	}
	
	public static class CalibreateFragment3 extends BaseFragment {
		@SuppressWarnings("unused") 
		private final String TAG = CalibreateFragment1.class.getSimpleName();
		private ImageView stepTipIv;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentLayout(R.layout.equ_calibrate);
		}
		
		@Override
		protected void findViews() {
			super.findViews();
			stepTipIv = (ImageView) rootView.findViewById(R.id.iv_cal);
		}
		
		@Override
		protected void initData() {
			super.initData();
			stepTipIv.setImageResource(R.drawable.cal_3);
		}
		
		@Override
		protected void setListeners() {
			super.setListeners();
			Button btn = (Button) rootView.findViewById(R.id.btn);
			btn.setText(getString(R.string.com_cal));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int status = HeartbeatService.getInstance().getStatus();
					// Only STATUS_ONLINE starts the reset; getActivity() is cast to
					// CalibrateActivity, so this fragment works only inside that activity.
					if (status == HeartbeatService.STATUS_ONLINE) {
						((CalibrateActivity)getActivity()).waitAndReset();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("设备未连接，请先等待或到设备界面诊断");
						builder.setPositiveButton("确认", null);
						builder.create().show();
					}
				}
			});
		}
	}

}
