/*
 * Replacement for the maker's cache utility library, which can't be had: only the members that
 * the client calls.
 */
package com.welritia.tools.cache;

import java.util.Map;

public final class PropertiesMapHelper {

    private PropertiesMapHelper() {
    }

    /**
     * @return the parsed value, false when the key is missing
     */
    public static boolean getBoolean(final Map<String, String> map, final String key) {
        return Boolean.parseBoolean(map.get(key));
    }

    /**
     * @return the parsed value, null when the key is missing
     */
    public static Long getLong(final Map<String, String> map, final String key) {
        final String value = map.get(key);
        return value == null ? null : Long.valueOf(value.trim());
    }
}
