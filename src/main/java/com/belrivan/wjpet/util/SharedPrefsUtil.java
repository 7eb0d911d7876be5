/*
 * Process-wide singleton over the private preferences file "wjpet". It adds typed getters and
 * setters on top of the base putObject and getObject, and stores the logged-in user's info as an
 * entity. Key names are public so callers share one set of keys. USER_INFO stays private, so user
 * info is read and written only through setUserInfo and getUserInfo.
 */
package com.belrivan.wjpet.util;

import android.content.Context;

import com.dalvoza.android.utils.SharedPrefsUtils;
import com.dalvoza.android.utils.StringUtils;
import com.belrivan.wjpet.bean.my.UserInfoBean;

/** 共享参数 */
public class SharedPrefsUtil extends SharedPrefsUtils {

    private static SharedPrefsUtil mInstance = null;// 单例

    private static final String USER_INFO = "userInfo";

    public static final String REMIND_SWITCH = "remindSwitch";// 　推送开关
    public static final String MSG_PRAISE_TIME
            = "msgPraiseTime";// 　收到的赞时间
    public static final String MSG_COMMENT_TIME
            = "msgCommentTime"; // 　收到的评论时间
    public static final String MSG_NOTICE_TIME
            = "msgNoticeTime";// 　通知时间
    public static final String USER_ID
            = "userId";
    public static final String ACCOUNT
            = "account";
    public static final String PASSWORD
            = "password";
    public static final String LOGIN_TYPE
            = "loginType";
    public static final String PET_TYPE
            = "petType";
    public static final String UUID
            = "uuid";
    public static final String CITY_ID
            = "cityId";
    public static final String IS_FIRST_START
            = "isFirstStart";



    private SharedPrefsUtil(Context context) {
        super(context, "wjpet", Context.MODE_PRIVATE);
    }

    /** 获取实例 */
    public synchronized static SharedPrefsUtil getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept so the singleton never holds on to an Activity.
            // Contexts passed on later calls are ignored.
            mInstance = new SharedPrefsUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    public void setString(String key, String value) {
        putObject(key, value);
    }

    public String getString(String key, String defValue) {
        // A null or empty default is normalized to "", so getObject never gets a null default. The
        // cast requires that the key was stored as a String.
        return (String) getObject(key, StringUtils.isEmpty(defValue) ? "" : defValue);
    }

    public void setBoolean(String key, boolean value) {
        putObject(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        // The cast and unboxing require a Boolean under this key. A key written with another type
        // throws ClassCastException.
        return (Boolean) getObject(key, defValue);
    }

    public void setInt(String key, int value) {
        putObject(key, value);
    }

    public int getInt(String key, int defValue) {
        return (Integer) getObject(key, defValue);
    }

    /** 　保存用户信息 */
    public void setUserInfo(final UserInfoBean userInfoBean) {
        if (userInfoBean != null) {
            // The save runs on a new background thread so the caller is not blocked. A getUserInfo
            // call right afterwards may still return the old value. A null bean is ignored and
            // leaves the stored info as it was.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    putEntity(userInfoBean, USER_INFO);
                }
            }).start();
        }
    }

    /** 　读取用户信息 */
    public UserInfoBean getUserInfo() {
        // Returns null when no user info has been stored.
        return (UserInfoBean) getEntity(USER_INFO, null);
    }

}
