/*
 * Groups the likes on one posted picture: the current user's id, the picture url, and a list of
 * PraiseUserBean entries, each describing a user who liked it.
 */
package com.belrivan.wjpet.bean.news;

import java.util.List;

/**
 * 喜欢
 */

public class PraiseBean {
    public String userid; //自己的ID
    public String url; //动态url
    public List<PraiseUserBean> praiselist;

    @Override
    public String toString() {
        // praiselist prints through each PraiseUserBean.toString; a null list prints as null.
        return "PraiseBean{" +
                "userid='" + userid + '\'' +
                ", url='" + url + '\'' +
                ", praiselist=" + praiselist +
                '}';
    }

    /**
     * A non-static inner class, so each instance needs an enclosing PraiseBean instance; it holds
     * the liker's id, name, isattention flag, icon, pet type and time, all as strings.
     */
    public class PraiseUserBean {
        public String fromuserid;
        public String fromusername;
        public String isattention;
        public String headicon;
        public String pettypename; //宠物类型
        public String createtime;

        @Override
        public String toString() {
            return "PraiseUserBean{" +
                    "fromuserid='" + fromuserid + '\'' +
                    ", fromusername='" + fromusername + '\'' +
                    ", isattention='" + isattention + '\'' +
                    ", headicon='" + headicon + '\'' +
                    ", pettypename='" + pettypename + '\'' +
                    ", createtime='" + createtime + '\'' +
                    '}';
        }
    }


}
