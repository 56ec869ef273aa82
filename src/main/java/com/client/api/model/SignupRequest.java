/*
 * Holds name, email and password as plain strings set one by one; nothing is validated or
 * combined, and an unset field stays null.
 */
package com.client.api.model;

/**
 * Body of Account/register.
 */
public class SignupRequest {
    private String name;
    private String email;
    private String password;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
