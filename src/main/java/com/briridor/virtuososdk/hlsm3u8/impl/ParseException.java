/*
 * Reports a playlist line that failed to parse. It keeps the raw line and its number and puts both
 * into the message, together with either a cause or optional extra text.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * A playlist line that cannot be parsed.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String line;
    private final int lineNumber;

    public ParseException(String line, int lineNumber, Throwable cause) {
        super("line " + lineNumber + ": " + line, cause);
        this.line = line;
        this.lineNumber = lineNumber;
    }

    /**
     * A null message adds nothing, so the text ends with the line itself.
     */
    public ParseException(String line, int lineNumber, String message) {
        super("line " + lineNumber + ": " + line + (message != null ? " " + message : ""));
        this.line = line;
        this.lineNumber = lineNumber;
    }

    public String getLine() {
        return line;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
