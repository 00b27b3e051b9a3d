/*
 * Tests LineReader in both modes chosen by its second argument: each must give the lines without
 * their line breaks, an empty line as an empty string, the last line without a trailing newline,
 * and then null.
 */
package com.util.io.reader;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LineReaderTest {

    @Test
    public void readsLinesByLineOrByCharacter() throws IOException {
        for (boolean charMode : new boolean[]{false, true}) {
            LineReader reader = new LineReader(new BufferedReader(new StringReader("first line\n\nsecond\nlast")), charMode);
            assertEquals("first line", reader.readLine());
            assertEquals("", reader.readLine());
            assertEquals("second", reader.readLine());
            assertEquals("last", reader.readLine());
            assertNull(reader.readLine());
        }
    }
}
