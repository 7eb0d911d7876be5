/*
 * Holds one dog breed as an id and breed name, with a toString for logging.
 */
package com.belrivan.wjpet.bean.account;

/**
 * 狗品种
 */

public class PetRaceBean {
    public String id;
    public String breedname;

    @Override
    public String toString() {
        return "PetRaceBean{" +
                "id='" + id + '\'' +
                ", breedname='" + breedname + '\'' +
                '}';
    }
}
