/*
 * Static string helpers: a null-or-empty check, a fallback for empty strings, and a
 * case-insensitive lookup of an enum constant by name that falls back to a given default.
 */
package com.zaldarex.vie.comms.util;

import java.util.EnumSet;

public class Utils {
    public static boolean isEmpty(String value) {
        // A whitespace-only string such as " " has length 1, so it counts as not empty.
        if (value == null || value.length() == 0) {
            return true;
        }
        return false;
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return (isEmpty(value) ? defaultValue : value);
    }

    public static <T extends Enum<T>> T defaultIfNotEnumValue(String value, T defaultValue) {
        // The enum type comes from defaultValue, so that must be non-null; a null or unmatched
        // value returns the default.
        for (T level : EnumSet.allOf(defaultValue.getDeclaringClass())) {
            if (level.name().equalsIgnoreCase(value)) {
                return level;
            }
        }
        return defaultValue;
    }
}
