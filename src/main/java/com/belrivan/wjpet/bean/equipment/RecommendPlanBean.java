/*
 * Carries a recommended feeding plan: label data, age and body type, current and predicted
 * weights, and the FeedPlanBean entries that make up the plan. Every weight is a string, so any
 * comparison or arithmetic on them needs parsing first.
 */
package com.belrivan.wjpet.bean.equipment;

import java.util.List;

/**
 * 推荐计划
 */

public class RecommendPlanBean {

    public String labelid;  //推荐标签ID
    public String name;  //推荐标签名称
    public String desc;  //说明
    public String age;  //年龄类型
    public String type;  //身材类型
    public String weight;  //当前宠物体重
    public String futureWeight;  //预测标准体重
    public String standardWeight;  //当前犬类标准体重
    public String futureStandardWeight;  //预测标准体重
    public List<FeedPlanBean> feedplanlist;
    public String weightdesc;


    @Override
    public String toString() {
        // feedplanlist prints through each FeedPlanBean.toString; a null list prints as null.
        return "RecommendPlanBean{" +
                "labelid='" + labelid + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", age='" + age + '\'' +
                ", type='" + type + '\'' +
                ", weight='" + weight + '\'' +
                ", futureWeight='" + futureWeight + '\'' +
                ", standardWeight='" + standardWeight + '\'' +
                ", futureStandardWeight='" + futureStandardWeight + '\'' +
                ", feedplanlist=" + feedplanlist +
                ", weightdesc='" + weightdesc + '\'' +
                '}';
    }
}
