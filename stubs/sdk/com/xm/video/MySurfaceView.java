/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 * The video window shows a plain colour: blue-grey while idle, dark green while a stream plays.
 */
package com.xm.video;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MySurfaceView extends View {
	private static final int COLOR_IDLE = 0xFF455A64;
	private static final int COLOR_PLAYING = 0xFF1B5E20;

	private volatile boolean mPlaying;
	private volatile int mAudioState;
	private MyOneCallBack mOneCallBack;

	public MySurfaceView(Context context) {
		super(context);
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The stand-in has a single window (index 0); window layout, icons and recording are not kept. */
	public void init(Context context, int wndIndex) {
	}

	public void initAdd(int[] addIcons) {
	}

	public void initRecord(String recordDir) {
	}

	public void setWndTouchType(int touchType) {
	}

	public void initData() {
	}

	public void setOneCallBack(MyOneCallBack callBack) {
		mOneCallBack = callBack;
	}

	/** 1 when playback sound is on, 0 when off. */
	public int getAudioState() {
		return mAudioState;
	}

	public void setAudioCtrl(int state) {
		mAudioState = state;
	}

	/** May be called off the main thread. */
	public void onPlay() {
		mPlaying = true;
		postInvalidate();
	}

	public void onStop() {
		mPlaying = false;
		postInvalidate();
	}

	public void onDestroy() {
		onStop();
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mPlaying ? COLOR_PLAYING : COLOR_IDLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mOneCallBack != null) {
			mOneCallBack.onClick(0, event);
		}
		return true;
	}

	public interface MyOneCallBack {
		void onClick(int wndIndex, MotionEvent event);
	}
}
