package com.client.api.model;

/**
 * Error body the server sends with a non-2xx status.
 */
public class ErrorResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}
