/*
 * Replacement for the maker's string utility library, which can't be had: only the members that
 * the client calls.
 */
package com.welritia.tools.string;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
