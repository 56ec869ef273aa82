/*
 * Holds a session answer whose result carries an access token and an invalid flag.
 */
package com.jalvibex.library.serverapi.data;

public class CreateSessionResponse {

    public static class Result {
        public String access_token;
        public boolean isInvalid;
    }

    public Result result;
}
