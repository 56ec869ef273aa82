package com.jalvibex.library.data;

import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

import java.util.Collections;
import java.util.Map;

/**
 * A report's metadata, saved while the generation is recorded and loaded to form its bundle.
 */
public class SendBundleInfo {

    public Report.Type Type;

    public Report.Severity Severity;

    public String Title;

    public String Description;

    public String Environment;

    /** Null for a Bug report. */
    public CrashInfo CrashInfo;

    public VideoInfo VideoInfo;

    public NoVideoReason NoVideoReason;

    public Map<String, Object> UserAttributes;

    public Map<String, Object> ScreenshotAttrs;

    /**
     * Sets the reason given when no movie comes out: no fragments were recorded, or else they
     * could not be merged.
     */
    public void updateNoVideoReason() {
        NoVideoReason = VideoInfo == null || VideoInfo.getKeys().isEmpty()
            ? com.jalvibex.library.data.NoVideoReason.NoFragments
            : com.jalvibex.library.data.NoVideoReason.MergeFailed;
    }

    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest request = new CreateIssueRequest();
        request.type = Type;
        request.severity = Severity;
        request.title = Title;
        request.description = Description;
        if (CrashInfo != null && CrashInfo.signature != null) {
            request.signatures = Collections.singletonList(CrashInfo.signature);
        }
        return request;
    }
}
