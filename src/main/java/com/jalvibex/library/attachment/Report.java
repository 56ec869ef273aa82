package com.jalvibex.library.attachment;

/** The report an attachments provider is asked for. */
public class Report {

    public enum Type { Bug, Crash, Error }

    public enum Severity { Low, Medium, High }

    public final Type type;

    public final Severity severity;

    public Report(Type type, Severity severity) {
        this.type = type;
        this.severity = severity;
    }
}
