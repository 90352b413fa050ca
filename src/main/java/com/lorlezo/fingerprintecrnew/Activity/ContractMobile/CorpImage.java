package com.lorlezo.fingerprintecrnew.Activity.ContractMobile;

/**
 * UserImage for a company customer: the official document ("docS", "docBm") is taken as well.
 */
public class CorpImage extends UserImage {

    @Override
    protected int photoCount() {
        return 3;
    }
}
