/*
 * Drives a button through a countdown: each tick disables it, sets the counting background and
 * shows the whole seconds left, and onFinish restores the enabled state, the normal background and
 * the text captured in the constructor.
 */
package com.belrivan.wjpet.util;

import android.os.CountDownTimer;
import android.widget.Button;

/** 获取短信验证码按钮的倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复 */
public class CodeCountDownTimer extends CountDownTimer {
	private Button mButton;
	private int mBgNormalRes;
	private int mBgCountingRes;
	private CharSequence mText;

	public CodeCountDownTimer(long millisInFuture, long countDownInterval, Button btn, int bgNormalRes,
			int bgCountingRes) {
		super(millisInFuture, countDownInterval);
		this.mButton = btn;
		this.mBgNormalRes = bgNormalRes;
		this.mBgCountingRes = bgCountingRes;
		this.mText = btn.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mButton.setEnabled(false);
		mButton.setBackgroundResource(mBgCountingRes);
		// Integer division rounds down, so 59400 ms left shows "59秒".
		mButton.setText((millisUntilFinished / 1000) + "秒");
	}

	@Override
	public void onFinish() {
		mButton.setEnabled(true);
		mButton.setBackgroundResource(mBgNormalRes);
		mButton.setText(mText);
	}
}
