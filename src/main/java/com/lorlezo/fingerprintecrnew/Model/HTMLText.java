/*
 * Wraps one markup string in a mutable holder that starts out null.
 */
package com.lorlezo.fingerprintecrnew.Model;

public class HTMLText {

    private String htmltext;

    public String getHtmltext() {
        return htmltext;
    }

    public void setHtmltext(String htmltext) {
        this.htmltext = htmltext;
    }
}
