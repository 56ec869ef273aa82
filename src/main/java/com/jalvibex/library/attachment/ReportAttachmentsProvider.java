package com.jalvibex.library.attachment;

import java.util.List;

/** Implemented by the host app to add its own files to a report. */
public interface ReportAttachmentsProvider {

    List<Attachment> getAttachments(Report report);
}
