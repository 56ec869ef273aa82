package com.client.api.model;

/**
 * The signed-in user's account, as the login answers it.
 */
public class AccountInfo {
    private String name;
    private String email;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
