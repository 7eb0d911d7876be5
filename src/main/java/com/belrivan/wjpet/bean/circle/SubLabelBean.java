/*
 * Describes one label with its activityid, name, icon and description, plus a list of LabelPicBean
 * picture entries. toString prints that list through each entry's own toString, and a null list
 * prints as null.
 */
package com.belrivan.wjpet.bean.circle;

import java.util.List;

/**
 * 标签
 */

public class SubLabelBean {

    public String activityid;
    public String name;
    public String icon;
    public String description;
    public List<LabelPicBean> emolist;

    @Override
    public String toString() {
        return "SubLabelBean{" +
                "activityid='" + activityid + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", description='" + description + '\'' +
                ", emolist=" + emolist +
                '}';
    }

    /**
     * A non-static inner class, so every instance needs an enclosing SubLabelBean instance.
     */
    public class LabelPicBean {
        public String emotionid;
        public String url;

        @Override
        public String toString() {
            return "LabelPicBean{" +
                    "emotionid='" + emotionid + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
