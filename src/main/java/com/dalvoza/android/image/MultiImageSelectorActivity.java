/*
 * Builds its whole screen in code: an optional confirm button above a three-column grid. It loads
 * image paths from MediaStore once the read permission has been settled. mImages holds every
 * listed path and mSelected the checked ones in tap order; the adapter reads both to draw the
 * cells, and each change to either list is followed by notifyDataSetChanged. A camera cell shifts
 * every image index by one. The camera flow keeps its target file in mCameraFile, which is saved
 * across recreation. A single tap, the confirm button and a taken photo all return through
 * finishWithResult.
 */
package com.dalvoza.android.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvoza.android.media.ImageLoaderUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片选择：a three-column grid of the device's pictures, newest first, with an optional camera
 * cell first. In single mode a tap returns that picture; in multi mode taps check pictures (up to
 * the maximum) and the 完成 button returns them. A photo taken with the camera is returned at
 * once. The result extra {@link #EXTRA_RESULT} is an ArrayList of absolute file paths.
 */
public class MultiImageSelectorActivity extends Activity {

	/** 是否显示拍照，boolean，默认 false */
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	/** 最多选择的数量，int，默认 9 */
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	/** 选择模式，int：{@link #MODE_SINGLE} 或 {@link #MODE_MULTI} */
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	/** 结果：ArrayList&lt;String&gt; 图片路径 */
	public static final String EXTRA_RESULT = "select_result";

	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	/**
	 * Separate request codes, so each result handler acts only on its own call.
	 */
	private static final int REQUEST_CAMERA = 100;
	private static final int REQUEST_PERMISSION = 101;
	/**
	 * Bundle key under which onSaveInstanceState keeps the path of the pending camera file.
	 */
	private static final String STATE_CAMERA_FILE = "camera_file";

	private boolean mShowCamera;
	private int mMaxCount;
	private int mMode;

	private final ArrayList<String> mImages = new ArrayList<String>();
	/**
	 * A subset of mImages in the order the pictures were checked; the confirm button returns them
	 * in that order.
	 */
	private final ArrayList<String> mSelected = new ArrayList<String>();

	private ImageAdapter mAdapter;
	private Button mConfirmBtn;
	private File mCameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mShowCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, false);
		// Defaults are no camera cell, at most 9 pictures, and multi mode.
		mMaxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
		mMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
		// Restoring the path lets onActivityResult find the photo even if the activity was
		// destroyed while the camera app was open.
		if (savedInstanceState != null && savedInstanceState.getString(STATE_CAMERA_FILE) != null) {
			mCameraFile = new File(savedInstanceState.getString(STATE_CAMERA_FILE));
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Single mode has no confirm button, so mConfirmBtn stays null and updateConfirm does
		// nothing there.
		if (mMode == MODE_MULTI) {
			mConfirmBtn = new Button(this);
			mConfirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithResult(mSelected);
				}
			});
			root.addView(mConfirmBtn, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			updateConfirm();
		}
		// Converts 2dp to pixels; for example, density 3.0 gives 6px gaps.
		int spacing = (int) (2 * getResources().getDisplayMetrics().density);
		GridView gridView = new GridView(this);
		gridView.setNumColumns(3);
		gridView.setHorizontalSpacing(spacing);
		gridView.setVerticalSpacing(spacing);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// The cell side is the screen width minus the two gaps between three columns, divided by
		// three: a 1080px screen with 6px gaps gives (1080 − 12) / 3 = 356px.
		mAdapter = new ImageAdapter((getResources().getDisplayMetrics().widthPixels - 2 * spacing) / 3);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onCellClick(position);
			}
		});
		// A height of 0 with weight 1 lets the grid take all the height left below the button.
		root.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// From Android 13 (TIRAMISU), image reading uses READ_MEDIA_IMAGES; older versions use
		// READ_EXTERNAL_STORAGE.
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_IMAGES"
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		// Runtime grants exist only from Android 6 (M); before that the permission comes with the
		// install, so images load at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
		} else {
			loadImages();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSION) {
			// Loading runs whether or not the user granted the permission; loadImages catches
			// SecurityException and shows a toast.
			loadImages();
		}
	}

	/** 读取媒体库中的图片，最新的在前 */
	private void loadImages() {
		// Cleared first, so a repeated load cannot list the same paths twice.
		mImages.clear();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media.DATA}, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			// query can return null, so the null check guards both the loop and the close.
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows with no file path are skipped, so every entry in mImages can be shown and
				// returned.
				if (path != null) {
					mImages.add(path);
				}
			}
		} catch (SecurityException e) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Runs even after a failure, so the grid then shows an empty list, or only the camera
		// cell.
		mAdapter.notifyDataSetChanged();
	}

	private void onCellClick(int position) {
		// With the camera cell shown, position 0 is the camera and position n is mImages[n − 1];
		// for example, position 3 is the third image, at index 2.
		if (mShowCamera && position == 0) {
			openCamera();
			return;
		}
		String path = mImages.get(mShowCamera ? position - 1 : position);
		// Single mode returns the tapped picture at once; the refresh below still runs, but there
		// is no button for it to update.
		if (mMode == MODE_SINGLE) {
			ArrayList<String> result = new ArrayList<String>();
			result.add(path);
			finishWithResult(result);
		} else if (mSelected.contains(path)) {
			mSelected.remove(path);
		} else if (mSelected.size() >= mMaxCount) {
			Toast.makeText(this, "最多选择" + mMaxCount + "张图片", Toast.LENGTH_SHORT).show();
		} else {
			mSelected.add(path);
		}
		updateConfirm();
		mAdapter.notifyDataSetChanged();
	}

	private void updateConfirm() {
		if (mConfirmBtn != null) {
			mConfirmBtn.setText("完成(" + mSelected.size() + "/" + mMaxCount + ")");
			// The button is disabled while nothing is checked, so it cannot return an empty list.
			mConfirmBtn.setEnabled(!mSelected.isEmpty());
		}
	}

	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// No activity can handle the capture intent, so the method returns before any file is
		// named.
		if (intent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
			return;
		}
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = getCacheDir();
		}
		dir.mkdirs();
		// The millisecond timestamp gives each shot its own file name.
		mCameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		// The camera writes the full-size picture to this file instead of returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, and a camera result with no pending file, are ignored.
		if (requestCode != REQUEST_CAMERA || mCameraFile == null) {
			return;
		}
		// A photo counts only if the camera reported success and the file really exists; otherwise
		// any file left behind is deleted and mCameraFile is cleared, so it is not saved into
		// state again.
		if (resultCode == RESULT_OK && mCameraFile.exists()) {
			ArrayList<String> result = new ArrayList<String>();
			result.add(mCameraFile.getAbsolutePath());
			finishWithResult(result);
		} else {
			mCameraFile.delete();
			mCameraFile = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCameraFile != null) {
			outState.putString(STATE_CAMERA_FILE, mCameraFile.getAbsolutePath());
		}
	}

	private void finishWithResult(ArrayList<String> paths) {
		Intent data = new Intent();
		// Because a copy is put in the extra, later changes to mSelected cannot reach it.
		data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<String>(paths));
		setResult(RESULT_OK, data);
		finish();
	}

	/** 网格适配器：拍照格（可选）加图片格 */
	private class ImageAdapter extends BaseAdapter {

		private final int mCellSize;

		ImageAdapter(int cellSize) {
			mCellSize = cellSize;
		}

		@Override
		public int getCount() {
			// One extra cell for the camera when it is shown.
			return mImages.size() + (mShowCamera ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep a recycled camera cell from being handed to an image position;
			// the instanceof checks below give the same protection.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mShowCamera && position == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				TextView camera = convertView instanceof TextView ? (TextView) convertView : new TextView(MultiImageSelectorActivity.this);
				// The layout params are set on every bind, so reused cells stay square at
				// mCellSize.
				camera.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
				camera.setGravity(Gravity.CENTER);
				camera.setBackgroundColor(Color.DKGRAY);
				camera.setTextColor(Color.WHITE);
				camera.setText("拍照");
				return camera;
			}
			ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(MultiImageSelectorActivity.this);
			imageView.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundColor(Color.LTGRAY);
			String path = mImages.get(mShowCamera ? position - 1 : position);
			// 选中的图片蒙上一层蓝色
			if (mSelected.contains(path)) {
				// SRC_ATOP draws the tint only over the picture's own pixels.
				imageView.setColorFilter(0x883f51b5, PorterDuff.Mode.SRC_ATOP);
			} else {
				imageView.clearColorFilter();
			}
			ImageLoaderUtils.getInstance(MultiImageSelectorActivity.this).displayImage("file://" + path, imageView);
			return imageView;
		}
	}
}
