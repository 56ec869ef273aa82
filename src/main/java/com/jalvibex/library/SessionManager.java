package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.CreateSessionResponse;

/**
 * Holds the server's answer to the last create-session request; null when there is no session.
 */
public class SessionManager {

    private volatile CreateSessionResponse createSessionResponse;

    public CreateSessionResponse getCreateSessionResponse() {
        return createSessionResponse;
    }

    public void setCreateSessionResponse(CreateSessionResponse createSessionResponse) {
        this.createSessionResponse = createSessionResponse;
    }
}
