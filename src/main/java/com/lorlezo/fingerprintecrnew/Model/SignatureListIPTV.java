/*
 * Holds one record of three signature strings plus an id and a creation time, all as text in a
 * plain mutable object. Each value changes only through its own setter, and nothing checks that
 * the three signatures are all present.
 */
package com.lorlezo.fingerprintecrnew.Model;

public class SignatureListIPTV {

    private String id;
    /**
     * The owner, staff and user signatures are stored apart, and setting one leaves the other two
     * unchanged.
     */
    private String ownerSign;
    private String staffSign;
    private String userSign;
    /**
     * The creation time stays as unparsed text, so its format is whatever the caller sets.
     */
    private String createdAt;


    public String getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getOwnerSign() {
        return ownerSign;
    }

    public String getStaffSign() {
        return staffSign;
    }

    public String getUserSign() {
        return userSign;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setOwnerSign(String ownerSign) {
        this.ownerSign = ownerSign;
    }


    public void setStaffSign(String staffSign) {
        this.staffSign = staffSign;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }
}
