package com.jalvibex.library.attachment;

/** A file the host app adds to a report. */
public class Attachment {

    private final String name;

    private final String fileName;

    private final byte[] data;

    /** fileName may be null: the report then names the file. */
    public Attachment(String name, String fileName, byte[] data) {
        this.name = name;
        this.fileName = fileName;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getFileName(String fallback) {
        return fileName == null || fileName.isEmpty() ? fallback : fileName;
    }

    public byte[] getData() {
        return data;
    }
}
