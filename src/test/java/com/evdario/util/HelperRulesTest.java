/*
 * Pins the behaviour of the AppState and StringUtils helpers on fixed inputs, including null,
 * empty and out-of-range cases. It covers encryption round trips under the app's secret key, hash
 * values that must not change, comma and semicolon lists, literal string replacement, and parsing
 * that falls back to a default instead of throwing.
 */
package com.evdario.util;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The codecs' round trips and the list/string helpers' edge cases that the jobs rely on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void storedNamesAndVipDayDecryptToWhatWasEncrypted() {
        Context app = RuntimeEnvironment.getApplication();
        // Both directions use the one key read from the Robolectric application context.
        String key = AppState.getSecretKey(app);
        // saveBook encrypts the name with deviceKey, listBooks/findBook decrypt it
        String name = "\u82f1\u8bed\u8bfe\u672c \u7b2c\u4e00\u518c - English course, Book One (2nd ed.)";
        String cipher = AppState.encrypt(key, name);
        assertNotEquals(name, cipher);
        assertEquals(name, AppState.decrypt(key, cipher));
        // Empty text survives the round trip as empty, and null stays null.
        assertEquals("", AppState.decrypt(key, AppState.encrypt(key, "")));
        assertNull(AppState.decrypt(key, AppState.encrypt(key, null)));
        // setVipUntil writes the day under the secret key, isVip parses it back
        assertEquals(20261231, AppState.parseInt(AppState.decrypt(key, AppState.encrypt(key, "" + 20261231)), 0));
        // parseBook: an empty book info is no book; a null server text is read as ""
        assertNull(AppState.decodeBookInfo(9, 0, ""));
        assertEquals("", AppState.decodeText(null));
    }

    @Test
    public void fileNameAndSignatureHashesAreStable() {
        // hashed legacy file names and licence signatures are looked up by value, run after run
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtils.hash(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.hash("abc"));
        // null is hashed like the empty string, and computeDeviceId does the same for a null id.
        assertEquals(StringUtils.hash(""), StringUtils.hash(null));
        assertEquals(StringUtils.hash(StringUtils.hashPrefix + "u5"), StringUtils.hashName(StringUtils.hashPrefix + "u5"));
        assertEquals(StringUtils.hash("robolectric-device-01"), AppState.computeDeviceId("robolectric-device-01"));
        assertEquals(StringUtils.hash(""), AppState.computeDeviceId(null));
    }

    @Test
    public void idAndAnswerListsSplitBackIntoTheirItems() {
        // multi-choice answers and book-id lists are built with appendToList
        String answer = "";
        answer = AppState.appendToList("0", answer);
        answer = AppState.appendToList("2", answer);
        assertEquals("0,2", answer);
        // splitParts splits the comma list built by appendToList back into its items. appendToList
        // adds each item after a comma and treats null as an empty list.
        assertArrayEquals(new String[] {"0", "2"}, AppState.splitParts(answer));
        assertEquals("7", AppState.appendToList("7", null));
        assertEquals("0,5,9", AppState.appendToList("9", AppState.appendToList("5", "0")));
        assertTrue(AppState.listContains("2", answer));
        // listContains matches whole items, so 1 is not found in 10,12.
        assertFalse(AppState.listContains("1", "10,12"));
        assertFalse(AppState.listContains("1", null));
        // host lists are ";"-joined
        assertArrayEquals(new String[] {"203.0.113.20", "203.0.113.10", "www.mirror-one.example"},
                AppState.splitParts("203.0.113.20;203.0.113.10;www.mirror-one.example"));
        // splitParts accepts ; and , in the same string, and gives an empty array for null or
        // empty input.
        assertArrayEquals(new String[] {"a", "b", "c"}, AppState.splitParts("a;b,c"));
        assertEquals(0, AppState.splitParts(null).length);
        assertEquals(0, AppState.splitParts("").length);
        // fill-in answers are ";"-joined with empty blanks kept, one field per blank
        assertArrayEquals(new String[] {"a", "", "c"}, StringUtils.splitAnswers("a;;c"));
        assertArrayEquals(new String[] {"a", "b", ""}, StringUtils.splitAnswers("a;b;"));
        // Unlike splitParts, splitAnswers keeps empty items, even a trailing one. It returns one
        // empty item for an empty string but none for null.
        assertArrayEquals(new String[] {""}, StringUtils.splitAnswers(""));
        assertEquals(0, StringUtils.splitAnswers(null).length);
    }

    @Test
    public void stringAndNumberHelpersKeepSpecialCharsAndFallBack() {
        assertEquals("it''s", StringUtils.replace("it's", "'", "''"));
        assertEquals("a/b/c", StringUtils.replace("a.b.c", ".", "/"));
        // replace is literal: the parentheses do not group and $1 is inserted as written. A null
        // replacement deletes the match, and an empty search string changes nothing.
        assertEquals("$1 [x]", StringUtils.replace("(x) [x]", "(x)", "$1"));
        assertEquals("ac", StringUtils.replace("abc", "b", null));
        assertEquals("abc", StringUtils.replace("abc", "", "x"));
        assertNull(StringUtils.replace(null, "a", "b"));
        assertEquals("line 1\nline 2", AppState.formatText("line 1\\nline 2"));
        // resolveLocalPath swaps the leading prefix for the new root, and null gives an empty
        // path.
        assertEquals("/root/a/b.mp3", AppState.resolveLocalPath("/sdcard/evdario.com/a/b.mp3", "/sdcard/evdario.com/", "/root/"));
        assertEquals("", AppState.resolveLocalPath(null, "/sdcard/evdario.com/", "/root/"));
        assertEquals("", StringUtils.defaultString(null, ""));
        assertEquals("x", StringUtils.defaultString("x", ""));
        assertEquals("-", StringUtils.defaultIfEmpty("", "-"));
        assertEquals("12345678", AppState.cleanCardCode(" 1234 5678\n"));

        // parseInt trims its input. It falls back to the default for null, empty text, a decimal,
        // and 3000000000, which is beyond the int maximum of 2147483647; parseLongOr reads that
        // value.
        assertEquals(28, AppState.parseInt(" 28 ", 0));
        assertEquals(28, AppState.parseInt(null, 28));
        assertEquals(1, AppState.parseInt("", 1));
        assertEquals(1, AppState.parseInt("1.5", 1));
        assertEquals(0, AppState.parseInt("3000000000", 0));
        assertEquals(3000000000L, AppState.parseLongOr("3000000000", 0L));
        assertEquals(0L, AppState.parseLongOr("u12", 0L));
        assertEquals(-1L, AppState.parseLongOr(null, -1L));
        // parseBoolean knows only 1 and 0, and anything else, including yes, gives the default.
        assertTrue(AppState.parseBoolean("1", false));
        assertFalse(AppState.parseBoolean("0", true));
        assertTrue(AppState.parseBoolean(null, true));
        assertFalse(AppState.parseBoolean("yes", false));
        // formatSize stays in bytes below 1024 and then shows one decimal, so 1536 * 1024 bytes is
        // 1.5MB.
        assertEquals("1023B", StringUtils.formatSize(1023));
        assertEquals("1.0KB", StringUtils.formatSize(1024));
        assertEquals("1.5MB", StringUtils.formatSize(1536 * 1024));
    }
}
