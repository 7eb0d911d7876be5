/*
 * A RelativeLayout that stacks up to three children and can show a blurred copy of a network
 * image. Index 0 is a centre-cropped ImageView filling the layout. With blur on, index 1 is a
 * hidden blur ImageView and index 2 is a centred, hidden TextView with an optional top drawable.
 * setImageOptions builds the loader options that setImgUrl passes to ImageLoader. When loading
 * completes with blur on, the view waits for the next draw pass, shrinks and blurs the original
 * view's drawing cache into the blur view's background, and reveals the blur view and text.
 */
package com.belrivan.wjpet.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.android.utils.BlurUtil;
import com.dalvoza.android.utils.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belrivan.wjpet.R;

/**
 * 文本描述：带模糊图片
 * 
 */
public class BlurImageView extends RelativeLayout {
	protected static final String TAG = BlurImageView.class.getSimpleName();

	// 是否执行模糊处理
	private boolean isBlurImage = false;

	private Context mContext;

	// 原始背景图片
	private Drawable mImageDrawable;

	// 提示信息
	private String mTextMsg;

	// 提示字体颜色
	private int mTextColor;

	// 提示字体大小
	private float mTextSize;

	// 顶部图片资源
	private Drawable mDrawableTop;

	// 顶部图片与文本的距离
	private int mDrawablePadding;

	// 网络加载选项
	private DisplayImageOptions mImageOptions;

	private String imgUrl;

	// 原始ImageView
	private ImageView originalView;

	// 模糊效果图
	private ImageView blurView;

	// 提示消息
	private TextView textView;

	public BlurImageView(Context context) {
		this(context, null);
	}

