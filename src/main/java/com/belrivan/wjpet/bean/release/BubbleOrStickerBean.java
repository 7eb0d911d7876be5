/*
 * Serializable so a chosen bubble or sticker can travel in Intent extras; its id is numeric.
 */
package com.belrivan.wjpet.bean.release;

import java.io.Serializable;

/**
 * 气泡或贴纸：url 是服务器上的图片名
 */
public class BubbleOrStickerBean implements Serializable {
    public long id;
    public String url;
}
