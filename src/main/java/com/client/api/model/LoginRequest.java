/*
 * Holds the email and password as plain strings set separately; neither is validated or trimmed
 * here.
 */
package com.client.api.model;

/**
 * Body of Account/login.
 */
public class LoginRequest {
    private String email;
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