	public BlurImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Attributes fall back to text colour 0xff333333, text size 42 px and drawable padding 8 px
	 * when not set. The array is recycled only after every read.
	 */
	public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.BlurImageView, defStyle, 0);
		mImageDrawable = typedArray.getDrawable(R.styleable.BlurImageView_blurImage);
		mTextMsg = typedArray.getString(R.styleable.BlurImageView_blurText);
		mTextColor = typedArray.getColor(R.styleable.BlurImageView_blurTextColor,
				0xff333333);
		// Read as a pixel size and later applied with COMPLEX_UNIT_PX, so the value is not scaled
		// a second time.
		mTextSize = typedArray.getDimensionPixelSize(
				R.styleable.BlurImageView_blurTextSize, 42);
		mDrawableTop = typedArray
				.getDrawable(R.styleable.BlurImageView_blurDrawableTop);
		mDrawablePadding = typedArray
				.getDimensionPixelSize(
						R.styleable.BlurImageView_blurDrawablePadding, 8);
		typedArray.recycle();

		/**
		 * 初始化视图控件
		 */
		initViews();
	}

	/**
	 * 初始化视图控件
	 */
	private void initViews() {
		// All children are cleared first so the original view goes in at index 0.
		if (getChildCount() >= 0) {
			removeAllViewsInLayout();
			removeAllViews();
		}

		originalView = new ImageView(mContext);
		originalView.setId(R.id.iv_original);
		originalView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LayoutParams imageLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		originalView.setLayoutParams(imageLp);

		if (mImageDrawable != null) {
			originalView.setImageDrawable(mImageDrawable);
		}

		if (getChildCount() <= 0) {
			addView(originalView, 0);
		}
	}

	/**
	 * 设置背景图是否执行模糊处理
	 * 
	 * @param isBlurImage
	 *            是否执行模糊处理
	 */
	public void setIsBlurImage(boolean isBlurImage) {
		// The flag is also read when a load completes, so the latest value decides whether that
		// image is blurred.
		this.isBlurImage = isBlurImage;
		if (this.isBlurImage) {
			// Layers already shown are kept: the next loaded image is blurred into them.
			if (blurView != null) {
				return;
			}
			// The blur layer starts with the same drawable as the original but stays GONE until a
			// network image finishes loading.
			blurView = new ImageView(mContext);
			blurView.setId(R.id.iv_blur);
			blurView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LayoutParams imageLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			blurView.setLayoutParams(imageLp);

			if (mImageDrawable != null) {
				blurView.setImageDrawable(mImageDrawable);
			}
			blurView.setVisibility(View.GONE);

			textView = new TextView(mContext);
			textView.setId(R.id.tv_blur_msg);
			textView.setText(mTextMsg);
			textView.setTextColor(mTextColor);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			if (mDrawableTop != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(null,
						mDrawableTop, null, null);
				textView.setCompoundDrawablePadding(mDrawablePadding);
			}
			textView.setVisibility(View.GONE);
			LayoutParams textViewLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			textViewLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			// The layers are added only when just the original exists, which keeps the order
			// original, blur, text, with the text drawn on top.
			if (getChildCount() <= 1) {
				addView(blurView, 1);
				addView(textView, 2, textViewLp);
			}

		} else {
			// Trace for children [original, blur, text]: removing index 1 takes out the blur view,
			// then text shifts to index 1 and the next call removes it. The later calls act on
			// views that are already detached, and only the original remains.
			if (getChildCount() > 1) {
				if (getChildAt(1) != null) {
					removeViewInLayout(getChildAt(1));
					removeView(getChildAt(1));
					if (blurView != null) {
						removeViewInLayout(blurView);
						removeView(blurView);
						blurView = null;
					}
				}
				if (textView != null) {
					removeViewInLayout(textView);
					removeView(textView);
					textView = null;
				}
			}
		}
	}

	/**
	 * 初始化ImageView配置
	 * 
	 * @param isBigImage
	 *            加载的图片是否是大图
	 * @param loadingResId
	 *            加载中图片资源
	 * @param emptyResId
	 *            空路径图片资源
	 * @param failResId
	 *            加载失败后的图片资源
	 */
	public void setImageOptions(boolean isBigImage, int loadingResId,
			int emptyResId, int failResId) {
		// 加载大图
		if (isBigImage) {
			// Large images skip the memory cache, scale exactly to the view, reset the view before
			// loading and fade in over 300 ms in RGB_565.
			mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
					.showImageOnLoading(loadingResId)
					.showImageForEmptyUri(emptyResId)
					.showImageOnFail(failResId).resetViewBeforeLoading(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();
		} else { // 加载小图
			// Small images use both caches, because the later cacheInMemory(true) overrides the
			// earlier false, and sample down by a power of two.
			mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageOnLoading(loadingResId)
					.showImageForEmptyUri(emptyResId)
					.showImageOnFail(failResId).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
	}

	/**
	 * 设置网络图片地址
	 * 
	 * @param imgUrl
	 *            网络图片地址
	 */
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		// A null or empty URL is stored but starts no load, so the current image stays.
		if (!TextUtils.isEmpty(this.imgUrl)) {
			ImageLoader.getInstance().displayImage(imgUrl, originalView,
					mImageOptions, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							LogUtils.d(TAG, "onLoadingStarted is execute!!!");
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							LogUtils.d(TAG, "onLoadingFailed is execute!!!");
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							LogUtils.d(TAG, "onLoadingComplete is execute!!!");
							// Both views are checked for null because blur may have been switched
							// off between the start of the load and its completion.
							if (isBlurImage) {
								applyBlur();
								if (blurView != null && textView != null) {
									blurView.setVisibility(View.VISIBLE);
									textView.setVisibility(View.VISIBLE);
								}
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							LogUtils.d(TAG, "onLoadingCancelled is execute!!!");
						}
					});
		}
	}

	private void applyBlur() {
		// Waiting for the next pre-draw lets the newly loaded bitmap be laid out in originalView
		// first. The listener removes itself, so it runs once per load.
		originalView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						originalView.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						// The cache is what originalView shows, so the blur uses the
						// centre-cropped image rather than the full source bitmap.
						originalView.buildDrawingCache();

						Bitmap bitmap = originalView.getDrawingCache();

						if (blurView != null) {
							blur(bitmap, blurView);
						}

						// Returning true lets the current frame draw normally.
						return true;
					}
				});
	}

	/**
	 * 图片做毛玻璃效果的主要代码
	 * 
	 * @param bkg
	 *            原始图
	 * @param view
	 *            目标图所在view
	 */
	@SuppressLint("NewApi")
	private void blur(Bitmap bkg, View view) {
		try {
			// 图片缩放比例
			float scaleFactor = 15;
			// 模糊半径
			float radius = 3;
			// The overlay is the blur view's size divided by 15. For example, 1080x600 gives
			// 72x40, and the canvas is scaled by 1/15 so the full-size cache fits it. Bitmap
			// filtering smooths that downscale, and a radius of 3 on the small bitmap spreads wide
			// once stretched back.
			Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor),
					(int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(overlay);
			canvas.translate(-view.getLeft() / scaleFactor, -view.getTop()
					/ scaleFactor);
			canvas.scale(1 / scaleFactor, 1 / scaleFactor);
			Paint paint = new Paint();
			paint.setFlags(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(bkg, 0, 0, paint);

			// API 16 以上使用 RenderScript 模糊，否则使用快速模糊
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				overlay = BlurUtil.doRSBlur(mContext, overlay, (int) radius);
			} else {
				overlay = BlurUtil.doFastBlur(overlay, (int) radius, true);
			}
			// The blurred bitmap is set as the blur view's background, and the BitmapDrawable
			// stretches it back to the view size.
			view.setBackground(new BitmapDrawable(getResources(), overlay));
		} catch (Exception e) {
			// Any failure leaves the blur view as it was. For example, a measured width of 10
			// gives 10/15 = 0 pixels, which makes createBitmap throw.
			e.printStackTrace();
		}
	}

}
