/*
 * Records one past feeding as what was fed, plus its time as a long timestamp and as text.
 */
package com.belrivan.wjpet.bean.equipment;

/**
 * 历史场景数据
 */

public class HisDataBean {

    public String feeded;
    public long feedtimestamp;
    public String feedtime;

    @Override
    public String toString() {
        // feedtimestamp is printed inside quotes although it is a long.
        return "HisDataBean{" +
                "feeded='" + feeded + '\'' +
                ", feedtimestamp='" + feedtimestamp + '\'' +
                ", feedtime='" + feedtime + '\'' +
                '}';
    }
}
