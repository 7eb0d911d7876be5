/*
 * Holds one pet type with its id, name, seq and createtime, all kept as strings and printed by
 * toString.
 */
package com.belrivan.wjpet.bean.account;

/**
 * 宠物类型
 */

public class PetTypeBean {
    public String id;
    public String name;
    public String seq;
    public String createtime;

    @Override
    public String toString() {
        return "PetTypeBean{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", seq='" + seq + '\'' +
                ", createtime='" + createtime + '\'' +
                '}';
    }
}
