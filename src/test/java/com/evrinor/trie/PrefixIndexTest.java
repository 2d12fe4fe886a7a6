/*
 * Checks that PrefixIndex looks text up by the longest added prefix that starts it, and keeps each
 * value once per prefix in the order it was added.
 */
package com.evrinor.trie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PrefixIndexTest {
    @Test
    public void longestAddedPrefixWins() {
        final PrefixIndex<String> index = new PrefixIndex<>();
        assertNull(index.find("abc"));

        index.add("ab", "first");
        index.add("abcd", "deep");
        index.add("ab", "second");
        // Adding the same pair again is ignored, so "ab" still holds [first, second].
        index.add("ab", "first");
        index.add("x", "other");

        // "abcd" does not start "abcx", so "ab" is the longest match and all of its values come
        // back.
        assertEquals("[first, second]", index.findAll("abcx").toString());
        assertEquals("[first, second]", index.findAll("ab").toString());
        // "abcdef" starts with both "ab" and "abcd"; the longer prefix wins.
        assertEquals("deep", index.find("abcdef"));
        assertEquals("other", index.find("xyz"));
        assertNull(index.find("a"));
        assertEquals("none", index.findOrDefault("b", "none"));

        // a value under the empty prefix matches any text that nothing longer matches
        index.add("", "any");
        assertEquals("any", index.find("a"));
        // find gives the first value stored under the longest match, so "abc" still resolves
        // through "ab" rather than through the empty prefix.
        assertEquals("first", index.find("abc"));
    }
}
