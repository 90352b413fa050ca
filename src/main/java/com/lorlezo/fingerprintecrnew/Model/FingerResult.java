/*
 * Holds the text values of one result: names, dates, identifiers, addresses and an image, each
 * kept as a separate string. Getters return exactly what the matching setter last stored. Nothing
 * is validated, parsed or derived, and no field is computed from another, so callers must fill in
 * each value they later read.
 */
package com.lorlezo.fingerprintecrnew.Model;

public class FingerResult {

    /**
     * Each field stays null until its setter is called, and no constructor fills them in.
     */
    private String hur;
    private String lastname;
    /**
     * The image is held as a String rather than bytes, so whoever sets it decides the encoding and
     * this class does not decode it.
     */
    private String image;
    /**
     * The birth date stays as unparsed text, so any format, including an empty string, is accepted
     * as it stands.
     */
    private String birthDateAsText;
    private String birthPlace;
    private String civilId;
    /**
     * The first name, last name and surname are three independent fields, and setting one leaves
     * the others unchanged.
     */
    private String firstname;
    /**
     * The full address and the address are separate values, and setAddress does not touch this
     * one.
     */
    private String fullAddress;
    private String gender;
    private String nationality;
    /**
     * Both passport dates are plain strings, so comparing them compares characters rather than
     * dates, and their order is never checked.
     */
    private String passportExpireDate;
    private String passportIssueDate;
    private String regnum;
    private String surname;
    private String address;

    public String getHur() {
        return hur;
    }

    public String getAddress() {
        return address;
    }

    public void setHur(String hur) {
        this.hur = hur;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLastname() {
        return lastname;
    }

    public String getImage() {
        return image;
    }

    public String getBirthDateAsText() {
        return birthDateAsText;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public String getCivilId() {
        return civilId;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getGender() {
        return gender;
    }

    public String getNationality() {
        return nationality;
    }

    public String getPassportExpireDate() {
        return passportExpireDate;
    }

    public String getPassportIssueDate() {
        return passportIssueDate;
    }

    public String getRegnum() {
        return regnum;
    }

    public String getSurname() {
        return surname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setBirthDateAsText(String birthDateAsText) {
        this.birthDateAsText = birthDateAsText;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public void setCivilId(String civilId) {
        this.civilId = civilId;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setPassportExpireDate(String passportExpireDate) {
        this.passportExpireDate = passportExpireDate;
    }

    public void setPassportIssueDate(String passportIssueDate) {
        this.passportIssueDate = passportIssueDate;
    }

    public void setRegnum(String regnum) {
        this.regnum = regnum;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }


}
