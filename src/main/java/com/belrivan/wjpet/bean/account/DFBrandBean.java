/*
 * Holds one dog food brand as an id and name pair, printable through toString.
 */
package com.belrivan.wjpet.bean.account;

/**
 * 狗粮品牌
 */

public class DFBrandBean {
    public String id;
    public String name;

    @Override
    public String toString() {
        return "DFBrandBean{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
