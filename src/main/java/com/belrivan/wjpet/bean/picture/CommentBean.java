package com.belrivan.wjpet.bean.picture;

/**
 * 图片的评论：url 是评论图片（气泡）在服务器上的图片名
 */
public class CommentBean {
    public String url;
    public String fromuserid;  //评论者ID
    public String fromusername;  //评论者昵称
}
