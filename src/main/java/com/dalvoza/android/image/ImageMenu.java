package com.dalvoza.android.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 图片裁剪工具：starts the system crop screen and keeps the file it writes to.
 * The result comes back to the activity's onActivityResult with {@link #REQUEST_CODE_CROP}.
 */
public class ImageMenu {

	/** 裁剪图片的请求码 */
	public static final int REQUEST_CODE_CROP = 1003;

	// 裁剪结果的文件名
	private static final String CROP_FILE_NAME = "crop_photo.jpg";

	/** 裁剪后的图片文件 */
	public File mCropPhotoFile;

	private Activity mActivity;

	// 选取图片后是否裁剪
	private boolean mIsCrop;

	public ImageMenu() {
	}

	/**
	 * 设置参数. It also names the crop file, so an activity that was recreated while the crop
	 * screen was open still finds the result.
	 * @param activity 接收结果的Activity
	 * @param isCrop 选取图片后是否裁剪
	 */
	public void setParam(Activity activity, boolean isCrop) {
		mActivity = activity;
		mIsCrop = isCrop;
		mCropPhotoFile = getCropFile(activity);
	}

	/**
	 * 裁剪图片.
	 * @param activity 接收结果的Activity
	 * @param src 原图
	 * @param aspectX 宽高比的宽
	 * @param aspectY 宽高比的高
	 * @param outputX 输出宽度（像素）
	 * @param outputY 输出高度（像素）
	 */
	public void cropPictures(Activity activity, Uri src, int aspectX, int aspectY, int outputX, int outputY) {
		mCropPhotoFile = getCropFile(activity);
		// 删除上一次的结果，exists() 只在本次裁剪成功后为 true
		if (mCropPhotoFile.exists()) {
			mCropPhotoFile.delete();
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("output", Uri.fromFile(mCropPhotoFile));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, REQUEST_CODE_CROP);
	}

	/** 应用的外部图片目录，不可用时用缓存目录 */
	private static File getCropFile(Activity activity) {
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = activity.getCacheDir();
		}
		dir.mkdirs();
		return new File(dir, CROP_FILE_NAME);
	}
}
