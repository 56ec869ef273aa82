/*
 * Carries one email address through its only setter; unset, it stays null.
 */
package com.client.api.model;

/**
 * Body of Account/forgot-password.
 */
public class ForgotPasswordRequest {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
