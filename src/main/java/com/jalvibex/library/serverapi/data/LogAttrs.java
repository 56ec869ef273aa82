/*
 * Holds a log's format; withFormat sets it and returns this so calls can chain.
 */
package com.jalvibex.library.serverapi.data;

public class LogAttrs {

    public String format;

    public LogAttrs withFormat(String format) {
        this.format = format;
        return this;
    }
}
