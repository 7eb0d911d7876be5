/*
 * Describes a person shown in the discussion area, together with a list of their picture entries,
 * each a PictureBean with an emotionid and url. toString prints the list by calling each picture's
 * own toString; a null list prints as null.
 */
package com.belrivan.wjpet.bean.circle;

import java.util.List;

/**
 * 讨论区个人信息
 */

public class ComPersonBean {

    public String userid;
    public String nickname;
    public String headicon;
    public String pettypename;
    public String cityname;
    /**
     * Kept as text rather than a boolean, so it must be compared as a string.
     */
    public String isattention;
    public List<PictureBean> emolist;

    @Override
    public String toString() {
        return "ComPersonBean{" +
                "userid='" + userid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", headicon='" + headicon + '\'' +
                ", pettypename='" + pettypename + '\'' +
                ", cityname='" + cityname + '\'' +
                ", isattention='" + isattention + '\'' +
                ", emolist=" + emolist +
                '}';
    }

    /**
     * A non-static inner class, so every instance is bound to an enclosing ComPersonBean instance.
     */
    public class PictureBean {
        public String emotionid;
        public String url;

        @Override
        public String toString() {
            return "PictureBean{" +
                    "emotionid='" + emotionid + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
