/*
 * Holds one picture's id and server image name for a label's participant list.
 */
package com.belrivan.wjpet.bean.picture;

/**
 * 参加标签（活动）的图片
 */
public class JoinPictureBean {
    public String emotionid;
    public String url;
}
