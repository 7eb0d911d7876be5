/*
 * Inherits all list-picture fields and adds the publisher's other pictures, each only an id and an
 * image name.
 */
package com.belrivan.wjpet.bean.picture;

import java.util.List;

/**
 * 图片详情：图片本身，加上发布者的其它图片
 */
public class PicDetailBean extends ComAttentionBean {
    public List<OtherPicBean> otherpiclist;

    /**
     * 发布者的其它图片
     */
    public static class OtherPicBean {
        public String id;
        public String url;
    }
}
