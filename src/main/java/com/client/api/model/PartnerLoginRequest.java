package com.client.api.model;

/**
 * Body of partners/codes/login: the unique code.
 */
public class PartnerLoginRequest {
    private String code;

    public void setCode(String code) {
        this.code = code;
    }
}
