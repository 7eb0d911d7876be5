/*
 * Context-bound helpers that build a progress dialog, check login by looking for a stored user id,
 * and open the login screen. Static helpers split a list into fixed-size pages for a ViewPager.
 * getSubList relies on getViewPagerCount to know which page is the last one.
 */
package com.belrivan.wjpet.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.dalvoza.android.utils.StringUtils;
import com.belrivan.wjpet.ui.activity.account.LoginActivity;

import java.util.List;

// 公共类
public class CommonUtil {

    private Context mContext;

    private CommonUtil(Context context) {
        this.mContext = context;
    }

    /**
     * This is not a singleton: each call creates a new wrapper around the given Context.
     */
    public static CommonUtil getInstance (Context context) {
        return new CommonUtil(context);
    }

    /** 获取等待对话框 */
    public ProgressDialog getProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);

        progressDialog.setCancelable(true);
        // The back key can dismiss the dialog, but touching outside it cannot.
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    /** 判断是否登录 */
    public boolean isLogin() {
        String userId = SharedPrefsUtil.getInstance(mContext).getString(SharedPrefsUtil.USER_ID, "");

        // A user counts as logged in when a non-empty user id is stored. getString turns a missing
        // value into "".
        return !StringUtils.isEmpty(userId);
    }

    /** 跳转至登录界面 */
    public void startLoginActivity() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(intent);
    }

    /** 获取第viewpageIndex页（从1开始）的数据 */
    public static <E> List<E> getSubList(List<E> list, int viewpageIndex, int pageSize) {
        int viewpagerCount = getViewPagerCount(list.size(), pageSize);// viewpage个数
        System.out.println("totalPage=" + viewpagerCount);

        List<E> subList = null;
        // Example with 25 items and pageSize 10 gives 3 pages: page 1 is [0,10), page 2 is
        // [10,20), and page 3 is [20,25). An index above the page count returns null. The returned
        // subList is a view backed by the source list.
        if (viewpageIndex <= viewpagerCount) {// 在viewpager范围内
            if (viewpageIndex == viewpagerCount) {// 最后一个viewpager
                // When everything fits on one page, the source list itself is returned, not a view
                // of it.
                if (list.size() <= pageSize) { // 如果数据源不足一页
                    subList = list;
                } else { // 超过一页
                    subList = list.subList((viewpagerCount - 1) * pageSize, list.size());
                }
            } else {// 不是最后一个viewpager
                subList = list.subList((viewpageIndex - 1) * pageSize, pageSize * viewpageIndex);
            }
        }
        return subList;
    }

    public static int getViewPagerCount(int listSize, int pageSize) {
        int count;
        // This is ceiling division. 20/10 gives 2 pages and 25/10 gives 3. An empty list gives 0
        // pages, and a pageSize of 0 throws ArithmeticException.
        if (listSize % pageSize == 0) {// 是整数页
            count = Math.abs(listSize / pageSize);
        } else {
            count = Math.abs(listSize / pageSize) + 1;
        }
        return count;
    }

}
