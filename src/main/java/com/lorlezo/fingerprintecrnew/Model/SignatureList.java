package com.lorlezo.fingerprintecrnew.Model;

/**
 * Signature image ids found for a phone number. code is the server's status (1000 when found);
 * an image the server did not send stays null.
 */
public class SignatureList {

    private String phone;
    private String image1;
    private String image2;
    private String image3;
    private int code;

    public String getPhone() {
        return phone;
    }

    public String getImage1() {
        return image1;
    }

    public String getImage2() {
        return image2;
    }

    public String getImage3() {
        return image3;
    }

    public int getCode() {
        return code;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public void setImage3(String image3) {
        this.image3 = image3;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
