/*
 * Holds one comment on a picture: the current user's id and name, the commenter's id, name and
 * icon, the picture url, and the comment's own id, emotionid, text and time.
 */
package com.belrivan.wjpet.bean.news;

/**
 * 评论
 */

public class CommentBean {

    public String userid;  //自己的ID
    public String username;  //自己的名称
    public String fromuserid;  //评论的ID
    public String formusername;  //评论的名称
    public String fromheadicon;  //评论的icon
    public String url;  //图片url
    /**
     * A string here, unlike the long createtime in NoticeBean.
     */
    public String createtime;
    public String emotionid;
    public String commentid;
    public String content;

    @Override
    public String toString() {
        return "CommentBean{" +
                "userid='" + userid + '\'' +
                ", username='" + username + '\'' +
                ", fromuserid='" + fromuserid + '\'' +
                ", formusername='" + formusername + '\'' +
                ", fromheadicon='" + fromheadicon + '\'' +
                ", url='" + url + '\'' +
                ", createtime='" + createtime + '\'' +
                ", emotionid='" + emotionid + '\'' +
                ", commentid='" + commentid + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
