/*
 * Reads text one line at a time from a BufferedReader. It either delegates to readLine or, in char
 * mode, scans characters up to '\n' only, so a lone '\r' does not end a line.
 */
package com.util.io.reader;

import java.io.BufferedReader;
import java.io.IOException;

public class LineReader {

    private BufferedReader reader;
    private boolean useCharMode;


    public LineReader(BufferedReader reader, boolean useCharMode) {
        this.reader = reader;
        this.useCharMode = useCharMode;
    }

    public String readLine() throws IOException {
        if (useCharMode) {
            return readCharLine();
        } else {
            return reader.readLine();
        }
    }

    private String readCharLine() throws IOException {
        StringBuilder sb = new StringBuilder(1024);
        int c;
        // The loop stops at end of stream (-1) or at '\n'; the '\n' is consumed and not appended.
        while ((c = reader.read()) > -1 && c != '\n') {
            sb.append((char) c);
        }
        // A blank line returns "", and null means end of stream; a trailing '\r' is kept.
        if (sb.length() > 0 || c == '\n') {
            return sb.toString();
        }
        return null;
    }

}
