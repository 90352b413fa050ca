package com.lorlezo.fingerprintecrnew.Model;

/**
 * The e-contract record of a number: its date, the customer's given name and register number,
 * and the contract type code.
 */
public class SpsList {

    private String date;
    private String name;
    private String register;
    private String type;

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getRegister() {
        return register;
    }

    public String getType() {
        return type;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public void setType(String type) {
        this.type = type;
    }
}
