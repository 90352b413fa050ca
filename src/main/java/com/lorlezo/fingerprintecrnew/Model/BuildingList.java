/*
 * Holds one record of five text values as a plain mutable object, with no checks or conversions in
 * any getter or setter.
 */
package com.lorlezo.fingerprintecrnew.Model;

public class BuildingList {

    /**
     * Every field starts null until its setter runs, and each setter takes any string, including
     * null or empty ones.
     */
    private String id;
    private String name;
    private String locationInfo;
    private String owner;
    /**
     * Only the status name is stored, as text, so nothing here limits it to a fixed set of values.
     */
    private String statusName;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getLocationInfo() {
        return locationInfo;
    }


    public String getOwner() {
        return owner;
    }


    public String getStatusName() {
        return statusName;
    }


    public void setName(String name) {
        this.name = name;
    }


    public void setId(String id) {
        this.id = id;
    }


    public void setLocationInfo(String locationInfo) {
        this.locationInfo = locationInfo;
    }


    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }


    public void setOwner(String owner) {
        this.owner = owner;
    }

}
