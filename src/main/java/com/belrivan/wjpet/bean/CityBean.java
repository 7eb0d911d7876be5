/*
 * Holds one city as public string fields, tied to a province by provinceid, with a toString that
 * prints every field.
 */
package com.belrivan.wjpet.bean;

/**
 * 城市
 */

public class CityBean {
    public String cityid;
    public String city;
    public String provinceid;

    @Override
    public String toString() {
        return "CityBean{" +
                "cityid='" + cityid + '\'' +
                ", city='" + city + '\'' +
                ", provinceid='" + provinceid + '\'' +
                '}';
    }
}
