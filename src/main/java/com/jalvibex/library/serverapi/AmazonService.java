package com.jalvibex.library.serverapi;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Uploads a bundle to the pre-signed endpoint that createIssueStep1 answers. */
public class AmazonService {

    /**
     * PUTs the file with its Base64 MD5 as Content-MD5, so the store rejects a changed file. An
     * empty contentType sends none. The answer's body is closed; its status is kept.
     */
    public Response uploadBundle(OkHttpClient httpClient, String endpoint, File bundle, String contentType, String md5) throws IOException {
        Request request = new Request.Builder()
            .url(endpoint)
            .header("Content-MD5", md5)
            .put(RequestBody.create(MediaType.parse(contentType), bundle))
            .build();
        Response response = httpClient.newCall(request).execute();
        response.close();
        return response;
    }
}
