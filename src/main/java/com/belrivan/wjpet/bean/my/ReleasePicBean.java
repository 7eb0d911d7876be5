/*
 * Holds one picture the user has published, with its id, owner, name, activitylabelid and url, and
 * its creation time as a long and as a text date.
 */
package com.belrivan.wjpet.bean.my;

/**
 * 我的发布
 */

public class ReleasePicBean {

    public long id;
    public String userid;
    public String name;
    public String activitylabelid;
    public String url;
    public long createtime;
    public String createdate;

    @Override
    public String toString() {
        return "ReleasePicBean{" +
                "id=" + id +
                ", userid='" + userid + '\'' +
                ", name='" + name + '\'' +
                ", activitylabelid='" + activitylabelid + '\'' +
                ", url='" + url + '\'' +
                ", createtime=" + createtime +
                ", createdate='" + createdate + '\'' +
                '}';
    }
}
