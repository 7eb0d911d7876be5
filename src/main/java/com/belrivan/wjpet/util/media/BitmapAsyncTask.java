/*
 * Compresses an image file in the background and then uploads it. doInBackground decodes the path
 * at the app's sampled UI size and compresses it to JPEG-style bytes. onPostExecute, on the UI
 * thread, passes those bytes to FileUploadUtil as an image upload, frees the decoded bitmap, and
 * shows the local file in the optional ImageView. The upload result reaches the caller only
 * through the given Handler.
 */
package com.belrivan.wjpet.util.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.dalvoza.android.app.AppUtils;
import com.dalvoza.android.media.FileUtils;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.ImageUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.utils.LogUtils;
import com.belrivan.wjpet.R;

import java.lang.ref.WeakReference;

/**
 * 文本描述：压缩Bitmap异步任务类
 * 
 */
public class BitmapAsyncTask extends AsyncTask<String, Void, byte[]> {
	private static final String TAG = BitmapAsyncTask.class.getSimpleName();
	private Activity mActivity;
	// 使用WeakReference持有imageView并不会妨碍垃圾回收器回收此对象
	private WeakReference<ImageView> imageViewReference;
	private String imagePath = null;
	private Bitmap mBitmap = null;
	private Handler mHandler;
	
	/**
	 * 是否显示加载框
	 */
	private boolean isShowDialog;

	/**
	 * The ImageView may be null; then no preview is shown after the upload starts.
	 */
	public BitmapAsyncTask(Activity activity,
			ImageView imageView, Handler handler, boolean isShowDialog) {
		mActivity = activity;
		if (imageView != null) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}
		mHandler = handler;
		this.isShowDialog = isShowDialog;
	}

	@Override
	protected byte[] doInBackground(String... params) { // 后台执行，压缩图片
		byte[] result = null;
		// Only the first argument is read, so execute must be given at least one path.
		imagePath = params[0];
		mBitmap = ImageUtils.decodeSampledBitmapFromPath(imagePath, AppUtils.UI_WIDTH,
				AppUtils.UI_HEIGHT);
		LogUtils.d(TAG, "Bitmap：" + mBitmap);
		// If decoding fails, the result stays null and onPostExecute does nothing, so the handler
		// gets no message at all.
		if (mBitmap != null) {
			result = ImageUtils.compressImage(mBitmap, AppUtils.IMG_QUALITY);
		}

		return result;
	}

	// 执行结束，压缩成功后上传图片
	@Override
	protected void onPostExecute(byte[] result) {
		super.onPostExecute(result);
		if (result != null) {
			// 文件类型 0 表示图片
			FileUploadUtil.getInstance().initAndUploadFile(mActivity,
					FileUtils.TYPE_IMAGE, result, null, null, mHandler,
					isShowDialog);

			// The compressed bytes are a separate array, so the bitmap is no longer needed once
			// they are handed to the upload.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
				System.gc();
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				// The path is converted to the URI form the image loader accepts. The same
				// placeholder is used for loading, empty and failed states.
				imagePath = MediaFileUtils.getImgUriFromSDCard(imagePath);
				ImageLoaderUtils.getInstance(mActivity).displayImage(imagePath,
						imageView, R.drawable.def_img, R.drawable.def_img,
						R.drawable.def_img);
			}

		}
	}
}
