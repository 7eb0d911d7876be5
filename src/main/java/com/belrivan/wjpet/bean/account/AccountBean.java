/*
 * Carries a user's account, login and pet profile data as public fields, with no logic beyond a
 * toString that lists them. It implements Serializable, and every field is a String or a long, so
 * an instance can be written whole with Java serialization. Values that look numeric, such as
 * weight and age, are kept as strings, so callers must parse them before doing arithmetic.
 */
package com.belrivan.wjpet.bean.account;

import java.io.Serializable;

/**
 * 用户信息
 */

public class AccountBean implements Serializable {
    /**
     * The only non-string field; it stays 0 when never set.
     */
    public long id;
    public String userid;
    public String loginname;        //登录名
    public String threeloginname;
    public String nickname;
    public String serial;
    public String captcha;
    public String pwd;
    public String headicon;
    public String breed;            //品种
    public String breedid;
    public String breedname;
    public String weight;
    public String pettypeid;
    public String pettypename;
    public String cityid;
    public String cityname;
    public String age;
    public String logintype;
    public String thirdstatus;
    public String phone;
    public String uuid;  //设备uuid
    public String foodbrandid;            //品牌id
    public String foodbrandname;        //品牌名称

    /**
     * Fields appear in declaration order, and any unset string prints as null.
     */
    @Override
    public String toString() {
        return "AccountBean{" +
                "id=" + id +
                ", userid='" + userid + '\'' +
                ", loginname='" + loginname + '\'' +
                ", threeloginname='" + threeloginname + '\'' +
                ", nickname='" + nickname + '\'' +
                ", serial='" + serial + '\'' +
                ", captcha='" + captcha + '\'' +
                ", pwd='" + pwd + '\'' +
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
                ", logintype='" + logintype + '\'' +
                ", thirdstatus='" + thirdstatus + '\'' +
                ", phone='" + phone + '\'' +
                ", uuid='" + uuid + '\'' +
                ", foodbrandid='" + foodbrandid + '\'' +
                ", foodbrandname='" + foodbrandname + '\'' +
                '}';
    }

}
