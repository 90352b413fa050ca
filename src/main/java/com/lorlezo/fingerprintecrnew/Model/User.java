/*
 * A plain holder for the staff login answer, with a setter for every field but getters for only
 * seven: id, lastname, fistname, email, register, department and division. result_code,
 * result_message, position, phone and vpn can be set but cannot be read back through this class.
 */
package com.lorlezo.fingerprintecrnew.Model;

/**
 * The signed-in staff member, filled by JSONParse.convertJsonToLogin. Every field is text and
 * stays null when the login answer lacks its key. "fistname" keeps the server's spelling.
 */
public class User {

    /**
     * Set from the login answer; this class has no getter for it or for result_message.
     */
    private String result_code;
    private String result_message;
    /**
     * LoginActivity stores this value under "userID" in loginPrefs.
     */
    private String id;
    private String lastname;
    /**
     * LoginActivity stores this value under the "name" key of loginPrefs.
     */
    private String fistname;
    private String email;
    private String position;
    private String phone;
    private String vpn;
    /**
     * LoginActivity stores this value under "register".
     */
    private String register;
    /**
     * LoginActivity reads this value and stores it as "salbar".
     */
    private String department;
    private String division;

    public String getId() {
        return id;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFistname() {
        return fistname;
    }

    public String getEmail() {
        return email;
    }

    public String getRegister() {
        return register;
    }

    public String getDepartment() {
        return department;
    }

    public String getDivision() {
        return division;
    }

    public void setResult_code(String result_code) {
        this.result_code = result_code;
    }

    public void setResult_message(String result_message) {
        this.result_message = result_message;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setFistname(String fistname) {
        this.fistname = fistname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setVpn(String vpn) {
        this.vpn = vpn;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDivision(String division) {
        this.division = division;
    }
}
