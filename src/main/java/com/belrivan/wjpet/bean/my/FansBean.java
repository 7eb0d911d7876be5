/*
 * Holds one follower; unlike AttentionBean, its createtime is a long while createdate stays a
 * string.
 */
package com.belrivan.wjpet.bean.my;

/**
 * 粉丝
 */

public class FansBean {
    public String userid;
    public String nickname;
    public String headicon;
    /**
     * Stays 0 when never set, and prints without quotes.
     */
    public long createtime; //粉丝关注时间
    public String createdate;
    public String isattention;

    @Override
    public String toString() {
        return "FansBean{" +
                "userid='" + userid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", headicon='" + headicon + '\'' +
                ", createtime=" + createtime +
                ", createdate='" + createdate + '\'' +
                ", isattention='" + isattention + '\'' +
                '}';
    }
}
