/*
 * Tests CommonUtils text checks: isEmail, isPhone and isWebUrlOrIp trim the text and then need all
 * of it to match, so surrounding words make them fail, while findPhone and findUrlOrIp return a
 * match found inside longer text, or null when there is none.
 */
package com.meldator.corp.copytools.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void wholeTextChecksTrimButFindsSearchInside() {
        assertTrue(CommonUtils.isEmail(" bob@example.com\n"));
        assertFalse(CommonUtils.isEmail("mail bob@example.com"));
        assertFalse(CommonUtils.isEmail("  "));
        assertTrue(CommonUtils.isPhone(" +1 555 0100 "));
        assertFalse(CommonUtils.isPhone("call +1 555 0100"));
        assertTrue(CommonUtils.isWebUrlOrIp(" https://www.example.com/a "));
        assertFalse(CommonUtils.isWebUrlOrIp("see www.example.com"));

        // The time 10:30 is passed over and the phone number is returned.
        assertEquals("+1 555 0100", CommonUtils.findPhone("Meeting at 10:30, call +1 555 0100 today"));
        assertNull(CommonUtils.findPhone("no number"));
        assertEquals("www.example.com", CommonUtils.findUrlOrIp("see www.example.com today"));
        assertNull(CommonUtils.findUrlOrIp("no address here"));
    }
}
