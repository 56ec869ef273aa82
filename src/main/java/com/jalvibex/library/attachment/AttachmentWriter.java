/*
 * Writes each report attachment's bytes to a file under a root folder and pairs the file with a
 * zip entry for the bundle. AttachedFile keeps each attachment beside its ZipItem, so the caller
 * can zip the files and still read each attachment's name.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.util.ZipUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AttachmentWriter {

    public static class AttachedFile {

        public final Attachment attachment;

        public final ZipUtils.ZipItem zipItem;

        AttachedFile(Attachment attachment, ZipUtils.ZipItem zipItem) {
            this.attachment = attachment;
            this.zipItem = zipItem;
        }
    }

    /**
     * Writes each attachment under rootPath, named as the manifest lists it (its file name, or
     * attachment_i), and returns them to be zipped under bundleRootName.
     */
    public static ArrayList<AttachedFile> writeAttachments(List<Attachment> attachments, String rootPath, String bundleRootName) throws IOException {
        ArrayList<AttachedFile> attachedFiles = new ArrayList<AttachedFile>();
        // A null list gives an empty result, not an error.
        if (attachments == null) {
            return attachedFiles;
        }
        for (int i = 0; i < attachments.size(); ++i) {
            Attachment attachment = attachments.get(i);
            // Fallback names use the list index, so a third attachment without a file name becomes
            // attachment_2. MessageFormat groups digits, so index 1000 gives attachment_1,000. Two
            // attachments with the same file name write one path, and the later one overwrites the
            // earlier.
            File file = new File(rootPath, attachment.getFileName(MessageFormat.format("attachment_{0}", i)));
            // Missing parent folders are created. An IOException ends the loop, and files already
            // written stay on disk.
            FileUtils.writeByteArrayToFile(file, attachment.getData());
            attachedFiles.add(new AttachedFile(attachment, new ZipUtils.ZipItem(file.getPath(), bundleRootName)));
        }
        return attachedFiles;
    }
}
