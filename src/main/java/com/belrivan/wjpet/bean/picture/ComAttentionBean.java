package com.belrivan.wjpet.bean.picture;

import java.io.Serializable;

/**
 * 动态（关注、推荐列表中的一张图片）：作为 Intent 的 Serializable 参数传给全屏页
 */
public class ComAttentionBean implements Serializable {
    public String id;  //图片（表情）ID
    public String name;  //描述
    public String url;  //服务器上的图片名
    public String userid;  //发布者ID
    public String username;  //发布者昵称
    public String headicon;  //发布者头像
    public String commentcnt;  //评论数
    public int praisecnt;  //点赞数
    public String ispraise;  //"1" 已赞，"0" 未赞
    public String isattention;  //是否已关注发布者
    public long createtime;  //发布时间（毫秒）
}
