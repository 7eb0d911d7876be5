/*
 * Holds one reminder push message: the user it concerns, title, description, push type and
 * creation time.
 */
package com.belrivan.wjpet.bean.equipment;

/**
 * 提醒消息
 */

public class RemindMsgBean {

    public String userid;  //用户ID
    public String title;  //推送标题
    public String headicon;  //用户icon
    public String username;  //用户名称
    public String description;  //推送描述
    public String pushtype;
    /**
     * A long, unlike the string fields around it, so it stays 0 when never set.
     */
    public long createtime;


    @Override
    public String toString() {
        return "RemindMsgBean{" +
                "userid='" + userid + '\'' +
                ", title='" + title + '\'' +
                ", headicon='" + headicon + '\'' +
                ", username='" + username + '\'' +
                ", description='" + description + '\'' +
                ", pushtype='" + pushtype + '\'' +
                ", createtime=" + createtime +
                '}';
    }
}
