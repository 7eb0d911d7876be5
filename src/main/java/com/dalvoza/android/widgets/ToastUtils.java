/*
 * Static helpers that show short or long toasts from a string resource or from text, optionally
 * placed by a gravity. Two further helpers show toasts with an icon inserted before the text.
 * Every method does nothing when the context is null.
 */
package com.dalvoza.android.widgets;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ToastUtils {
    /** short型Toast默认位置显示 **/
    public static void shortToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

	/** short型Toast默认位置显示 **/
    public static void shortToast(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** short型Toast自定义位置显示 **/
    public static void shortToast(Context context, int resId,int gravity) {
        if (context != null) {
            Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
            // Both offsets are 0, so the toast sits exactly at the gravity position.
            toast.setGravity(gravity, 0, 0);
            toast.show();
        }
    }

	/** short型Toast自定义位置显示 **/
    public static void shortToast(Context context, CharSequence text,int gravity) {
        if (context != null) {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        }
    }

	/** long型Toast默认位置显示 **/
    public static void longToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        }
    }

	/** long型Toast默认位置显示 **/
    public static void longToast(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    /** long型Toast自定义位置显示 **/
    public static void longToast(Context context, int resId,int gravity) {
        if (context != null) {
            Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
            // Same as the short gravity version, but with LENGTH_LONG.
            toast.setGravity(gravity, 0, 0);
            toast.show();
        }
    }

	/** long型Toast自定义位置显示 **/
    public static void longToast(Context context, CharSequence text,int gravity) {
        if (context != null) {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        }
    }

    /**
     *<br/>自定义Toast显示样式:文本与图片<br/>
     *使用用例:
     *<br/>ToastUtils.toastWithIcon(this, "成功", Toast.LENGTH_SHORT,
     *<br/> LinearLayout.VERTICAL, R.drawable.ic_launcher, Gravity.CENTER);
     *<br/> toast为文本与在文本上方的图片
     *<br/>注意 此处的orientation = LinearLayout.VERTICAL 控制图片与文本
     *<br/>上下还是左右分布
     */
    public static void toastWithIcon(Context context, int resourceId, int duration,
                                     int orientation, int iconResource, int gravity) {
        if (context != null) {
            // duration goes straight to makeText, so it takes Toast.LENGTH_SHORT or LENGTH_LONG.
            final Toast toast = Toast.makeText(context, resourceId, duration);
            // Edits the toast's default view, cast to LinearLayout, instead of supplying a custom
            // layout.
            LinearLayout toastView = (LinearLayout) toast.getView();
            toastView.setOrientation(orientation);

            ImageView iconView = new ImageView(context);
            /** 这里的LayoutParams一定要是android.widget.LinearLayout.LayoutParams */
            iconView.setLayoutParams(new android.widget.LinearLayout
                    .LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            iconView.setImageResource(iconResource);
            // Gravity here arranges the icon and text inside the toast's own view; it does not set
            // the toast's position on screen.
            toastView.setGravity(gravity);
            // Index 0 puts the icon before the existing text. With VERTICAL it appears above the
            // text, and with HORIZONTAL to its left.
            toastView.addView(iconView, 0);
            toast.show();
        }
    }

    /**
     *<br/>自定义Toast显示样式:文本与图片<br/>
     *使用用例:
     *<br/>ToastUtils.toastWithIcon(MainActivity.this, "成功", Toast.LENGTH_SHORT,
     *<br/> LinearLayout.VERTICAL, R.drawable.ic_launcher, Gravity.CENTER);
     *<br/> toast为文本与在文本上方的图片
     *<br/>注意 此处的orientation = LinearLayout.VERTICAL 控制图片与文本
     *<br/>上下还是左右分布
     */
    public static void toastWithIcon(Context context, CharSequence text, int duration,
                                     int orientation, int iconResource, int gravity) {
        if (context != null) {
            // Same steps as the resource-id version, but taking literal text.
            final Toast toast = Toast.makeText(context, text, duration);
            LinearLayout toastView = (LinearLayout) toast.getView();
            toastView.setOrientation(orientation);

            ImageView iconView = new ImageView(context);
            /** 这里的LayoutParams一定要是android.widget.LinearLayout.LayoutParams */
            iconView.setLayoutParams(new android.widget.LinearLayout
                    .LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            iconView.setImageResource(iconResource);
            toastView.setGravity(gravity);
            // Inserted at index 0 so the icon precedes the text, as in the version above.
            toastView.addView(iconView, 0);
            toast.show();
        }
    }
}
