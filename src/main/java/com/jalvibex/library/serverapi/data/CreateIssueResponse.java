/*
 * Holds a create-issue answer: a success flag, an error and a result carrying an endpoint string.
 */
package com.jalvibex.library.serverapi.data;

public class CreateIssueResponse {

    public static class Result {
        public String endpoint;
    }

    public boolean ok;
    public Error error;
    public Result result;

    @Override
    public String toString() {
        // A missing error or result prints as null rather than throwing, and only the error's code
        // is shown, not its message.
        return "CreateIssueResponse{ok=" + ok + ", error=" + (error == null ? null : error.code)
            + ", endpoint=" + (result == null ? null : result.endpoint) + "}";
    }
}
