/*
 * Collects one meal's time and amount through two picker dialogs that are handed the buttons, then
 * checks those buttons and returns their values. The value sent back for the time is the time
 * button's tag, not its text, so initData and the dialog both keep the tag and the text in step.
 * When editing, both buttons are filled from the extras. When adding, they start empty and
 * position stays -1, which is returned unchanged.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalvoza.android.utils.DateTimeUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.fragment.dialog.TimePickerDialog;
import com.belrivan.wjpet.ui.fragment.dialog.WheelDialog;

/**
 * 添加/编辑一餐：时间（TimePickerDialog）与食量（WheelDialog“选择食量”）。
 * Edit passes "position", "time" (HH:mm:ss) and "feedNum" (a plain number); add passes none.
 * Returns RESULT_OK with "time" as HH:mm:ss, "feedNum" with its unit (e.g. "20g") and the
 * "position" it was given.
 */
public class MealEditActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = MealEditActivity.class.getSimpleName();

	/** text HH:mm, tag HH:mm:ss (as TimePickerDialog writes them) */
	private Button timeBtn;
	/** text with the unit, e.g. "20g" */
	private Button feedNumBtn;
	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_meal_edit);
	}

	@Override
	protected void findViews() {
		super.findViews();
		timeBtn = (Button) findViewById(R.id.btn_time);
		feedNumBtn = (Button) findViewById(R.id.btn_feed_num);
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.meal_edit_title);
		Intent intent = getIntent();
		mPosition = intent.getIntExtra("position", -1);
		String time = intent.getStringExtra("time");
		if (!StringUtils.isEmpty(time)) {
			// Example: an extra of "08:30:00" is kept as the tag and shown as "08:30".
			timeBtn.setTag(time);
			timeBtn.setText(DateTimeUtils.getStringDateTime(time, "HH:mm:ss", "HH:mm"));
		}
		String feedNum = intent.getStringExtra("feedNum");
		if (!StringUtils.isEmpty(feedNum)) {
			// The plain number is formatted with com_weight_g, so an edited meal's text has the
			// same unit-bearing form that the result returns.
			feedNumBtn.setText(String.format(getString(R.string.com_weight_g), feedNum));
		}
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
		timeBtn.setOnClickListener(this);
		feedNumBtn.setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_time:
			TimePickerDialog.newInstance(mActivity, timeBtn, "喂食时间").show(getSupportFragmentManager(), TAG);
			break;
		case R.id.btn_feed_num:
			WheelDialog.newInstance("选择食量", feedNumBtn).show(getSupportFragmentManager(), TAG);
			break;
		case R.id.btn_confirm:
			// A null tag means no time was picked or passed in; the text alone is not checked,
			// because only the tag is returned.
			if (timeBtn.getTag() == null) {
				ToastUtils.shortToast(mActivity, "请设置喂食时间！");
			} else if (StringUtils.isEmpty(feedNumBtn.getText())) {
				ToastUtils.shortToast(mActivity, "请选择食量！");
			} else {
				Intent data = new Intent();
				data.putExtra("time", (String) timeBtn.getTag());
				data.putExtra("feedNum", feedNumBtn.getText().toString());
				// Echoed back unchanged, so the caller can tell which row was edited, or gets -1
				// for a new meal.
				data.putExtra("position", mPosition);
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		}
	}
}
