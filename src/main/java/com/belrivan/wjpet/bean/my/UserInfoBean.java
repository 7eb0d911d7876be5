/*
 * Carries a user's public profile: identity, pet details, city, food brand, and counts of photos,
 * follows and fans. It shares many profile fields with AccountBean but has no login or password
 * fields. It implements Serializable and all its fields are strings, so an instance can be
 * serialized whole.
 */
package com.belrivan.wjpet.bean.my;

import java.io.Serializable;

/**
 * 用户信息
 */

public class UserInfoBean implements Serializable {

    public String userid;
    public String nickname;
    public String headicon;
    public String breed;
    public String breedid;
    public String breedname;
    public String weight;
    public String pettypeid;
    public String pettypename;
    public String cityid;
    public String cityname;
    public String age;
    /**
     * photonum, attentionnum and fansnum are strings, so they must be parsed before any counting
     * or arithmetic.
     */
    public String photonum;
    public String attentionnum;
    public String fansnum;
    public String foodbrandid;
    public String foodbrandname;

    @Override
    public String toString() {
        return "UserInfoBean{" +
                "userid='" + userid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", headicon='" + headicon + '\'' +
                ", breed='" + breed + '\'' +
                ", breedid='" + breedid + '\'' +
                ", breedname='" + breedname + '\'' +
                ", weight='" + weight + '\'' +
                ", pettypeid='" + pettypeid + '\'' +
                ", pettypename='" + pettypename + '\'' +
                ", cityid='" + cityid + '\'' +
                ", cityname='" + cityname + '\'' +
                ", age='" + age + '\'' +
                ", photonum='" + photonum + '\'' +
                ", attentionnum='" + attentionnum + '\'' +
                ", fansnum='" + fansnum + '\'' +
                ", foodbrandid='" + foodbrandid + '\'' +
                ", foodbrandname='" + foodbrandname + '\'' +
                '}';
    }
}
