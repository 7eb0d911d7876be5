/*
 * Holds one province and its list of CityBean entries, and prints them all through toString.
 */
package com.belrivan.wjpet.bean;

import java.util.ArrayList;

/**
 * 省份
 */

public class ProvinceBean {
    public String id;
    public String provinceid;
    public String province;
    public ArrayList<CityBean> citylist;

    @Override
    public String toString() {
        // citylist is appended through ArrayList.toString, which calls each CityBean.toString in
        // turn; a null list prints as null.
        return "ProvinceBean{" +
                "id='" + id + '\'' +
                ", provinceid='" + provinceid + '\'' +
                ", province='" + province + '\'' +
                ", citylist=" + citylist +
                '}';
    }
}
