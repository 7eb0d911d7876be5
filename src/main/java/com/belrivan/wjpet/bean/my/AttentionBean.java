/*
 * Holds one followed user with the follow time in two forms, createtime and createdate, both as
 * strings, plus an isattention flag kept as text.
 */
package com.belrivan.wjpet.bean.my;

/**
 * 关注人
 */

public class AttentionBean {
    public String userid;
    public String nickname;
    public String headicon;
    public String createtime; //关注时间
    public String createdate;
    public String isattention;

    @Override
    public String toString() {
        return "AttentionBean{" +
                "userid='" + userid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", headicon='" + headicon + '\'' +
                ", createtime='" + createtime + '\'' +
                ", createdate='" + createdate + '\'' +
                ", isattention='" + isattention + '\'' +
                '}';
    }
}
