package com.lorlezo.fingerprintecrnew.Model;

/**
 * One district (duureg) of the address lists. The id is text, so compare ids with equals.
 */
public class DistrictList {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
