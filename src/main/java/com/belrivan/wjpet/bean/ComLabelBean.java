/*
 * Plain serializable holder for a community label's id, name, icon and description, with a
 * toString for logging.
 */
package com.belrivan.wjpet.bean;

import java.io.Serializable;

/**
 * 社区标签
 */

public class ComLabelBean implements Serializable {
    public String id;
    public String name;
    public String icon;
    public String description;

    @Override
    public String toString() {
        // id is appended without quotes, unlike the other string fields.
        return "ComLabelBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
