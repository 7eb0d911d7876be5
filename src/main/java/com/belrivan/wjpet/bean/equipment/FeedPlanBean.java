/*
 * Holds one feeding plan entry: its id, the feed time, a timestamp form of that time and the feed
 * weight, all as strings.
 */
package com.belrivan.wjpet.bean.equipment;

/**
 * 喂食计划
 */

public class FeedPlanBean {
    public String planid;
    public String feed_time;
    public String timeconvert;  //时间戳
    public String feed_weight;

    @Override
    public String toString() {
        return "FeedPlanBean{" +
                "planid='" + planid + '\'' +
                ", feed_time='" + feed_time + '\'' +
                ", timeconvert='" + timeconvert + '\'' +
                ", feed_weight='" + feed_weight + '\'' +
                '}';
    }
}
