/*
 * Carries an issue-creation request as public fields: two tokens, the report's type, severity and
 * text, a creation time, signatures, an error flag and the bundle's MD5 and size.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.attachment.Report;

import java.util.List;

public class CreateIssueRequest {

    public String app_token;
    public String access_token;
    public Report.Type type;
    public Report.Severity severity;
    public String title;
    public String description;
    public String environment;
    public String created_on;
    public List<String> signatures;
    public boolean has_jalvibex_error;
    public String bundle_md5;
    public long bundle_size;
}
