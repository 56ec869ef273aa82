package com.jalvibex.library.send;

import com.jalvibex.library.SdkContext;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.util.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The SDK's connection to its server, whose base URL is the system property
 * {@value #SERVER_PROPERTY} (e.g. http://127.0.0.1:8765/jalvibex/).
 */
public class SendManager {

    public static final String SERVER_PROPERTY = "jalvibex.server";

    private static final String LOG_TAG = SendManager.class.getSimpleName();

    private static final SendManager instance = new SendManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private volatile Retrofit retrofit;

    private volatile Future<?> sessionInitFuture = CompletableFuture.completedFuture(null);

    public static SendManager getInstance() {
        return instance;
    }

    /** Built again when the server setting changes. */
    public synchronized Retrofit getRetrofit() {
        String baseUrl = System.getProperty(SERVER_PROPERTY);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        }
        return retrofit;
    }

    /**
     * Asks the server for a session in the background. The session manager then holds the answer,
     * or null when there is none.
     */
    public synchronized Future<?> createSession(final String appToken) {
        sessionInitFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                SdkContext sdkContext = SdkContext.getInstance();
                Map<String, String> request = new HashMap<String, String>();
                request.put("app_token", appToken);
                request.put("session_token", sdkContext.getSessionConfig().getSessionToken());
                CreateSessionResponse createSessionResponse = null;
                try {
                    Response<CreateSessionResponse> response = getRetrofit().create(JalvibexService.class).createSession(request).execute();
                    createSessionResponse = response.isSuccessful() ? response.body() : null;
                } catch (Exception ex) {
                    DebugLog.error(LOG_TAG, "Failed to create session", ex);
                }
                sdkContext.getSessionManager().setCreateSessionResponse(createSessionResponse);
            }
        });
        return sessionInitFuture;
    }

    /** Done when the last create-session exchange is over, whatever its outcome. */
    public Future<?> getSessionInitFuture() {
        return sessionInitFuture;
    }
}
