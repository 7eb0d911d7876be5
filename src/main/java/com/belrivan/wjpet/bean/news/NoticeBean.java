/*
 * Holds one notification: its id, title, description, pdudesc, push type, icon and creation time.
 */
package com.belrivan.wjpet.bean.news;

/**
 * 消息
 */

public class NoticeBean {
    public long userid;   //用户通知ID
    public String title;   //提醒标题
    public String description;    //消息描述
    public String pdudesc;
    public String pushtype;   //类型
    public String headicon;  //用户头像
    public long createtime;

    @Override
    public String toString() {
        // userid and createtime are longs but are printed inside quotes like the strings.
        return "NoticeBean{" +
                "userid='" + userid + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", pdudesc='" + pdudesc + '\'' +
                ", pushtype='" + pushtype + '\'' +
                ", headicon='" + headicon + '\'' +
                ", createtime='" + createtime + '\'' +
                '}';
    }
}
