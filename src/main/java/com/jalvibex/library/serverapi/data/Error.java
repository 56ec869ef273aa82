package com.jalvibex.library.serverapi.data;

/** An error the server answers, e.g. 12003, 12004, 14002 or 99099. */
public class Error {

    public int code;
    public String message;
}
