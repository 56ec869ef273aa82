package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The SDK's server, relative to its base URL (see SendManager). */
public interface JalvibexService {

    /** Body: app_token and session_token. */
    @POST("sessions")
    Call<CreateSessionResponse> createSession(@Body Map<String, String> request);

    /** Creates the issue and answers the endpoint its bundle is uploaded to. */
    @POST("issues")
    Call<CreateIssueResponse> createIssueStep1(@Body CreateIssueRequest request);
}
