/*
 * Writes a ZIP archive of files, each stored at the root or under a folder by its base name; the
 * stream is closed even when a copy fails.
 */
package com.jalvibex.library.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static class ZipItem {

        public final String path;

        /** Folder in the archive; null or empty for its root. */
        public final String pathInArchive;

        public ZipItem(String path) {
            this(path, null);
        }

        public ZipItem(String path, String pathInArchive) {
            this.path = path;
            this.pathInArchive = pathInArchive;
        }
    }

    /** Zips each file under its folder in the archive, by its base name. */
    public static void zip(ZipItem[] items, String destPath) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destPath));
        try {
            for (ZipItem item : items) {
                File file = new File(item.path);
                boolean inRoot = item.pathInArchive == null || item.pathInArchive.isEmpty();
                // Entry names use '/' as the ZIP format requires. For example, path /a/b/log.txt
                // with folder logs gives logs/log.txt. Two items that end up with the same name
                // make putNextEntry throw.
                out.putNextEntry(new ZipEntry(inRoot ? file.getName() : item.pathInArchive + "/" + file.getName()));
                FileUtils.copyFile(file, out);
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }
}
