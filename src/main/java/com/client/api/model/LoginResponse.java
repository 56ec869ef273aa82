/*
 * A read-only pair of the session token and the AccountInfo; no constructor or setter fills them,
 * so they stay null unless set from outside.
 */
package com.client.api.model;

/**
 * Answer of Account/login and partners/codes/login.
 */
public class LoginResponse {
    private String token;
    private AccountInfo account;

    public String getToken() {
        return token;
    }

    public AccountInfo getAccount() {
        return account;
    }
}
